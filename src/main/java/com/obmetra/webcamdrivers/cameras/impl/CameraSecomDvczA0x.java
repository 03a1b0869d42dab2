/*
 * Builds the RTSP stream address for a camera model. It appends "/live" plus the camera instance
 * to the root URL and switches a default port to 554 through replaceDefaultPort. It then converts
 * the result to rtsp form with the stored credentials. The nested provider registers the model
 * with its capability value on the shared RTSP base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSecomDvczA0x extends CameraStubRtsp {
	public static final String CAMERA_SECOM_LR_AR_VS401_RTSP = "Secom LR/AR/VS401 (rtsp)";
	
	static final String TAG = CameraSecomDvczA0x.class.getSimpleName();
	
	static final int CAPABILITIES = 4113;

	static final String URL_PATH_RTSP = "/live%1$s";
	
	public CameraSecomDvczA0x(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {		
		// With a camera instance of 2, the path becomes "/live2".
		String strRtspUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, 
				getCamInstance()); 
		final int PORT_RTSP = 554;
		strRtspUrl = WebCamUtils.replaceDefaultPort(strRtspUrl, PORT_RTSP);
		final boolean bNoHackWxH = false;
		return convertHttpUrlToRtsp(strRtspUrl, 
				getUsername(), getPassword(),
				bNoHackWxH, true);
	}	
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		
	}
}
