/*
 * Drives JVC VN cameras, keeping the camera control inherited from CameraJvcVnSeriesH264 but
 * taking frames from a CameraStubMjpeg helper. The helper calls back through PathProvider for its
 * JPEG and MJPEG URLs, so getBitmap only delegates. lostFocus and logout forward to the helper
 * before the base class. _bHasPtzPrefix is set true only for the VN-X235VPU model.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraJvcVnSeries extends CameraJvcVnSeriesH264 implements CameraStubMjpeg.PathProvider {
	public static final String CAMERA_VN_SERIES = "JVC VN Series";
	public static final String CAMERA_JVC_VN_X235VPU = "JVC VN-X235VPU";

	static final byte[] END_MARKER = "--fo".getBytes();

	static final String URL_PATH_IMAGE =	"/api/video?encode=jpeg";
	/**
	 * The stream asks the camera for 2 frames per second with boundaries on.
	 */
	static final String URL_PATH_MJPEG =	"/api/video?encode=jpeg&framerate=2&boundary=on";

	CameraStubMjpeg _stubMjpeg;

	static final int CAPABILITIES = 271;

	public CameraJvcVnSeries(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		String strMakeModel = provider.getCameraMakeModel();
		_bHasPtzPrefix = CAMERA_JVC_VN_X235VPU.equals(strMakeModel);

		// The helper shares this camera's URL root and credentials, and must exist before it is
		// given this object as its path provider.
		_stubMjpeg = new CameraStubMjpeg(provider, strUrlRoot, strUsername, strPassword);
		_stubMjpeg.setPathProvider(this);
	}

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The image path has no format specifiers, so the screen size arguments leave the URL
		// unchanged.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
		return strUrl;
	}

	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {

		Bitmap bitmap = _stubMjpeg.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		return bitmap;
	}

	// Also release the MJPEG helper's connection.
	@Override
	public void lostFocus() {
		_stubMjpeg.lostFocus();

		super.lostFocus();
	}

	// Also log out the MJPEG helper.
	@Override
	public void logout() {
		_stubMjpeg.logout();

		super.logout();
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override public String getComment() {
			return "Set JPEG mode in camera settings.";
		}
	}
}
