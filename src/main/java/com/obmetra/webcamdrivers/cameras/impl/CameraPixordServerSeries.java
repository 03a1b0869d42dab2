package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Pixord video servers over HTTP: a JPEG per request for the camera in the Ch.# field (the
 * fallback of CameraPixordP1401VideoServer).
 */
public class CameraPixordServerSeries extends CameraStubMjpeg
{
	public static final String CAMERA_PIXORD_4000_SERVER = "Pixord 4000 Server Series";

	static final int CAPABILITIES = 17;

	/**
	 * %1$d is the 1-based camera.
	 */
	static final String URL_PATH_IMAGE = "/images%1$dsif";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraPixordServerSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, StringUtils.toint(m_strCamInstance, 1));
	}
}
