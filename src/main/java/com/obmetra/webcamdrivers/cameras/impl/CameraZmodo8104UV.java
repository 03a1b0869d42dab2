/*
 * Fetches still frames from a DVR over a custom TCP protocol on a single port, and sends it pan,
 * tilt, zoom and preset commands. A control socket carries login, channel selection, heartbeats
 * and PTZ commands, while a second data socket carries the H.264 stream. Setup must run in a fixed
 * order: log in on control, open the data socket and write DATA_HEADER, then send SET_CHANNEL on
 * control. getBitmap either delegates to getBitmapOld, which opens both sockets on every call and
 * converts one raw fragment through temp files and native code, or keeps the sockets in fields
 * across calls and decodes frames in memory. Frame fetches lock on the per-host HostInfo, and
 * control-socket writes in the persistent path lock on _sControl.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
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
import com.obmetra.webcamdrivers.cameras.CameraUtils;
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

public class CameraZmodo8104UV extends CameraStubMpeg4 {
	static final String TAG = CameraZmodo8104UV.class.getSimpleName();

	public static final String CAMERA_ZMODO_8104 = "Zmodo DVR-8104UV";
	public static final String CAMERA_TALOS_H264 = "Talos H.264 DVR";
	public static final String CAMERA_CCTVHOTDEALS_8108UV = "CCTVHotDeals 8108UV Server Port";
	public static final String CAMERA_VISORTECH_8008 = "VisorTech DVR-8008 Server Port";
	public static final String CAMERA_EDR_H116_SERVER = "EDR-H116 Server Port";
	
	/**
	 * Maps other make and model names onto the model strings declared above, so those devices are
	 * served by this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR8-4000 Server Port", CAMERA_VISORTECH_8008),
				new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "DVR4004K", CAMERA_EDR_H116_SERVER),
				new CameraProviderInterface.CompatibleMakeModel("Android", "QQEye (2)", CAMERA_TALOS_H264),
				new CameraProviderInterface.CompatibleMakeModel("Android", "Naway", CAMERA_TALOS_H264),
		};
	}
	

	
	final static int CAPABILITIES = 285;
	
	final static int DEFAULT_PORT = 7777;
	
	
	
	/**
	 * Sockets for the persistent path; a non-null _sData means a session is already set up, and
	 * _sControl is also used by the PTZ commands and heartbeats. Both are cleared only by
	 * disconnect.
	 */
	Socket _sControl=null;
	Socket _sData=null;

	/**
	 * Fixed request written first on each newly opened data socket; the bytes not set below stay
	 * zero.
	 */
	final static byte[] DATA_HEADER = new byte[24];
	static {
		DATA_HEADER[0] = 0x1e;
		DATA_HEADER[2] = 0x02;
		DATA_HEADER[4] = 0x01;
		DATA_HEADER[8] = 0x04;
		DATA_HEADER[16] = 4;
		DATA_HEADER[22] = 2;
	}
	
	/**
	 * Control request template; callers copy it into the send buffer and overwrite byte 10 with
	 * the zero-based channel before writing it.
	 */
	final static byte[] SET_CHANNEL = new byte[20];
	static {
		SET_CHANNEL[0] = 6;
		SET_CHANNEL[2] = 3;
		SET_CHANNEL[4] = 3;
		SET_CHANNEL[8] = 4;
	}
	
	/**
	 * Control request written after a decoded frame in the persistent path, followed by reading
	 * its reply.
	 */
	final static byte[] HEARTBEAT = new byte[20];
	static {
		HEARTBEAT[0] = 28;
		HEARTBEAT[2] = 2;
		HEARTBEAT[4] = 23;
		HEARTBEAT[8] = 2;
	}
	
	int m_iCamInstance;
	
	public CameraZmodo8104UV(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);
		m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
		
		getScaleState().setInitialScaleDown(1, 1);

	}
	

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Zero-based channel: null or empty gives 0, and "3" gives 2.
		m_iCamInstance = 0;
		if(strCamInstance != null && strCamInstance.length() > 0)
			m_iCamInstance = StringUtils.toint(strCamInstance)-1;
	}

	
	/**
	 * Runs a complete session on every call and closes everything before returning; null means
	 * login, channel setup, capture or conversion failed.
	 */
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		String strTempBmpFilename = null;
		
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
	
			
			Socket sControl = null;
			Socket sData = null;
			
			OutputStream os = null;
			
			try {
				byte[] buf = ResourceUtils.getReadBuf();
				
				// Linger-reset is turned off for the sockets created here; the finally block
				// restores the global default.
				WebCamUtils.setLingerResetConnection(false);
				
				sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isControl = sControl.getInputStream();
				OutputStream osControl = sControl.getOutputStream();
				
				// Zeroing the 36-byte login packet leaves zero padding after the username at
				// offset 20 and the password at offset 28.
				Arrays.fill(buf, 0, 36, (byte)0);
				
				// login request header
				buf[0] = 3;
				buf[2] = 2;
				buf[8] = 4;
				buf[16] = 0x10;
	
				byte[] field = getUsername().getBytes();
				System.arraycopy(field, 0, buf, 20, field.length);
				
				field = getPassword().getBytes();
				System.arraycopy(field, 0, buf, 28, field.length);
				
				osControl.write(buf, 0, 36);
	
	
				// A reply shorter than 20 bytes, or one with a zero at offset 16, counts as a
				// rejected login.
				int iRead = isControl.read(buf);
				if(iRead < 20 || buf[16] == 0) {
					return null;
				}
	
				sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = sData.getInputStream();
				OutputStream osData = sData.getOutputStream();
				System.arraycopy(DATA_HEADER, 0, buf, 0, DATA_HEADER.length);
				
				osData.write(buf, 0, DATA_HEADER.length);
	
				// These reads only consume the pending replies on the data and control sockets
				// before the channel request goes out.
				int iStartResult = isData.read(buf);
	
				iStartResult = isControl.read(buf);
	
				System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
				buf[10] = (byte)m_iCamInstance;
				
				osControl.write(buf, 0, SET_CHANNEL.length);				
				
	
	
				// Only end of stream aborts here; the reply's content is not inspected.
				if(isControl.read(buf) < 0) {
					return null;
				}
				
	
	
				// The borrowed base name gets a .raw suffix for the captured fragment and a .bmp
				// suffix for the native output; the finally block returns it.
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				String strRawFilepath = strTempBmpFilename+".raw";
				os = new FileOutputStream(strRawFilepath);
				boolean bSuccess = H264Utils.readAndWriteH264StillFragment(isData, os, 40000, 0);
	
				if(!bSuccess)
					return null;
	
				// The raw file must be closed before the native code reads it; nulling each handle
				// stops the finally block from closing it a second time.
				CloseUtils.close(os);
				os = null;
	
	
				CloseUtils.close(sData);
				sData = null;
				CloseUtils.close(sControl);
				sControl = null;
	
				String strBitmapFilepath = strTempBmpFilename+".bmp";
				File fBitmap = new File(strBitmapFilepath);
				// Removing any old bitmap means the exists check below only sees output from this
				// conversion.
				fBitmap.delete();
				BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
				// Native conversion is serialized across all cameras through the WebCamUtils class
				// lock, and decoding happens only when it returns 0 and the file was written.
				synchronized(WebCamUtils.class) {
					NativeLib n = NativeLib.getNativeLib();
					if(n.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0) == 0) 
					{
						if(fBitmap.exists()) {
							bitmap = BitmapFactory.decodeFile(strBitmapFilepath, opts);
						}
					}
				}
				
			}
			catch(OutOfMemoryError e) {
				// On memory exhaustion, the cached bitmaps are dropped and null is returned.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
	
			}
			catch(Exception e) {
				Log.d(TAG, "failed to get zmodo image", e);
				bitmap = null;
			}
			finally {
				WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
				
				CloseUtils.close(os);
				CloseUtils.close(sData);
				CloseUtils.close(sControl);
				
				if(strTempBmpFilename != null)
					H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}
	
		// A background fetch that succeeded pauses 500 ms unless the thread was cancelled, which
		// spaces out polling of invisible cameras.
		if(bitmap != null && !bIsVisible) {
			if(!WebCamUtils.isThreadCancelled())
				ThreadUtils.sleep(500);
		}
	
		return bitmap;
	
	}

	
	/**
	 * Reads one control packet: a 16-byte header whose first 4 bytes are the little-endian type, a
	 * 4-byte little-endian payload length, then the payload into bufSrc. Returns the payload
	 * length, or -1 for a short header, -3 for a short length, -9 if the payload exceeds bufSrc,
	 * -10 for a short payload, and -2 for a type mismatch.
	 */
	int getControlPacket(InputStream isControl, int iExpectType, byte[] bufSrc) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		
		int iRead;
		int iLength;
		
		iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 16);
		if(iRead < 16)
			return -1;
		int iType = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);
		
		iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 4);
		if(iRead < 4)
			return -3;
		iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);

		if(iLength > bufSrc.length) {
			return -9;
		}
		
		iRead = ResourceUtils.readIntoBuffer(isControl, bufSrc, 0, iLength);
		if(iRead < iLength)
			return -10;
		
		// check type unless is -1
		if(iType != iExpectType && iExpectType != -1)
			return -2;
		
		return iLength;
	}
	
	/**
	 * Reads one data packet: the 16-byte header is skipped unparsed, and the length field counts
	 * its own 4 bytes. For example, a length of 1016 leaves 1012, 12 more header bytes are
	 * skipped, and 1000 payload bytes are read into bufSrc. Error codes match getControlPacket,
	 * plus -4 when the extra skip comes up short.
	 */
	int getDataPacket(InputStream isData, byte[] bufSrc) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		
		int iRead;
		
		iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 16);
		if(iRead < 16) {
			return -1;
		}
		
		iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 4);
		if(iRead < 4) {
			return -3;
		}
		int iPacketLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);
		int iLength = iPacketLength - 4;
		
		// skip 12 more header bytes when the payload is long enough
		if(iLength > 12) {
			iRead = ResourceUtils.skipBytes(isData, 12);
			if(iRead < 12) {
				return -4;
			}
			
			iLength -= iRead;
		}
		
		if(iLength > bufSrc.length) {
			return -9;
		}
		
		iRead = ResourceUtils.readIntoBuffer(isData, bufSrc, 0, iLength);
		if(iRead < iLength) {
			return -10;
		}
		
		return iLength;
	}
	

	/**
	 * Uses the old per-call path when the global flag is off or option bit 32 is set; otherwise
	 * the session is kept open between calls.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
		if(!H264Utils.g_bUseNewerQseeCode || isOptionSet(32L)) {
			return getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}

		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
		
			try {
				
				// The session is set up only when none exists, so later visible fetches go
				// straight to reading frames.
				if(_sData == null) {
					WebCamUtils.setLingerResetConnection(false);
					
					_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();
					
					byte[] buf = ResourceUtils.getReadBuf();
					
					Arrays.fill(buf, 0, 36, (byte)0);
					
					// login request header
					buf[0] = 3;
					buf[2] = 2;
					buf[8] = 4;
					buf[16] = 0x10;
		
					byte[] field = getUsername().getBytes();
					System.arraycopy(field, 0, buf, 20, field.length);
					
					field = getPassword().getBytes();
					System.arraycopy(field, 0, buf, 28, field.length);
					
					osControl.write(buf, 0, 36);
		
		
					// The login reply must have type 0x20003. Read errors return null, while an
					// empty payload counts as rejected credentials and is recorded as a 401
					// response.
					int iRead = getControlPacket(isControl, 0x20003, buf);
					if(iRead < 0) {
						return null;
					}
					else if(iRead == 0) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return null;
					}
					
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isData = _sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();
					System.arraycopy(DATA_HEADER, 0, buf, 0, DATA_HEADER.length);
					
					osData.write(buf, 0, DATA_HEADER.length);
		
					// After a 100 ms wait, whatever has arrived on control is drained, but only if
					// bytes are available, so this step never blocks before the channel request.
					if(!WebCamUtils.isThreadCancelled())
						Thread.sleep(100);
					if(isControl.available() > 0)
						isControl.read(buf);
		
					System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
					buf[10] = (byte)m_iCamInstance;
					
					osControl.write(buf, 0, SET_CHANNEL.length);				
					
		
		
					// The channel reply may have any type; only read failures abort.
					iRead = getControlPacket(isControl, -1, buf);
					if(iRead < 0) {
						return null;
					}
				}
				
				if(_sData != null) {
					InputStream isData = _sData.getInputStream();
					// The buffer holds 320*240*2 = 153600 bytes, so a larger data packet returns
					// -9, and the call returns null and disconnects.
					ByteBuffer bb = getVideoByteBuffer(320*240*2);
					byte[] buf = bb.array();
					
					if(!isCodecInited())
						setCodec(0, 0);


    				// Reads up to 20 packets until one decodes. Packets that lack the 00 00 00 01
    				// prefix or fail to decode are skipped, and if all 20 fail, bitmap stays null
    				// and the session is closed.
    				int iMaxTries = 20;
    				int iPacketLength;
					for(int i = 0; i < iMaxTries; ++i) {
						if(WebCamUtils.isThreadCancelled()) {
							break;
						}
						
						iPacketLength = getDataPacket(isData, buf);
										
						if(iPacketLength < 0) {
							return null;
						}
						
						// frames start with an H.264 start code
						if(buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 1) {
							bitmap = decodeVideoFrame(bb, 0, iPacketLength, iScreenWidth, iScreenHeight);
							if(bitmap == null) {
								continue;
							}
							else {
								// For a visible frame whose byte after the start code is not 0x67,
								// a heartbeat is sent. One reply is read, plus a second only if
								// bytes are already waiting. The lock on _sControl is shared with
								// sendPtz, so their writes and replies do not interleave.
								if(buf[4] != 0x67 && bIsVisible) {
									synchronized(_sControl) {
										InputStream isControl = _sControl.getInputStream();
										OutputStream osControl = _sControl.getOutputStream();
										osControl.write(HEARTBEAT);
										
										int iRead = getControlPacket(isControl, -1, buf);
										if(iRead < 0)
											return null;
										
										if(isControl.available() > 0) {
											iRead = getControlPacket(isControl, -1, buf);
											if(iRead < 0)
												return null;
										}
									}
								}
								
								break;
							}
						}
							
					}
				}
		
			}
			catch(OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
		
			}
			catch(Exception e) {
				Log.d(TAG, "failed to get frame", e);
			}
			finally {
				WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
				
				// The session survives only after a visible, successful fetch; any failure or
				// background fetch closes both sockets, and the next call logs in again.
				if(bitmap == null || !bIsVisible) {
					disconnect();
				}
			}
		}
	
		if(bitmap != null && !bIsVisible && !WebCamUtils.isThreadCancelled()) {
			ThreadUtils.sleep(500);
		}
	
		return bitmap;
	}
	
	

	
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}
	
	/**
	 * Closes the persistent sockets before the base class handles the focus loss.
	 */
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	
	
	
	
	/**
	 * Reads the channel from the instance string each time, treating a missing value as 1; for
	 * example, "2" gives index 1.
	 */
	int getChannelIndex() {
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
		return iCamInstance;
	}
	
	
	
	/**
	 * Builds a 24-byte PTZ command with the start or stop flag at byte 8, the channel at byte 10,
	 * and the two command bytes and parameter at bytes 20 to 22, then reads one control reply of
	 * any type. It returns true whenever the write and the read throw nothing, even if the reply
	 * is an error code. Without an open control socket, the lock on null throws and the result is
	 * false.
	 */
	boolean sendPtz(byte bStart, byte bCmdPtz1, byte bCmdPtz2, byte bParam) {
		boolean bOk = false;
		try {
			byte[] buf = new byte[256];
			Arrays.fill(buf, 0, 24, (byte)0);
			
			buf[0] = 3;
			buf[2] = 5;
			buf[4] = (byte)-123;
			buf[8] = bStart; // start
			buf[10] = (byte)getChannelIndex();

			buf[16] = 4;
			buf[20] = bCmdPtz1;
			buf[21] = bCmdPtz2;
			buf[22] = bParam; // param
			
			synchronized(_sControl) {
				OutputStream os = _sControl.getOutputStream();
				os.write(buf, 0, 24);
				
				InputStream is = _sControl.getInputStream();
				getControlPacket(is, -1, buf);
			}

			
			bOk = true;
		} catch (Exception e) {
		}
		return bOk;
			
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bOk = false;
		
		// The preset number goes in the parameter byte, so it is truncated to its low 8 bits.
		bOk = sendPtz((byte)0x4, (byte)0x3, (byte)0x2, (byte)iPreset);

		return bOk;
	}
	
	
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bOk = false;
			byte bCmdPtz = -1;
			
			// Pan directions use command group 1; any other direction leaves -1, so nothing is
			// sent and the result is false.
			switch(pan) {
				case Left: bCmdPtz = 2; break;
				case Right: bCmdPtz = 3; break;
				case Up: bCmdPtz = 0; break;
				case Down: bCmdPtz = 1; break;
				
				default: break;
			}
			
			if(bCmdPtz != -1) {
				bOk = sendPtz((byte)0x4, (byte)0x1, bCmdPtz, (byte)32);
			}
		
		return bOk;

	}


	

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bOk = false;
			byte bCmdPtz = -1;
			
			switch(pan) {
				case Left: bCmdPtz = 2; break;
				case Right: bCmdPtz = 3; break;
				case Up: bCmdPtz = 0; break;
				case Down: bCmdPtz = 1; break;
				
				default: break;
			}
			
			if(bCmdPtz != -1) {
				// Identical to panKeyDown except for the 0x8 flag, which releases the movement
				// started with 0x4.
				bOk = sendPtz((byte)0x8, (byte)0x1, bCmdPtz, (byte)32);
			}
		
		return bOk;

	}

	
	
	
	
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bOk = false;
		
		byte bCmdPtz = -1;
		
		// Zoom uses command group 2, with IN as 5 and OUT as 4; any other value sends nothing.
		switch(dir) {
			case IN: bCmdPtz=5;  break;
			case OUT: bCmdPtz = 4;  break;
			default: break;
		}
			
		if(bCmdPtz != -1) {
			bOk = sendPtz((byte)0x4, (byte)0x2, bCmdPtz, (byte)32);
		}
		
		return bOk;

	}


	

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean bOk = false;
		
		byte bCmdPtz = -1;
		
		switch(dir) {
			case IN: bCmdPtz=5;  break;
			case OUT: bCmdPtz = 4;  break;
			default: break;
		}
			
		if(bCmdPtz != -1) {
			bOk = sendPtz((byte)0x8, (byte)0x2, bCmdPtz, (byte)32);
		}
		
		return bOk;

	}
	
	
	/**
	 * Registers the driver as a custom-port protocol using CAPABILITIES, labelled "Server Port",
	 * with port 7777 as its default.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Recommend you use the Mobile Port driver instead. The default Server Port is " + DEFAULT_PORT + ".";
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Server Port";
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
	
	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcp) {
		// Probes only DEFAULT_PORT to decide whether this driver can reach the device.
		return canConnectPort(tcp, DEFAULT_PORT, false, false, true);
	}

}
