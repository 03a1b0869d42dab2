/*
 * Fetches each frame with a single JPEG request to the DVR's open endpoint, putting the channel,
 * the credentials and the requested size into the query string.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIDvr4000 extends CameraInterface.Stub {

	public static final String CAMERA_IDVR4000 = "iDVR4000 PC Card";

	static final int CAPABILITIES = 17;

	/**
	 * Fields are joined by '+': instance 1, width 640 and height 480 give
	 * /open?chn=1+usr=...+key=...+width=640+height=480.
	 */
	static final String URL_PATH_IMAGE = "/open?chn=%1$s+usr=%2$s+key=%3$s+width=%4$d+height=%5$d";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel arr[] = new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "iDVR8000", CAMERA_IDVR4000),
		};
		return(arr);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() { return("Some models may not have jpeg feed enabled."); }

	}

	public CameraIDvr4000(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Credentials are passed in the URL, so no HTTP auth is sent.
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded(), iScreenWidth, iScreenHeight);

		// The scale-down factor comes from the shared scale state and depends on visibility;
		// whatever the loader returns, including null, is passed back unchanged.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, null, null, iScaleDown);
		return(output);
	}

}
