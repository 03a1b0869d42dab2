/*
 * Fetches one still frame from a networked recorder over a binary TCP protocol on port 8000. A
 * control connection runs a two-step login: first the plain credentials, then credentials encoded
 * with a base64 challenge from the first reply. The reply to the second step yields a 4-byte
 * session key. A second connection sends that key and the channel from setCamInstance to start
 * video, and the H.264 bytes it returns are decoded into a Bitmap. Whenever a session key was
 * obtained, a logout packet carrying it is sent on a fresh connection afterwards.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraHikDvr84 extends CameraStubMpeg4 {
	static final String TAG = CameraHikDvr84.class.getSimpleName();
	
	/**
	 * Adds no behaviour of its own; the constructor tests for this type with instanceof to change
	 * the login encoder's XOR constant.
	 */
	public static class CameraProviderHoneywellHrg161 extends CameraProvider {
		public CameraProviderHoneywellHrg161(String strCategory, String strModel) {
			super(strCategory, strModel);
		}		
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	
		@Override
		public String getComment() {
			// With the values below this yields "The default Control Port is 8000".
			return "The default "+getPortLabel()+" is "+getDefaultPort();
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Control Port";
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
	}
	
	static final int CAPABILITIES = 17;
	
	public static final String CAMERA_HIK_TYPE84 = "Hikvision DS-81xx DVR";

	public static final String CAMERA_ALIEN_PROLITE = "Alien ProLite DVR";
	public static final String CAMERA_EPCOM_EV = "EPCOM EV Series";
	public static final String CAMERA_HONEYWELL_HRG161 = "Honeywell HRG-161";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-7204HVI-ST", CAMERA_HIK_TYPE84),
				new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision iVMS-4500 (h.264 only)", CAMERA_HIK_TYPE84),
				new CameraProviderInterface.CompatibleMakeModel("Infinity", "Infinity DVR 2100/3100", CAMERA_HIK_TYPE84),
				};
	}	

	/**
	 * A 36-byte header template; getBitmap extends it to the 84 bytes its size byte declares by
	 * adding two credential fields at offsets 36 and 68.
	 */
	static final byte[] LOGIN = new byte[] {
		0,
		0,
		0,
		0x54, // packet size
		0x5a,// type
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0x1,
		0,
		0,
		0x3,
		0x1,
		0x25,
		(byte)0xde,
		0,
		0,
		0,
		0,
		0x4d,
		01,
		(byte)0xa8,
		(byte)0xc0,
		0,
		0x25,
		(byte)0xd3,
		(byte)0x88,
		(byte)0xaf,
		(byte)0x82,
		0,
		0
	};
	
	/**
	 * getBitmap overwrites bytes 20 to 23 with the session key and byte 35 with the channel before
	 * sending.
	 */
	static final byte[] START_VIDEO = new byte[] {
		0,
		0,
		0,
		40, // packet size
		90, // type
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		3,
		0,
		0,
		0x4d,
		0x1,
		(byte)0xa8,
		(byte)0xc0,
		0x39,
		0x52,
        0x8,
        (byte)0x95,
        0,
        0x25,
		(byte)0xd3,
		(byte)0x88,
		(byte)0xaf,
		(byte)0x82,
		0,
		0,
		0,
		0,
		0,
		1,
		0,
		0,
		0,
		0
	};

	
	/**
	 * getBitmap overwrites bytes 20 to 23 with the session key from the login.
	 */
	static final byte[] LOGOUT = new byte[] {
		0,
		0,
		0,
		32, // packet size
		0x63, // type
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		1,
		1,
		0,
		(byte)0x99,
		(byte)0xcd,
		(byte)0xa8,
		(byte)0xc0,
		0x78,
		(byte)0x83,
		0x5b,
		(byte)0xdb,
		(byte)0x96,
		0x50,
		0x56,
		0x3c,
		0x1f,
		0x10,
		0,
		0
	};
	
	/**
	 * Channel written into the start-video packet; it stays 1 unless setCamInstance parses another
	 * value.
	 */
	int m_iChannel = 1;

	public CameraHikDvr84(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// The field initializer for m_login2Encoder has already run once super() returns, so the
		// encoder exists here.
		if (provider instanceof CameraProviderHoneywellHrg161) {
			m_login2Encoder._bOpadXor = 0x5d;
		}
		
		setCodec(0, 0);	
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		
		if (strCamInstance != null && strCamInstance.length() > 0) {
			// Null or empty input keeps the previous channel.
			m_iChannel = StringUtils.toint(strCamInstance);
		}
	}
	
	HikUtils.Login2Encoder m_login2Encoder = new HikUtils.Login2Encoder();
	
	static final int DEFAULT_PORT = 8000;
	
	/**
	 * Reads the 4-byte header, then the rest of the packet, and returns the full packet length or
	 * -1 on a short read. Only header byte 3 holds the length, so packets are at most 255 bytes: a
	 * header ending in 0x20 reads 28 more bytes and returns 32.
	 */
	int readResponse (InputStream is, byte[] buf) throws IOException {
		int iReturn = -1;

		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
		if (iRead >= 4) {
			int iLen = buf[3] & 0xFF;
			iRead = ResourceUtils.readIntoBuffer(is, buf, 4, iLen-4);
			if (iRead >= iLen-4) {
				iReturn = iLen;
			}
		}
				
		return iReturn;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmapReturn = null;
		
		Socket sControl = null;
		Socket sData = null;
				
		byte[] abSessionKey = null;
				
		try {
			// connect to control
			sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			
			InputStream is = sControl.getInputStream();
			OutputStream os = sControl.getOutputStream();
			
			byte[] buf = ResourceUtils.getReadBuf();
			
			// write step 1 login
			// pad with zeroes first
			Arrays.fill(buf, 0, 84, (byte)0);
			
			System.arraycopy(LOGIN, 0, buf, 0, LOGIN.length);
			
			byte[] abName = HikUtils.createStringBytes(getUsername().getBytes());
			System.arraycopy(abName, 0, buf, 36, abName.length);
			
			byte[] abPass = HikUtils.createStringBytes(getPassword().getBytes());
			System.arraycopy(abPass, 0, buf, 68, abPass.length);
			
			os.write(buf, 0, 84);
			
			int iBufLen = readResponse(is, buf);
			// A reply counts as accepted only when it has a complete packet and byte 11 equals
			// 100.
			if (iBufLen >= 0 && buf[11] == 100) {
				// The challenge runs from offset 16 to the packet end; trim drops surrounding
				// whitespace before base64 decoding.
				String sResponse = new String(buf, 16, iBufLen-16).trim();
				
				byte[] abResponse = EncodingUtils.base64Decode(sResponse);

				// step 2					
				Arrays.fill(buf, 0, 84, (byte)0);
				System.arraycopy(LOGIN, 0, buf, 0, LOGIN.length);
				
				// Step 2 reuses the step-1 layout and changes only the type byte and the two
				// credential fields.
				buf[4] = 99; // login2 type
				
				// encode username and password
				byte[] abNameEncoded =  m_login2Encoder.hmacMd5(getUsername().getBytes(), getUsername().length(), abResponse, abResponse.length);
				System.arraycopy(abNameEncoded, 0, buf, 36, abNameEncoded.length);
				
				byte[] abPassEncoded =  m_login2Encoder.hmacMd5(getPassword().getBytes(), getPassword().length(), abResponse, abResponse.length);
				System.arraycopy(abPassEncoded, 0, buf, 68, abPassEncoded.length);
				
				os.write(buf, 0, 84);

				// read response
				iBufLen = readResponse(is, buf);
				
				// Here only the length of the reply is checked, not a status byte; bytes 16 to 19
				// are taken as the session key.
				if (iBufLen >= 0) {
					abSessionKey = new byte[4];
					abSessionKey[0] = buf[16];
					abSessionKey[1] = buf[17];
					abSessionKey[2] = buf[18];
					abSessionKey[3] = buf[19];

					// get image
					sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		
					InputStream isData = sData.getInputStream();
					OutputStream osData = sData.getOutputStream();
					
					// The key is copied to offsets 20 to 23. The channel is cast to a single byte
					// at offset 35, so only its low 8 bits are sent.
					System.arraycopy(START_VIDEO, 0, buf, 0, START_VIDEO.length);
					
					// add session key
					System.arraycopy(abSessionKey, 0, buf, 20, abSessionKey.length);
					
					// add channel
					buf[35] = (byte) m_iChannel;
					
					osData.write(buf, 0, START_VIDEO.length);
					
					ByteArrayOutputStream baos = ResourceUtils.getBaBuf();
					// A bitmap is decoded only when the fragment reader reports success; otherwise
					// null is returned.
					if (H264Utils.readAndWriteH264StillFragment(isData, baos, 50000, 0)) {
						byte[] bufSrc = baos.toByteArray();
						int iBufSrcLength = bufSrc.length;
						bitmapReturn = decodeVideoFrame(bufSrc, 0, iBufSrcLength, iScreenWidth, iScreenHeight);
					}		
				}
			}
		}
		catch (OutOfMemoryError oome) {
			// Clearing the bitmap cache and requesting collection frees memory for later calls;
			// this call still returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", oome);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get hik type84 image", e);
		}
		finally {
			// stop video and log out
			CloseUtils.close(sData);
			CloseUtils.close(sControl);
			sControl = null;
			
			// Both sockets are already closed here, so the logout opens its own connection; it
			// runs only if the login reached the session-key step.
			if (abSessionKey != null) {
				try {
					// This is switched back off in the inner finally, even when the logout throws;
					// logout errors are swallowed so they cannot replace the result.
					WebCamUtils.setIgnoreThreadCancelled(true);
					
					sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			
					InputStream is = sControl.getInputStream();
					OutputStream os = sControl.getOutputStream();
					
					byte[] buf = ResourceUtils.getReadBuf();
					
					System.arraycopy(LOGOUT, 0, buf, 0, LOGOUT.length);
					
					System.arraycopy(abSessionKey, 0, buf, 20, abSessionKey.length);
					
					os.write(buf, 0, LOGOUT.length);

					// read response
					readResponse(is, buf);
				}
				catch (Exception e) {
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
					CloseUtils.close(sControl);
				}
			}
		}
				
		return bitmapReturn;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Reachability is probed on the same fixed port getBitmap uses.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);		
	}
}
