/*
 * Drives a DVR over RTSP carried on a TCP connection, adding binary payloads to the standard
 * exchange. getRtspUrl builds the stream address from the channel setting. After the base class
 * performs SETUP, doCmdSetup sends a GET_PARAMETER whose body is REAL_SETUP with the XOR-encoded
 * username and password spliced in, and it fails unless the reply is status 200. After the base
 * PLAY, doCmdPlay sends a second GET_PARAMETER carrying REAL_PLAY, and sendKeepAlive repeats that
 * pattern with KEEP_ALIVE. All three requests are written to the same _sData socket and use the
 * inherited _rtspState and _requestHeaders.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraSpecoHsDvr extends CameraStubRtspManualOverTcp {

	static final int CAPABILITIES = 4113;

	public static final String CAMERA_SPECO_D4_DVR = "Speco Tech D4/8/16V";

	/**
	 * Lists two further make/model pairs that resolve to the same model string, so both are served
	 * by this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Speco Tech", "Speco Tech HS DVR", CAMERA_SPECO_D4_DVR),
				new CameraProviderInterface.CompatibleMakeModel("VisionQuest", "VisionQuest HD-SDI", CAMERA_SPECO_D4_DVR),
		};
	}

	static final String TAG = CameraSpecoHsDvr.class.getSimpleName();

	static final String URL_PATH_RTSP = "/Live/Channel=%1$d";

	public CameraSpecoHsDvr(CameraProviderInterface parentProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(parentProvider, strUrlRoot, strUsername, strPassword);
		_iKeepAliveMillis = 5000;
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// channels in the URL are zero-based
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		// m_strCamInstance falls back to 1, so the default is Channel=0; for example "3" yields
		// /Live/Channel=2, which is appended to m_strUrlRoot and then converted to an
		// RTSP-over-TCP URL.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
		return convertHttpUrlToRtspTcp(strUrl);
	}

	/**
	 * Fixed 60-byte body of the setup request. It is never written to, because doCmdSetup works on
	 * a copy, so the encoders can always read their XOR masks from it: bytes 46-54 for the
	 * username and 51-59 for the password, which overlap by four bytes.
	 */
	static final byte[] REAL_SETUP = {
		0x55, 0x4D, 0x53, 0x43, 0x3C, 0x00, 0x00, 0x00, 0x10, 0x02, 0x14, 0x00, (byte) 0xCF, 0x61, 0x24, 0x4E, (byte) 0x94, 0x6C, (byte) 0x95, (byte) 0x95, (byte) 0x9A, 0x02, (byte) 0xF4, (byte) 0xD8, (byte) 0xAA, (byte) 0xBE, 0x5E, 0x48, 0x02, (byte) 0x98, 0x4E, (byte) 0xE1, 0x1F, (byte) 0xF0, (byte) 0xE7, (byte) 0xEE, 0x52, (byte) 0xAC, (byte) 0x9E, (byte) 0x93, (byte) 0xBE, 0x5E, 0x48, 0x02, (byte) 0x98, 0x4E, (byte) 0xE1, 0x1F, (byte) 0xF0, (byte) 0xE7, (byte) 0xEE, 0x67, (byte) 0x99, (byte) 0xA8, (byte) 0xAA, (byte) 0xBE, 0x5E, 0x48, 0x02, (byte) 0x88, 
	};

	/**
	 * Fixed 20-byte body written by doCmdPlay; its length also becomes that request's
	 * Content-Length.
	 */
	static final byte[] REAL_PLAY = {
		0x55, 0x4D, 0x53, 0x43, 0x14, 0x00, 0x00, 0x00, 0x16, 0x02, 0x14, 0x00, (byte) 0xCF, 0x61, 0x24, 0x4E, (byte) 0xE0, 0x1F, (byte) 0xF0, (byte) 0xE7,
	};

	/**
	 * Fixed 16-byte body written by each sendKeepAlive call.
	 */
	static final byte[] KEEP_ALIVE = {
		0x55, 0x4D, 0x53, 0x43, 0x10, 0x00, 0x00, 0x00, 0x13, 0x02, 0x14, 0x00, (byte) 0xCF, 0x61, 0x24, 0x4E,
	};

	/**
	 * Appends a 0 terminator to the string's default-charset bytes and XORs the result with the
	 * 9-byte mask; for "admin" the input is 6 bytes, the five characters plus the trailing 0.
	 */
	public static byte[] encodeUsername(String strValue) {
		// XOR mask taken from the tail of the setup packet
		byte[] bufXor = new byte[9];
		System.arraycopy(REAL_SETUP, 46, bufXor, 0, bufXor.length);

		byte[] bufValue = new byte[strValue.length() + 1];
		System.arraycopy(strValue.getBytes(), 0, bufValue, 0, bufValue.length - 1);
		bufValue[bufValue.length - 1] = 0;
		byte[] bufEncoded = EncodingUtils.arrayXor(bufValue, bufXor);
		return bufEncoded;
	}

	/**
	 * Uses the same encoding as encodeUsername, but the mask starts at offset 51 instead of 46.
	 */
	public static byte[] encodePassword(String strValue) {
		byte[] bufXor = new byte[9];
		System.arraycopy(REAL_SETUP, 51, bufXor, 0, bufXor.length);
		byte[] bufValue = new byte[strValue.length() + 1];
		System.arraycopy(strValue.getBytes(), 0, bufValue, 0, bufValue.length - 1);
		bufValue[bufValue.length - 1] = 0;
		byte[] bufEncoded = EncodingUtils.arrayXor(bufValue, bufXor);
		return bufEncoded;
	}

	/**
	 * Runs the base SETUP first and sends the credential packet only if that succeeded; the result
	 * is false if either step fails, or if the credential reply is missing or not status 200.
	 */
	@Override
	boolean doCmdSetup(String strVideoControlPath, String strAudioControlPath) throws IOException {
		InputStream isData = _sData.getInputStream();
		OutputStream osData = _sData.getOutputStream();

		boolean bResult = super.doCmdSetup(strVideoControlPath, strAudioControlPath);

		if (bResult) {
			// encoded username goes at offset 16, encoded password at offset 36
			byte[] bufSetup = new byte[REAL_SETUP.length];
			// In the 60-byte copy, a username of up to 19 bytes plus its terminator ends before
			// the password field at 36, and a password of up to 23 bytes plus its terminator fits
			// before the end of the buffer.
			System.arraycopy(REAL_SETUP, 0, bufSetup, 0, bufSetup.length);
			byte[] bufUsername = encodeUsername(getUsername());
			System.arraycopy(bufUsername, 0, bufSetup, 16, bufUsername.length);
			byte[] bufPassword = encodePassword(getPassword());
			System.arraycopy(bufPassword, 0, bufSetup, 36, bufPassword.length);

			String strRtspQueryPath = _strRtspUrl;

			RtspUtils.RtspRequest request = new RtspUtils.RtspRequest("GET_PARAMETER", strRtspQueryPath);
			// REAL_SETUP.length equals bufSetup.length, so the header matches the raw body that is
			// written right after the text request.
			request.addRequestHeader("Content-Length", Integer.toString(REAL_SETUP.length));
			request.addRequestHeaders(_requestHeaders);
			String strRtspRequest = request.getRequestAsString(_rtspState);
			osData.write(strRtspRequest.getBytes());
			osData.write(bufSetup);

			// Reads the device's reply to the credential packet from the same socket before
			// control returns to the base flow.
			RtspUtils.RtspResponse response = RtspUtils.RtspResponse.readResponse(isData);

			if (response == null || response.getStatusCode() != 200) {
				bResult = false;
			}
		}

		return bResult;
	}

	/**
	 * Unlike doCmdSetup, this method reads no reply to the REAL_PLAY request; the bytes are
	 * written immediately after the base PLAY succeeds.
	 */
	@Override
	boolean doCmdPlay(String strRtspQueryPath, RtspUtils.SdpResponse sdp) throws IOException {
		_sData.getInputStream();
		OutputStream osData = _sData.getOutputStream();

		boolean bResult = super.doCmdPlay(strRtspQueryPath, sdp);

		if (bResult) {
			String strRtspUrl = _strRtspUrl;
			RtspUtils.RtspRequest request = new RtspUtils.RtspRequest("GET_PARAMETER", strRtspUrl);
			request.addRequestHeader("Content-Length", Integer.toString(REAL_PLAY.length));
			request.addRequestHeaders(_requestHeaders);
			String strRtspRequest = request.getRequestAsString(_rtspState);
			osData.write(strRtspRequest.getBytes());
			osData.write(REAL_PLAY);
		}

		return bResult;
	}

	/**
	 * Keeps the session open by writing a GET_PARAMETER text request followed by the 16-byte
	 * KEEP_ALIVE body on the data socket.
	 */
	@Override
	protected void sendKeepAlive() throws IOException {
		OutputStream osData = _sData.getOutputStream();
		String strRtspQueryPath = _strRtspUrl;
		RtspUtils.RtspRequest request = new RtspUtils.RtspRequest("GET_PARAMETER", strRtspQueryPath);
		request.addRequestHeader("Content-Length", Integer.toString(KEEP_ALIVE.length));
		request.addRequestHeaders(_requestHeaders);
		String strRtspRequest = request.getRequestAsString(_rtspState);
		osData.write(strRtspRequest.getBytes());
		osData.write(KEEP_ALIVE);
	}

	/**
	 * Registers this driver with the CAPABILITIES value and gives the port field its own label.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getPortLabel() {
			return "Network Port";
		}

	}

}
