/*
 * Shows an MJPEG stream from a fixed path and offers one extra button, a light-options group whose
 * entries switch a torch on or off over HTTP. Callers get top-level labels by index from
 * getExtraButtonLabel, then the entries under a label from getExtraButtonList, and send a pressed
 * entry to extraButtonKeyDown.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraIpCameraForIos extends CameraStubMjpeg {

	public final static String CAMERA_IPCAMERA_FOR_IOS = "iPCamera for iOS";

	final static int CAPABILITIES = 1;

	final static String URL_PATH_MJPEG = "/live";

	public CameraIpCameraForIos(CameraProviderInterface clsCameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(clsCameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// g_extraLabels holds a single entry, LIGHT_OPTIONS; how any other index resolves is
		// decided by ExtraButtons.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] extraButtons = null;
		// Only the LIGHT_OPTIONS label opens a sub-list, the shared light list; any other label,
		// or null, returns null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			extraButtons = ExtraButtons.g_extraLabelsLight;
		}
		return extraButtons;
	}
	
	/**
	 * Used above its declaration, but as a static field it is initialised when the class loads,
	 * before any instance method runs.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
	};

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bSuccess = false;
		String strUrl = null;
		switch( extraLabel )
		{
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/parameters?torch=1";
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/parameters?torch=0";
			break;
		}
		if (strUrl != null) {
			// Credentials go only to the loader, not into the query, and success means any text
			// came back within 15000 ms.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);			
			bSuccess = (strHtml != null);
		}
		return bSuccess;
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
	}

}
