/*
 * Drives a family of IP cameras by pulling video over RTSP and sending HTTP CGI commands for pan
 * and tilt, presets, relay, infrared light, patrol scans and motion detection. getRtspUrl resolves
 * the camera's root URL once by following an HTTP 302 redirect and caches it in _strRealUrlRoot.
 * Every control method appends a /hy-cgi path to that cached root, so they rely on getRtspUrl
 * having resolved it first. The nested provider declares a single RTSP port override, which
 * getRtspUrl reads back by the name "RTSP".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraWansviewNcm625Ga extends CameraStubRtsp {



	/**
	 * Registers the driver with a category and model, and exposes exactly one port override, named
	 * "RTSP", that getRtspUrl looks up by that name.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() { return "Enter stream number in Ch.# field."; }
		@Override
		public boolean isDvr() { return false; }
		@Override
		public int getPortOverrideCount() { return 1; }
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
	
	static final String TAG = CameraWansviewNcm625Ga.class.getSimpleName();

	
	/**
	 * Make-model strings that a provider can report; getRtspUrl compares the provider's value
	 * against the K2 and K3 entries to pick the default stream and the transport flag.
	 */
	public static final String CAMERA_WANSVIEW_NCM628W = "Wansview NCM-628W/NCM-630GB";
	public static final String CAMERA_WANSVIEW_NCM62xGB = "Wansview NCM-620GA/620GB/622GB/631GB";
	public static final String CAMERA_WANSVIEW_NCM625GA = "Wansview NCM-624GA/625GA";
	public static final String CAMERA_WANSVIEW_NCM751GA = "Wansview NCM-751GA";
	public static final String CAMERA_WANSVIEW_K2 = "Wansview K2";
	public static final String CAMERA_WANSVIEW_K3 = "Wansview K3";
	public static final String CAMERA_WANSVIEW_Q3_W3 = "Wansview Q3/W3";
	public static final String CAMERA_WANSVIEW_W2 = "Wansview W2";
	public static final String CAMERA_ZONEWAY_NC6XX_V2= "Zoneway NC6xx (v2)";
	public static final String CAMERA_DBPOWER_C754 = "DBPOWER C754";
	public static final String CAMERA_7LINKS_IPC380 = "7Links IPC-380";
	public static final String CAMERA_FALEEMI_FSC776_880 = "Faleemi FSC776/880";

	
	
	static final int CAPABILITIES = 37405;
	
	
	/**
	 * Maps further makes and models onto one of the strings above so they reuse this driver; for
	 * example, "Wansview K1" is handled as CAMERA_WANSVIEW_NCM751GA.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { 
			new CameraProviderInterface.CompatibleMakeModel(
					"Wansview", "Wansview NCM-628W", CAMERA_WANSVIEW_NCM628W),
			new CameraProviderInterface.CompatibleMakeModel("IdeaNext", "IdeaNext USC1704", CAMERA_WANSVIEW_NCM625GA),
			new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview K1", CAMERA_WANSVIEW_NCM751GA),
			new CameraProviderInterface.CompatibleMakeModel("7Links", "7Links IPC-800", CAMERA_7LINKS_IPC380)
			};		
	}
	
	
	
	/**
	 * Root URL after the redirect is followed; it is set lazily in getRtspUrl and stays null while
	 * resolution fails, so the next call tries again.
	 */
	String _strRealUrlRoot;
	public CameraWansviewNcm625Ga(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_iImageBufferKiloBytes = 300;
	}
	
	
	
    
    
	/**
	 * %1$d takes the zero-based stream index, so a Ch.# value of "2" yields "/live/ch1".
	 */
	static final String URL_PATH_RTSP = "/live/ch%1$d";
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		String strUrl = null;
		// The redirect is resolved only on the first call that finds no cached root, which keeps
		// later calls from making that request again.
		if(_strRealUrlRoot==null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		
		if(_strRealUrlRoot!=null) {
			String strMakeModel = getProvider().getCameraMakeModel();
			// Used when Ch.# holds no usable number: 2 gives "/live/ch1", while a K2 defaults to 1
			// and so to "/live/ch0".
			int iDefaultCh=2;
			if(StringUtils.equals(CAMERA_WANSVIEW_K2, strMakeModel)) {
				iDefaultCh = 1;
			}
			// Ch.# field is 1-based, stream path is 0-based
			int iCamInstance = StringUtils.toint(m_strCamInstance, iDefaultCh) - 1;
			// A missing or non-numeric override becomes -1, which sends the code to the else
			// branch.
			int iPortRtsp = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			
			// With an explicit port, the port is written into the URL before it is converted to
			// rtsp, and the fourth argument is fixed at true.
			if(iPortRtsp>0) {
				strUrl = _strRealUrlRoot +
						 String.format(URL_PATH_RTSP, iCamInstance);
				strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(
						strUrl, 
						iPortRtsp);
				strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
			}
			else {
				strUrl = WebCamUtils.replaceDefaultPort(
						_strRealUrlRoot +
						String.format(URL_PATH_RTSP, iCamInstance),
						-1);			
				// Only a visible K3 sets this, so only that case passes false as the fourth
				// argument below.
				boolean bWantUdp = (bIsVisible && StringUtils.equals(CAMERA_WANSVIEW_K3, strMakeModel));
				strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), !bWantUdp, false);
			}
		}
		
		// Null when the real root could not be resolved.
		return strUrl;
	}
	
	
	
	/**
	 * Success means only that some text came back within the 15-second timeout; the body is not
	 * checked.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = _strRealUrlRoot + "/hy-cgi/ptz.cgi"
				+ "?cmd=preset"
				+ "&act=goto"
				+ "&number=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml!=null;
	}
	
	@Override
	public boolean setPreset(int iPreset) {
		// Same preset CGI as gotoPreset, using act=set and status=1 to store the current position
		// under the number.
		String strUrl = _strRealUrlRoot + "/hy-cgi/ptz.cgi"
				+ "?cmd=preset"
				+ "&act=set"
				+ "&status=1"
				+ "&number=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml!=null;
	}


	/**
	 * Starts continuous movement that lasts until panKeyUp sends stop; a direction without a case
	 * leaves the URL null and returns false without a request.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bResult = false;
		String strUrl = null;
		switch(pan) {
		case Left :
			strUrl = _strRealUrlRoot +
						"/hy-cgi/ptz.cgi" +
						"?cmd=ptzctrl" +
						"&act=left";
			break;
		case Right :
			strUrl = _strRealUrlRoot +
						"/hy-cgi/ptz.cgi" +
						"?cmd=ptzctrl" +
						"&act=right";
			break;
		case Up :
			strUrl = _strRealUrlRoot +
						"/hy-cgi/ptz.cgi" +
						"?cmd=ptzctrl" +
						"&act=up";
			break;
		case Down :
			strUrl = _strRealUrlRoot +
						"/hy-cgi/ptz.cgi" +
						"?cmd=ptzctrl" +
						"&act=down";
			break;
		}
		if(strUrl!=null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = strHtml!=null;
		}
		return bResult;
	}

	
	/**
	 * Sends a single stop whatever the direction was, ending any movement started by panKeyDown.
	 */
	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bResult = false;
		String strUrl = _strRealUrlRoot +
					"/hy-cgi/ptz.cgi" +
					"?cmd=ptzctrl" +
					"&act=stop";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bResult = strHtml!=null;
		return bResult;
	}
	
	



	/**
	 * Success requires the reply to contain "Success", which is stricter than the non-null check
	 * the other commands use.
	 */
	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		boolean bResult = false;
		String strUrl = _strRealUrlRoot;
		strUrl += String.format("/hy-cgi/device.cgi?cmd=relayctrl&enable=%1$s",
				bOn ? "on" : "off");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bResult = StringUtils.contains(strHtml, "Success");
		return bResult;
	}



	

	/**
	 * Top-level extra buttons; each label opens a submenu that getExtraButtonList chooses by
	 * comparing label text.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
	};
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = {
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
	};
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Returns null for any label that is not one of the three menu labels.
		ExtraButtons.EXTRA_LABEL[] extras = null;
		if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			extras = g_extraLabelsLight;
		} else if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			extras = g_extraLabelsPatrol;
		} else if(ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			extras = ExtraButtons.g_extraLabelsMotion;
		}
		return extras;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bResult = false;
		String strUrl = null;
		switch(extra) {
		case LIGHT_OFF :
			strUrl = _strRealUrlRoot +
						"/hy-cgi/irctrl.cgi?cmd=setinfrared&infraredstatus=close";
			break;
		// "On" sets the infrared mode to auto rather than forcing it on, while "off" closes it.
		case LIGHT_ON :
			strUrl = _strRealUrlRoot +
						"/hy-cgi/irctrl.cgi?cmd=setinfrared&infraredstatus=auto";
			break;
		case PAN_HORZ :
			strUrl = _strRealUrlRoot +
						"/hy-cgi/ptz.cgi?cmd=ptzctrl&act=hscan";
			break;
		case PAN_VERT :
			strUrl = _strRealUrlRoot +
						"/hy-cgi/ptz.cgi?cmd=ptzctrl&act=vscan";
			break;
		case STOP :
			strUrl = _strRealUrlRoot +
						"/hy-cgi/ptz.cgi?cmd=ptzctrl&act=stop";
			break;
		// Both motion labels share one URL and differ only in enable, 1 for MOTION_ON and 0
		// otherwise, applied to detection area index 0.
		case MOTION_OFF :
		case MOTION_ON :
			strUrl = _strRealUrlRoot +
						String.format(
								"/hy-cgi/alarm.cgi?cmd=setmdattr&enable=%1$d&index=0",
								(extra==ExtraButtons.EXTRA_LABEL.MOTION_ON) ? 1 : 0);
			break;
		default:
			break;
		}
		// Labels without a case leave the URL null, so nothing is sent and false is returned.
		if(strUrl!=null) {
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = strHtml!=null;
		}
		return bResult;
	}
	
}
