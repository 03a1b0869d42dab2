/*
 * Builds the RTSP URL for this camera and hands pan, tilt and presets to a separate P2P driver. On
 * first use, getRtspUrl reads the RTSP port from the camera's network settings, and a user port
 * override named "RTSP" replaces it. The PTZ driver is created lazily from the uuid that p2p.cgi
 * reports. lostFocus and logout are forwarded to that driver whenever it exists. The nested
 * provider declares the single port override that getRtspUrl reads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraKkmoonTpC537T extends CameraStubRtsp {

	public static final String CAMERA_KKMOON_TP_C537T = "TP-C517/537";

	static final int CAPABILITIES = 36895;

	static final String URL_PATH_RTSP = "/%1$d";

	/**
	 * -1 means the port is not yet known; it is cached once found.
	 */
	int _iRtspPort = -1;
	/**
	 * P2P driver used only for PTZ; it stays null until a uuid has been read.
	 */
	CameraKkmoonTpC537TP2P _ptzDriver;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("KKMOON", "KKMOON TP-C517/537", CAMERA_KKMOON_TP_C537T),
		                            	   new CameraProviderInterface.CompatibleMakeModel("KKMOON", "KKMOON TP-C517/537", CAMERA_KKMOON_TP_C537T), };
	}

	public CameraKkmoonTpC537T(CameraProviderInterface cam, String strUrlRoot, String strUsername, String strPassword) {
		super(cam, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// While the port stays unknown, the lookup is repeated on every call.
		if (_iRtspPort < 0) {
			String strUrl = m_strUrlRoot + "/goform/network.cgi?action=get";
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			String strPort = StringUtils.getValueBetween(strResponse, "<RtspPort>", "<");
			_iRtspPort = StringUtils.toint(strPort, -1);

			// if port overrides, then reapply values
			_iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), _iRtspPort);
		}

		String strUrl = null;

		if (_iRtspPort >= 0) {
			// The Ch.# value defaults to 2 and is reduced by one, so an unset field gives "/1" and
			// "3" gives "/2".
			int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;
			String strPartialUrl = String.format(URL_PATH_RTSP, iCamInstance);
			strUrl = m_strUrlRoot + strPartialUrl;
			// The port is applied first, then the scheme is changed to rtsp and the credentials
			// are added.
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, _iRtspPort);
			strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}

		// Null is returned when no port could be found.
		return strUrl;
	}

	@Override
	public void lostFocus() {
		super.lostFocus();
		if (_ptzDriver != null) {
			_ptzDriver.lostFocus();
		}
	}

	@Override
	public void logout() {
		// The PTZ driver logs out before this driver's own session ends.
		if (_ptzDriver != null) {
			_ptzDriver.logout();
		}
		super.logout();
	}

	/**
	 * Returns whether a PTZ driver exists. When the camera reports no uuid, false is returned and
	 * the lookup is repeated on the next PTZ call.
	 */
	boolean initPtzIfNeeded() {
		if (_ptzDriver == null) {
			String strUrl = m_strUrlRoot + "/goform/p2p.cgi?action=get";
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			String strP2pId = StringUtils.getValueBetween(strResponse, "<uuid>", "<");
			if (!StringUtils.isEmpty(strP2pId)) {
				// The P2P uuid is used as the host of the delegate's URL, and its provider is
				// found by the model name plus " (p2p)".
				strUrl = "http://" + strP2pId;
				CameraProviderInterface cam = CameraFactory.getSingleton().getProvider(CAMERA_KKMOON_TP_C537T + " (p2p)");
				_ptzDriver = new CameraKkmoonTpC537TP2P(cam, strUrl, getUsername(), getPassword());
				_ptzDriver.setUseAsPtzDriverOnly();
			}
		}
		return _ptzDriver != null;
	}

	@Override
	public boolean gotoHomePosition() {
		// Each PTZ method returns false when no P2P driver could be created.
		return initPtzIfNeeded() ? _ptzDriver.gotoHomePosition() : false;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		return initPtzIfNeeded() ? _ptzDriver.gotoPreset(iPreset) : false;
	}

	@Override
	public boolean setPreset(int iPreset) {
		return initPtzIfNeeded() ? _ptzDriver.setPreset(iPreset) : false;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		return initPtzIfNeeded() ? _ptzDriver.panKeyDown(pan) : false;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		return initPtzIfNeeded() ? _ptzDriver.panKeyUp(pan) : false;
	}

	public static class CameraProvider extends
						CameraProviderInterface.ClassStub {
	
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	
		@Override
		public boolean isDvr() {
			return false;
		}
	
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. PTZ uses P2P which may not work.";
		}
	
		@Override
		public int getPortOverrideCount() {
			// One override is declared, named "RTSP", which is the key getRtspUrl reads.
			return 1;
		}
	
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}

}
