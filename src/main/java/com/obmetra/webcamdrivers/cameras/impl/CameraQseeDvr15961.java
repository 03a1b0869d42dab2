/*
 * Uses the same DVR mobile-port protocol and frame decoding, but on TCP port 15961. The provider
 * reports that port, and the constructor overwrites the inherited instance port so connecting and
 * probing both use it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraQseeDvr15961 extends CameraQseeDvr
{
	static final String TAG = CameraQseeDvr15961.class.getSimpleName();

	static final int DEFAULT_PORT = 15961;

	public static final String CAMERA_DEFENDER_DVR_MOBILE = "Defender SN301 w/ Mobile Port";
	public static final String CAMERA_GADSPOT_GS2108 = "Gadspot GS2108";
	    	
	public static class CameraProvider extends CameraQseeDvr.CameraProvider
	{
		public CameraProvider(String strBrand, String strModel) {
			super(strBrand, strModel);
		}
		
		@Override
		public int getDefaultPort() { return DEFAULT_PORT; }
		
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Rosewill", "Rosewill RSVA-1101 w/Mobile Port", CAMERA_DEFENDER_DVR_MOBILE),	
			new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl K-88500-C", CAMERA_DEFENDER_DVR_MOBILE),	
			new CameraProviderInterface.CompatibleMakeModel("SpezVision", "SpezVision HQ-9508M", CAMERA_DEFENDER_DVR_MOBILE),		
		};
	}
	
	public CameraQseeDvr15961(CameraProviderInterface Provider, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(Provider, strUrlRoot, strUsername, strPassword);
		// Runs after the parent constructor, which sets the parent port; nothing connects before
		// this point.
		_iDefaultPort = DEFAULT_PORT;
	}
}
