/*
 * Builds the RTSP URL for a single camera whose Ch.# field picks a stream rather than a channel,
 * and reports itself as not a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHikvisionGwSecurity5237 extends CameraStubRtsp
{
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return("Enter stream number in Ch.# field.");
		}

		@Override
		public boolean isDvr()
		{
			return(false);
		}
	}

	
	public static final String CAMERA_GW_SECURITY_5237 = "GW Security GW-5237";

	static final String TAG = CameraHikvisionGwSecurity5237.class.getSimpleName();

	static final int CAPABILITIES = 4113;


	
	public CameraHikvisionGwSecurity5237(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strRtspUrl = null;

       	// The fallback 2 is used when the field does not parse as a number.
       	int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
       	
       	// Stream 1 is "/MainStream" and stream n above 1 is "/SubStream(n-1)", so the default 2
       	// gives "/SubStream1".
       	if (iCamInstance == 1)
       		strRtspUrl = m_strUrlRoot + "/MainStream";
       	else
       		strRtspUrl = m_strUrlRoot + String.format("/SubStream%1$d", iCamInstance - 1);
       	// Turns the http root into an rtsp URL carrying the credentials.
       	strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);
       	
		return(strRtspUrl);
	}
}
