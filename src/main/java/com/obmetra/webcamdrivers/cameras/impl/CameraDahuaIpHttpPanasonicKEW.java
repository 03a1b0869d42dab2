/*
 * Variant of the Dahua HTTP driver that keeps the parent's image paths and RPC controls. It builds
 * the RTSP playback URL directly on the root URL instead of asking the camera for its RTSP port,
 * and starts with a smaller initial scale-down.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDahuaIpHttpPanasonicKEW extends CameraDahuaIpHttp {
	static final String TAG = CameraDahuaIpHttpPanasonicKEW.class.getSimpleName();
	
	public static final String CAMERA_PANASONIC_K_EW = "Panasonic K-EW1xx";
	
	public CameraDahuaIpHttpPanasonicKEW(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		
		// This runs after the parent constructor, so it replaces the 2, 4 set there.
		this.getScaleState().setInitialScaleDown(1, 2);
	}
	
	@Override
	public String getRtspPlaybackUrl() {
		String strRtspUrl = null;
		// Login only gates the result: no port query is made, and a failed login returns null.
		if( loginRpc2() ) {
			int iChannel = 1;
			int iStream = 1;
			String strAuth = ""; 
			String strUsername = StringUtils.toString(getUsername());
			if( !StringUtils.isEmpty(getUsername()) ) {
				String strPassword =  StringUtils.toString(getPassword());
				strAuth = EncodingUtils.base64Encode((strUsername + ":" + strPassword).getBytes());
				strAuth = "&authbasic=" + strAuth;
			}
			String strUrl = String.format("/cam/realmonitor?channel=%1$d&subtype=%2$d%3$s", iChannel, iStream, strAuth);
			strUrl = m_strUrlRoot + strUrl;
			// The two flags are false, true where the parent passes true, false; CameraDahuaIpRtsp
			// names the last one bRtspOverTcpUsingHttpPort.
			strRtspUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		}
		return strRtspUrl;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CameraDahuaIpHttp.CAPABILITIES);
		}
	}
}
