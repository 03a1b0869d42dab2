/*
 * Connects a camera model that streams over RTSP, by appending a fixed path to the root URL and
 * converting the result to an rtsp address that carries the stored username and password. The
 * nested provider registers the model with its capability value, so the shared RTSP base class can
 * stream it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSamsungStwRtsp extends CameraStubRtsp  {	
	public static final String CAMERA_SAMSUNG_SNP3370 = "Samsung SNP-3370 (rtsp)";

	static final int CAPABILITIES = 4097;

	static final String URL_PATH_RTSP = "/mpeg4unicast";

	public CameraSamsungStwRtsp(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {		
		String strRtspUrl = m_strUrlRoot + URL_PATH_RTSP;
		final boolean bChangeResolutionFirst = false;
		return convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, bChangeResolutionFirst);
	}		
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		
	}
}
