/*
 * Plays Edimax IC-9000 video over RTSP by building a stream URL from the username and password
 * fields and passing it to the CameraStubRtsp base through getRtspUrl.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraEdimaxIc9000Rtsp extends CameraStubRtsp
{
	public static final String CAMERA_EDIMAX_IC9000_RTSP = "Edimax IC-9000 RTSP";

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strMakeModel)
		{
			super(strCategory, strMakeModel, CAPABILITIES);
		}
		
	    @Override
	    public String getComment()
	    {
	        return "Enter numeric rtsp ID as username and video playback password in password field.";
	    }
	}
	
	static final int CAPABILITIES = 0x01;
	static final String URL_PATH_RTSP = "/%1$s.%2$s.mp2";

	public CameraEdimaxIc9000Rtsp(CameraProviderInterface cameraProvider,
			String strUrlRoot,
			String strUsername,
			String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        // The username and password fields become the path itself: username 12 and password abc
        // give root + "/12.abc.mp2", which convertHttpUrlToRtsp then turns from an http URL into
        // an rtsp one.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getUsername(), getPassword());
        return convertHttpUrlToRtsp(strUrl, null, null, true, false);
    }
}
