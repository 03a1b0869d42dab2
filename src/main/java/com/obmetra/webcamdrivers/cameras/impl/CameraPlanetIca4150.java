/*
 * Builds the RTSP stream URL for a camera whose streaming and frame decoding are done by the RTSP
 * parent class. The camera instance picks the stream index in the path, and the provider reports
 * that the camera is not a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraPlanetIca4150 extends CameraStubRtsp {

	public static final String CAMERA_PLANET_ICA4150 = "Planet ICA-4150";
    
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strManufacturer, String strModel) {
			super(strManufacturer, strModel, CAPABILITIES);
		}
		
		@Override public boolean isDvr() {
			return false;
			}
	}
	
	
	static final int        CAPABILITIES  = 4113;
	
	static final String     URL_PATH_RTSP         = "/stander/livestream/0/%1$d";
    
	public CameraPlanetIca4150(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The instance is 1-based and the index is 0-based: "1" or an unparsable value gives
		// /stander/livestream/0/0, and "2" gives /stander/livestream/0/1.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance); 
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
