/*
 * Pulls frames from a DVR over two TCP sockets: a command socket on the configured port, and a
 * data socket that carries framed video. The data socket is by default on the next port up. The
 * first getBitmap call with no session runs the handshake: it reads a session id from the data
 * socket, then sends channel-select, password and start packets on the command socket. Later calls
 * reuse both sockets and read packets through getVideoPacket until one decodes. A call that yields
 * no bitmap closes both sockets, so the next call starts over.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraVideoswitchViM extends CameraStubMpeg4
{
	public static final String CAMERA_VIDEOSWITCH_VIM = "Videoswitch Vi-M DVR";

	static final int DEFAULT_PORT = 9221;
	final static int CAPABILITIES = 17;

	public CameraVideoswitchViM(
			final CameraProviderInterface provider,
			final String strUrlRoot,
			final String strUsername,
			final String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Both packets are ASCII text with the two-character session id in %1$s; the first also
	 * carries the channel mask as two hex digits in %2$s.
	 */
	static final String CONTROL_PACKET_1 = "[%1$sFF4A%2$s]\r\n";
	static final String CONTROL_PACKET_2 = "[%1$sFF4B00]\r\n";

	/**
	 * Reads one packet: a 76-byte header whose first four bytes give the big-endian total length
	 * including the header, and whose byte 23 is the channel. Returns -1 on a short header and -9
	 * when the payload exceeds bufSrc. Otherwise it returns the result of reading the payload, or
	 * of skipping it when bufSrc is null. A length field of 10076 means 10000 payload bytes
	 * follow.
	 */
	int getVideoPacket(
			final InputStream is, 
			final byte[] bufSrc, 
			final Ptr<Integer> pChannel) throws IOException
	{
		// get frame header
		int iRead;
		final byte[] buf = ResourceUtils.getReadBuf();

		iRead = 		ResourceUtils.readIntoBuffer(is, buf, 0, 76);

		if(iRead < 76)
		{
			iRead = -1;
		}
		else
		{
			final int iChannel = buf[23];
			if(pChannel != null)
			{
				pChannel.set(iChannel);
			}
			// get frame size
			int iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 0);

			// subtract header length from frame size
			iLength -= 76;

			if(bufSrc != null)
			{
				// frame too large for buffer
				if(iLength > bufSrc.length)
				{
					iRead = -9;
				}
				else
				{
					// read the rest of the frame
					iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
				}
			}
			else
			{
				// skip the rest of the frame
				iRead = ResourceUtils.skipBytes(is, iLength);
			}

		}
		return iRead;
	}

	@Override
	public Bitmap getBitmap(
			int iScreenWidth,
			int iScreenHeight,
			final boolean bIsVisible)
	{	
		Bitmap bitmapRet = null;
		try
		{
			// connect to command and data sockets
			if(_sControl == null)
			{
				final Ptr<String> pHost = new Ptr<String>();
				final Ptr<Integer> pPort = new Ptr<Integer>();
				final Ptr<Boolean> pSsl = new Ptr<Boolean>();

				int iDefaultPort = getProvider().getDefaultPort();

				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, pHost, pPort, pSsl);

				// With the default 9221 the data socket goes to 9222 unless the "Video" override
				// names another port.
				int iPort = pPort.get()+1;
				iPort = StringUtils.toint(getPortOverrides().get("Video"), iPort);
				final String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);
				_sData = WebCamUtils.createSocketAndConnect(
						strUrl, 
						iPort,  
						WebCamUtils.CONN_TIMEOUT, 
						WebCamUtils.READ_TIMEOUT);

				final InputStream isData = _sData.getInputStream();
				final byte[] buf = ResourceUtils.getReadBuf();
				
				// get "login" info
				int iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 12);
				// The 12-byte greeting must start with 0x01 and end with 0x30, 0x04; bytes 1 and 2
				// become the session id used in every command.
				if(iRead < 12 || buf[0] != (byte)0x01 || buf[10] != 0x30 || buf[11] != 0x04)
				{
					return null;
				}

				final String strSession = new String(buf,1,2);

				// check camera restriction
				final int iCamInstance = 1<<(StringUtils.toint(m_strCamInstance, 1)-1);
				final String strCamInstance = String.format("%02X", iCamInstance);

				// connect to command port
				_sControl = WebCamUtils.createSocketAndConnect(
						pHost.get(), 
						pPort.get(), 
						pSsl.get(), 
						WebCamUtils.CONN_TIMEOUT, 
						WebCamUtils.READ_TIMEOUT);

				final InputStream isControl = _sControl.getInputStream();
				final OutputStream osControl = _sControl.getOutputStream();

				String strCmd = String.format(CONTROL_PACKET_1, strSession, strCamInstance);
				osControl.write(strCmd.getBytes());

				// The reply to the first select must be 0x84 (132) bytes starting 1, 0x30, 0x30;
				// anything else is treated as the camera being refused.
				iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 0x84);
				if(iRead < 0x84 || buf[0] != 1 || buf[1] != 0x30 || buf[2] != 0x30)
				{
					// camera restricted
					return null;
				}

				strCmd = String.format(CONTROL_PACKET_2, strSession);
				osControl.write(strCmd.getBytes());

				// Drains up to 2000 bytes from the command socket before the password is sent.
				ResourceUtils.skipBytes(isControl, 2000);
				// send password
				final byte[] bytesPassword = getPassword().getBytes();
				// The password goes out as hex text of its bytes, between the session prefix and
				// the 4600 suffix.
				final String strPassword = HexUtils.bytesToHexStr(bytesPassword, 0, bytesPassword.length, false);
				strCmd = String.format("[%1$sFF", strSession) + strPassword + "4600]\r\n";
				osControl.write(strCmd.getBytes());

				// After the password, the select and start packets are sent again.
				strCmd = String.format(CONTROL_PACKET_1, strSession, strCamInstance);
				osControl.write(strCmd.getBytes());

				strCmd = String.format(CONTROL_PACKET_2, strSession);
				osControl.write(strCmd.getBytes());

				// clear frame
				if(getVideoPacket(isData, null, null) < 0)
				{
					return null;
				}
			}

			if(_sData != null)
			{
				final InputStream is = _sData.getInputStream();

				// try to decode next frame
				final ByteBuffer bbSrc = getVideoByteBuffer(100*1024);
				final byte[] bufSrc = bbSrc.array();
				final Ptr<Integer> pChannel = new Ptr<Integer>();
				int iFrameLen;
				// At most 20 packets are tried per call, stopping early on cancellation, a read
				// error or the first decoded bitmap.
				for(int i=0; i < 20;i++) 
				{
					if(WebCamUtils.isThreadCancelled())
						break;
					
					iFrameLen = getVideoPacket(is, bufSrc, pChannel);
					if(iFrameLen < 0)
					{
						break;
					}
					bitmapRet = decodeVideoFrame(bbSrc, 0, iFrameLen, iScreenWidth, iScreenHeight);
					if(bitmapRet != null)
					{
						break;
					}
				}
			}
		}
		catch(final OutOfMemoryError e)
		{
			// Clearing the bitmap cache frees memory before the next attempt.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}		
		catch(final Exception e)
		{
			Log.d(TAG, "failed to get frame", e);
		}		
		finally
		{
			// Without a bitmap, both sockets are closed unless the thread was interrupted; this
			// includes the early returns in the handshake, whose data socket is already open.
			if(bitmapRet == null && !Thread.currentThread().isInterrupted())
				disconnect();
		}		
		return bitmapRet;
	}

	Socket _sControl;
	Socket _sData;

	void disconnect()
	{
		CloseUtils.close(_sControl);
		CloseUtils.close(_sData);
		// allow the next request to reconnect
		_sControl = null;
		_sData = null;
	}

	@Override
	public void logout() 
	{
		disconnect();
		super.logout();
	}

	@Override
	public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo, -1, true, false, true);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(final String strCategory, final String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			// With the values below this reads "The default Command Port is 9221".
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}

		@Override
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.CUSTOM_PORT;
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
			// This single override name is the key getBitmap looks up for the data port.
			return "Video";
		}
	}
}
