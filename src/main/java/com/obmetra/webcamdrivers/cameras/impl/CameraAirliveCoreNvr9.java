/*
 * Builds an RTSP URL for one NVR channel. The constructor raises the packet and analyze limits
 * used while waiting for video.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAirliveCoreNvr9 extends CameraStubRtsp
{
	public CameraAirliveCoreNvr9(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		// Waits up to 500 packets for video before giving up, and sets the analyze duration
		// multiplier to 3.0.
		_iPacketsBeforeGivingUpOnVideo = 500;
		_fMaxAnalyzeDurationMultiplier = 3.0f;
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The camera instance is 1-based, while channels are 0-based. "3" gives SCH2, and 1 is the
		// fallback value passed to toint, giving SCH0.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
		// Converts the HTTP-style URL to RTSP and adds the stored username and password.
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}

	// at local root
	static final String URL_PATH_RTSP = "/stream/SCH%1$d";

	static final int CAPABILITIES = 4113;
	public static final String CAMERA_AIRLIVE_CORENVR9 = "AirLive CoreNVR 9";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override public String getComment()
		{
			return "If video has problems, then check NVR's stream settings.";
		}
	}
}
