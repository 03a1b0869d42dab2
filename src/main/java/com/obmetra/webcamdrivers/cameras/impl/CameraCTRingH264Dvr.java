/*
 * Fetches one still frame from a DVR over two TCP connections. The command connection logs in with
 * a fixed 8-byte header followed by 64-byte username and password fields. The data connection, on
 * the command port plus one or a "Stream" override, yields one H.264 fragment, which is decoded
 * into a Bitmap. setCamInstance turns a 1-based channel number into a two-byte bit mask that
 * getBitmap sends in the stream request. The whole exchange runs under a lock on the class, so
 * concurrent instances of this driver take turns.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraCTRingH264Dvr extends CameraStubMpeg4
{
	final static int CAPABILITIES = 17;
	public final static String CAMERA_CTRING_H264_DVR = "CTRing H264 DVR";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] arr = {
				new CameraProviderInterface.CompatibleMakeModel("Innotech", "Innotech H960 DVR", CAMERA_CTRING_H264_DVR)
		};
		return arr;
	}

	public CameraCTRingH264Dvr(CameraProviderInterface cameraProvider, final String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	static final int DEFAULT_PORT = 5920;
	static final String TAG = CameraCTRingH264Dvr.class.getSimpleName();
	/**
	 * Login header; the 128 bytes sent after it hold the username at offset 8 and the password at
	 * offset 72.
	 */
	static final byte[] START_HEADER = { 0x00,0x01,0x00,0x00,(byte)0x80,0x00,0x00,0x00 };
	
	/**
	 * Channel bit mask split over two bytes: this byte covers channels 1 to 8 and the next covers
	 * 9 to 16.
	 */
	byte m_iCamInstance1;
	byte m_iCamInstance2;
	
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);

		// With no instance string, the mask selects channel 1.
		m_iCamInstance1 = 1;
		m_iCamInstance2 = 0;
		
		if (strCamInstance!=null && strCamInstance.length() > 0)
		{
			int iCamInstance = StringUtils.toint(strCamInstance)-1;
			// Channel 3 gives index 2 and mask 0x04; for channel 9, 1<<8 cast to byte is 0, so
			// only the second byte carries a bit.
			m_iCamInstance1 = (byte)(1<<iCamInstance);
			if (iCamInstance>=8)
			{
				// Channel 9 gives 1<<0, so the second byte is 0x01.
				m_iCamInstance2 = (byte)(1<<(iCamInstance-8));
			}
		}		
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		Socket sControl = null;
		Socket sData = null;
		try
		{
			// One buffer is reused for both outgoing requests and replies, so each step overwrites
			// the previous contents.
			byte[] arrReadBuf = ResourceUtils.getReadBuf();
			Ptr<String> pstrHost = new Ptr<String>();
			Ptr<Integer> piPort = new Ptr<Integer>();
			Ptr<Boolean> pbSsl = new Ptr<Boolean>();
			int iDefaultPort = getProvider().getDefaultPort();
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pstrHost, piPort, pbSsl);
			synchronized(CameraCTRingH264Dvr.class)
			{
				ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
				
				if (!isCodecInited())
				{
					// The codec is set up once, before the first frame this instance decodes.
					setCodec(0, 0);
				}
				
				sControl = WebCamUtils.createSocketAndConnect(pstrHost.get(), piPort.get(), pbSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);	
				InputStream is = sControl.getInputStream();
				OutputStream out = sControl.getOutputStream();
				
				System.arraycopy(START_HEADER, 0, arrReadBuf, 0, START_HEADER.length);
				// Zeroing the 128-byte body pads short credentials with zero bytes inside their
				// 64-byte fields.
				Arrays.fill(arrReadBuf, 8, 8+128, (byte)0);
				{
					byte[] arrStrBuf = getUsername().getBytes();
					System.arraycopy(arrStrBuf, 0, arrReadBuf, 8, arrStrBuf.length);
				}
				{
					byte[] arrStrBuf = getPassword().getBytes();
					System.arraycopy(arrStrBuf, 0, arrReadBuf, 8+64, arrStrBuf.length);
				}
				out.write(arrReadBuf, 0, 8+128);
				
				int iRead = ResourceUtils.readIntoBuffer(is, arrReadBuf, 0, 8);
				// A short reply, or a value of 2 or 3 in byte 2, ends the attempt with null; the
				// finally block still closes the socket.
				if (iRead<8 || arrReadBuf[2]==2 || arrReadBuf[2]==3)
				{
					return null;
				}
				
				// A short pause before the stream connection opens, skipped when the thread is
				// cancelled.
				if (!WebCamUtils.isThreadCancelled())
				{
					Thread.sleep(250);
				}

				// Default command port 5920 gives stream port 5921; a "Stream" override replaces
				// it, and getRealPort then adjusts it using the SSL flag.
				int iStreamPort = piPort.get() + 1;	
				iStreamPort = StringUtils.toint(getPortOverrides().get("Stream"), iStreamPort);
				iStreamPort = WebCamUtils.getRealPort(iStreamPort, pbSsl);
				
				sData = WebCamUtils.createSocketAndConnect(pstrHost.get(), iStreamPort, pbSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);	
				InputStream isData = sData.getInputStream();
				
				// The stream request goes out on the command connection, while its reply is read
				// from the data socket.
				Arrays.fill(arrReadBuf, 0, 8,(byte)0);
				arrReadBuf[0] = 0x01;
				arrReadBuf[1] = 0x07;
				arrReadBuf[2] = m_iCamInstance1;
				arrReadBuf[3] = m_iCamInstance2;
				
				out.write(arrReadBuf, 0, 8);
				
				// An 8-byte header on the data socket is read and dropped before the H.264
				// fragment.
				iRead = ResourceUtils.readIntoBuffer(isData, arrReadBuf, 0, 8);
				if (iRead<8)
				{
					return null;
				}
				
				// The fragment is copied into baBuf, and a false result means no usable frame.
				if (!H264Utils.readAndWriteH264StillFragment(isData, baBuf))
				{
					return null;
				}
				
				{
					// Both sockets are closed before decoding so they aren't held open meanwhile;
					// nulling them keeps the finally block from closing them again.
					CloseUtils.close(sData);
					sData=null;
					CloseUtils.close(sControl);
					sControl=null;
								
					byte[] bufSrc = baBuf.toByteArray();
					int bufSrcLength = bufSrc.length;
					bmp = decodeVideoFrame(bufSrc, 0, bufSrcLength, iScreenWidth, iScreenHeight);
				}
			}
		}
		catch(OutOfMemoryError e)
		{
			// On memory exhaustion, the bitmap cache is cleared and collection requested, and null
			// is returned.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch(Exception e)
		{
			Log.d(TAG, "failed to get ctring image", e);
		}
		finally
		{
			CloseUtils.close(sData);
			CloseUtils.close(sControl);
		}
		return bmp;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo pTcpPortProbeInfo)
	{
		// Probing only the default command port is enough to recognise the device.
		return canConnectPort(pTcpPortProbeInfo, DEFAULT_PORT, false,false,true);
	}

	/**
	 * The provider's "Stream" override is what getBitmap reads through getPortOverrides().
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
	
		public CameraProvider(final String strCategory,final String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Default Command Port is " + DEFAULT_PORT + ".  Assumes Streaming Port is Command Port + 1.";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Command Port";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}

		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex)
		{
			// Every index maps to "Stream", which matches the override count of 1.
			return "Stream";
		}
	}
}
