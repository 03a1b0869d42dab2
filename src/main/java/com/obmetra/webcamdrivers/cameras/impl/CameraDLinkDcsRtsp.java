/*
 * Describes a camera reached only by RTSP: it builds the stream URL from the root address and the
 * stream number in the Ch.# field, and leaves playback to CameraStubRtsp. The nested provider
 * registers it with fixed capability flags, prompts for the stream number and reports it is not a
 * DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDLinkDcsRtsp extends CameraStubRtsp
{
	public static final String CAMERA_DLINK_DCS_RTSP = "DLink DCS (rtsp)";

	static final String URL_PATH_RTSP = "/play%1$d.sdp";
	static final int CAPABILITIES = 4113;

	public CameraDLinkDcsRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
		// The stream number fills the %1$d slot, so Ch.# 3 gives the root followed by /play3.sdp.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
		// The HTTP-style address and the credentials are handed to convertHttpUrlToRtsp with two
		// fixed flags to form the returned URL.
		strUrl = CameraDLinkDcsRtsp.convertHttpUrlToRtsp(strUrl, this.getUsername(), this.getPassword(), true, false);
		return strUrl;
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}
	}
}
