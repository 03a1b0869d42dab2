/*
 * Reuses the parent's socket protocol unchanged for a DVR listening on port 5445; the port is the
 * only difference.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVitekVTH160Mpeg4 extends CameraVitekVTH160 {

	public final static String CAMERA_SUPERCIRCUITS_DMR27U_DVR = "SuperCircuits dmr27u DVR";
	static final String TAG = CameraVitekVTH160Mpeg4.class.getSimpleName();

	static final int DEFAULT_PORT = 5445;
	static final int CAPABILITIES = 17;
	
	
	/**
	 * Lists one other make and model that this driver serves.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Lince", "Lince 7560", CAMERA_SUPERCIRCUITS_DMR27U_DVR)
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {
			return String.format("Experimental driver. The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Server Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
		
	public CameraVitekVTH160Mpeg4(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Replaces the parent's port after the parent constructor has run, which opens no socket,
		// so getBitmap and canConnect use 5445.
		_iDefaultPort = DEFAULT_PORT;
	}
}
