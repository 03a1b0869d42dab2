package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Cameras on the CIP-06 board: a JPEG snapshot from the web server; the models add their PTZ.
 */
public abstract class CameraCip06Series extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/image.jpg";

	//-------------------------------------------------
	public CameraCip06Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
}
