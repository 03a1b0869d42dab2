/*
 * Driver for an AVTECH model that builds a stream URL whose channel comes from the camera
 * instance, with an optional basic-auth suffix, and hands the result to the RTSP-over-HTTP base
 * class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvh408 extends CameraStubRtspManualOverHttp {

	public final static String CAMERA_AVTECH_AVH408P = "AVTECH AVH408P";

	final static int CAPABILITIES = 4113;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	/**
	 * %1$s takes the camera instance and %2$s the auth suffix, so instance 2 with encoded
	 * credentials X gives /live/video/ch2&authbasic=X.
	 */
	final static String URL_PATH_RTSP = "/live/video/ch%1$s%2$s";

	public CameraAvTechAvh408(CameraProviderInterface camProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspHttpUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strAuth = WebCamUtils.getBasicAuthString(getUsername(),
				getPassword());
		// A null result means there are no credentials to send, and the suffix becomes empty so
		// the format never prints the text null.
		if (strAuth != null) {
			strAuth = "&authbasic=" + strAuth;
		}
		else {
			strAuth = "";
		}
		String strUrl = m_strUrlRoot
				+ String.format(URL_PATH_RTSP, getCamInstance(), strAuth);
		return convertHttpUrlToRtspHttp(strUrl);
	}
}
