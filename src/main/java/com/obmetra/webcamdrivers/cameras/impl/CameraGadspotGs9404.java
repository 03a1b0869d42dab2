/*
 * Takes JPEG snapshots from a fixed path under the URL root, and builds an RTSP URL for audio
 * played through AudioFfmpeg. The RTSP port is scraped from the device's live-view page, and a set
 * "RTSP" port override replaces it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGadspotGs9404 extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	public static final String	CAMERA_GADSPOT_GS9404	= "Gadspot GS9404";
	public static final String	CAMERA_FUHO_VIT_UA626	= "FUHO VIT-UA626";
	static final int 			CAPABILITIES = 4097;

	static final String			URL_PATH_IMAGE			= "/ipcam/jpeg";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Audio uses rtsp.";
		}

		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex)
		{
			return "RTSP";
		}
	}

	public CameraGadspotGs9404(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The screen size is ignored; every request uses the same path.
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}
	
	@Override
	public String getRtspPlaybackUrl()
	{
		/*
		 * first, get rtsp port via an http call
		 */
		String strUrl = m_strUrlRoot + "/webs.cgi?PAGE=LiveViewForm";
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		strResult = StringUtils.getValueBetween(strResult, "'rtsp://", "/");
		strResult = StringUtils.getValueBetween(strResult, ":", null);
		int iRtspPort = StringUtils.toint(strResult, -1);
		
		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		// A positive override replaces the scraped port, even when scraping failed.
		if (iPortOverride > 0)
			iRtspPort = iPortOverride;
		
		// With neither a scraped port nor an override, there is no playback URL.
		if (iRtspPort < 0)
			return null;
		
		// Channel path "0" is fixed.
		String strResolution = "0";
		strUrl = m_strUrlRoot + "/PSIA/Streaming/channels/" + strResolution;
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}
	
	@Override
	public AudioStub createAudio()
	{
		// Passes this instance, which implements AudioFfmpeg.PlaybackUrlCallback, along with the
		// credentials.
		AudioStub audio = new AudioFfmpeg(this, getUsername(), getPassword());
		return audio;
	}
}
