/*
 * Covers several camera models that reuse the TRENDnet IP100/200 series driver unchanged. It adds
 * its own capability flags and a compatible make/model alias. It also reports that its background
 * and foreground bitmap methods differ.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDlinkDcs900to1kSeries extends CameraTrendNetIp100n200Series
{
	public static final String CAMERA_900 = "DLink DCS-900 Series";
	public static final String CAMERA_920 = "DLink DCS-920 Series";
	public static final String CAMERA_1000 = "DLink DCS-1000 Series";
	public static final String CAMERA_C54NETCAM = "Conceptronic C54NETCAM";
	public static final String CAMERA_ELRO_C800 = "Elro C800";
	public static final String CAMERA_ELRO_C901 = "Elro C901";
	public static final String CAMERA_GENIUS_300 = "Genius 300";
		
	static final int CAPABILITIES = 4097;
	
	/**
	 * Lets a Keebox ipc1000wi be set up as the Conceptronic C54NETCAM model, so it is handled by
	 * this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {				
				new CameraProviderInterface.CompatibleMakeModel("Keebox", "Keebox ipc1000wi", CAMERA_C54NETCAM)				
		};		
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}	
	
	public CameraDlinkDcs900to1kSeries(CameraProviderInterface cp,String url, String username, String password)
	{
		super(cp, url, username, password);
	}
	
	/**
	 * Returns true for every model in this family.
	 */
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}	
}
