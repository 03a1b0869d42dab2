/*
 * Drives a network camera over HTTP CGI requests: it builds still-image and MJPEG stream URLs from
 * the URL root, sends zoom and focus commands, and finds an RTSP URL for ffmpeg audio playback.
 * The nested provider supplies the capability flags, a setup note and one port override named
 * "RTSP", which getRtspPlaybackUrl reads back by that name. Every request is built from the
 * inherited m_strUrlRoot and uses the same username and password.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraDlinkDcs3110 extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback{
	public final static String CAMERA_3110 = "DLink DCS-3110 Series";
	public final static String CAMERA_ALARM_ADC_V510 = "Alarm.com ADC-V510";
	public final static String CAMERA_3415 = "DLink DCS-3415";
	
	static final String TAG = CameraDlinkDcs3110.class.getSimpleName();
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?resolution=%1$dx%2$d";
	static final String URL_PATH_MJPEG = "/video2.mjpg";
	static final int CAPABILITIES = 4353;
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};

	/**
	 * Registers the model with the fixed CAPABILITIES value and exposes exactly one overridable
	 * port, indexed by getPortOverrideName.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(String strCategory, String strModel){			
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment(){
			return "Set stream 2 to JPEG mode in the camera settings.";
		}
		@Override
		public int getPortOverrideCount() {
			// rtsp
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			// The index is ignored because there is only one override, and this name must match
			// the key looked up in getRtspPlaybackUrl.
			return "RTSP";
		}
	}
	boolean m_bUseMjpeg = true;
	
	public CameraDlinkDcs3110(	CameraProviderInterface provider,
								String strUrlRoot, 
								String strUsername, 
								String strPassword){
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		String strUrl = null;
		// restrict the resolution gotten from the camera
		{
			if (iScreenWidth > 640){
				iScreenWidth = 640;
				iScreenHeight = 480;
			}
		}
		
		strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);

		return strUrl;
	}
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		// The stream path is fixed, so the screen size has no effect here.
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir){
		String strUrl = null;
		switch (dir){
			case IN:{
				strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=tele";
			}break;
			case OUT:{
				strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=wide";
			}break;
		}
		// The camera's reply is not checked, so any IN or OUT direction returns true once a
		// request is sent; only a direction with no URL returns false.
		if (strUrl != null){
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		else{
			return false;
		}			
		return true;			
	}
	@Override
	public String getRtspPlaybackUrl(){
		String output = null;
		{
			// One cached-parameter query returns the RTSP port and stream access names as
			// name='value' pairs, which are then parsed out of the text.
			String strUrl = m_strUrlRoot + "/cgi-bin/viewer/getparam_cache.cgi?network_rtsp_port&network_rtsp_s0_accessname&network_rtsp_s1_accessname&network_http_s0_accessname&network_http_s1_accessname";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			String strValue = StringUtils.getValueBetween(strHtml, "network_rtsp_port='", "'");
			int iRtspPort = StringUtils.toint(strValue, -1);
			// A positive user override replaces the port reported by the camera; toint is given -1
			// as its default, so an empty override leaves the reported port.
			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iPortOverride > 0){
				iRtspPort = iPortOverride;
			}
			String strLive1Sdp = StringUtils.getValueBetween(strHtml, "network_rtsp_s0_accessname='", "'");
			// With port 554 and access name live1.sdp, the root gets "/live1.sdp" appended, the
			// port is applied, and the URL is rewritten as RTSP with credentials; otherwise null
			// is returned.
			if (iRtspPort >= 0 && strLive1Sdp != null){
				output = new StringBuilder().append(m_strUrlRoot).append("/").append(strLive1Sdp).toString();
				output = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(output, iRtspPort);
				output = CameraStubRtsp.convertHttpUrlToRtsp(output, getUsername(), getPassword(), true, false);
			}			
		}
		return output;
	}
	@Override
	public AudioStub createAudio(){
		// This camera is passed in as the PlaybackUrlCallback, and video retrieval is switched on.
		AudioFfmpeg output = new AudioFfmpeg(this, getUsername(), getPassword());
		output.setRetrieveVideo(true);
		return output;
	}
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex){
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra){
		boolean output = false;
		String strUrl = null;
		switch (extra){
			case FOCUS_DECR:{
				strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&focus=near";
			}break;
			case FOCUS_INCR:{
				strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&focus=far";
			}break;
		}
		// Unlike zoomKeyDown, success here depends on receiving a non-null reply, and a label with
		// no focus URL returns false.
		if (strUrl != null){
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null){
				output = true;
			}
			else{
				output = false;
			}
		}
		return output;
	}}
