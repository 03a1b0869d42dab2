/*
 * Fetches one still image from a numbered channel of a networked recorder over two TCP connections
 * that are opened and closed within each getBitmap call. The control socket sends a welcome, logs
 * in with the username and password, and asks for the channel's data. The data socket welcomes,
 * sends a start request and then streams H.264. One fragment from that stream is written to a
 * temporary raw file, converted to BMP by the native library and decoded at the current
 * scale-down. The nested provider advertises the default command port and a single "Data" port
 * override that getBitmap reads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraSuperDvrTdSeries extends CameraInterface.Stub 
{
	public static final String CAMERA_SUPERDVR_TD_SERIES = "SuperDVR TD Series Card"; 
	public static final String CAMERA_QSEE_QSDT8PCRC = "Q-See QSDT8PCRC"; 
	static final String TAG = CameraSuperDvrTdSeries.class.getSimpleName();
	/**
	 * Probed by canConnect and reported by the provider as the default command port.
	 */
	static final int DEFAULT_PORT = 1159; 
	static final int CAPABILITIES = 17;
	
	public CameraSuperDvrTdSeries(CameraProviderInterface providerInterface, String strUrlWithoutCamInstance, String strUsername, String strPassword) 
	{
		super(providerInterface, strUrlWithoutCamInstance, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}
	/**
	 * Zero-based channel placed into the outgoing messages. The instance "3" gives 2, and an
	 * instance that cannot be parsed uses 1, which gives 0.
	 */
	int m_iChannel; 
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		m_iChannel = StringUtils.toint(strCamInstance, 1) - 1; 
	}
	/**
	 * Sent first on the control socket; the reply must start with 'h' before login is tried.
	 */
	final static byte[] CONTROL_WELCOME_HEADER = new byte[] { 
 		'T', 'V', 'T', 'N', // 0x4e545654
 		0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 		 
	};
	/**
	 * Login header copied into the 129-byte login message. Its first four bytes are also sent on
	 * their own on the data socket.
	 */
	final static byte[] CONTROL_LOGIN_HEADER = new byte[] {
 		(byte)0xfa, 0x03, 0, 0, 'T', 'V', 'T', 'N',	// 0x4e545654 	 	
 		0x30, 0, 0, 0, // 	 0x30
 		'm', 0, 0, 0,
	};
	
	/**
	 * Data socket welcome; byte 12 is replaced with the channel before sending.
	 */
	final static byte[] DATA_WELCOME_HEADER = new byte[] { 
 		'T', 'V', 'T', 'N', // 0x4e545654
 		0, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0,
	};

	/**
	 * Sent on the control socket with bytes 16 and 34 replaced by the channel.
	 */
	final static byte[] CONTROL_OPEN_DATA = new byte[] { 
		'T', 'V', 'T', 'N', // 0x4e545654
 		0x32, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 4, 2, 'T', 'V',			
 		'T', 'N', (byte) 0xd3, 0x13, 0, 0, 1, 0, 0, 0,
 		0, 0, 0, 0, 4,
	};

	/**
	 * Sent on the data socket with bytes 12 and 16 replaced by the channel, after the open request
	 * has gone out on the control socket.
	 */
	final static byte[] DATA_START_DATA = new byte[] {
 		'T', 'V', 'T', 'N', // 0x4e545654
 		0x27, 0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0,
 		1, 1, 2,
	};

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		// Declared outside the try so that finally can close or return them whatever step fails.
		Socket sControl = null;
		Socket sData = null;
		OutputStream osRaw = null;
		Bitmap bmpRet = null;
		String strTempBmpFilename = null;
		
		try {
			Ptr<String> pHost = new Ptr<String>();
			Ptr<Integer> pPort = new Ptr<Integer>(); 
			Ptr<Boolean> pSsl = new Ptr<Boolean>();

			// get main socket

			int iDefaultPort = getProvider().getDefaultPort();
			
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pHost, pPort, pSsl);

			// The data port defaults to the command port plus one, so 1159 gives 1160. A parseable
			// "Data" override replaces it, and the result is then passed through getRealPort with
			// the SSL flag.
			int iDataPort = pPort.get() + 1; 
			
			// support data port override
			String strDataPort = getPortOverrides().get("Data"); 
			iDataPort = StringUtils.toint(strDataPort, iDataPort); 
			
			iDataPort = WebCamUtils.getRealPort(iDataPort, pSsl); 
			            
			// linger reset is turned off here and restored in finally
			WebCamUtils.setLingerResetConnection(false); 
			sControl = WebCamUtils.createSocketAndConnect(pHost.get(), pPort.get(), pSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);				

			InputStream siControl = sControl.getInputStream(); 
			OutputStream soControl = sControl.getOutputStream(); 
			
			soControl.write(CONTROL_WELCOME_HEADER); 
			
			int iRead;  
			// This shared buffer holds replies and is also used to build the outgoing messages, so
			// each reply is overwritten by the next message.
			byte[] bufRead = ResourceUtils.getReadBuf();
			
			iRead = siControl.read(bufRead);
			// The code goes on only when at least one byte arrived and the first byte is 'h';
			// otherwise the method returns null.
			if (!(iRead < 1 || bufRead[0] != 'h')) {
				
				// log in
				Arrays.fill(bufRead, 0, 0x81, (byte)0); 
				System.arraycopy(CONTROL_LOGIN_HEADER, 0, bufRead, 0, CONTROL_LOGIN_HEADER.length); 
				byte[] bUsername = getUsername().getBytes();
				System.arraycopy(bUsername, 0, bufRead, 0x15, bUsername.length);
				byte[] bPassword = getPassword().getBytes();
				System.arraycopy(bPassword, 0, bufRead, 0x47, bPassword.length);
				soControl.write(bufRead, 0, 0x81);
				
				iRead = siControl.read(bufRead); 
				// Login counts as accepted only when the reply is longer than 129 bytes.
				if (iRead > 0x81) {

					// open the data port and welcome it 

					// open a new socket

					sData = WebCamUtils.createSocketAndConnect(pHost.get(), iDataPort, pSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);				
		
					InputStream siData = sData.getInputStream(); 
					OutputStream soData = sData.getOutputStream(); 
					
					
					// send welcome message
					
					System.arraycopy(DATA_WELCOME_HEADER, 0, bufRead, 0, DATA_WELCOME_HEADER.length); 
					bufRead[12] = (byte)m_iChannel; 
					soData.write(bufRead, 0, DATA_WELCOME_HEADER.length);

					// log in to data connection
					soData.write(CONTROL_LOGIN_HEADER, 0, 4); 
					
					// open channel data
					
					System.arraycopy(CONTROL_OPEN_DATA, 0, bufRead, 0, CONTROL_OPEN_DATA.length); 
					bufRead[16] = (byte)m_iChannel;
					bufRead[34] = (byte)m_iChannel;
					soControl.write(bufRead, 0, CONTROL_OPEN_DATA.length);
				
					// start data feed
					
					System.arraycopy(DATA_START_DATA, 0, bufRead, 0, DATA_START_DATA.length); 
					bufRead[12] = (byte)m_iChannel;
					bufRead[16] = (byte)m_iChannel;
					soData.write(bufRead, 0, DATA_START_DATA.length);

					strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename(); 
					String strRawFilepath = strTempBmpFilename+".raw"; 
					
					osRaw = new FileOutputStream(strRawFilepath); 
					
					// Copies one still fragment from the data stream into the raw file; on false,
					// no bitmap is produced.
					if (H264Utils.readAndWriteH264StillFragment(siData, osRaw)) 
					{
							// The raw file is closed before the native code reads it. Both sockets
							// are closed here because no more network traffic is needed.
							CloseUtils.close(osRaw);
							osRaw = null;
							
							CloseUtils.close(sData);
							sData = null; 
							CloseUtils.close(sControl);
							sControl = null; 
							
							String strBitmapFilepath = strTempBmpFilename+".bmp"; 
							File fBitmapFile = new File(strBitmapFilepath); 
							
							// cleanup
							fBitmapFile.delete(); 
							
					        BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
							// Locking on WebCamUtils.class runs one native extraction at a time
							// across every caller that takes this lock.
							synchronized (WebCamUtils.class) 
							{
								// native decoding is done one at a time
								NativeLib nl = NativeLib.getNativeLib();
								int iRet = nl.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
								// Decodes only when the native call returns 0 and the BMP exists;
								// otherwise bmpRet stays null.
								if (iRet == 0) {
									if (fBitmapFile.exists()) {
										bmpRet = BitmapFactory.decodeFile(strBitmapFilepath, opts);							
									}
								}								
							}
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the exchange is logged and the method returns null.
			Log.d(TAG, "failed to get h264 image", e); 
		}
		finally {
			// Restores the default linger setting, closes whatever is still open and gives the
			// borrowed filename back, on success and on failure alike.
			WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection); 
			CloseUtils.close(sControl); 
			CloseUtils.close(sData); 
			CloseUtils.close(osRaw);
			if (null != strTempBmpFilename) {
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}
		
		return bmpRet;
	}
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			// For example, "The default CMD Port is 1159".
			return "The default "+getPortLabel()+" is "+getDefaultPort();
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getPortLabel() {
			return "CMD Port";
		}
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public int getPortOverrideCount() {
			return 1; 
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			// The index is ignored, because the single override is named "Data", the key that
			// getBitmap looks up.
			return "Data";
		}

	}

	
}
