/*
 * Fixed-path RTSP driver: it appends "/channel1" to the URL root and converts the result with the
 * same flags as the generic TCP driver. It sets no buffer size, analyze multiplier or option bits
 * of its own, so the base class defaults apply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGeniusSmartCam220 extends CameraStubRtsp {
	static final int CAPABILITIES=4097;
	public static final String CAMERA_GENIUS_SMARTCAM220 = "Genius SmartCam 220";
	static final String URL_PATH_RTSP = "/channel1";
	
	public CameraGeniusSmartCam220(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		String strUrl = m_strUrlRoot+URL_PATH_RTSP;
		return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),true,false);
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String mainCategory,String category) {
			super(mainCategory,category,CAPABILITIES);
		}
		
		@Override
		public String getComment() { return "Lower resolution/framerate if video/audio stutters."; }
	}
}
