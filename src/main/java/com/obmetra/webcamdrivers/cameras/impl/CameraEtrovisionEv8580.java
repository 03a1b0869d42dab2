/*
 * Drives a network camera over HTTP: still JPEG snapshots, pan, tilt and zoom moves, presets, a
 * relay output, the IR LED and an RTSP playback URL. Each control method sends one GET through
 * WebCamUtils.loadWebCamTextManual with the stored credentials and a 15000 ms timeout, and counts
 * any non-null reply as success. Pan and zoom key-down requests sit between downCmdStart and
 * downCmdEnd. Key-up requests follow upCmdStart(200) and send a move with zero pan, tilt and zoom
 * to stop the motion. createAudio passes this object to AudioFfmpeg as its PlaybackUrlCallback, so
 * getRtspPlaybackUrl supplies the stream that the audio player opens.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraEtrovisionEv8580 extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	public static final String CAMERA_XTS_MDI_MDVP = "XTS XTS-MDI/MDVP Series";
	public static final String CAMERA_XTS_BU123 = "XTS XTS-BU1/2/3 Cameras";
	
	public static final String CAMERA_MICRONET_SP5711HDA_V3 = "Micronet SP5711HDA V3";
	public static final String CAMERA_ETROVISION_EVxx8x = "Etrovision EVxx8x";
	public static final String CAMERA_ETROVISION_EV8580 = "Etrovision EV8580";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// Only one make/model entry is returned, and it maps to the CAMERA_XTS_MDI_MDVP label.
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
				new CameraProviderInterface.CompatibleMakeModel("XTS","XTS MP", CAMERA_XTS_MDI_MDVP),
		};
	}
	
	final static String URL_PATH_IMAGE = "/config/jpeg.cgi";
	final static String URL_PATH_MJPEG = "/stream/mjpg.cgi?profile=%1$s";
	/**
	 * Order sets the button index, so index 0 is LIGHT_OFF and index 1 is LIGHT_ON when
	 * getExtraButtonLabel looks them up.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON};
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "May require admin username/password. Enter stream number in Ch.# field. Lower fps/resolution if video/audio stutters.";
		}
		public boolean isDvr() { return false; }
		/**
		 * One port override slot, named "RTSP", which getRtspPlaybackUrl reads by that same name.
		 */
		public int getPortOverrideCount() { return 1; }
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
	public CameraEtrovisionEv8580(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(4, 8); //TODO: decrease sizes instead?
	}

	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
		return strUrl;
	}
	

	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number is sent as the name parameter, so preset 3 requests act=go&name=3.
		String strUrl = m_strUrlRoot + "/config/ptz_preset.cgi?act=go&name=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text!=null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) 
	{
		boolean output = false;
		String strUrl = null;
		// Left and Right send a pan speed of -3 or 3, and Up and Down send a tilt speed of 3 or
		// -3. Any other direction leaves strUrl null, so no request is sent and false is returned.
		switch (pan)
		{
		case Left:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=-3&t=0&z=0";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=3&t=0&z=0";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=3&z=0";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=-3&z=0";
			break;
		}
		if (strUrl!=null)
		{
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text!=null;
			// downCmdEnd is told whether the request got a reply.
			downCmdEnd(output);
		}
		return output;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) 
	{
		// upCmdStart(200) is called before the stop request goes out.
		upCmdStart(200);
		String strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text!=null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		switch (dir)
		{
		// IN sends a zoom speed of 3 and OUT sends -3. Any other value sends nothing and returns
		// false.
		case IN:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=3";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=-3";
			break;
		}
		if (strUrl!=null)
		{
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text!=null;
			downCmdEnd(output);
		}
		return output;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		upCmdStart(200);
		String strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text!=null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// Only output out1 is addressed, and value picks on or off.
		String strUrl = m_strUrlRoot + "/config/io.cgi?out1=" + (value?"on":"off");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text!=null;
	}
	
	@Override
	public String getRtspPlaybackUrl() {
		// the RTSP port comes from the camera's stream config unless overridden
		String strUrl = m_strUrlRoot + "/config/stream.cgi";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Takes the text between rtsp_port":" and the next quote, so a reply holding
		// rtsp_port":"554" gives 554. toint turns a missing or non-numeric value into -1.
		String strValue = StringUtils.getValueBetween(text, "rtsp_port\":\"", "\"");
		int iRtspPort = StringUtils.toint(strValue, -1);
		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		// A positive override replaces the port read from the camera: an override of 8554 wins
		// over 554, while an unset or zero override keeps 554.
		if (iPortOverride>0)
		{
			iRtspPort = iPortOverride;
		}
		// With no usable port the method returns null and builds no URL.
		if (iRtspPort<0) {
			strUrl = null;
		}
		else
		{
			// Instance 2 gives /rtpvideo2.sdp. The port is applied next, then the http URL is
			// turned into an rtsp one with the credentials added.
			strUrl = m_strUrlRoot + String.format("/rtpvideo%1$s.sdp", getCamInstance());
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
			strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}
		return strUrl;
	}
	

	@Override
    public AudioStub createAudio()
    {
		AudioStub output = new AudioFfmpeg(this, getUsername(), getPassword());
		((AudioFfmpeg)output).setRetrieveVideo(true);
		return output;
    }
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;
		switch (extra)
		{
		// Each label sets the IR LED on or off. Other labels send nothing and return false.
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/config/led.cgi?ir=off";
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/config/led.cgi?ir=on";
			break;
		}
		if (strUrl!=null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml!=null;
		}
		return output;
	}
	
	static final int CAPABILITIES = 4893;
	
}
