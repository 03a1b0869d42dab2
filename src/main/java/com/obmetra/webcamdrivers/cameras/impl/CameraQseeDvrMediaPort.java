/*
 * Fetches still frames from a DVR and sends it pan, zoom and preset commands, all over one raw TCP
 * port (default 9000) using a 500-byte binary request that carries a channel bitmask. getBitmap
 * either hands off to getBitmapOld, which opens a socket per frame and turns a raw H.264 fragment
 * into a BMP through a temp file and native code, or keeps a socket in _sData and decodes packets
 * read by getDataPacket with the inherited decodeVideoFrame. Frame fetches run under a per-host
 * lock from HostInfo. disconnect, also called from lostFocus, drops the kept socket so the next
 * getBitmap logs in again, while each PTZ command opens and closes its own connection in sendPtz.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraQseeDvrMediaPort extends CameraStubMpeg4 {

	public final static String CAMERA_QSEE_DVR_MEDIA = "Q-See DVR w/ Media Port";
	public static final String CAMERA_ZMODO_DVR_MEDIA = "Zmodo DVR w/ Media Port";
	public static final String CAMERA_SWANN_DVR_MEDIA = "Swann DVR w/ Media Port";
	public static final String CAMERA_LTS_LTD_MEDIA = "LTS LTD2294HM";
	public static final String CAMERA_LTS_HS04CH_MEDIA = "LTS HS04CH";
	public static final String CAMERA_GADSPOT_DVR_MEDIA = "Gadspot GS2002 DVR";
	public static final String CAMERA_GADSPOT_GS2101_MEDIA = "Gadspot GS2101";
	public static final String CAMERA_KGUARD_KG_MEDIA = "KGuard KG-SHA108";
	public static final String CAMERA_NIGHTOWL_DVR_MEDIA = "Night Owl FS DVR";
	public static final String CAMERA_MONACOR_DMR180SET_MEDIA = "Monacor DMR-180SET";
	public static final String CAMERA_FUHO_HA842_MEDIA = "FUHO HA-842";
	public static final String CAMERA_DEFENDER_SN502_MEDIA = "Defender SN502 w/ Media Port";
	public static final String CAMERA_UNKNOWN_DVR5068B_MEDIA = "DVR5068B";
	public static final String CAMERA_RAYSHARP_DVR_MEDIA = "RaySharp H264 DVR";
	public static final String CAMERA_DEFENDER_DVR_MEDIA = "Defender SN301-8CH";
	public static final String CAMERA_CCTVHOTDEALS_9008_MEDIA = "CCTVHotDeals H9008";
	public static final String CAMERA_IKONIC_IKE_D9004_MEDIA = "IKONIC IKE-D9004";
	
	static final int CAPABILITIES = 285;
    
	/**
	 * Reports a custom-port protocol whose default port is DEFAULT_PORT and whose flags are
	 * CAPABILITIES; category and model come from the caller.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
    {

		public CameraProvider(String strCategory, String strModel)  { super(strCategory, strModel, CAPABILITIES); }

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
		@Override
		public String getComment()  { return "The default Media Port is either 9000 or 7000."; }

		@Override
		public String getPortLabel() { return "Media Port"; }

		@Override
		public int getDefaultPort() {  return DEFAULT_PORT;  }

    }
	
	/**
	 * Maps further make and model names onto the model strings above so they reuse this driver;
	 * several names share one constant, and each call builds a new array.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl 8500", CAMERA_NIGHTOWL_DVR_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl Scorpion-168500", CAMERA_NIGHTOWL_DVR_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl Lion", CAMERA_NIGHTOWL_DVR_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("KGuard", "KGuard KG-SHA104", CAMERA_KGUARD_KG_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo DVR-H9104V", CAMERA_ZMODO_DVR_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("VideoSecu", "VideoSecu 4 Channel H.264", CAMERA_FUHO_HA842_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Sky", "Sky-8004AP", CAMERA_FUHO_HA842_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Rosewill", "Rosewill RSVA-1101 w/Media Port", CAMERA_FUHO_HA842_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Bunker Hill", "Bunker Hill 68332 w/Media Port", CAMERA_FUHO_HA842_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Eminent", "Eminent EM6015 w/Media Port", CAMERA_DEFENDER_SN502_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Android", "Meye", CAMERA_FUHO_HA842_MEDIA)
		};
	}
	
	static final int DEFAULT_PORT = 9000;
	/**
	 * Every socket opened here, including the probe in canConnect, connects to this field rather
	 * than DEFAULT_PORT.
	 */
	int _iDefaultPort = DEFAULT_PORT;
	/**
	 * Thirty-two-byte constant copied into each login request at offset 0x30; bytes not set in the
	 * static block stay zero.
	 */
	static final byte[] LOGIN_BLOCK;
	static {
		byte[] abBlock = new byte[0x20];
		abBlock[0x04] = 0x01;
		abBlock[0x0C] = 0x13;
		abBlock[0x0D] = 0x32;
		abBlock[0x0E] = 0x46;
		abBlock[0x0F] = 0x77;
		abBlock[0x10] = 0x06;
		abBlock[0x11] = 0x61;
		abBlock[0x12] = 0x48;
		abBlock[0x13] = 0x77;
		abBlock[0x14] = (byte)0xFA;
		abBlock[0x15] = 0x31;
		abBlock[0x16] = 0x46;
		abBlock[0x17] = 0x77;
		LOGIN_BLOCK = abBlock;
	}

	static final String TAG = CameraQseeDvrMediaPort.class.getSimpleName();
	
	public CameraQseeDvrMediaPort(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}
	/**
	 * Selects between two PTZ request layouts in sendPtz and between the command codes in
	 * gotoPreset and panKeyDown; the default 0 uses the layout that waits for a reply.
	 */
	int _iPtzType;
	
	/**
	 * Kept socket for getBitmap's streaming path; null means the next frame request connects and
	 * logs in first.
	 */
	Socket _sData = null;
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Turns the 1-based channel string into a 0-based index, with 1 as the fallback passed to
		// StringUtils.toint, so "3" gives 2, which later sets bit 2 of the channel mask.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	int m_iCamInstance;
	
	/**
	 * One connection per frame: logs in, copies one H.264 still fragment to a temp .raw file, then
	 * has native code write a .bmp that is decoded with scale-down options; any failure, exception
	 * or bad reply yields null.
	 */
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Socket sData = null;
		String strTempBmpFilename = null;
		OutputStream osData = null;
		Bitmap output = null;

		try { 
			byte[] abBuf;
			String strRawFile;
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());		
			// only the network fetch is done under the host lock; decoding happens after release
			synchronized (hostInfo) {  
				
				// Turns off linger reset for this connection; the finally block restores the
				// default whichever way the method exits.
				WebCamUtils.setLingerResetConnection(false);
				
				sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, 
						WebCamUtils.READ_TIMEOUT);
				
				InputStream isData = sData.getInputStream();
				OutputStream osData1 = sData.getOutputStream();
				
				// The request is built in the shared read buffer, so the first 500 bytes are
				// zeroed to keep leftovers from earlier reads out of it.
				abBuf = ResourceUtils.getReadBuf();
				Arrays.fill(abBuf, 0, 500, (byte)0);
				abBuf[3] = 1;
				abBuf[7] = 3;
				abBuf[19] = 0x68;
				abBuf[23] = 1;
				// Channel mask: indexes 0 to 7 set one bit in byte 31, higher ones in byte 30, so
				// index 2 gives byte 31 = 0x04 and index 9 gives byte 30 = 0x02.
				if (m_iCamInstance > 7)
					abBuf[30] = (byte)(1 << (m_iCamInstance - 8));
				else
					abBuf[31] = (byte)(1 << m_iCamInstance);
				abBuf[35] = 1;
				abBuf[41] = 0x10;
				abBuf[44] = 4;
				System.arraycopy(LOGIN_BLOCK, 0, abBuf, 0x30, LOGIN_BLOCK.length);
				byte[] abPassword = getPassword().getBytes();
				// The password starts at 0x48, inside the 0x30 to 0x4F span filled from
				// LOGIN_BLOCK, overwriting its trailing zero bytes; getBytes uses the platform
				// default charset.
				System.arraycopy(abPassword, 0, abBuf, 0x48, abPassword.length);

				osData1.write(abBuf, 0, 500);
				
				// The reply must be exactly 8 bytes with 0x10 first and 0 at index 4; otherwise
				// null is returned and the finally block closes the socket.
				int iBufLen = ResourceUtils.readIntoBuffer(isData, abBuf, 0, 8);
				if (iBufLen != 8 || abBuf[0] != 0x10 || abBuf[4] != 0x00)
					return null;
				
				// The borrowed name is the base for both files, name.raw here and name.bmp below,
				// and is handed back in the finally block.
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				strRawFile = strTempBmpFilename + ".raw";
				osData = new FileOutputStream(strRawFile);

				if (!H264Utils.readAndWriteH264StillFragment(isData, osData))
					return null;
					
				// File and socket are closed and nulled here so the finally block does not close
				// them again.
				CloseUtils.close(osData);
				osData = null;
				CloseUtils.close(sData);
				sData = null;
			} 
				
			String strBmpFilename = strTempBmpFilename + ".bmp";
			File fBmp = new File(strBmpFilename);
			// Deleting any stale BMP first means the exists check below only passes for output of
			// this conversion.
			fBmp.delete();
			
			BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
	        
			// Native conversion and decoding are serialized on WebCamUtils.class across all
			// cameras.
			synchronized (WebCamUtils.class) {
				NativeLib nativeLib = NativeLib.getNativeLib();
		        
				int ret = nativeLib.extractRawH264StillToBmp(strRawFile, strBmpFilename, 0);
				if (ret == 0 && fBmp.exists())
					output = BitmapFactory.decodeFile(strBmpFilename, options);
			}
			
		} catch (OutOfMemoryError oome) {
			// Clears cached bitmaps and requests a collection so the next frame has memory to work
			// with; the method then returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", oome);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			WebCamUtils.setLingerResetConnection( WebCamUtils.g_bDefaultLingerResetConnection);
			CloseUtils.close(sData);
			CloseUtils.close(osData);
			
			if (strTempBmpFilename != null)
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
		}

		// When the camera is not visible, a successful frame is followed by a 500 ms pause unless
		// the thread was cancelled, which slows background polling.
		if (output != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
			ThreadUtils.sleep(500);

		return output;
		
	}

	/**
	 * Reads 16-byte headers until one carries "H2" at bytes 4 and 5 or "wb" at bytes 2 and 3, then
	 * copies the payload to abDest at iDestOfs and returns its length; pbPacketType gets 'H' or
	 * 'w'. It returns -1 when no marker is found or the stream ends, -9 when the length is
	 * negative or does not fit, and -10 on a short read.
	 */
	int getDataPacket(InputStream is, byte[] abDest, int iDestOfs, Ptr<Byte> pbPacketType) throws IOException {

		byte[] abBuf = ResourceUtils.getReadBuf();
		int iBufLen, iSkipAfterHeader, iDataLen = -1, iCount = 0;
		// scan up to 33 headers for a known packet marker
		while ((iBufLen = ResourceUtils.readIntoBuffer(is, abBuf, 0, 16)) >= 16) {
			
			if ((abBuf[4] == 'H' && abBuf[5] == '2') || (abBuf[2] == 'w' && abBuf[3] == 'b'))
				break;
			// iCount counts headers already skipped; once 33 have been skipped, the next mismatch
			// returns -1.
			if (iCount > 32)
				return -1;
			iCount++;
		}
		if (iBufLen < 16)
			return -1;
		
		if (abBuf[4] == 'H' && abBuf[5] == '2') {
		
			pbPacketType.set(abBuf[4]);
			// Sixteen-bit little-endian length from bytes 8 and 9, so bytes 0x34, 0x12 give 0x1234
			// = 4660.
			iDataLen = (abBuf[8] & 0xff) | (abBuf[9] & 0xff) << 8;
			
			// key frames carry extra header bytes before the payload
			boolean bIsIframe = abBuf[12] == 8 || abBuf[12] == 16;
			// Byte 12 equal to 8 skips 16 bytes, 16 skips 24, and any other value skips 8.
			if (bIsIframe)
				iSkipAfterHeader = abBuf[12] == 8 ? 16 : 24;
			else
				iSkipAfterHeader = 8;
			
		} else if (abBuf[2] == 'w' && abBuf[3] == 'b') {
			
			pbPacketType.set(abBuf[2]);
			
			// The little-endian field at bytes 6 and 7 counts 8 bytes beyond the payload, so 0x48
			// gives 64 payload bytes; values below 8 turn negative and return -9.
			int iExtra = (abBuf[6] & 0xff) | (abBuf[7] & 0xff) << 8;
			iDataLen = iExtra - 8;
			iSkipAfterHeader = 0;
			
		} else
			return -1;
		
		if (iSkipAfterHeader > 0)
			ResourceUtils.skipBytes(is, iSkipAfterHeader);
		
		// Checked before reading so the caller's array is never written past its end.
		if (iDataLen < 0 || iDestOfs + iDataLen > abDest.length) {
			iDataLen = -9;
			return iDataLen;
		}
		iBufLen = ResourceUtils.readIntoBuffer(is, abDest, iDestOfs, iDataLen);
		if (iBufLen < iDataLen) {
			iDataLen = -10;
		} else {
			// payload is padded to a multiple of 8 bytes
			int iPadding = iDataLen % 8;
			if (iPadding > 0) {
				iPadding = 8 - iPadding;
				ResourceUtils.skipBytes(is, iPadding);
			} 
		}
		
		return iDataLen;
	}

	/**
	 * Uses the per-frame path when the newer code flag is off or option bit 32 is set; otherwise,
	 * under the host lock, logs in once, keeps _sData open and reads up to 20 packets until one
	 * decodes to a bitmap.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		if (!H264Utils.g_bUseNewerQseeCode || isOptionSet(32L)) {

			return getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
			
		}
		
		byte[] abBuf;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		synchronized (hostInfo) {
			try {  
				
				if (_sData == null) {
					WebCamUtils.setLingerResetConnection(false);
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, 
							WebCamUtils.READ_TIMEOUT);
					
					InputStream isData = _sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();
					
					abBuf = ResourceUtils.getReadBuf();
					Arrays.fill(abBuf, 0, 500, (byte)0);
					abBuf[3] = 1;
					abBuf[7] = 3;
					abBuf[19] = 0x68;
					abBuf[23] = 1;
					if (m_iCamInstance > 7)
						abBuf[30] = (byte)(1 << (m_iCamInstance - 8));
					else
						abBuf[31] = (byte)(1 << m_iCamInstance);
					abBuf[35] = 1;
					abBuf[41] = 0x10;
					abBuf[44] = 4;
					System.arraycopy(LOGIN_BLOCK, 0, abBuf, 0x30, LOGIN_BLOCK.length);

					byte[] abPassword = getPassword().getBytes();
					System.arraycopy(abPassword, 0, abBuf, 0x48, abPassword.length);

					osData.write(abBuf, 0, 500);
					int iBufLen = ResourceUtils.readIntoBuffer(isData, abBuf, 0, 8);
					if (iBufLen != 8 || abBuf[0] != 0x10 || abBuf[4] != 0x00) {
						// Only an 8-byte reply whose first byte is not 8 records status 401 as the
						// last URL response; other failed logins just return null, and the finally
						// block drops the socket.
						if (iBufLen == 8) {
							if (abBuf[0] != 8) {
								WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
							}
						}
						
						return null;

					}
					// After the 8-byte reply header, 8 more bytes are skipped so packet reading
					// starts on the first data header.
					int iSkip = ResourceUtils.skipBytes(isData, 8);
					if (iSkip < 8)
						return null;
				}
	
				if (_sData != null) {
					InputStream isData = _sData.getInputStream();
					// The buffer is requested with 100 * 1024 = 102400 bytes; a packet larger than
					// the array returns -9 from getDataPacket and ends the loop.
					ByteBuffer bb = getVideoByteBuffer(100 * 1024);
					abBuf = bb.array();
					Ptr<Byte> pbPacketType = new Ptr<Byte>();
					int iMaxTries = 20;
					// Only 'H' packets go to the decoder; 'w' packets are read and discarded, and
					// any negative result stops the loop with no frame.
					for (int x=0; x<iMaxTries; x++) {
						if (WebCamUtils.isThreadCancelled())
							break;
						
						int iBufLen = getDataPacket(isData, abBuf, 0, pbPacketType);
						if (iBufLen < 0) {
							break;
						}
						
						if (pbPacketType.get() == 'H') {
							output = decodeVideoFrame(bb, 0, iBufLen, iScreenWidth, iScreenHeight);
						}
						
						if (output != null)
							break;
					}
				}

			} catch (OutOfMemoryError oome) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", oome);
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} finally {
				WebCamUtils.setLingerResetConnection( WebCamUtils.g_bDefaultLingerResetConnection);
				
				// keep the stream open only while a visible camera is streaming
				if (output == null || !bIsVisible)
					disconnect();
				
				// This 1000 ms pause still holds the host lock; together with the 500 ms pause
				// after the lock, a background camera waits 1.5 seconds after each frame.
				if (output != null && !bIsVisible && !Thread.currentThread().isInterrupted())
					ThreadUtils.sleep(1000);
			}
		}
		
		if (output != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
			ThreadUtils.sleep(500);
		
		return output;
		
	}
	
	/**
	 * Clearing the field makes the next getBitmap reconnect and log in again.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}

	/**
	 * Losing focus drops the kept stream before the base class handles the event.
	 */
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	/**
	 * Opens a new connection per command; the 500-byte request has 24 at byte 7, 0x34 at byte 19,
	 * the channel mask as a little-endian int at byte 20, the command at byte 24 and the parameter
	 * at byte 28. Index 3 writes 08 00 00 00 at bytes 20 to 23; any exception leaves false.
	 */
	boolean sendPtz(byte bCmd, byte bParam1) {

		boolean output = false;
		Socket s = null;
		try  {
			s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, 
					WebCamUtils.READ_TIMEOUT);
			InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();
			
			// Seven spare bytes leave room for the shifted copy used when _iPtzType is 1.
			byte[] abBuf = new byte[507];
			
			Arrays.fill(abBuf, 0, 500, (byte)0);
			
			abBuf[3] = 1;
			int iCamIndex = 1 << m_iCamInstance;
			abBuf[7] = 24;
			abBuf[19] = 0x34;
			ByteUtils.writeIntTo4BytesLittleEndian(iCamIndex, abBuf, 20);
			abBuf[24] = bCmd;
			abBuf[28] = bParam1;
			
			if (_iPtzType == 1) {
				// this PTZ variant expects the request shifted by 7 bytes and sends no reply
				System.arraycopy(abBuf, 0, abBuf, 7, 500);
				// Bytes 0 to 6 keep their pre-shift values, so clearing byte 3 makes that 7-byte
				// prefix all zero.
				abBuf[3] = 0;
				os.write(abBuf, 0, 507);
				output = true;
			} else {
				os.write(abBuf, 0, 500);
				int iBufLen = ResourceUtils.readIntoBuffer(is, abBuf, 0, 8);
				// Success only requires an 8-byte reply; its content is not checked.
				output = iBufLen == 8;
			}
			
		} catch (Exception e) {
			// failure is reported through the return value
		} finally {
			CloseUtils.close(s);
		}
		
		return output;
	}
	
	@Override
	public boolean gotoPreset(int iPresetNumber) {
		int iPreset = iPresetNumber;
		
		// The preset number is cast to a byte, so only its low 8 bits reach the device.
		if (_iPtzType == 1) {
			return sendPtz((byte)0x1f, (byte)iPreset);
		} else {
			return sendPtz((byte)0xf, (byte)iPreset);
		}
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		int iPtzCmd = -1;
		byte bParam1 = 0;
		switch (pan) {
			case Up : iPtzCmd =  0x1; break;
			case Down : iPtzCmd =  0x2; break;
			case Left : iPtzCmd =  0x3; break;
			case Right : iPtzCmd =  0x4; break;
		}
		// Directions other than the four above leave -1 and return false without connecting; type
		// 1 sends 0x1f as the parameter, others 0.
		if (iPtzCmd > 0) {
			if (_iPtzType == 1)
				bParam1 = 0x1f;
			return sendPtz((byte)iPtzCmd, bParam1);
		}
		
		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// Both key-up handlers send the same stop command 0x14 whatever direction or zoom was
		// active.
		return sendPtz((byte)0x14, (byte)0);
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		int iCmd = 0;
		switch (zoom) {
			case IN : iCmd = 0x7; break;
			case OUT : iCmd = 0x8; break;
		}
		// Zoom values other than IN and OUT leave 0 and return false without connecting.
		if (iCmd > 0)
			return sendPtz((byte)iCmd, (byte)0);
		return false;
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		return sendPtz((byte)0x14, (byte)0);
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// The reachability probe targets the same media port used for frames and PTZ.
		return canConnectPort(tcpProbeInfo, _iDefaultPort, false, false, true);
	}

	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}


}
