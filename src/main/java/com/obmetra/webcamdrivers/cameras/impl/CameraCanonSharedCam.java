package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Canon network camera shared in public (WebView HTTP protocol), picked from a generic URL.
 * JPEGs come from GetOneShot, which streams with frame_count=0, or from GetStillImage on models
 * that use it (JPEG only).
 */
public class CameraCanonSharedCam extends CameraStubMjpeg
{
	public static final String CAMERA_CANON_PUBLIC_WEBCAM = "Canon Public WebCam";

	static final int CAPABILITIES = 1;

	/**
	 * Public cameras serve fixed sizes only: 640x480 for screens wider than 320, else 320x240.
	 */
	static final String URL_PATH_ONESHOT = "/-wvhttp-01-/GetOneShot?image_size=%1$dx%2$d";
	static final String URL_PATH_ONESHOT_MJPEG = URL_PATH_ONESHOT + "&frame_count=0";
	static final String URL_PATH_STILL = "/-wvhttp-01-/GetStillImage";

	boolean _bUseGetStillImage;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraCanonSharedCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------
	public CameraCanonSharedCam useGetStillImage()
	{
		_bUseGetStillImage = true;
		return this;
	}

	//-------------------------------------------------
	String getOneShotUrl(String strFormat, int iScreenWidth)
	{
		return m_strUrlRoot + ((iScreenWidth > 320) ? String.format(strFormat, 640, 480) : String.format(strFormat, 320, 240));
	}

	//-------------------------------------------------
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return _bUseGetStillImage ? m_strUrlRoot + URL_PATH_STILL : getOneShotUrl(URL_PATH_ONESHOT, iScreenWidth);
	}

	//-------------------------------------------------
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return _bUseGetStillImage ? null : getOneShotUrl(URL_PATH_ONESHOT_MJPEG, iScreenWidth);
	}
}
