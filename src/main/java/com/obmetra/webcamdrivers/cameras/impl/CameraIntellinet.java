/*
 * Drives a camera over HTTP. Still frames come from a fixed JPEG path under the URL root. Preset,
 * home and pan commands are ptz.cgi requests that carry the URL-encoded username and password in
 * the query and also pass the raw ones to the loader. Each command counts as successful when the
 * loader returns any non-null text within 15000 ms. This instance is handed to the created audio
 * object as its playback-URL callback, and the nested provider registers make, model and the
 * capability mask.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIntellinet extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {

	public final static String CAMERA_MAKE_MODEL = "Intellinet Camera";

	final static int CAPABILITIES = 4111;

	final static String URL_PATH_IMAGE = "/jpg/image.jpg";

	public CameraIntellinet(CameraProviderInterface clsCameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(clsCameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}

	@Override
	public boolean gotoHomePosition() {
		// The home position is preset number 0, so this sends the same request that gotoPreset(0)
		// would.
		String strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&gotopresetno=0";
		// %1$s and %2$s take the encoded credentials, while the unencoded ones go separately to
		// the loader.
		strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return (strHtml != null);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// iPreset is appended unchecked, so any int, negatives included, goes into the query as
		// written.
		String strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&gotopresetno=" + iPreset;
		strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return (strHtml != null);
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {	
		boolean bSuccess = false;
		String strUrl = null;
		// A direction not matched below leaves strUrl null, so no request is sent, downCmdStart is
		// not called and false is returned.
		switch( panDirection )
		{
		case Left:
			strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=down";
			break;
		}
		if (strUrl != null) {
			// downCmdStart and downCmdEnd wrap only a request that is actually sent, and
			// downCmdEnd receives its outcome.
			downCmdStart();
			
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			bSuccess = (strHtml != null);
			
			downCmdEnd(bSuccess);
		}
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		boolean bSuccess = false;
		// Every direction ends with the same move=stop request, so panDirection is not used here.
		upCmdStart(200);
		String strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&move=stop";
		strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		bSuccess = (strHtml != null);
		return bSuccess;
	}

	@Override
	public String getRtspPlaybackUrl() {
		// The playback URL carries no credentials; the audio object receives them through its
		// constructor instead.
		String strUrl = m_strUrlRoot + "/video.mp4";
		return strUrl;
	}
	
	@Override
	public AudioStub createAudio() {
		AudioStub audio = new AudioRtspFfmpeg(this, getUsername(), getPassword());		
		return audio;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "In the camera settings, enable JPEG mode and image file name of 'image'. Uses rtsp for audio.";
		}
		
	}

}
