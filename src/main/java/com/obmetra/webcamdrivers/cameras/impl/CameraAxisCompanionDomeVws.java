/*
 * Gets frames from an Axis Companion Dome V camera. While the view is visible, it streams RTSP
 * over a WebSocket through the base class. While the view is hidden, it fetches single JPEG
 * snapshots over HTTP instead.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAxisCompanionDomeVws extends CameraStubRtspManualOverWebSocket {	
	static final int CAPABILITIES = 1;
    public static final String CAMERA_AXIS_COMPANION_DOME_Vws = "Axis Companion Dome V (ws)";
	
	public CameraAxisCompanionDomeVws(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
		// DESCRIBE uses the fixed rtsp URL in URL_PATH_RTSP, while the connection itself goes to
		// the WebSocket path returned by getRtspUrl.
		setForceDescribePath(URL_PATH_RTSP);
	}
	
	static final String URL_PATH_IMAGE = "/jpg/1/image.jpg?Axis-Orig-Sw=true";
	static final String URL_PATH_WS = "/axis-cgi/rtsp-over-websocket?Axis-Orig-Sw=true";
	static final String URL_PATH_RTSP = "rtsp://whatever/axis-media/media.amp?audio=0&camera=1&Axis-Orig-Sw=true";
	
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return m_strUrlRoot + URL_PATH_WS;		
	}
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		// A hidden view gets a scaled-down JPEG instead of holding the WebSocket stream open.
		if (!bIsVisible) {
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else
			bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		return bmp;
	}	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
