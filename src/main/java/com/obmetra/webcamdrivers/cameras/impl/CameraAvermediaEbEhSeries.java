package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Avermedia EB/EH series DVRs: what the models share; each reads its own stream.
 */
public abstract class CameraAvermediaEbEhSeries extends CameraInterface.Stub
{
	//-------------------------------------------------
	public CameraAvermediaEbEhSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
