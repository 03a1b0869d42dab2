/*
 * Builds the stream address for an RTSP camera driver based on CameraStubRtsp. A static table maps
 * one make and model to the display name, and the nested provider passes a fixed capability value
 * to its parent. Each instance turns its configured root URL into an RTSP URL carrying the stored
 * username and password.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraConvisionCc6400Rtsp extends CameraStubRtsp
{
	/* ---------------------------------------------------------------- */

	public static final String CAMERA_CONVISION_CC6400_RTSP = "Convision CC-6400 (RTSP)";
	public static final String CAMERA_MITSU_VISION_IMS213 = "Mitsu Vision IMS-213";
	
	/* ---------------------------------------------------------------- */
	
	final static int CAPABILITIES = 4097;
	
	/* ---------------------------------------------------------------- */
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// The array holds a single entry, for CAMERA_CONVISION_CC6400_RTSP;
		// CAMERA_MITSU_VISION_IMS213 is not listed in it.
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "IPDV-58V", CAMERA_CONVISION_CC6400_RTSP),
		};
	}
	
	/* ---------------------------------------------------------------- */

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	/* ---------------------------------------------------------------- */
	
	public CameraConvisionCc6400Rtsp(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		// This assignment runs after the parent constructor, so it replaces whatever value that
		// constructor set.
		_bIgnoreInitialNonKeyFrames = false;
	}
	
	/* ---------------------------------------------------------------- */
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot;
		
		// Screen size and visibility are ignored, so a given root URL and set of credentials
		// always yields the same stream URL.
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
	
	/* ---------------------------------------------------------------- */

}
