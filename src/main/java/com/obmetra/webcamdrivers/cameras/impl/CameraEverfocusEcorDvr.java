/*
 * Fetches one JPEG snapshot per call over HTTP from /m/camera<instance>.jpg, on a URL root that is
 * resolved once by following an HTTP 302 redirect and then cached; getCompatibleMakeModels maps
 * one further model onto the EPARA entry.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/*
 Everfocus ECOR / EPARA DVRs. MJPEG for Mobile Viewing must be enabled in the DVR settings.
*/
public class CameraEverfocusEcorDvr extends CameraInterface.Stub {
	public static final String CAMERA_EVERFOCUS_ECOR = "Everfocus ECOR";
	public static final String CAMERA_EVERFOCUS_EPARA = "Everfocus EPARA";
	
	final static int CAPABILITIES = 17;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			  new CameraProviderInterface.CompatibleMakeModel("Everfocus", "Everfocus EDRHD4H4", CAMERA_EVERFOCUS_EPARA)
			};
	}

	public CameraEverfocusEcorDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Stays null while redirect resolution fails, so each call retries it until it succeeds.
	 */
	String _strRealUrlRoot;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		
		if (_strRealUrlRoot == null)
			output = null;
		else {
			// For camera instance 3 the path becomes /m/camera3.jpg, appended to the resolved root
			// rather than to m_strUrlRoot.
			String strUrlSmallImage = _strRealUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());

        	// The scale factor depends on visibility and is passed to the loader.
        	int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
	    }
		
		return output;
	}

	final static String URL_PATH_IMAGE = "/m/camera%1$s.jpg";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Must enable MJPEG for Mobile Viewing in DVR settings. For ECOR264 and EPARA264 models.";
		}
	}
}
