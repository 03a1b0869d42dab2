/*
 * Shows frames from the FFmpeg decoder's last decoded video frame, falling back to an HTTP
 * snapshot. It also builds the RTSP URL that the decoder asks for through the playback URL
 * callback. The RTSP port is read from the camera's parameter list unless a positive "RTSP" port
 * override is set. createAudio links the parts by passing this object to AudioFfmpeg and turning
 * on video retrieval.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraYcamBulletHd1080 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {

	public static final String CAMERA_YCAM_BULLET_HD1080	= "Y-cam Bullet HD 1080";
	static final int CAPABILITIES							= 4113;
	static final String URL_PATH_IMAGE						= "/cgi-bin/snapshot.cgi";
	static final String URL_PATH_RTSP						= "/v0%1$s";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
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

	public CameraYcamBulletHd1080(CameraProviderInterface cameraTypeDesc,
			String urlRoot, String username, String password) {
		super(cameraTypeDesc, urlRoot, username, password);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		// Uses the decoded stream frame when one exists. The snapshot CGI is fetched only when
		// this returns null.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		
		if (output == null) {
			String url = m_strUrlRoot + URL_PATH_IMAGE;
	  		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	  		output = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iScaleDown);
		}
  		
  		return output;
	}

	@Override
	public String getRtspPlaybackUrl() {
		
		String strUrl = m_strUrlRoot+
				"/cgi-bin/param.cgi?action=list&group=rtsp.port";
		String response = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// A response such as "rtsp.port=554;" yields "554". An empty or failed response yields -1
		// from toint.
		String rtspPortStr = StringUtils.getValueBetween(response, "rtsp.port=", ";");
		int rtspPort = StringUtils.toint(rtspPortStr, -1);
		
		// A positive override replaces the queried port even when the query failed. The query is
		// still sent first.
		int iOverridePort = StringUtils.toint(getPortOverrides().get("RTSP"),-1);
		if (iOverridePort > 0) {
			rtspPort = iOverridePort;
		}
		
		// With no usable port there is no playback URL.
		if (rtspPort < 0)
			strUrl = null;
		else {
			// With channel "1" the path becomes "/v01".
			String strPath = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
			strPath = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strPath, rtspPort);
			strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strPath, getUsername(), getPassword(), true, false);
		}
		
		return strUrl;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub output = new AudioFfmpeg(this, getUsername(), getPassword());

		((AudioFfmpeg)output).setRetrieveVideo(true);
		
		return output;
	}
	
}
