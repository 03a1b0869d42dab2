/*
 * Drives an Edimax-family camera on top of the shared Hama/Edimax/Logilink base, adding an RTSP
 * playback URL, two-way audio and IR light buttons. The provider reports one port override named
 * "RTSP", which getRtspPlaybackUrl reads back to replace whatever port the camera reports.
 * createAudio passes this object to AudioFfmpeg as its playback URL callback, so audio playback
 * depends on getRtspPlaybackUrl, while recording goes to a separate record part aimed at the
 * camera's transmit CGI.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraHamaEdimax7001 extends CameraHamaEdimaxLogilink implements AudioFfmpeg.PlaybackUrlCallback {

	public static final String CAMERA_EDIMAX_IC7113 = "Edimax IC-7113";
	public static final String CAMERA_EDIMAX_IC3140 = "Edimax IC-3140";
	public static final String CAMERA_EDIMAX_IC5150 = "Edimax IC-5150";
	public static final String CAMERA_EDIMAX_IC7001 = "Edimax IC-7001";

	/**
	 * Maps the Medion P86019 onto the IC-7001 handling of this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel("Medion", "Medion P86019", CAMERA_EDIMAX_IC7001)};
	}

	static final int CAPABILITIES = 20493;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			String strName;
			// Default shares the case-0 branch, so any index, even one past the single reported
			// override, yields "RTSP".
			switch (iIndex) {
				default:
				case 0:
					strName = "RTSP";
					break;
			}
			return strName;
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getComment() {
			return "Audio may require RTSP port.";
		}

	}

	@Override
	public String getRtspPlaybackUrl() {
		String strUrl = m_strUrlRoot + "/camera-cgi/public/anonymous.cgi";
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Takes the text from "<rtspPort " to the next "<", then the part after its ">", so
		// <rtspPort a="b">554< gives 554; -1 if unparsable.
		int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(StringUtils.getValueBetween(strResult, "<rtspPort ", "<"), ">", null),
				-1);
		if (iRtspPort <= 0) {
			// fall back to the external AV port from the system info
			strUrl = m_strUrlRoot + "/camera-cgi/public/getSysteminfo.cgi?action=list&group=SystemInfo_IGD_exAVPort";
			strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			iRtspPort = StringUtils.toint(StringUtils.getValueBetween(StringUtils.getValueBetween(strResult, "<exAVPort", "<"), ">", null));
		}

		// Applied after both lookups, so a user-set RTSP port wins over any reported one.
		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		if (iPortOverride > 0) {
			iRtspPort = iPortOverride;
		}

		// Null when neither the camera nor the override supplied a positive port.
		if (iRtspPort <= 0) {
			return null;
		}

		// MJPEG stream by default; IC-3140 and IC-5150 get H.264 paths instead.
		String strRtspPath = "/ipcam_mjpeg.sdp";
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_EDIMAX_IC3140.equals(strMakeModel)) {
			strRtspPath = "/ipcam_h264.sdp";
		}
		else if (CAMERA_EDIMAX_IC5150.equals(strMakeModel)) {
			strRtspPath = "/ipcam_h264s2.sdp";
		}
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + strRtspPath, iRtspPort);
		return CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}

	@Override
	public AudioStub createAudio() {
		AudioFfmpeg output = new AudioFfmpeg(this, getUsername(), getPassword());

		String strUrlRecord = m_strUrlRoot + "/camera-cgi/audio/transmit.cgi";
		AudioEdimaxGsm0610.RecordPart audioPart = new AudioEdimaxGsm0610.RecordPart(output, strUrlRecord, getUsername(), getPassword());
		// Only the IC-7113 tries digest authentication for the transmit request.
		if (StringUtils.equals(getProvider().getCameraMakeModel(), CAMERA_EDIMAX_IC7113)) {
			audioPart.setTryDigestAuth();
		}
		output.setRecordOnlyDelegate(audioPart);
		return output;
	}
	
	
	public CameraHamaEdimax7001(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL iButton) {
		String strUrl = null;
		boolean output = false;
		switch (iButton) {
			// Auto and on send the same IR_ctrl value.
			case LIGHT_AUTO:
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&IR_ctrl=2";
				break;
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&IR_ctrl=0";
				break;
			default:
				// Other buttons keep the base class's result, while light buttons return true once
				// the request is sent, whatever the camera replies.
				output = super.extraButtonKeyDown(iButton);
				break;
		}

		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		return output;
	}

}
