package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * NuSpectra camera server serving MJPEG from /vid.cgi, picked from a generic URL; the Ch.# field
 * selects the camera.
 */
public class CameraNuSpectraType3 extends CameraStubMjpeg
{
	public static final String CAMERA_NUSPECTRA_TYPE_3 = "NuSpectra Type 3";

	static final int CAPABILITIES = 17;

	/**
	 * %1$s is the camera instance, "1" when empty.
	 */
	static final String URL_PATH_MJPEG = "/vid.cgi?cam=%1$s";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraNuSpectraType3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
	}
}
