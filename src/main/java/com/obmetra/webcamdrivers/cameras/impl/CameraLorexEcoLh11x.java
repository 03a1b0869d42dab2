/*
 * Reuses the Zmodo mobile-port driver unchanged except for default port 1025, which is set both on
 * the provider and on the instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraLorexEcoLh11x extends CameraZmodo8104UVMobilePort {
	public static final String CAMERA_LOREX_ECO_LH11X_MOBILE = "Lorex ECO LH11x Mobile Port";

	static final int CAPABILITIES = 17;

	static final int DEFAULT_PORT = 1025;
	
	static final String TAG = CameraLorexEcoLh11x.class.getSimpleName();
	
	public static class CameraProvider extends CameraZmodo8104UVMobilePort.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
		
		@Override public int getDefaultPort() { return DEFAULT_PORT; }
	}

	
	public CameraLorexEcoLh11x ( CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword ) {
		super ( prov, strUrlRoot, strUsername, strPassword );
		
		// Assigned after super returns, so anything the parent constructor did with _iDefaultPort
		// saw the parent's value.
		_iDefaultPort = DEFAULT_PORT;
	}
	
}
