/*
 * Builds only an RTSP URL for this camera and adds no PTZ or still-image handling. The Ch.# value
 * picks the stream: "1" maps to "/" and any other value, null included, maps to "/v2".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraProvideoWcSeries extends CameraStubRtsp {
	public static final String CAMERA_PROVIDEO_WC_SERIES = "Provideo SD-65/75XMP";
	static final String URL_PATH_RTSP_HIGH = "/", URL_PATH_RTSP_LOW = "/v2";

	static final int CAPABILITIES = 4113;
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public boolean isDvr() {
			return false;
		}
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Stream 2 is better for mobile. May require admin account " +
				"or disable RTSP authentication.";
		}
	}	

	
	public CameraProvideoWcSeries(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}	

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlPath = URL_PATH_RTSP_LOW;
		// Comparing the constant to the field keeps a null instance on the low stream instead of
		// throwing.
		if ("1".equals(m_strCamInstance)) {
			strUrlPath = URL_PATH_RTSP_HIGH;
		}
		String strUrl = m_strUrlRoot + strUrlPath;
		// The user name is always "root", whatever username was configured; only the password is
		// taken from the settings.
		return convertHttpUrlToRtsp(strUrl, "root", getPassword(), false, true);
    }

}
