/*
 * Streams Dahua-style DVR video over RTSP by building the URL from the root address and the
 * selected channel. The RTSP stub does the connection and decoding work, and this class only
 * supplies the URL and the capability value for its provider.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDahuaIpsDvrRtsp extends CameraStubRtsp {

	static final String TAG = CameraDahuaIpsDvrRtsp.class.getSimpleName();

	public static final String CAMERA_IPS_N812_RTSP = "IPS N812 (rtsp)";
	public static final String CAMERA_QSEE_QT878_RTSP = "Q-See QT878 (rtsp)";
	
	 static final int CAPABILITIES = 4113;
	 
	 static final String URL_PATH_RTSP = "/H264?ch=%1$s&subtype=0";
	 
	public CameraDahuaIpsDvrRtsp(CameraProviderInterface cpi,
			String strUrlRoot, String strUsernameRtsp, String strPasswordRtsp) {
		super(cpi, strUrlRoot, strUsernameRtsp, strPasswordRtsp);
	}
	

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// With channel "2", the path becomes "/H264?ch=2&subtype=0" appended to the root, and the
		// scheme is then switched to RTSP with the credentials embedded.
		String strRtspUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance()); 
		strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);
		return strRtspUrl;
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);

		}
	}

}
