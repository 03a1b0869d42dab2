/*
 * Registers a camera model that reuses the CameraZmodo8104UVMobilePort driver unchanged and only
 * swaps in its own default port, 4602, and its own provider text. Three other makes and models are
 * listed as compatible with this entry.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.Vector;

public class Camera1KingH361P2pPort extends CameraZmodo8104UVMobilePort 
{
	public static final String CAMERA_3RDEYE_NC6200_P2P="3rd Eye NC6200 w/ P2P Port";
	
	static final String TAG=Camera1KingH361P2pPort.class.getSimpleName();
	static final int CAPABILITIES=17;
	static final int DEFAULT_PORT=4602;

	/**
	 * Each entry maps a make and model to CAMERA_3RDEYE_NC6200_P2P, so choosing any of them
	 * selects this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		Vector<CameraProviderInterface.CompatibleMakeModel> vCompatibleMakeModels=new Vector<CameraProviderInterface.CompatibleMakeModel>();

		vCompatibleMakeModels.add(new CameraProviderInterface.CompatibleMakeModel("Vangold","Vangold VG-H9616B",CAMERA_3RDEYE_NC6200_P2P));
		vCompatibleMakeModels.add(new CameraProviderInterface.CompatibleMakeModel("Lily","Lily VG-H9616B",CAMERA_3RDEYE_NC6200_P2P));
		vCompatibleMakeModels.add(new CameraProviderInterface.CompatibleMakeModel("ASENWARE","ASENWARE AW-DN9104HF",CAMERA_3RDEYE_NC6200_P2P));
		return(vCompatibleMakeModels.toArray(new CameraProviderInterface.CompatibleMakeModel[] {}));
	}
	
	public Camera1KingH361P2pPort(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
		// Set after the base constructor runs, so the inherited driver code that reads
		// _iDefaultPort sees 4602.
		_iDefaultPort=DEFAULT_PORT;
	}
	
	/**
	 * Gives the port label and default port that the comment text shows, and the custom-port
	 * protocol.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Must enable P2P Port in camera's Platform Settings. Default "+getPortLabel()+" is "+getDefaultPort();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return(CameraProviderInterface.PROTOCOL.CUSTOM_PORT);
		}
		
		@Override
		public String getPortLabel() {
			return("P2P Port");
		}
		
		@Override
		public int getDefaultPort() {
			return(DEFAULT_PORT);
		}
	}

}
