/*
 * Fetches one decoded video frame per call from a networked recorder over a raw TCP link on port
 * 2000. getBitmap connects, sends the fixed login packet carrying the zero-based channel set by
 * setCamInstance, and checks the 25-byte reply. It then reads length-prefixed packets through
 * getDataPacket into the inherited video buffer until one decodes, trying at most 70 packets. The
 * finally block always closes the socket, so each frame uses a new connection. lostFocus also
 * closes it, and the nested provider describes the port setting.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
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

public class CameraPanasonicWjRt416 extends CameraStubMpeg4
{
	static final byte [] DATA_LOGIN_PACKET;

	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 2000;
	public static final String CAMERA_PANASONIC_WJ_RT416 = "Panasonic WJ-RT416";

	// login packet for the data port; byte 23 is filled in with the camera channel when connecting
	static {
		final byte[] buf = new byte[25];
		buf[2] = 0x10;
		buf[3] = 100;
		buf[4] = 0x30;
		buf[5] = 0x2e;
		buf[6] = 0x06;
		buf[7] = 0x1f;
		buf[8] = 0x38;
		buf[9] = 0x19;
		buf[10] = 0x01;
		buf[11] = 0x75;
		buf[12] = 0x22;
		buf[13] = 0x01;
		buf[14] = 0x1c;
		buf[15] = 0x35;
		buf[16] = 0x2b;
		buf[17] = 0x0d;
		buf[18] = 0x2f;
		buf[19] = 0x36;
		buf[20] = 0x4d;
		buf[21] = 0x22;
		DATA_LOGIN_PACKET = buf;
	}

	Socket _sData;
	int _iCamInstance;

	public CameraPanasonicWjRt416(CameraProviderInterface provider, String strUrlRoot,
								  String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		// The user-facing channel is one-based, so "3" becomes index 2; the fallback of 1 passed
		// to StringUtils.toint makes it index 0.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	/**
	 * Reads a 16-byte header that must start with 55 AA AA 55, takes the payload length from bytes
	 * 14 (high) and 15 (low), then reads that many bytes into buf at iBufOff. Header bytes 0x01
	 * 0x2C give 300. Returns the count read, -2 for a short or unmarked header, or -9 when the
	 * payload would overrun buf.
	 */
	int getDataPacket(InputStream is, byte[] buf, int iBufOff) throws IOException
	{
		int iReadLen;
		final byte[] buf2 = ResourceUtils.getReadBuf();
		iReadLen = ResourceUtils.readIntoBuffer(is, buf2, 0, 0x10);

		if(iReadLen >= 16 && buf2[0] == 0x55 && buf2[1] == ((byte)0xaa)
				&& buf2[2] == ((byte)0xaa) && buf2[3] == 0x55)
		{
			iReadLen = (buf2[0x0f] & 0xff) | ((buf2[0x0e] & 0xff) << 8);
			if(iReadLen == 5)
				iReadLen = 6;
			if(iBufOff + iReadLen > buf.length)
				iReadLen = -9;
			else
			{
				iReadLen = ResourceUtils.readIntoBuffer(is, buf, iBufOff, iReadLen);
			}
		}
		else
			iReadLen = -2;
		return iReadLen;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		boolean bNewConnection;

		try
		{
			bNewConnection = _sData == null;
			if(_sData == null)
			{
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,
						WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();
				System.arraycopy(DATA_LOGIN_PACKET, 0, buf, 0, DATA_LOGIN_PACKET.length);
				buf[0x17] = (byte) _iCamInstance;
				osData.write(buf, 0, DATA_LOGIN_PACKET.length);

				int iReadLen = ResourceUtils.readIntoBuffer(isData, buf, 0, 25);
				// A reply shorter than 25 bytes or without the 00 00 10 prefix rejects the login;
				// the finally block still closes the socket.
				if(iReadLen < 25 || buf[0] != 0 || buf[1] != 0 || buf[2] != 0x10)
				{
					return null;
				}
			}

			if (_sData != null)
			{
				InputStream isData = _sData.getInputStream();
				final ByteBuffer bbx = getVideoByteBuffer(102400);
				final byte[] buf = bbx.array();
				int iTryCount = 0;
				for (; iTryCount < 70 && !WebCamUtils.isThreadCancelled(); iTryCount++)
				{
					int iReadLen = getDataPacket(isData, buf, 0);
					// Negative results from getDataPacket, and payloads too short to test the
					// prefix, abandon this frame rather than resync the stream.
					if (iReadLen < 3)
						return null;

					// Only packets starting 00 00 01 are decoded; on a new connection the fourth
					// byte must also be zero.
					if (buf[0] == 0 && buf[1] == 0 && buf[2] == 1 && (!bNewConnection || buf[3] == 0))
					{
						bm = decodeVideoFrame(bbx, 0, iReadLen, iScreenWidth, iScreenHeight);
						if(bm != null)
							break;
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// The bitmap cache is cleared so the next attempt has memory to decode into.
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
			disconnect();
			// The 750 ms pause after a good frame limits the frame rate; it is skipped once the
			// thread is cancelled so shutdown is not delayed.
			if(bm != null && !WebCamUtils.isThreadCancelled())
				ThreadUtils.sleep(750);
		}
		return bm;
	}

	void disconnect()
	{
		CloseUtils.close(_sData);
		// Nulling the field makes the next getBitmap log in again.
		_sData = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	/**
	 * Registers the driver with CAPABILITIES and reports a custom port whose label and default,
	 * 2000, appear in the comment text, for example "The default Server Port is 2000".
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strName)
		{
			super(strCategory, strName, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "The default " + getPortLabel() + " is " + getDefaultPort();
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
}
