/*
 * Picks one of two RTSP stream paths by the requested screen width and hands the RTSP base class a
 * URL with the credentials embedded.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraYokoTechRykip8dh extends CameraStubRtsp {
	public final static String CAMERA_YOKOTECH_RYKIP_8DH = "Yoko Tech RYK-IP 8/D/H Series";
	
	final static String TAG = CameraYokoTechRykip8dh.class.getSimpleName();
	
	final static int CAPABILITIES = 4097;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	final static String URL_PATH_RTSP_LOW = "/3gpp";
	final static String URL_PATH_RTSP_HIGH = "/h264";
	
	public CameraYokoTechRykip8dh(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Only widths strictly above 320 use /h264, so 640 gives /h264 while 320 gives /3gpp.
		String strPath = iScreenWidth > 320 ? URL_PATH_RTSP_HIGH : URL_PATH_RTSP_LOW;
		
		String strUrl = m_strUrlRoot + strPath;
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
	}
}
