/*
 * Fetches JPEG snapshots from a DVR that reads the credentials from a cookie rather than from a
 * login request. The constructor builds that cookie once, and each getBitmap call sends it with a
 * request for the selected channel. The image size depends on whether the view is visible.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.ArrayList;

public class CameraEyemaxHx08Dvr extends CameraInterface.Stub {
	public static final String CAMERA_EYEMAX_HX08 = "EYEMAX HX-08 DVR";

	static final int CAPABILITIES = 17;

	// chid = zero-based channel, size = "640" or "CIF"
	static final String URL_PATH_IMAGE = "/jstream.cgi?chid=%1$s&size=%2$s&cnt=0";

	ArrayList<Header> m_headers;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR8-8900", CAMERA_EYEMAX_HX08) };
	}

	public CameraEyemaxHx08Dvr(CameraProviderInterface parent, String strUrlRoot, String strUsername,
			String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);

		// Each request sends the same cookie header list, built once here.
		String encodedUsername = encodeString(strUsername);
		String encodedPassword = encodeString(strPassword);
		String cookie = "USER=" + encodedUsername + "; PASSWORD=" + encodedPassword;
		m_headers = new ArrayList<Header>();
		m_headers.add(new Header("Cookie", cookie));
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		// Users enter 1-based channels, but the chid parameter is zero-based, so the stored
		// instance is decremented.
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}

	/**
	 * Shifts each character down by 15 code units before URL encoding, so 'a' (97) becomes 'Q'
	 * (81).
	 */
	public static String encodeString(String value) {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < value.length(); i++) {
			char letter = value.charAt(i);
			char result = (char) (letter - 15);
			builder.append(result);
		}

		String encoded = EncodingUtils.urlEncode(builder.toString());

		return encoded;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlSmallImage = m_strUrlRoot
				+ String.format(URL_PATH_IMAGE, getCamInstance(), bIsVisible ? "640" : "CIF");

		int iSampleSize = getScaleState().getScaleDown(bIsVisible);

		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iSampleSize,
				null, m_headers);

		return bitmap;
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strMakeModel) {
			super(strCategory, strMakeModel, CAPABILITIES);
		}
	}

}
