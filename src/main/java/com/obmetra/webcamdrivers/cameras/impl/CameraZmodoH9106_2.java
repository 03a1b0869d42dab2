/*
 * The same media-port driver, for models that take no start header. Its default port is 8200 for
 * the Talos model and 9000 otherwise. The provider derives that port from the make/model, and the
 * constructor copies it into _iDefaultPort, which both frame paths connect to.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZmodoH9106_2 extends CameraZmodoH9106
{
	public static final String CAMERA_FUHO_HA4125_MEDIA = "FUHO HA-4125";
	public static final String CAMERA_QSEE_QS206_MEDIA = "Q-See QS206 w/ Media Port";
	public static final String CAMERA_QSEE_QS408_MEDIA = "Q-See QS408 w/ Media Port";
	public static final String CAMERA_TALOS_DR4000 = "Talos DR4000/8000/1600 w/ Media Port";
	/**
	 * Default media port used only for the Talos make/model.
	 */
	final static int CAMERA_TALOS_DR4000_DEFAULT_PORT = 8200;


	final static String TAG = CameraZmodoH9106_2.class.getSimpleName();
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Media Port";
		}

		@Override
		public int getDefaultPort()
		{
			// For Talos, getComment therefore reads "The default Media Port is 8200."
			return CAMERA_TALOS_DR4000.equals(getCameraMakeModel()) ? CAMERA_TALOS_DR4000_DEFAULT_PORT : 9000;
		}
	}
	
	/**
	 * Extra makes and models mapped onto this subclass's model names.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QS464 w/ Media Port", CAMERA_QSEE_QS408_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Visionnet", "Visionnet dvr", CAMERA_FUHO_HA4125_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Android", "Meye (2)", CAMERA_FUHO_HA4125_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QSDR16RTCB w/ Media Port", CAMERA_QSEE_QS408_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Longse", "Longse LS-93xx", CAMERA_QSEE_QS408_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("SANNCE", "SANNCE D3704", CAMERA_QSEE_QS408_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Greatek", "Greatek GTK-DVR16A", CAMERA_FUHO_HA4125_MEDIA),
		};
	}

	public CameraZmodoH9106_2(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerInterface, strUrlRoot, strUsername, strPassword);
		// The provider's port replaces the inherited default, so Talos connects on 8200.
		// START_HEADER is never sent for these models.
		_iDefaultPort = providerInterface.getDefaultPort();
		_bSendStartHeader = false;
	}
}
