/*
 * Fetches still JPEGs over HTTP and switches a lock relay through an HTTP GET. It supplies an RTSP
 * URL to AudioFfmpeg, which createAudio builds for audio playback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class Camera2nHeliosIp extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback 
{
	public static final String CAMERA_2N_HELIOS_IP = "2N Helios IP";
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }
		public String getComment() { return "For audio, uses rtsp at port 554."; }
		public int getPortOverrideCount() { return 1; }
		public String getPortOverrideName(int iIndex) { return "RTSP"; }
	}
	
	final static String URL_PATH_IMAGE = "/enu/camera640x480.jpg";
	final static String URL_PATH_IMAGE_SMALL = "/enu/camera320x240.jpg";
	final static int CAPABILITIES = 4609;

	public Camera2nHeliosIp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super (provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Widths above 320 get the 640x480 image; for example, 480 picks the large path and 320
		// picks the small one.
		String strUrl = m_strUrlRoot + (iScreenWidth > 320 ? URL_PATH_IMAGE : URL_PATH_IMAGE_SMALL);
		return strUrl;
	}

	public boolean setRelay(int iRelay, boolean value)
	{
		// Writes lock1state=1 when value is true and 0 when it is false.
		String strUrl = m_strUrlRoot + "/enu/lockstate.xml.p?lock1state=" + (value ? "1" : "0");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public String getRtspPlaybackUrl() {
		String strUrl = m_strUrlRoot;
		// Uses the "RTSP" port override, and 554 when no usable value is set.
		int iPort = StringUtils.toint(getPortOverrides().get("RTSP"), 554);
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iPort);
		return CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
	
	@Override
	public AudioStub createAudio() 
	{ 
		AudioStub output = new AudioFfmpeg(this, getUsername(), getPassword());
		((AudioFfmpeg)output).setRetrieveVideo(true);
		return output;
	}
}
