/*
 * Reads a DVR's channels over RTSP. Each channel is the HTTP root plus "/live/camera" and the
 * camera instance, rewritten into an RTSP URL with credentials. The provider reuses the generic
 * RTSP provider and passes in this class's own capability value. getCompatibleMakeModels maps the
 * "Android" make and "iMon" model onto this driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIndigoSecurityHdxxP extends CameraStubRtsp {
	public static final String CAMERA_INDIGO_SECURITY_HDxxP="Indigo Security HDxxP DVR";

	static final int CAPABILITIES=17;
	static final String URL_PATH_RTSP="/live/camera%1$s";
	
	public static CameraProviderInterface.CompatibleMakeModel[ ] getCompatibleMakeModels(){
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Android", "iMon", CAMERA_INDIGO_SECURITY_HDxxP),
		};
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider { 
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory, strModel,CAPABILITIES);
		}
	}
	
	public CameraIndigoSecurityHdxxP(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The instance goes into the path as given; for example, "3" gives the root plus
		// "/live/camera3". Screen size and visibility have no effect, and the two flags passed to
		// convertHttpUrlToRtsp are both false.
		String strUrl=m_strUrlRoot+String.format(URL_PATH_RTSP,getCamInstance());
		strUrl=convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(),false,false);
		return strUrl;
	}
}
