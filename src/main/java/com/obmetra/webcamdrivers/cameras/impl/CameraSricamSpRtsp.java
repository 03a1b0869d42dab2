/*
 * Builds the RTSP URL for these cameras by appending "/onvif" and the channel field to the root,
 * then converting the result to an RTSP URL with credentials through the inherited helper; the
 * provider reports the device as not a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSricamSpRtsp extends CameraStubRtsp
{
	static public final String CAMERA_SRICAM_SP_RTSP = "Sricam SP Cam (RTSP)";
	
	static final String TAG = CameraSricamSpRtsp.class.getSimpleName();

	static final int CAPABILITIES = 4113;

	static final String URL_PATH_RTSP = "/onvif%1$s";

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field. Use Onvif driver for PTZ control.";
		}
		
		@Override
		public boolean isDvr()
		{
			return false;
		}
	}

	public CameraSricamSpRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{		
		String strCamInstance = getCamInstance();
		// With "1" in the channel field, this yields the root followed by "/onvif1".
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, strCamInstance);
		
		final boolean IS_USER_PREFIXED = true;
		final boolean IS_AUTHORIZED = false;
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), IS_USER_PREFIXED, IS_AUTHORIZED);
	}
}
