/*
 * Streams from a camera over RTSP through the parent class and builds the stream path from the
 * camera instance. When the view is not visible, it first calls lostFocus and tries a single
 * snapshot from an HTTP image URL. If that snapshot is null, or the view is visible, the parent's
 * RTSP getBitmap is used.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraPlanetIca8500 extends CameraStubRtsp {

	public static final String CAMERA_AIRLIVE_FE_501DM                    = "AirLive FE-501DM";
	public static final String CAMERA_PLANET_ICA8500                      = "Planet ICA-8500";
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strManufacturer, String strModel) {
			super(strManufacturer, strModel, CAPABILITIES);
		}
		
		@Override public boolean isDvr() {
			return false;
			}
	}
	
	static final String     URL_PATH_IMAGE        = "/cgi-bin/admin/dump_snapshot.lua";
	static final String     URL_PATH_RTSP         = "/live%1$d.sdp";
	
	static final int        CAPABILITIES  = 4113;
	

	public CameraPlanetIca8500(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The instance is used as-is with a default of 3: an unparsable value gives /live3.sdp,
		// and "1" gives /live1.sdp.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 3);
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
	}
	
	@Override 
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
	
		// For a hidden view, the snapshot is scaled by the hidden-state scale-down; a null result
		// falls through to the RTSP path below.
		if(bIsVisible == false) {
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			Bitmap bitmapTemp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), getScaleState().getScaleDown(bIsVisible));
			if(bitmapTemp != null)
				return bitmapTemp;
		}
		return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	}
}
