/*
 * Reads frames from DVRs over a raw TCP "mobile port" using a length-prefixed binary protocol. The
 * constructor builds a fixed login packet, and setCamInstance writes the channel into it, so it
 * must run before connecting. getBitmap normally keeps one logged-in socket in _sData across calls
 * under a per-host lock and decodes H.264 packets read by getDataPacket. When the newer path is
 * off or option 32 is set, it falls back to getBitmapOld, which opens a socket per frame, dumps a
 * still fragment to a temp file and converts it natively. disconnect and lostFocus drop the kept
 * socket.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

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
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraQseeDvr extends CameraStubMpeg4
{
	static final String TAG = CameraQseeDvr.class.getSimpleName();

	public static final String CAMERA_NIGHTOWL_FS_MOBILE = "Night Owl FS w/ Mobile Port";
	public static final String CAMERA_ELRO_DVR74S_MOBILE = "Elro DVR74S w/ Mobile Port";
	public static final String CAMERA_QSEE_DVR_MOBILE = "Q-See DVR w/ Mobile Port";
	public static final String CAMERA_SWANN_DVR_MOBILE = "Swann DVR w/ Mobile Port";
	public static final String CAMERA_ZMODO_DVR_MOBILE = "Zmodo DVR w/ Mobile Port";

	static final int DEFAULT_PORT = 18600;
	
	static final int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strBrand, String strModel) {
			super(strBrand, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() { 
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }

		@Override
		public String getPortLabel() { return "Mobile Port"; }
		
		@Override
		public int getDefaultPort() { return DEFAULT_PORT; }
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl FS-8100", CAMERA_NIGHTOWL_FS_MOBILE),	
			new CameraProviderInterface.CompatibleMakeModel("Zmodo", "ZMODO DVR-H9116UVDH", CAMERA_ZMODO_DVR_MOBILE),
			new CameraProviderInterface.CompatibleMakeModel("SVAT", "SVAT 502", CAMERA_ELRO_DVR74S_MOBILE),
			new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl o-885 DVR", CAMERA_NIGHTOWL_FS_MOBILE),	
			new CameraProviderInterface.CompatibleMakeModel("esecure", "esecure ES03A140-Q15114", CAMERA_ELRO_DVR74S_MOBILE),	
			new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl 4BL-45GB", CAMERA_NIGHTOWL_FS_MOBILE),	
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "APlayer", CAMERA_ELRO_DVR74S_MOBILE),	
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "KMeye", CAMERA_ELRO_DVR74S_MOBILE),	
			new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR8-1400", CAMERA_SWANN_DVR_MOBILE),	
			new CameraProviderInterface.CompatibleMakeModel("Gadspot", "Gadspot GS2007", CAMERA_ELRO_DVR74S_MOBILE),
			new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl LTE-DVR16", CAMERA_NIGHTOWL_FS_MOBILE)
		};
	}
	
	/**
	 * Port used by every connect and probe; subclasses overwrite it in their constructor, while
	 * the static DEFAULT_PORT only feeds the provider.
	 */
	int _iDefaultPort = DEFAULT_PORT;
	/**
	 * Socket kept open between getBitmap calls on the newer path; null means the next call must
	 * connect and log in again.
	 */
	Socket 	_sData = null;
	byte[] 	_bufLogin;
	/**
	 * Bytes cut from the end of each video packet that starts with an SPS; set to 32 once a
	 * 12-byte login reply is seen and never reset.
	 */
	int  	_iTrimIFrame;
	
	public CameraQseeDvr(CameraProviderInterface Provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(Provider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
		
		// 4-byte header plus a 64-byte payload, 68 bytes in all; the zero fill doubles as padding
		// for the name fields.
		_bufLogin = new byte[8 + 20 + 40];
		
		Arrays.fill(_bufLogin, (byte)0);
		
		// length of the data after the 4-byte header
		_bufLogin[3] = 64; 
				
		// code or type
		_bufLogin[8] = 41; 
		_bufLogin[10] = 56;
		
		if (strUsername != null) {
			byte[] bufUser = strUsername.getBytes();
			// Username fills bytes 12..43 in the default charset, truncated to 32 bytes.
			System.arraycopy(bufUser, 0, _bufLogin, 12, Math.min(bufUser.length, 32));
		}
		if (strPassword != null) {
			byte[] bufPass = strPassword.getBytes();
			// Password starts at byte 44 and is capped at 21 bytes (65 - 44), so it ends at byte
			// 64 and cannot overwrite the channel byte at 65.
			System.arraycopy(bufPass, 0, _bufLogin, 12 + 32, Math.min(bufPass.length, 65 - (12 + 32)));
		}
		
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		// The instance string is 1-based and the wire value 0-based, e.g. "3" stores 2 in byte 65;
		// null or empty leaves 0.
		if (strCamInstance != null && strCamInstance.length() > 0)
			_bufLogin[65] = (byte)(StringUtils.toint(strCamInstance) - 1);
	}
	
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap 	bm = null;
		
		String 			strTmpBitmap = null;
		Socket 			sData = null;
		OutputStream 	osTmp = null;
		
		try {
			String strRawFilepath;
			// Class-wide lock, so connect, login and read are serialized across all instances of
			// this driver.
			synchronized (CameraQseeDvr.class) {
				WebCamUtils.setLingerResetConnection(false);
				sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream is = sData.getInputStream(); 
				OutputStream os = sData.getOutputStream();
				os.write(_bufLogin);
				byte[] bufTmp = ResourceUtils.getReadBuf();
				int iTmpLen;
				
				iTmpLen = ResourceUtils.readIntoBuffer(is, bufTmp, 0, 4);
				if (iTmpLen != 4) return null;
				// Only the fourth header byte is taken as the payload length, so this path handles
				// replies of at most 255 bytes.
				int iSize = bufTmp[3] & 0xff;
				iTmpLen = ResourceUtils.readIntoBuffer(is, bufTmp, 0, iSize);
				if (iTmpLen != iSize) return null;
				// Reply size selects the handshake: a 20-byte reply has its login status at byte
				// 16 and is followed by one more length-prefixed packet and 27 bytes, all
				// discarded; sizes 12, 80 and 140 go straight to the stream; any other size
				// aborts.
				if (iSize == 20) {
					if (bufTmp[16] != 1) { // **  Login failed 
						Log.w(TAG, "Login failed");
						return null;
					}
					iTmpLen = ResourceUtils.readIntoBuffer(is, bufTmp, 0, 4);
					if (iTmpLen != 4 || bufTmp[3] == 0) return null;
					int iDataLen = bufTmp[3] & 0xff;
					iTmpLen = ResourceUtils.readIntoBuffer(is, bufTmp, 0, iDataLen);
					if (iTmpLen != iDataLen) return null;
					iTmpLen = ResourceUtils.readIntoBuffer(is, bufTmp, 0, 27);
					if (iTmpLen != 27) return null;					
				} else if (iSize == 12) {
				} else if (iSize == 80) {
				} else if (iSize == 140) {
				} else {
					return null;
				}
				
				// Borrowed temp name; it is handed back in finally even when a step fails.
				strTmpBitmap = H264Utils.borrowTempCacheBitmapFilename();
	
				strRawFilepath = strTmpBitmap + ".raw";					
				osTmp = new FileOutputStream(strRawFilepath);
				if (!H264Utils.readAndWriteH264StillFragment(is, osTmp))
					return null;
				CloseUtils.close(osTmp);
				osTmp = null;
	
				CloseUtils.close(sData);
				sData = null;				
			}
				
			String strBmp = strTmpBitmap + ".bmp";                      
			File file = new File(strBmp);
			// Removes any stale output so the exists() check after conversion reflects only this
			// run.
			file.delete();
	
			BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
	            
			synchronized (WebCamUtils.class) {
				NativeLib lib = NativeLib.getNativeLib();
				if (lib.extractRawH264StillToBmp(strRawFilepath, strBmp, 0) == 0 && file.exists())
					bm = BitmapFactory.decodeFile(strBmp, opts);
			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
			CloseUtils.close(sData);
			CloseUtils.close(osTmp);
			if (strTmpBitmap != null)
				H264Utils.returnTempCacheBitmapFilename(strTmpBitmap);			
		}

		return bm;
	}

	/**
	 * Reads one packet: two zero bytes, then a 16-bit big-endian length, then the payload into
	 * bufSrc. Returns the payload length, or -1 for a short or bad header, -9 if it exceeds
	 * bufSrc, -10 for a short payload. Example: header 00 00 01 2C gives 300, which is over 255,
	 * so it is marked video, 24 bytes are skipped and 276 are read.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, Ptr<Boolean> pIsVideo) throws IOException
	{				
		byte[] bufTmp = ResourceUtils.getReadBuf();
		int iTmpBuf = 0;
		int iLength;
		
		if (ResourceUtils.readIntoBuffer(is, bufTmp, iTmpBuf, 4) < 4) 				
			return -1;
		if (bufTmp[iTmpBuf] != 0 || bufTmp[iTmpBuf + 1] != 0)
			return -1;
		iLength = bufTmp[iTmpBuf +3] & 0xff;
		iLength = iLength | ((bufTmp[iTmpBuf + 2] & 0xff) << 8);
		int iSkip = 0;
		// Without pIsVideo, nothing is skipped and the whole length is read.
		if (pIsVideo != null) {
			pIsVideo.set(iLength > 255);
			if (iLength > 255) 
				iSkip = 24; 
		}
		if (iSkip > 0) {
			ResourceUtils.skipBytes(is, iSkip);
			iLength -= iSkip;
		}
		if (iLength > bufSrc.length) 
			return -9;
		if (ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength) < iLength)
			return -10;
		
		// The first payload bytes are expected to be a start code, so byte 4 is the NAL type; 0x67
		// marks an SPS.
		if (_iTrimIFrame > 0) {
			if (pIsVideo != null && pIsVideo.get()) { // Video
				if (bufSrc[4] == 0x67) // SPS, start of an I-frame
					iLength -= _iTrimIFrame;
			}
		}
		return iLength;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap bitmap = null;
		
		// Option bit 32 forces the per-frame connection path.
		if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(32L) ) {
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
			// Lock on the shared per-host object so two drivers for one DVR never interleave on
			// the kept socket.
			synchronized (hi) {
				try {	
					ByteBuffer bb = getVideoByteBuffer(100 * 1024);
					byte[] bufSrc = bb.array();
					int iLength = 0;
					Ptr<Boolean> pIsVideo = new Ptr<Boolean>();
                	        	                
					if (_sData == null) {
						WebCamUtils.setLingerResetConnection(false);
						_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream is = _sData.getInputStream();
						OutputStream os = _sData.getOutputStream();
						os.write(_bufLogin);
												
						int iChan = StringUtils.toint(m_strCamInstance, 1);
						// Below channel 5 the handshake goes to a scratch buffer; from 5 up it
						// goes into bufSrc, because the first packet may already be video and is
						// then kept with its length for the loop.
						byte[] buf = iChan < 5 ? ResourceUtils.getReadBuf() : bufSrc;
						iLength = getDataPacket(is, buf, pIsVideo);
						if (iLength < 0) 
							return null;
						if (iChan < 5 || !pIsVideo.get()) {
							if (iLength == 20) {
								if (buf[16] != 1) { // **  Login failed 
									WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
									return null;
								}
								if (getDataPacket(is, buf, pIsVideo) < 0)
									return null;
							} else if (iLength == 12) {
								// A 12-byte reply starting with 47 is a rejection; otherwise one
								// more packet is consumed and I-frame trimming is enabled.
								if ((buf[0] & 0xff) == 47) {
									WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
									return null;
								}
								if (getDataPacket(is, buf, pIsVideo) < 0)
									return null;
								_iTrimIFrame = 32;
							} else if (iLength == 80) {
								if (getDataPacket(is, buf, pIsVideo) < 0)
									return null;
							} else if (iLength == 140) {
							} else {
								return null;
							}
							// Zero tells the loop to read a fresh packet instead of decoding the
							// handshake data.
							iLength = 0;
						}
					}
					
					if (_sData != null) {
						InputStream is = _sData.getInputStream();
						
						if (!isCodecInited()) {
							setCodec(0, 0);
						}
						final int FRAME_TRY = 20;
						// Tries up to 20 packets, discarding non-video ones, and stops at the
						// first one that decodes to a bitmap.
						for (int iFrameTry = 0; iFrameTry < FRAME_TRY && !WebCamUtils.isThreadCancelled(); iFrameTry++) {
							if (iLength == 0) {
								iLength = getDataPacket(is, bufSrc, pIsVideo);
								if (iLength < 0)
									return null;
							}
							if (!pIsVideo.get()) {
								iLength = 0;
							} else {
								bitmap = decodeVideoFrame(bb, 0, iLength, iScreenWidth, iScreenHeight);
								if (bitmap != null)
									break;
								iLength = 0;
							}
						}
					}
				} catch (OutOfMemoryError e) {
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", e);
				} catch (Exception e) {
					Log.d(TAG, "failed to get frame", e);
				} finally {
					WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
					// The socket stays open only after a decoded frame for a visible view, so the
					// next call streams without logging in again.
					if (bitmap == null || !bIsVisible)
						disconnect();
				}
				
			} // synchronized (hi) 
			// Throttles background polling to about two frames a second, outside the host lock.
			if (bitmap != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
				ThreadUtils.sleep(500);
		} else {
			bitmap = getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return bitmap;
	}

	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the instance port, so subclasses are checked on their own port.
		return canConnectPort(tcpProbeInfo, _iDefaultPort, false, false, true);
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
}
