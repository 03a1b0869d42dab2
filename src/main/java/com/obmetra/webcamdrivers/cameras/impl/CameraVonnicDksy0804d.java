/*
 * Fetches still images from a networked video recorder over a custom TCP protocol instead of HTTP.
 * getControlKey logs in on a control socket and keeps a 4-byte key from the reply. getBitmap then
 * opens a second socket and sends that key with the channel number. It also sends a stream request
 * on the still-open control socket, saves one H.264 fragment to a temp file and decodes it
 * natively into a bitmap. Every getBitmap call ends by closing the control socket and dropping the
 * key, so each frame repeats the login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Arrays;

public class CameraVonnicDksy0804d extends CameraInterface.Stub
{
	static final String TAG = CameraVonnicDksy0804d.class.getSimpleName();
	public static final String CAMERA_VONNIC_DKSY0804D = "Vonnic DKSY0804D";

	static final int CAPABILITIES = 17;
	
	final static int DEFAULT_PORT = 34567;
	final static int MAX_BYTES_BEFORE_NAL_START = 10000;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] { 
			new CameraProviderInterface.CompatibleMakeModel("AESUN", "AESUN AE-H2008V", CAMERA_VONNIC_DKSY0804D),
			new CameraProviderInterface.CompatibleMakeModel("CNM", "CNM Primus 4 DVR", CAMERA_VONNIC_DKSY0804D),
			new CameraProviderInterface.CompatibleMakeModel("VIDEOSTAR", "VIDEOSTAR VPH16", CAMERA_VONNIC_DKSY0804D),
			new CameraProviderInterface.CompatibleMakeModel("Vivax-Metrotech", "Vivax-Metrotech vCam-5", CAMERA_VONNIC_DKSY0804D),
		};
	}
	
	/**
	 * Zero-based channel index; a camera instance string of "3" becomes 2, and a null or empty
	 * string leaves 0.
	 */
	int m_iCamInstance;
	
	 
	public CameraVonnicDksy0804d(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		this.getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		
		m_iCamInstance = 0;
		if(strCamInstance != null && strCamInstance.length() > 0)
		{
			m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
		}
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			// With the values below this reads "Default TCP Port is 34567."
			return String.format("Default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "TCP Port";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}
	
	/**
	 * Opened by getControlKey and left open only when a key was obtained, because getBitmap writes
	 * its stream request on this same connection.
	 */
	Socket m_controlSocket;
	
	Socket createSocket() throws IOException
	{
		Socket socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		
		return socket;
	}
	
	/**
	 * Null means not logged in; getBitmap resets it to null after every attempt.
	 */
	byte[] m_controlKey;
	
	byte[] getControlKey()
	{
		if(m_controlKey == null)
		{
			
			try 
			{
				m_controlSocket = createSocket();
				
				InputStream is = m_controlSocket.getInputStream();
				OutputStream os = m_controlSocket.getOutputStream();
				byte[] readBuf = ResourceUtils.getReadBuf();
				byte[] b;
				
				// The login message is 32 bytes, with the username at offset 8 and the password at
				// offset 16, giving each field 8 bytes. Bytes written after the copies, such as
				// offsets 24 and 25, overwrite anything longer.
				int iMsgLen = 32;
				
				Arrays.fill(readBuf, 0, iMsgLen, (byte) 0);
						
				b = getUsername().getBytes();
				System.arraycopy(b, 0, readBuf, 8, b.length);
				
				b = getPassword().getBytes();
				System.arraycopy(b, 0, readBuf, 16, b.length);
						
				readBuf[0] = 0xA;			
				readBuf[24] = 4;
				readBuf[25] = 1;
				readBuf[3] = 80;
				readBuf[30] = (byte)0xA1;
				readBuf[31] = (byte)0xAA;
						
				// The same buffer is sent twice, the second time with only the first byte changed.
				os.write(readBuf, 0, iMsgLen);
				readBuf[0] = (byte)0xA0;
				os.write(readBuf, 0, iMsgLen);
						
				int nRead = is.read(readBuf);
						
				// A short reply or a nonzero byte 8 counts as a failed login and is recorded as
				// HTTP 401. Otherwise bytes 16 to 19 of the reply become the key.
				if(nRead < iMsgLen || readBuf[8] != 0)
				{
					WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
				}
				else
				{    	
					m_controlKey = new byte[4];
					System.arraycopy(readBuf, 16, m_controlKey, 0, m_controlKey.length);
				}
			}
			catch(Exception ex)
			{
				m_controlKey = null;
			}
			finally
			{
				// On failure or an exception the socket is closed here, so m_controlSocket is
				// non-null only while m_controlKey is set.
				if(m_controlKey == null)
				{
					CloseUtils.close(m_controlSocket);
					m_controlSocket = null;
				}
	 		}
		}
		
		return m_controlKey;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap imageBitmap = null;
		
		if(getControlKey() != null)
		{
			Socket socket = null;
			boolean bBorrowedH264Filename = false;
			String strTempFilename = null;
			OutputStream os = null;
			
			try 
			{			
				socket = createSocket();
				InputStream is = socket.getInputStream();
				OutputStream socketos = socket.getOutputStream();
				byte[] readBuf = ResourceUtils.getReadBuf();

				int iMsgLen = 32;
				
				Arrays.fill(readBuf, 0, iMsgLen, (byte) 0);
						
				// The key sits at offset 8 of the 32-byte request on the new data socket.
				System.arraycopy(m_controlKey, 0, readBuf, 8, m_controlKey.length);
				
				readBuf[0] = (byte)0xf1;
				readBuf[4*3] = 1;
				// Byte 13 carries the channel as a one-based number again, so index 2 is sent as
				// 3.
				readBuf[4*3+1] = (byte)(m_iCamInstance+1);
				
						
				socketos.write(readBuf, 0, iMsgLen);
				
				OutputStream controlOs = m_controlSocket.getOutputStream();
				iMsgLen = 6*8;
				Arrays.fill(readBuf, 0, iMsgLen, (byte) 0);
				
				readBuf[0] = (byte)0x11;
				readBuf[4] = 16;
				// Offset 8 plus the channel index marks which channel to stream; index 2 sets byte
				// 10. This stays inside the 48-byte message only for indexes below 40.
				readBuf[4*1+m_iCamInstance+4] = 1;
				
				controlOs.write(readBuf, 0, iMsgLen);
								
				int iMaxVideoSize = 250000;
				int iStartByte = 0;
				byte iChannel = (byte) 0xbc;
				
				int iHeaderSize = 32;
				
				// The 32-byte header must arrive in full, or the call returns null without
				// creating a temp file.
				int iBytesRead = ResourceUtils.readIntoBuffer(is, readBuf, 0, iHeaderSize);
				if(iBytesRead == iHeaderSize)
				{
					strTempFilename = H264Utils.borrowTempCacheBitmapFilename();
					bBorrowedH264Filename = true;
					String strH264Filepath = strTempFilename + ".raw";
					os = new FileOutputStream(strH264Filepath);
					
					// Copies at most 250000 bytes of one H.264 fragment to the .raw file. The file
					// is closed before decoding so the native code sees all the data.
					if(H264Utils.readAndWriteH264StillFragment(is, os, iMaxVideoSize, iStartByte, iChannel, (byte)0, (byte)0, (byte)0, iHeaderSize))
					{
						CloseUtils.close(os);
						os = null;
						
						CloseUtils.close(socket);
						socket = null;
						
						String strBitmapFilepath = strTempFilename + ".bmp";
						File fBitmap = new File(strBitmapFilepath);
						// Removes any old .bmp first, so the exists check below reflects only this
						// decode.
						fBitmap.delete();
						
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);        			
						BitmapFactory.Options options =  WebCamUtils.getScaleDownOptions(iScaleDown);

						// The native decoder runs under the WebCamUtils class lock, so only one
						// decode at a time goes through this block.
						synchronized(WebCamUtils.class)
						{
							NativeLib nativeLib = NativeLib.getNativeLib();
							
							int iResult = nativeLib.extractRawH264StillToBmp(strH264Filepath, strBitmapFilepath, 0);
							
							if(iResult == 0 && fBitmap.exists())
							{
								imageBitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);
							}
						}
					}
				}
			} 
			catch(OutOfMemoryError ex)
			{
				// On running out of memory, the shared bitmap cache is emptied and null is
				// returned rather than letting the error escape.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", ex);
				imageBitmap = null;
			}
			catch (Exception ex) 
			{
				Log.d(TAG, "failed to get dahua dvr image", ex);
				imageBitmap = null;
			}
			finally
			{
				CloseUtils.close(socket);
				CloseUtils.close(os);
				
				// The temp filename is returned only if it was borrowed, which happens only after
				// a complete header.
				if(bBorrowedH264Filename)
   				{
   					H264Utils.returnTempCacheBitmapFilename(strTempFilename);
   				}
				
				CloseUtils.close(m_controlSocket);
				m_controlSocket = null;
				m_controlKey = null;
			}
		}
		
		return imageBitmap;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{	
		// Probes the fixed default port, the same one createSocket connects to.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
