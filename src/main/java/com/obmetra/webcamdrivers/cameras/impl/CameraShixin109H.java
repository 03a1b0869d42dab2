/*
 * Adapts the RTSP-based driver it extends to several camera models. It registers its own
 * capability mask and user comment, turns off zoom stop for two of the models, and sends visible
 * frame requests through the same getBitmapBackground path as background ones.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraShixin109H  extends CameraShixin109HRtsp {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Need firmware v1.0.5.3 for pan/tilt and zoom.";
		}
	}

	public CameraShixin109H(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		final String strMakeModel = provider.getCameraMakeModel();
		// Comparing from the constants means a null make or model simply keeps the inherited
		// zoom-stop setting.
		if (CAMERA_SHIXIN_IP109H.equals(strMakeModel) || CAMERA_SMARTINDUSTRY_DOZ27.equals(strMakeModel)) {
			_bZoomStopWorks = false;
		}
		
	}


	public static final String CAMERA_SHIXIN_IP109H = "Shixin IP-109H";
	public static final String CAMERA_SHIXIN_IP150H = "Shixin IP-333/338/150H";
	public static final String CAMERA_SHIXIN_IP510H = "Shixin IP-510H";
	public static final String CAMERA_SMARTINDUSTRY_DOZ27 = "SmartIndustry DOZ27";
	/**
	 * Maps two other makes onto existing model entries so that they reuse this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("CYTECH",
						"CYTECH SPY-242", CAMERA_SHIXIN_IP109H),
				new CameraProviderInterface.CompatibleMakeModel("ACTIO",
						"ACTIO AC6317", CAMERA_SHIXIN_IP510H),
		};
	}
	static final int CAPABILITIES = 269;
	/**
	 * Uses one frame path whether the view is visible or hidden; bIsVisible is passed through
	 * unchanged.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return getBitmapBackground(iScreenWidth, iScreenHeight, bIsVisible);
	}
}
