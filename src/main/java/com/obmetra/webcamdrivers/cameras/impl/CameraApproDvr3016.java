/*
 * Fetches single JPEG frames over HTTP from a multi-channel DVR, where the channel is chosen by
 * how many zeros follow a fixed live-image query. setCamInstance passes the user's channel through
 * CameraUtils.decrementInteger before storing it. getBitmap later parses that stored value as the
 * zero count. The nested provider registers the driver with its fixed capability value, and
 * getCompatibleMakeModels lists further make/model names served by this class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

/**
 * CameraApproDvr3016 - 
 * Camera driver for Appro DVR-3016 compatible DVRs
 */
public class CameraApproDvr3016 extends CameraInterface.Stub {
	static final String URL_PATH_IMAGE = "/api.htm?op.liveimage=1";
	static final int CAPABILITIES = 17; 
	public static final String CAMERA_MAKE_MODEL = "Appro DVR-3016"; 
	public static final String CAMERA_SENSORMATIC_EDVR = "Sensormatic EDVR";
	public static final String CAMERA_VANTAGE_VDR009TC = "Vantage VDR009TC"; 
	
	/**
	 * Each entry pairs a make and model name with one of this class's model constants, so those
	 * devices reuse this driver.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel [] {
			new CameraProviderInterface.CompatibleMakeModel("American Dynamics", "American Dynamics EDVR", CAMERA_VANTAGE_VDR009TC), 
		};
	}
	
	public CameraApproDvr3016(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		// getBitmap parses this stored value with Integer.valueOf, so it must come out as a
		// decimal string or frame loading throws NumberFormatException.
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}
	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;		
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;		
        // the channel is selected by the number of zeros appended to the url
        int iZeros = Integer.valueOf(getCamInstance());		
        // A stored instance of 2 gives "/api.htm?op.liveimage=100"; zero or a negative value
        // leaves the URL unchanged because the loop body never runs.
        for (int i=0; i<iZeros; i++) {
        	strUrlSmallImage += "0";
        }
        
		// The scale-down factor depends on whether the view is visible and is passed to the loader
		// to shrink the decoded image.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return bitmap;		
	}
	
	//-------------------------------------------------------------------------
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
    }

}
