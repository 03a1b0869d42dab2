/*
 * Drives a Bosch camera or recorder. Still images come over HTTP as JPEG snapshots, audio comes
 * over RTSP through ffmpeg, and pan, tilt, zoom, focus, iris, preset and relay actions go as
 * binary commands over one persistent TCP socket. Each control method copies a fixed byte
 * template, patches its variable bytes at set offsets, and hands it to sendCmd, which logs in on
 * first use and stamps the session bytes into the command. Each call picks the template set from
 * the provider's make/model: the VIP X1/X2 name picks the X1X2 layouts, and any other name picks
 * the default ones. lostFocus closes the socket, so the next command logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraBoschDvr extends CameraStubMjpeg {
	public static final String CAMERA_MAKE_MODEL = "Bosch DVR";
	public static final String CAMERA_BOSCH_VIP_X1X2 = "Bosch VIP X1/X2";
	/**
	 * Passed to the provider stub's super constructor in CameraProvider below.
	 */
	static final int CAPABILITIES = 37661;

	/**
	 * %1$s takes the camera instance and %2$s the size label; getJpegUrl cuts the JpegSize
	 * parameter off entirely when the size is M.
	 */
	static final String URL_PATH_IMAGE		= "/snap.jpg?JpegCam=%1$s&JpegBurst=1&JpegSize=%2$s";

	/**
	 * sendCmd sends this and then CMD_LOGIN_PART3 on a fresh socket, in that order, reading one
	 * reply after each; the reply to this one supplies the three session bytes at offset 9.
	 */
	static final byte[] CMD_LOGIN_PART2 =
	{
		0x03,
		0x00,
		0x00,
		0x14,
		(byte)0xFF,
		(byte)0xAA,
		0x08,
		0x30,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
	};
	static final byte[] CMD_LOGIN_PART3 =
	{
		0x03,
		0x00,
		0x00,
		0x43,
		(byte)0xFF,
		0x00,
		0x0C,
		0x31,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x2F,
		0x04,
		0x00,
		0x00,
		0x00,
		0x00,
		0x0F,
		0x00,
		0x0C,
		0x01,
		(byte)0xC0,
		0x01,
		(byte)0xC1,
		0x01,
		(byte)0xC2,
		0x01,
		(byte)0xC3,
		(byte)0xFF,
		0x03,
		(byte)0xFF,
		(byte)0xCC,
		(byte)0xFF,
		0x0D,
		0x09,
		0x13,
		0x09,
		0x26,
		0x09,
		(byte)0x85,
		0x00,
		0x2E,
		0x09,
		(byte)0xCA,
		0x2B, // '+'
		0x73,
		0x65,
		0x72,
		0x76,
		0x69,
		0x63,
		0x65,
		0x3A,
		0x32,
		0x36,
		0x30,
		0x32,
		0x39,
		0x2B,
	};
	/**
	 * Never sent as is: gotoPreset copies it and overwrites bytes 29 and 30 with the preset number
	 * and a value derived from it.
	 */
	static final byte[] CMD_PRESET =
	{
		0x03,
		0x00, 
		0x00, 
		0x1F, 
		(byte)0xFF, 
		(byte)0xDD, 
		0x0C, 
		0x31, 
		0x00, 
		0x00, 
		0x01,	//bytes
		0x62,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x01,
		0x00,
		(byte)0x0B,
		0x00,
		0x00,
		0x00,
		0x05,
		(byte)0x86,
		0x00,
		0x00,
		0x07,
		0x05,
		0x01,
		0x13,
	};
	static final byte[] CMD_PRESET_X1X2 =
	{
		0x03,
		0x00, 
		0x00, 
		0x1F, 
		(byte)0xFF, 
		(byte)0xDD, 
		0x0C, 
		0x31, 
		0x00, 
		0x00, 
		0x01,	//bytes
		0x40,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x01,
		0x00,
		(byte)0x0B,
		0x00,
		0x00,
		0x00,
		0x05,
		(byte)0xFF,
		0x01,
		0x00,
		0x07,
		0x00,
		0x01,
		0x09,
	};

	/**
	 * Copied by setPreset, which overwrites bytes 29 and 30 the same way as gotoPreset but with
	 * smaller offsets added to the preset number.
	 */
	static final byte[] CMD_SET_PRESET =
	{
		0x03,
		0x00, 
		0x00, 
		0x1F, 
		(byte)0xFF, 
		(byte)0xDD, 
		0x0C, 
		0x31, 
		0x00, 
		0x00, 
		0x01,	//bytes
		0x62,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x01,
		0x00,
		(byte)0x0B,
		0x00,
		0x00,
		0x00,
		0x05,
		(byte)0x86,
		0x00,
		0x00,
		0x03,
		0x05,
		0x01,
		0x0F,
	};
	static final byte[] CMD_SET_PRESET_X1X2 =
	{
		0x03,
		0x00, 
		0x00, 
		0x1F, 
		(byte)0xFF, 
		(byte)0xDD, 
		0x0C, 
		0x31, 
		0x00, 
		0x00, 
		0x01,	//bytes
		0x40,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x01,
		0x00,
		(byte)0x0B,
		0x00,
		0x00,
		0x00,
		0x05,
		(byte)0xFF,
		0x01,
		0x00,
		0x03,
		0x00,
		0x01,
		0x05,
	};

	/**
	 * setRelay copies this and overwrites only its last byte, index 20, with 1 or 0.
	 */
	static final byte[] CMD_RELAY = 
	{
		0x03,
		0x00, 
		0x00, 
		0x15, 
		0x01,
		(byte)0xC1, 
		0x00, 
		0x31, 
		0x00,
		0x00,
		0x00,
		(byte)0xDE,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x01,
		0x00,
		0x01,
		0x01,//flag
	};

	/**
	 * Sent unchanged on every key release for the default model, and also copied as the base for
	 * default-model pan, zoom, focus and iris commands, whose 4-byte payloads below are written
	 * over offsets 28 to 31.
	 */
	static final byte[] CMD_PTZ_STOP =
	{
		0x03,
		0x00, 
		0x00, 
		0x20, 
		(byte)0xFF, 
		(byte)0xDD, 
		0x0C, 
		0x31, 
		0x00, 
		0x00, 
		0x01,	//bytes
		0x62,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x01,
		0x00,
		0x0C,
		0x00,
		0x00,
		0x00,
		0x05,
		(byte)0x87,
		0x00,
		0x00,
		0x05,
		0x00,
		0x00,
		0x00,
		0x0C,
	};
	static final byte[] CMD_PTZ_LEFT =
	{
		0x0F,
		0x78,
		0x02,
		0x15,
	};
	static final byte[] CMD_PTZ_RIGHT = 
	{
		0x0F,
		0x78,
		0x01,
		0x14,
	};
	static final byte[] CMD_PTZ_UP = 
	{
		0x0F,
		0x78,
		0x08,
		0x1B,
	};
	static final byte[] CMD_PTZ_DOWN =
	{
		0x0F,
		0x78,
		0x04,
		0x17,
	};

	/**
	 * X1X2 counterpart of CMD_PTZ_STOP: sent unchanged on release, and copied as the base for X1X2
	 * pan and zoom (4 bytes at offset 27) and focus and iris (5 bytes at offset 26).
	 */
	static final byte[] CMD_PTZ_STOP_X1X2 =
	{
		0x03,
		0x00, 
		0x00, 
		0x1F, 
		(byte)0xFF, 
		(byte)0xDD, 
		0x0C, 
		0x31, 
		0x00, 
		0x00, 
		0x01,	//bytes
		(byte)0xE6,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x01,
		0x00,
		0x0B,
		0x00,
		0x00,
		0x00,
		0x05,
		(byte)0xFF,
		0x01,
		0x00,
		0x00,
		0x00,
		0x00,
		0x01,
	};

	static final byte[] CMD_PTZ_LEFT_X1X2 =
	{
		0x04,
		0x20,
		0x20,
		0x45,
	};
	static final byte[] CMD_PTZ_RIGHT_X1X2 = 
	{
		0x02,
		0x20,
		0x20,
		0x43,
	};
	static final byte[] CMD_PTZ_UP_X1X2 = 
	{
		0x08,
		0x20,
		0x20,
		0x49,
	};
	static final byte[] CMD_PTZ_DOWN_X1X2 =
	{
		0x10,
		0x20,
		0x20,
		0x51,
	};

	static final byte[] CMD_ZOOM_IN =
	{
		0x50,
		0x00,
		0x20,
		0x7C,
	};
	static final byte[] CMD_ZOOM_OUT =
	{
		0x50,
		0x00,
		0x10,
		0x6C,
	};
	static final byte[] CMD_ZOOM_IN_X1X2 =
	{
		0x20,
		0x35,
		0x35,
		(byte)0x8B,
	};
	static final byte[] CMD_ZOOM_OUT_X1X2 =
	{
		0x40,
		0x35,
		0x35,
		(byte)0xAB,
	};

	static final byte[] CMD_FOCUS_FAR =
	{
		0x00,
		0x01,
		0x00,
		0x0D,
	};
	static final byte[] CMD_FOCUS_NEAR =
	{
		0x00,
		0x00,
		0x40,
		0x4C,
	};
	static final byte[] CMD_IRIS_OPEN =
	{
		0x00,
		0x04,
		0x00,
		0x10,
	};
	static final byte[] CMD_IRIS_CLOSE =
	{
		0x00,
		0x02,
		0x00,
		0x0E,
	};
	
	/**
	 * These 5-byte payloads start at offset 26, one byte earlier than the 4-byte X1X2 pan and zoom
	 * payloads, so they also overwrite byte 26 of the stop template.
	 */
	static final byte[] CMD_FOCUS_AUTO_X1X2 =
	{
		0,
		0x2D,	// 45
		0,
		0,
		0x2E, //46
	};
	static final byte[] CMD_FOCUS_FAR_X1X2 =
	{
		0,
		(byte)0x80, // 128
		0,
		0,
		(byte)0x81, // 129
	};
	static final byte[] CMD_FOCUS_NEAR_X1X2 =
	{
		1,
		0,
		0,
		0,
		2, 
	};
	static final byte[] CMD_IRIS_OPEN_X1X2 =
	{
		2,
		0,
		0,
		0,
		3, 
	};
	static final byte[] CMD_IRIS_CLOSE_X1X2 =
	{
		4,
		0,
		0,
		0,
		5, 
	};

	/**
	 * Null until the first command opens it; set back to null after any failure and in lostFocus,
	 * which makes the next sendCmd open a socket and log in again.
	 */
	Socket _socketCmd;
	/**
	 * Three bytes taken from the first login reply; sendCmd copies them into offsets 9 to 11 of
	 * every command sent on this socket.
	 */
	byte[] _bufSession;
	int _iForceLowRes = -1;
	
	/**
	 * The array order fixes which label each extra-button index gets in getExtraButtonLabel.
	 */
	static final EXTRA_LABEL[] g_extraLabels =
		new EXTRA_LABEL[] {EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.AUTO_FOCUS, EXTRA_LABEL.FOCUS_INCR, EXTRA_LABEL.IRIS_DECR, EXTRA_LABEL.IRIS_INCR};
	
	public CameraBoschDvr(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Starts with a scale-down of 1, 1 and sets the HTTP version to 1.1.
		getScaleState().setInitialScaleDown(1, 1);
		setHttpVersion("1.1");
	}
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		// M is the default size; XL is used only when the view is visible and option 32L is set.
		String strRes = "M";
		if (bIsVisible && isOptionSet(32L)) {
			strRes = "XL"; 
		}
		String strUrl = m_strUrlRoot +
			String.format(URL_PATH_IMAGE, getCamInstance(), strRes);		
		// For M the size parameter is dropped. With instance 1,
		// ".../snap.jpg?JpegCam=1&JpegBurst=1&JpegSize=M" is cut at "&JpegSize" to
		// ".../snap.jpg?JpegCam=1&JpegBurst=1".
		if ("M".equals(strRes)) {
			int iEnd = strUrl.indexOf("&JpegSize");
			strUrl = strUrl.substring(0, iEnd);
		}
		
		return strUrl;
	}

	@Override
	public void lostFocus() {
		// Dropping the command socket here makes the next PTZ or relay call log in again from
		// scratch.
		CloseUtils.close(_socketCmd);
		_socketCmd = null;

		super.lostFocus();
	}

	int readResponse(InputStream input, byte[] buf)
		throws IOException
	{
		int iRead, iRemainder;
		int iLength;

		// Every reply must start with 0x03 0x00; bytes 2 and 3 hold the total length high byte
		// first, header included. For example, 00 14 gives 20, so 16 more bytes are read into buf
		// starting at offset 4.
		iRead = ResourceUtils.readIntoBuffer(input, buf, 0, 4);
		// A short read or a wrong first two bytes returns -1, which callers treat as failure.
		if ((iRead < 4) || (buf[0] != 0x03) || (buf[1] != 0x00)) {
			return -1;
		}
		iLength = (buf[3] & 0xFF) | ((buf[2] & 0xFF) << 8);

		iRemainder = iLength - 4;
		iRead = ResourceUtils.readIntoBuffer(input, buf, 4, iRemainder);
		if (iRead < iRemainder) {
			return -1;
		}
		return iLength;
	}
	
	/**
	 * Returns true only when the command was written and a well-formed reply was read. Note that
	 * the session bytes are written into the caller's array, including the shared static stop
	 * templates passed in by the key-up methods.
	 */
	boolean sendCmd(byte[] sendCmd, int iLength) {
		boolean bResult = false;
		OutputStream out;
		InputStream input;
		int iRead;
		byte[] buf = ResourceUtils.getReadBuf();

		try {
			//skip login bytes for existing connection
			if (_socketCmd == null) {
				_socketCmd = WebCamUtils.createSocketAndConnect(
						m_strUrlRoot, -1,
						WebCamUtils.CONN_TIMEOUT, 15000/*read timeout*/);

				input = _socketCmd.getInputStream();
				out =  _socketCmd.getOutputStream();

				out.write("GET /rcp_tunnel HTTP1.0\r\n\r\n".getBytes());
				out.write(CMD_LOGIN_PART2);
				iRead = readResponse(input, buf);
				// A bad login reply is thrown rather than returned, so the catch block closes the
				// half-opened socket.
				if (iRead < 0) throw new IOException("login reply");

				_bufSession = new byte[3];
				// The session is copied out before buf is reused for the PART3 reply, which would
				// overwrite it.
				System.arraycopy(buf, 9, _bufSession, 0, _bufSession.length);
				
				out.write(CMD_LOGIN_PART3);
				iRead = readResponse(input, buf);
				if (iRead < 0) throw new IOException("login reply");
			}

			input = _socketCmd.getInputStream();
			out = _socketCmd.getOutputStream();
			
			System.arraycopy(_bufSession, 0, sendCmd, 9, _bufSession.length);
			out.write(sendCmd, 0, iLength);
			
			iRead = readResponse(input, buf);
			// A malformed reply to a command returns false but keeps the socket, so the next call
			// skips the login.
			if (iRead < 0) return bResult;
		}
		catch (Exception e) {
			// Any I/O or other exception discards the socket, so the next call reconnects and logs
			// in again.
			CloseUtils.close(_socketCmd);
			_socketCmd = null;
			return bResult;
		}
		
		return true;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		String strMakeModel = getProvider().getCameraMakeModel();
		byte[] buf;
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
			buf = new byte[CMD_PRESET_X1X2.length];
			System.arraycopy(CMD_PRESET_X1X2, 0, buf, 0, CMD_PRESET_X1X2.length);
			// For preset 3, X1X2 gets bytes 3 and 11 here, while the default model gets 3 and 21;
			// sums above 255 wrap because of the byte cast.
			buf[29] = (byte) (iPreset);
			buf[30] = (byte) (iPreset + 8);
		}
		else {
			buf = new byte[CMD_PRESET.length];
			System.arraycopy(CMD_PRESET, 0, buf, 0, CMD_PRESET.length);
			buf[29] = (byte) (iPreset);
			buf[30] = (byte) (iPreset + 18);
		}
		return sendCmd(buf, buf.length);
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strMakeModel = getProvider().getCameraMakeModel();
		byte[] buf;
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
			buf = new byte[CMD_SET_PRESET_X1X2.length];
			System.arraycopy(CMD_SET_PRESET_X1X2, 0, buf, 0, CMD_SET_PRESET_X1X2.length);
			// For preset 2, X1X2 gets bytes 2 and 6 here, while the default model gets 2 and 16.
			buf[29] = (byte) (iPreset);
			buf[30] = (byte) (iPreset + 4);
		}
		else {
			buf = new byte[CMD_SET_PRESET.length];
			System.arraycopy(CMD_SET_PRESET, 0, buf, 0, CMD_SET_PRESET.length);
			buf[29] = (byte) (iPreset);
			buf[30] = (byte) (iPreset + 14);
		}
		return sendCmd(buf, buf.length);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strMakeModel = getProvider().getCameraMakeModel();
		byte[] buf;
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
			buf = new byte[CMD_PTZ_STOP_X1X2.length];
			System.arraycopy(CMD_PTZ_STOP_X1X2, 0, buf, 0, buf.length);

			// A direction outside these four cases leaves the template unchanged, so a stop
			// command is sent instead.
			switch (pan) {
			case Left:
				System.arraycopy(CMD_PTZ_LEFT_X1X2, 0, buf, 27, 4);
				break;
			case Right:
				System.arraycopy(CMD_PTZ_RIGHT_X1X2, 0, buf, 27, 4);
				break;
			case Up:
				System.arraycopy(CMD_PTZ_UP_X1X2, 0, buf, 27, 4);
				break;
			case Down:
				System.arraycopy(CMD_PTZ_DOWN_X1X2, 0, buf, 27, 4);
				break;
			}
		}
		else {
			buf = new byte[CMD_PTZ_STOP.length];
			System.arraycopy(CMD_PTZ_STOP, 0, buf, 0, buf.length);

			switch (pan) {
			case Left:
				System.arraycopy(CMD_PTZ_LEFT, 0, buf, 28, 4);
				break;
			case Right:
				System.arraycopy(CMD_PTZ_RIGHT, 0, buf, 28, 4);
				break;
			case Up:
				System.arraycopy(CMD_PTZ_UP, 0, buf, 28, 4);
				break;
			case Down:
				System.arraycopy(CMD_PTZ_DOWN, 0, buf, 28, 4);
				break;
			}
		}
		
		return sendCmd(buf, buf.length);
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		String strMakeModel = getProvider().getCameraMakeModel();
		// Releasing any direction sends the same stop command, whichever key was pressed.
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
			return sendCmd(CMD_PTZ_STOP_X1X2, CMD_PTZ_STOP_X1X2.length);
		}
		return sendCmd(CMD_PTZ_STOP, CMD_PTZ_STOP.length);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strMakeModel = getProvider().getCameraMakeModel();
		byte[] buf;
		
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
			buf = new byte[CMD_PTZ_STOP_X1X2.length];
			System.arraycopy(CMD_PTZ_STOP_X1X2, 0, buf, 0, buf.length);

			// X1X2 zoom payloads go at offset 27 and default ones at 28, matching the pan layout
			// for each model.
			switch (dir) {
			case IN:
				System.arraycopy(CMD_ZOOM_IN_X1X2, 0, buf, 27, 4);
				break;
			case OUT:
				System.arraycopy(CMD_ZOOM_OUT_X1X2, 0, buf, 27, 4);
				break;
			}
		}
		else {
			buf = new byte[CMD_PTZ_STOP.length];
			System.arraycopy(CMD_PTZ_STOP, 0, buf, 0, buf.length);

			switch (dir) {
			case IN:
				System.arraycopy(CMD_ZOOM_IN, 0, buf, 28, 4);
				break;
			case OUT:
				System.arraycopy(CMD_ZOOM_OUT, 0, buf, 28, 4);
				break;
			}
		}

		return sendCmd(buf, buf.length);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
			return sendCmd(CMD_PTZ_STOP_X1X2, CMD_PTZ_STOP_X1X2.length);
		}
		return sendCmd(CMD_PTZ_STOP, CMD_PTZ_STOP.length);
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		byte[] buf = new byte[CMD_RELAY.length];
		System.arraycopy(CMD_RELAY, 0, buf, 0, CMD_RELAY.length);
		// Only the on/off value changes the command; the bytes sent do not depend on iRelay.
		buf[20] = (byte) (value ? 1 : 0);
		
		return sendCmd(buf, CMD_RELAY.length);
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot +
			String.format("/?line=%1$s&enableaudio=1&audio_line=%1$s&inst=2", getCamInstance());		
		
		// Uses the RTSP port override when it parses as an int, otherwise 554.
		int iPort = StringUtils.toint(getPortOverrides().get("RTSP"), 554);
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iPort);

		// The URL is converted from HTTP to RTSP with the stored credentials embedded, then handed
		// to AudioFfmpeg.
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		
		AudioStub output = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		return output;
	}
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean output = false;
		String strMakeModel = getProvider().getCameraMakeModel();
		byte[] buf = null;
		
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
			buf = new byte[CMD_PTZ_STOP_X1X2.length];
			System.arraycopy(CMD_PTZ_STOP_X1X2, 0, buf, 0, buf.length);

			switch (extra) {
			case FOCUS_DECR:
				System.arraycopy(CMD_FOCUS_NEAR_X1X2, 0, buf, 26, 5);
				break;
			case FOCUS_INCR:
				System.arraycopy(CMD_FOCUS_FAR_X1X2, 0, buf, 26, 5);
				break;
			case AUTO_FOCUS:
				System.arraycopy(CMD_FOCUS_AUTO_X1X2, 0, buf, 26, 5);
				break;
			case IRIS_DECR:
				System.arraycopy(CMD_IRIS_CLOSE_X1X2, 0, buf, 26, 5);
				break;
			case IRIS_INCR:
				System.arraycopy(CMD_IRIS_OPEN_X1X2, 0, buf, 26, 5);
				break;
			}
		}
		else {
			buf = new byte[CMD_PTZ_STOP.length];
			System.arraycopy(CMD_PTZ_STOP, 0, buf, 0, buf.length);

			// The default model has no AUTO_FOCUS case, so pressing that button sends the
			// unchanged stop template.
			switch (extra) {
			case FOCUS_DECR:
				System.arraycopy(CMD_FOCUS_NEAR, 0, buf, 28, 4);
				break;
			case FOCUS_INCR:
				System.arraycopy(CMD_FOCUS_FAR, 0, buf, 28, 4);
				break;
			case IRIS_DECR:
				System.arraycopy(CMD_IRIS_CLOSE, 0, buf, 28, 4);
				break;
			case IRIS_INCR:
				System.arraycopy(CMD_IRIS_OPEN, 0, buf, 28, 4);
				break;
			}
		}

		if (buf != null) {
			output = sendCmd(buf, buf.length);
		}
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyUp(EXTRA_LABEL extra) {
		String strMakeModel = getProvider().getCameraMakeModel();
		// Releasing any extra button sends the model's plain stop command.
		if (CAMERA_BOSCH_VIP_X1X2.equals(strMakeModel)) {
			return sendCmd(CMD_PTZ_STOP_X1X2, CMD_PTZ_STOP_X1X2.length);
		}
		return sendCmd(CMD_PTZ_STOP, CMD_PTZ_STOP.length);
	}
	
	/**
	 * Declares one port override, named RTSP; createAudio looks it up by that name to choose the
	 * audio port.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "For audio, RTSP port 554 needs to be accessible.";
		}
		
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}

}
