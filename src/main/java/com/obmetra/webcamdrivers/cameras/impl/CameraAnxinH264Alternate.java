/*
 * Gets video through the inherited CameraZmodo8104UVMobilePort code on a mobile port (default
 * 15961), while pan, zoom, presets, relays and extra buttons go to a CameraAnxinMjpeg.Ptz on a
 * separate data port. The provider exposes that data port as one override named DATA, and the
 * constructor reads it, falling back to 5000, to build the Ptz URL. Every control method forwards
 * to _ptz, and lostFocus closes it before the parent's cleanup.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAnxinH264Alternate extends CameraZmodo8104UVMobilePort {
	final static String TAG = CameraAnxinH264Alternate.class.getSimpleName();

    static final int CAPABILITIES = 33549;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel("IVSEC", "IVSEC NC591A", CAMERA_GT_NMS_D2W_ALTERNATE ),
		};
	}
	public static final String CAMERA_GT_NMS_D2W_ALTERNATE = "GOING GT-NMS-D2W Alternate";
	public static final String CAMERA_HISTREAM_HH9802C_MOBILE = "HiStream HH9802C Mobile";
	
	/**
	 * Provider declaring one extra port override, DATA, next to the main port labelled Mobile
	 * Port.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int i) {
			return "DATA";
		}
		
        /**
         * With the defaults this reads: Default Mobile Port is 15961. Uses data port 5000 for ptz.
         */
        @Override
		public String getComment() {
			return "Default " + getPortLabel() + " is " + getDefaultPort() + ". Uses data port 5000 for ptz.";
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getPortLabel() {
			return "Mobile Port";
		}
        
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

        		
	}
	final static int DEFAULT_PORT = 15961;
	
    public CameraAnxinH264Alternate(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
    	super(provider, strUrlRoot, strUsername, strPassword);
    	
		// Set after the parent constructor has run, so 15961 replaces whatever default it left.
		_iDefaultPort = DEFAULT_PORT;
    	
    	// ptz goes through the data port, not the mobile port
    	int iPort = StringUtils.toint(getPortOverrides().get("DATA"), 5000);
		// For example, an override of 6000 makes the Ptz use the camera address on port 6000.
		String strUrl = WebCamUtils.changeToOptionalHttpAndPort(strUrlRoot, iPort);
		_ptz = new CameraAnxinMjpeg.Ptz(strUrl, strUsername, strPassword);
    }		

	/**
	 * Assigned in the constructor, so it is set before any control method can run.
	 */
	CameraAnxinMjpeg.Ptz _ptz;
	
	
	/**
	 * Closes only the Ptz here; the video connection is left to the parent's lostFocus.
	 */
	@Override
	public void lostFocus() {
		_ptz.close();		
		super.lostFocus();
	}
	/**
	 * Each control method from here on forwards to _ptz on the data port.
	 */
	@Override
	public boolean gotoPreset(int iPresetNumber) {
		return _ptz.gotoPreset(iPresetNumber);
	}
	@Override
	public boolean setPreset(int iPresetNumberOneBased) {
		return _ptz.setPreset(iPresetNumberOneBased);
	}
	@Override
	public boolean panKeyDown(PanDirection pan) {
		return _ptz.panKeyDown(pan);
	}
	@Override
	public boolean panKeyUp(PanDirection pan) {
		return _ptz.panKeyUp(pan);
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		return _ptz.zoomKeyDown(dir);
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		return _ptz.zoomKeyUp(dir);
	}
	@Override
	public boolean setRelay(int iRelayNumberOneBased, boolean bOn) {
		return _ptz.setRelay(iRelayNumberOneBased, bOn);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return _ptz.getExtraButtonLabel(buttonIndex);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strDirection) {
		return _ptz.getExtraButtonList(strDirection);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		return _ptz.extraButtonKeyDown(extra);
	}
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		return _ptz.extraButtonKeyUp(extra);
	}
}
