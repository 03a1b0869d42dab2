/*
 * Driver shared by an AVTECH model and two other listed models, streaming one fixed MPEG4 path
 * through the RTSP-over-HTTP base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvi201z extends CameraStubRtspManualOverHttp {

	public final static String CAMERA_AVTECH_AVI201Z = "AVTECH AVI201Z";
	public final static String CAMERA_DIGITUS_DN16050 = "Digitus DN-16050";
	public final static String CAMERA_AVTECH_ALL2292 = "Allnet ALL2292";

	final static int CAPABILITIES = 4097;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		
		
		/**
		 * The note tells the user to set the camera to MPEG4, which matches the fixed mpeg4 path
		 * requested below.
		 */
		@Override
		public String getComment() {
			return "Select MPEG4 video format in camera settings.";
		}		
	}
	
	final static String URL_PATH_VIDEO = "/live/mpeg4_ulaw";

	public CameraAvTechAvi201z(CameraProviderInterface camProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
		// Assigned after super() returns, so this model's retry type replaces any value the base
		// constructor set.
		_iRetryType = 1;
	}

	@Override
	protected String getRtspHttpUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screen size and visibility are ignored, so every request uses the same path.
		String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
		return convertHttpUrlToRtspHttp(strUrl);
	}
	
	static final String TAG = CameraAvTechAvi201z.class.getSimpleName();
}
