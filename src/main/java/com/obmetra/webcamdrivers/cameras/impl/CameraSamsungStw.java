/*
 * Drives a network camera over two connections: frames come from an MJPEG HTTP stream, while
 * preset, pan, zoom and focus moves go as fixed-size binary packets over a separate TCP socket.
 * getBitmap opens the stream on first use and keeps it across calls. sendCmd connects and logs in
 * on first use, then keeps a two-byte session value that it copies into every later command
 * packet. lostFocus closes both connections, so the next frame or command reconnects, and a
 * command also logs in again. Each key-down sends a command code with parameter bytes, and each
 * key-up sends the stop code 0x01.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

public class CameraSamsungStw extends CameraInterface.Stub
{
	public static final String CAMERA_SAMSUNG_CAMERA_STW = "Samsung STW Camera";
	public static final String CAMERA_SAMSUNG_SNP3301 = "Samsung SNP-3301";	// Samsung SNP3301 camera

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	};

	/**
	 * The open MJPEG response; it is set and cleared together with _is, and both are null while no
	 * stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;

	/**
	 * Frame-boundary bytes taken from the stream's response headers, with END_MARKER also passed
	 * to the lookup; reset on each reconnect.
	 */
	byte[] endMarker;

	/**
	 * %1$s is filled with getCamInstance(), so the instance picks the channel.
	 */
	static final String URL_PATH_MJPEG = "/public/video.cgi?ch=%1$s";

	InputStream _is;

	static final int CAPABILITIES = 285;

	/**
	 * A non-null socket means login succeeded and _bufSession is valid; sendCmd nulls it on any
	 * failure.
	 */
	Socket _socketCmd;
	byte[] _bufSession;

	public CameraSamsungStw(CameraProviderInterface cameraProvider, String strCamUrl, String strUser, String strPassword)
	{
		super(cameraProvider, strCamUrl, strUser, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;

		// The stream opens only when none is open, so frames are read from one long-lived
		// response.
		if (_is == null)
		{
			final String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
			try
			{
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();

				final List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			catch (Exception e)
			{
				// If the connection fails, _is stays null, this call returns null, and the next
				// call tries again.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if (_is != null)
		{
			final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try
			{
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
			catch (Exception e)
			{
				// unable to read mjpeg frame
			}

			// Dropping the stream when hidden, on a failed read or on interrupt means the next
			// call starts a fresh connection instead of reusing a stalled one.
			if (!bIsVisible || (bitmap == null) || Thread.currentThread().isInterrupted())
				lostFocus();
		}

		return bitmap;
	}

	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		// Closing the command socket here forces a new login on the next sendCmd.
		CloseUtils.close(_socketCmd);
		_socketCmd = null;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is cast to a byte, so 257 is sent as 1.
		return sendCmd((byte) 0x0F, (byte) iPreset, (byte) 0x00, (byte) 0x00, (byte) 0x00, false);
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bResult = false;
		// Only the four listed directions send a packet; any other value returns false.
		switch (pan)
		{
			case Up:
				bResult = sendCmd((byte) 0x02, (byte) 0x00, (byte) 0x08, (byte) 0x00, (byte) 0x34, false);
				break;
			case Down:
				bResult = sendCmd((byte) 0x02, (byte) 0x00, (byte) 0x10, (byte) 0x00,  (byte) 0x34,false);
				break;
			case Left:
				bResult = sendCmd((byte) 0x02, (byte) 0x04, (byte) 0x00, (byte) 0x34, (byte) 0x00,false);
				break;
			case Right:
				bResult = sendCmd((byte) 0x02, (byte) 0x02, (byte) 0x00, (byte) 0x34, (byte) 0x00,false);
				break;
		}

		return bResult;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// One stop packet serves every direction, so the pan argument is not used.
		return sendCmd((byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, false);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		boolean bResult = false;
		switch (zoom)
		{
			case IN:
				bResult = sendCmd((byte) 0x33, (byte) 0x00,(byte) 0x0A, (byte) 0x00,  (byte) 0x00,false);
				break;
			case OUT:
				bResult = sendCmd((byte) 0x34, (byte) 0x00,(byte) 0x0A, (byte) 0x00,  (byte) 0x00,false);
				break;
		}

		return bResult;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		return sendCmd((byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, false);
	}

	/**
	 * The labels offered as extra buttons, looked up by index through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		boolean bResult = false;
		switch (extraLabel)
		{
			case FOCUS_DECR:
				bResult = sendCmd((byte) 0x35, (byte) 0x00,  (byte) 0x00, (byte) 0x00,(byte)  0x00,false);
				break;
			case FOCUS_INCR:
				bResult = sendCmd((byte) 0x36, (byte) 0x00,  (byte) 0x00, (byte) 0x00,(byte)  0x00,false);
				break;
		}

		return bResult;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		return sendCmd((byte) 0x01, (byte) 0x00,  (byte) 0x00, (byte) 0x00,(byte)  0x00,false);	// operate stop(01)
	}

	/**
	 * Reads a 13-byte header, takes byte 12 minus one as the body length, then reads the body over
	 * the header at offset 0. If byte 12 is 20, it reads 19 more bytes and returns 19. A short
	 * header or body gives -1.
	 */
	int readResponse(InputStream is, byte[] bufIn) throws IOException
	{
		int iRet = -1;

		final int IN_BUF_SIZE = 13;
		int iBytesToRead = IN_BUF_SIZE;
		int iBytesRead = ResourceUtils.readIntoBuffer(is, bufIn, 0, iBytesToRead);
		if (iBytesRead >= IN_BUF_SIZE)
		{
			iRet = bufIn[12] - 1;
			iBytesRead = ResourceUtils.readIntoBuffer(is, bufIn, 0, iRet);
			if (iBytesRead < iRet)
				iRet = -1;
		}

		return iRet;
	}

	/**
	 * Parameters go to packet offsets 17, 18, 19 and 20, so byte20 lands at index 19 and byte21 at
	 * index 20. bReadFirstTwo reads a second response. Returns true only once the packet is
	 * written and every response is read in full.
	 */
	boolean sendCmd(byte cmd, byte byte17, byte byte18, byte byte20, byte byte21, boolean bReadFirstTwo)
	{
		boolean bResult = false;
		// The shared buffer is used to build each outgoing packet and to take in each reply, so
		// each step overwrites the one before.
		byte[] bufIn = ResourceUtils.getReadBuf();
		try
		{
			if (_socketCmd == null)
			{
				_socketCmd = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);

				InputStream is = _socketCmd.getInputStream();
				OutputStream os = _socketCmd.getOutputStream();

				// Login Request
				System.arraycopy(CMD_LOGIN, 0, bufIn, 0, CMD_LOGIN.length);

				byte[] bytesIn = getUsername().getBytes();
				// The template copy has already zeroed offsets 16 to 31, so a short username or
				// password is zero-padded. getBytes uses the platform default charset.
				System.arraycopy(bytesIn, 0, bufIn, 24, bytesIn.length);

				bytesIn = getPassword().getBytes();
				System.arraycopy(bytesIn, 0, bufIn, 16, bytesIn.length);

				os.write(bufIn, 0, CMD_LOGIN.length);

				// The login reply must give 18 bytes. A nonzero byte 14 counts as a rejected login
				// and is reported as HTTP 401.
				int iRead = ResourceUtils.readIntoBuffer(is, bufIn, 0, 18);
				if (iRead < 18)
					return bResult;

				// Login Response
				if (bufIn[14] != 0)
				{
					// set 401 unauthorized error
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return bResult;
				}
				// The session bytes come from reply offsets 10 and 11 and go back at the same
				// offsets in every command packet.
				_bufSession = new byte[2];
				_bufSession[0] = bufIn[10];
				_bufSession[1] = bufIn[11];
			}
			InputStream is = _socketCmd.getInputStream();
			OutputStream os = _socketCmd.getOutputStream();

			// PT_OPERATE_REQUEST
			System.arraycopy(CMD_PTZ, 0, bufIn, 0, CMD_PTZ.length);

			// Session ID
			bufIn[10] = _bufSession[0];
			bufIn[11] = _bufSession[1];

			// The command code goes at offset 16 and the parameters at 17 to 20. Offsets 21 to 25
			// keep their template values.
			bufIn[16] = cmd;
			bufIn[17] = byte17;
			bufIn[18] = byte18;
			bufIn[19] = byte20;
			bufIn[20] = byte21;
			os.write(bufIn, 0, CMD_PTZ.length);

			int iRet = readResponse(is, bufIn);
			// A negative result means a short read, so the socket is dropped in finally.
			if (iRet < 0)
				return bResult;
			if (bReadFirstTwo)
			{
				iRet = readResponse(is, bufIn);
				if (iRet < 0)
					return bResult;
			}
			bResult = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			// finally also runs on the early returns and on caught exceptions, so any failure
			// discards the socket. The next command then connects and logs in again.
			if (bResult == false)
			{
				CloseUtils.close(_socketCmd);
				_socketCmd = null;
			}
		}

		return bResult;
	}

	/**
	 * Both packets are sent at their full template length: 32 bytes for login and 26 for commands.
	 */
	static final byte[] CMD_LOGIN = new byte[32];
	static final byte[] CMD_PTZ = new byte[26];

	/**
	 * Both templates start with the same four ASCII bytes. sendCmd copies a template into the
	 * buffer and then patches credentials, session and command fields at fixed offsets.
	 */
	static
	{
		// Login Request
		CMD_LOGIN[0] = 'S';
		CMD_LOGIN[1] = 'D';
		CMD_LOGIN[2] = 'V';
		CMD_LOGIN[3] = 'R';
		CMD_LOGIN[4] = 0;
		CMD_LOGIN[5] = 32;
		CMD_LOGIN[6] = 12;
		CMD_LOGIN[7] = 0;
		CMD_LOGIN[8] = 0x11;
		CMD_LOGIN[9] = 0x71;
		CMD_LOGIN[10] = 0;
		CMD_LOGIN[11] = 0;
		CMD_LOGIN[12] = 20;
		CMD_LOGIN[13] = 0;
		CMD_LOGIN[14] = 0;
		CMD_LOGIN[15] = 1;
		CMD_LOGIN[16] = 0;  // Input PASS  .. Max 8byte
		CMD_LOGIN[17] = 0;
		CMD_LOGIN[18] = 0;
		CMD_LOGIN[19] = 0;
		CMD_LOGIN[20] = 0;
		CMD_LOGIN[21] = 0;
		CMD_LOGIN[22] = 0;
		CMD_LOGIN[23] = 0;
		CMD_LOGIN[24] = 0;  // Input ID   .. D Max 8byte
		CMD_LOGIN[25] = 0;
		CMD_LOGIN[26] = 0;
		CMD_LOGIN[27] = 0;
		CMD_LOGIN[28] = 0;
		CMD_LOGIN[29] = 0;
		CMD_LOGIN[30] = 0;
		CMD_LOGIN[31] = 0;

		// Command
		CMD_PTZ[0] = 'S';
		CMD_PTZ[1] = 'D';
		CMD_PTZ[2] = 'V';
		CMD_PTZ[3] = 'R';
		CMD_PTZ[4] = 0;
		CMD_PTZ[5] = 16;
		CMD_PTZ[6] = 12;
		CMD_PTZ[7] = 0;
		CMD_PTZ[8] = 0x11;
		CMD_PTZ[9] = 0x61;
		CMD_PTZ[10] = 0;
		CMD_PTZ[11] = (byte) 0x82;
		CMD_PTZ[12] = 0x0e;
		CMD_PTZ[13] = 0x00;
		CMD_PTZ[14] = 0x01;
		CMD_PTZ[15] = 0x00;
		CMD_PTZ[16] = 2;
		CMD_PTZ[17] = 2;
		CMD_PTZ[18] = 0;
		CMD_PTZ[19] = 0x40;
		CMD_PTZ[20] = 0;
		CMD_PTZ[21] = 0;
		CMD_PTZ[22] = 0;
		CMD_PTZ[23] = (byte) 0xFD;
		CMD_PTZ[24] = (byte) 0xFF;
		CMD_PTZ[25] = 0x3F;	// addr
	}
}
