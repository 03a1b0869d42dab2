package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * H.264 over the DVR's "mobile port": one login packet (a 4-byte big-endian length, then records),
 * two reply packets, then packets with a 10-byte header of which the I-frames are decoded. The
 * subclasses change the login packet (getLoginHeader) and the default port (_iDefaultPort).
 */
public class CameraZmodo8104UVMobilePort extends CameraStubMpeg4
{
	static final String TAG = CameraZmodo8104UVMobilePort.class.getSimpleName();
	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 15961;

	/** 76 bytes: length 72, record 40 (4 bytes), record 41 (56 bytes: user at 20, password at 52, channel at 73). */
	static final byte[] LOGIN_HEADER = {
		0, 0, 0, 72, 0, 0, 0, 0,
		40, 0, 4, 0, 5, 0, 0, 0,
		41, 0, 56, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 1, 0, 0, 0,
		0, 0, 0, 0,
	};
	/** An I-frame packet has this type in header byte 8, and 18 bytes of frame info before its H.264 data. */
	static final int TYPE_I_FRAME = 0x63;
	static final int I_FRAME_INFO_LENGTH = 18;

	int _iDefaultPort = DEFAULT_PORT;
	Socket _sData;

	//-------------------------------------------------
	public CameraZmodo8104UVMobilePort(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
		setCodec(0, 0);
	}

	//-------------------------------------------------
	/**
	 * Writes the login packet to abyBuf and returns its length. Ch.# is one-based in the field and
	 * zero-based on the wire.
	 */
	int getLoginHeader(byte[] abyBuf)
	{
		System.arraycopy(LOGIN_HEADER, 0, abyBuf, 0, LOGIN_HEADER.length);
		byte[] aby = getUsername().getBytes();
		System.arraycopy(aby, 0, abyBuf, 20, aby.length);
		aby = getPassword().getBytes();
		System.arraycopy(aby, 0, abyBuf, 52, aby.length);
		abyBuf[73] = (byte) (StringUtils.toint(m_strCamInstance, 1) - 1);
		return LOGIN_HEADER.length;
	}

	//-------------------------------------------------
	/**
	 * Reads one packet: 10-byte header (bytes 0, 1 and 5 zero, big-endian length in bytes 2-3
	 * counting 6 header bytes, type in byte 8), then its payload into abyBuf. With pIsIFrame it tells
	 * I-frames apart and drops their frame info. Returns the payload length, -1 for a bad header, -2
	 * for a bad length and -10 for a short payload.
	 */
	int getDataPacket(InputStream is, byte[] abyBuf, Ptr<Boolean> pIsIFrame) throws IOException
	{
		byte[] abyHeader = ResourceUtils.getReadBuf();
		if (ResourceUtils.readIntoBuffer(is, abyHeader, 0, 10) < 10 || abyHeader[0] != 0 || abyHeader[1] != 0 || abyHeader[5] != 0)
			return -1;
		int iLength = (((abyHeader[2] & 0xff) << 8) | (abyHeader[3] & 0xff)) - 6;
		if (pIsIFrame != null)
		{
			pIsIFrame.set((abyHeader[8] & 0xff) == TYPE_I_FRAME);
			if (pIsIFrame.get() && iLength >= I_FRAME_INFO_LENGTH)
			{
				ResourceUtils.skipBytes(is, I_FRAME_INFO_LENGTH);
				iLength -= I_FRAME_INFO_LENGTH;
			}
		}
		if (iLength < 0 || iLength > abyBuf.length)
			return -2;
		if (ResourceUtils.readIntoBuffer(is, abyBuf, 0, iLength) < iLength)
			return -10;
		return iLength;
	}

	//-------------------------------------------------
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// one connection per host at a time; _sData stays open while frames come, so login runs
		// only when it is null
		synchronized (hostInfo)
		{
			try
			{
				if (_sData == null)
				{
					WebCamUtils.setLingerResetConnection(false);
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream is = _sData.getInputStream();
					OutputStream os = _sData.getOutputStream();
					byte[] aby = new byte[256];
					os.write(aby, 0, getLoginHeader(aby));

					// two replies; byte 2 of the second is 2 when the login is refused
					if (getDataPacket(is, aby, null) < 6 || getDataPacket(is, aby, null) < 6)
						return null;
					if (aby[2] == 2)
					{
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
						return null;
					}
				}
				InputStream is = _sData.getInputStream();
				ByteBuffer bb = getVideoByteBuffer(0x19000);
				Ptr<Boolean> pIsIFrame = new Ptr<Boolean>();
				// other packets are read and dropped; up to 20 packets a call
				for (int iTry = 0; iTry < 20 && !WebCamUtils.isThreadCancelled(); iTry++)
				{
					int iLength = getDataPacket(is, bb.array(), pIsIFrame);
					if (iLength < 0)
						break;
					if (pIsIFrame.get() && (bmp = decodeVideoFrame(bb, 0, iLength, iWidth, iHeight)) != null)
						break;
				}
			}
			catch (OutOfMemoryError e)
			{
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			}
			catch (Exception e)
			{
				Log.d(TAG, "failed to get frame", e);
			}
			finally
			{
				WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
				if (bmp == null || !bIsVisible)
					disconnect();
			}
		}
		// a hidden view is asked at most twice a second
		if (bmp != null && !bIsVisible && !WebCamUtils.isThreadCancelled())
			ThreadUtils.sleep(500);
		return bmp;
	}

	//-------------------------------------------------
	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
	}

	//-------------------------------------------------
	/** Dropping the socket makes the view log in afresh when it comes back. */
	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();
	}

	//-------------------------------------------------
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo, _iDefaultPort, false, false, true);
	}

	//-------------------------------------------------
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		//-------------------------------------------------
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		//-------------------------------------------------
		@Override
		public String getComment()
		{
			return "Default " + getPortLabel() + " is " + getDefaultPort();
		}

		//-------------------------------------------------
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		//-------------------------------------------------
		@Override
		public String getPortLabel()
		{
			return "Mobile Port";
		}

		//-------------------------------------------------
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}
}
