/*
 * Builds the RTSP URL for the base RTSP stub. It resolves the real URL root through a 302-redirect
 * lookup and caches it, appends "/rtsp_live" plus the zero-based channel, and converts the result
 * to an rtsp URL that carries the credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTenvisJpt3815w2016Rtsp extends CameraStubRtsp {
	final static String TAG = CameraTenvisJpt3815w2016Rtsp.class.getSimpleName();

	final static String URL_PATH_RTSP = "/rtsp_live%1$d";
	final static int CAPABILITIES = 4113;
	public final static String CAMERA_MUSTCAM_H80x_RTSP = "Mustcam H80x (rtsp)";
	String _strRealUrlRoot;

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override public String getComment() {return "Enter stream number in Ch.# field.";}
		@Override public boolean isDvr() {return false;}
    }

	public CameraTenvisJpt3815w2016Rtsp(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bCameraSupportsSpecifyingSize) {
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		
		String strRtspUrl = null;
		// While the lookup keeps failing, null is returned, and the next call repeats the lookup.
		if (_strRealUrlRoot != null) {
			// The Ch.# entry is one-based. "2" gives "/rtsp_live1", and the fallback of 1 gives
			// "/rtsp_live0".
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			String strUrl = _strRealUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
			strRtspUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}
		return strRtspUrl;
	}}
