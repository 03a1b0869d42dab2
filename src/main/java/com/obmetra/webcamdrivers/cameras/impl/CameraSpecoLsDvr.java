/*
 * Builds an RTSP stream URL for a DVR and leaves all streaming to CameraStubRtsp. getRtspUrl puts
 * the camera instance in the trackID parameter and the string from WebCamUtils.getBasicAuthString
 * in basic_auth. It then converts the HTTP root URL to RTSP, passing the credentials to that
 * conversion as well.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSpecoLsDvr extends CameraStubRtsp {

	static final int CAPABILITIES = 4113;

	public static final String CAMERA_SPECO_LS_DVR = "Speco Tech LS DVR";

	static final String TAG = CameraSpecoLsDvr.class.getSimpleName();

	static final String URL_PATH_RTSP = "/trackID=%1$s&basic_auth=%2$s";

	public CameraSpecoLsDvr(CameraProviderInterface parentProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(parentProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUserAndPass = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
		// The camera instance is used as given, unlike the zero-based Channel numbering of the
		// other DVR drivers; for example, instance 2 gives /trackID=2&basic_auth= followed by the
		// encoded pair.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance(), strUserAndPass);
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

		return strUrl;
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

	}

}
