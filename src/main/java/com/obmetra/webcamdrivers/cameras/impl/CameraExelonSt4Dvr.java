/*
 * Polls single JPEG snapshots from a DVR that needs a session login. A form login is posted before
 * snapshots and repeated every five minutes or after any failed snapshot. The only state shared
 * between the two steps is the time of the last successful login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraExelonSt4Dvr extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Exelon ST-4 DVR";
	public static final String CAMERA_3R_PRESTIGE = "3R Prestige DVR";

	static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/image/%1$s.jpg";

	long m_lastLogin;

	/**
	 * Maps other brands' models onto the 3R Prestige name, which uses this same driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("3R", "3R PRT04", CAMERA_3R_PRESTIGE),
				new CameraProviderInterface.CompatibleMakeModel("Neotech", "Neotech Photoelectric HT-04",
						CAMERA_3R_PRESTIGE), };
	}

	public CameraExelonSt4Dvr(CameraProviderInterface parent, String strUrlRoot, String strUsername,
			String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Logs in only when more than 300000 ms (five minutes) have passed since the last login. It
	 * posts to /login.cgi first and falls back to /cgi-bin/login.cgi when there is no reply or the
	 * page title starts with 501. The time is stored only when a reply came back, so a failed
	 * login is tried again on the next call.
	 */
	void loginIfNeeded() {
		if (System.currentTimeMillis() - m_lastLogin > 300000) {
			String strUrl = m_strUrlRoot + "/login.cgi";
			String strPostData = "id=" + getUsernameUrlEncoded() + "&passwd=" + getPasswordUrlEncoded() + "&camera="
					+ getCamInstance();

			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPostData);
			if (strHtml == null || (strHtml != null && strHtml.contains("<TITLE>501"))) {
				strHtml = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/cgi-bin/login.cgi", null, null, 15000,
						strPostData);
			}

			if (strHtml != null) {
				m_lastLogin = System.currentTimeMillis();
			}
		}
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		loginIfNeeded();

		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());

		int iSampleSize = getScaleState().getScaleDown(bIsVisible);

		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iSampleSize);

		if (bitmap == null) {
			// Clearing the login time forces a new login on the next call, in case the session has
			// expired.
			m_lastLogin = 0;
		}

		return bitmap;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strMakeModel) {
			super(strCategory, strMakeModel, CAPABILITIES);
		}
	}

}
