/*
 * Fetches one still frame from a DVR channel over a raw TCP socket and decodes it with the
 * inherited video decoder. getBitmap connects, sends a 48-byte login record and checks the 4-byte
 * reply, then discards a fixed-length block. It then sends a 20-byte channel request built from
 * PACKET1, copies an H.264 fragment into a buffer and decodes it. The channel bit comes from
 * m_iCamInstance, which setCamInstance sets. Calls that share a HostInfo lock run one at a time,
 * and each call holds that lock through a 2.5 s pause after a successful login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraMonopriceH264Dvr extends CameraStubMpeg4
{
	static final String TAG = CameraMonopriceH264Dvr.class.getSimpleName();
	
	public static final String			CAMERA_MONOPRICE_H264 = "MonoPrice H264 DVR";
	
	static final int					DEFAULT_PORT = 2000;
	
	static final int					CAPABILITIES = 17;

	int m_iCamInstance;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "The default TCP Port is "+DEFAULT_PORT+". This driver has issues multiple channels.";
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
	
	public CameraMonopriceH264Dvr(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);

		getScaleState().setInitialScaleDown(1,1);
	}

	/*------------------------------------------------------------------------------
			camera specific
	------------------------------------------------------------------------------*/
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		// Ch.# is 1-based and the index is 0-based, so "3" gives 2; 1 is passed to toint as the
		// default, which gives index 0.
		m_iCamInstance=StringUtils.toint(strCamInstance,1)-1;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo,DEFAULT_PORT,false,false,true);
	}

	/*------------------------------------------------------------------------------
			bitmap and movie
	------------------------------------------------------------------------------*/
	@Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		Bitmap bmp=null;

		HostInfo hostInfo=HostInfo.getHostInfo(m_strUrlRoot,getClass());
		// The lock is held for the whole exchange and the pause after it, so calls for several
		// channels of one DVR take turns rather than opening parallel sessions.
		synchronized (hostInfo)
		{
			Socket sock=null;
			boolean bPauseAfterwards=false;
			try
			{
				ByteArrayOutputStream bos=ResourceUtils.getBaBuf();
				
				// The decoder is set up lazily before the first frame is decoded.
				if (!isCodecInited())
					setCodec(0,0);

				sock=WebCamUtils.createSocketAndConnect(m_strUrlRoot,DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
				InputStream is=sock.getInputStream();
				OutputStream os=sock.getOutputStream();
				byte[] b=ResourceUtils.getReadBuf();

				// login packet: username at offset 16, password at offset 32
				Arrays.fill(b,0,48,(byte)0);
				b[3]=(byte)-128;
				b[7]=32;
				byte[]bUsername=getUsername().getBytes(); System.arraycopy(bUsername,0,b,16,bUsername.length);
				byte[]bPassword=getPassword().getBytes(); System.arraycopy(bPassword,0,b,32,bPassword.length);
				os.write(b,0,48);
				int iRead=ResourceUtils.readIntoBuffer(is,b,0,4);
				// A short reply, or byte 3 not equal to -127, means the login failed; the method
				// returns null, and no pause follows because bPauseAfterwards is still false.
				if (iRead<4 || (b[3] != (byte)-127))
					return null;
				// From here on, the finally block pauses after the session, whether or not a frame
				// is obtained.
				bPauseAfterwards=true;

				// A fixed 5848-byte block follows the login reply and is discarded; if the stream
				// ends first, null is returned.
				int iStillSize=5848;
				int iSkipped=ResourceUtils.skipBytes(is,iStillSize);
				if (iSkipped<iStillSize)
					return null;

				// channel selection is a bit mask
				System.arraycopy(PACKET1,0,b,0,PACKET1.length);
				// The index selects a bit across two bytes: channel 3 (index 2) sets b[19]=4, and
				// channel 10 (index 9) sets b[18]=2.
				if (m_iCamInstance<8)
					b[19]=(byte)(1 << m_iCamInstance);
				else
					b[18]=(byte)(1 << (m_iCamInstance-8));
		
				os.write(b,0,PACKET1.length);
				// The reply to the channel request is read once and its content ignored; only end
				// of stream aborts.
				iRead=is.read(b);
				if (iRead<0)
					return null;


				// A false result means no fragment was collected, so null is returned.
				if (!H264Utils.readAndWriteH264StillFragment(is,bos,MAX_BYTES_BEFORE_NAL_START,0,(byte)0,(byte)0,(byte)9,(byte)0x01,16))
					return null;

				// The socket is closed before decoding so the DVR connection is not held open
				// while the frame is decoded.
				CloseUtils.close(sock); sock=null;
				b=bos.toByteArray();
				
				bmp=decodeVideoFrame(b,0,b.length,iScreenWidth,iScreenHeight);
				// Frames at least half as tall as they are wide are trimmed; for example 704x576
				// gives 1152 >= 704 and is trimmed, while 704x240 gives 480 < 704 and is kept.
				if (bmp!=null && bmp.getHeight()*2>=bmp.getWidth())
					bmp=WebCamUtils.removeBottomHalfOfFrame(bmp,true);
			}
			catch (OutOfMemoryError ex)
			{
				// Dropping cached bitmaps and requesting a collection frees memory for the next
				// call; this call returns null.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG,"OutOfMemoryError",ex);
			}
			catch (Exception ex)
			{
				Log.d(TAG,"failed to get monoprice"+" dvr"+" image",ex);
			}
			finally
			{
				CloseUtils.close(sock);

				// The pause is skipped for a cancelled thread so stopping is not delayed, and it
				// runs while the host lock is still held.
				if (bPauseAfterwards && (!WebCamUtils.isThreadCancelled()))
					ThreadUtils.sleep(2500L);
			}
		}

		// After a successful fetch for a hidden view, an extra 500 ms wait slows polling.
		if (bmp!=null && !bIsVisible)
		{
			if (!WebCamUtils.isThreadCancelled())
				ThreadUtils.sleep(500L);
		}

		return bmp;
	}

	int MAX_BYTES_BEFORE_NAL_START=4096;

	final static byte[] PACKET1;
	static
	{
		// 20-byte channel request template; every byte other than indexes 2 and 7 is zero, and
		// getBitmap sets byte 18 or 19 per channel.
		PACKET1=new byte[20];
		PACKET1[2]=8;
		PACKET1[7]=4;
	}


}
