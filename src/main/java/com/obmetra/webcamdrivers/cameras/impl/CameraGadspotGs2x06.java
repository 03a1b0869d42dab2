/*
 * Reuses the QSee DVR driver for devices reached on their mobile port, changing only the port
 * label and the default port (34599). It also lists other makes and models that should be set up
 * with this model's name.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * QSee DVR protocol over the DVR's mobile port.
 */
public class CameraGadspotGs2x06 extends CameraQseeDvr
{
	static final String TAG = CameraGadspotGs2x06.class.getSimpleName();
	
	public static final String	CAMERA_GADSPOT_GS2x06_MOBILE	= "Gadspot GS2x06 w/ Mobile Port";
	static final int			DEFAULT_PORT					= 34599;
	
	public static class CameraProvider extends CameraQseeDvr.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}
		
		@Override
		public String getPortLabel()
		{
			return "Mobile Port";
		}
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}
	
	/**
	 * Each entry maps another brand's model to this driver's model name, so both entries select
	 * this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Anko-tech", "Anko-tech AK-DVR5816", CAMERA_GADSPOT_GS2x06_MOBILE),
			new CameraProviderInterface.CompatibleMakeModel("SafeCameras", "SafeCameras 8008H", CAMERA_GADSPOT_GS2x06_MOBILE),
		};		
	}
	
	public CameraGadspotGs2x06(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		// Overwrites the inherited default after the base constructor has run, so base-class code
		// that reads _iDefaultPort uses 34599.
		_iDefaultPort = DEFAULT_PORT;
	}
}
