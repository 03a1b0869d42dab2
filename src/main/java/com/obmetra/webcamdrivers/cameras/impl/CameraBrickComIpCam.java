/*
 * Drives a pan-tilt camera through its HTTP CGI interface, reusing a parent camera driver and
 * overriding movement, presets, relay and image-adjust buttons. Each command builds a URL and
 * sends it with the inherited username and password under a 15-second timeout via
 * WebCamUtils.loadWebCamTextManual. Most commands count any non-null reply as success. Apart from
 * setPreset, which uses m_strUrlRoot, commands use the root passed to setRealUrlRoot. Presets are
 * tried first by number; when that fails, the camera's list of preset names is fetched, cached per
 * instance, and later requests go by name. Extra buttons form a two-level menu: the top labels
 * open either the shared light list or this class's image list.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Builds on CameraLevelOne0030 and replaces only the camera calls shown here; anything else comes
 * from that parent.
 */
public class CameraBrickComIpCam extends CameraLevelOne0030 {
	
	// must enable MJPEG & HTTP Transport  in Stream 2 of camera settings for this to work
	// audio is via RTSP

	public static final String CAMERA_BRICKCOM_IPCAM = "BrickCom IP Camera";
	public static final String CAMERA_LEVELONE_FCS6010 = "LevelOne FCS-6010";
	public static final String CAMERA_GIGAMEDIA_NCNDNMNT = "Gigamedia NC/ND/NM/NT Series";
	public static final String CAMERA_TOPICA_767HMP = "Topica TOP-767HMP";
	public static final String CAMERA_TOPICA_311HMP = "Topica TOP-311HMP";
	public static final String CAMERA_NEOVISTA_IPCAM = "NeoVista IP Camera";

	/**
	 * Lists the make and model pairs this driver is offered for; all four map to the BrickCom IP
	 * Camera name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(){
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Brickcom","Brickcom WFB-100Ap","BrickCom IP Camera")
			,new CameraProviderInterface.CompatibleMakeModel("Brickcom","Brickcom PZ-040E-47c6","BrickCom IP Camera")
			,new CameraProviderInterface.CompatibleMakeModel("Brickcom","Brickcom MD-100Ae","BrickCom IP Camera")
			,new CameraProviderInterface.CompatibleMakeModel("Brickcom","Brickcom FB-130Ap","BrickCom IP Camera")
		};
	}	

	/**
	 * Registers the driver under a category and model with the CAPABILITIES flags, and returns a
	 * setup note from getComment.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}	
		
		@Override
		public String getComment() {
			return "Must enable MJPEG and HTTP Transport for Stream 2 in camera settings. Uses RTSP for audio.";
		}

	}
	
	public CameraBrickComIpCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	static final int CAPABILITIES = 54031;
	
	/**
	 * Call this before the commands below, since all of them except setPreset prefix their request
	 * with this root.
	 */
	public void setRealUrlRoot(String strRealUrlRoot) {
		_strRealUrlRoot = strRealUrlRoot;
	}
	
	/**
	 * Top-level extra buttons; each one opens a sub-list returned by getExtraButtonList.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.IMAGE_OPTIONS
	};
	
	/**
	 * Sub-list for IMAGE_OPTIONS, in display order; each entry has its own URL case in
	 * extraButtonKeyDown.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabelsImage[] = {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	};
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl;
		String strHtml;
		// Tries server preset 0 first; a reply containing "failure" triggers the move=home command
		// instead.
		strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetno=0";
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		if (strHtml != null && strHtml.contains("failure")) {
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=home";
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		}
		// Only the last request counts, so a failed fallback returns false even though the first
		// call got a reply.
		return strHtml != null;
	}
	
	/**
	 * Preset names read from the camera and URL-encoded, held for this instance. This stays null
	 * until a name lookup succeeds; once set, the numbered request is never tried again.
	 */
	String _arrPresetNames[] = null;
	
	@Override
	public boolean gotoPreset(int iPreset){
		String strUrl;
		String strHtml;
		// A numbered preset counts only when the reply contains "successfully"; any other reply,
		// including null, falls through to the name lookup.
		if (_arrPresetNames == null) {
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetno=" + iPreset;
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			if (strHtml != null && strHtml.contains("successfully")) {
				return true;
			}
		}
		if (_arrPresetNames == null) {
			// fall back to going to presets by name
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?query=presetposall";
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			// The reply is parsed only if it mentions presetposno at all; otherwise the cache
			// stays null and the next call repeats both requests.
			if (StringUtils.contains(strHtml,"presetposno")) {
				_arrPresetNames = new String[20];
				// Reads twenty keys, presetposno0 to presetposno19, taking each value up to the
				// next newline.
				for (int i=0; i<_arrPresetNames.length; i++) {
					String strKey = "presetposno" + i + "=";
					String strValue = StringUtils.getValueBetween(strHtml,strKey,"\n");
					strValue = EncodingUtils.urlEncode(strValue);
					_arrPresetNames[i] = strValue;
				}
			}
		}
		if (_arrPresetNames != null) {
			// Presets are 1-based here, so preset 1 maps to presetposno0 and preset 20 to
			// presetposno19; a null slot returns false.
			String strValue = _arrPresetNames[iPreset-1];
			if (strValue != null) {
				strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetname=" + strValue;
				return WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000) != null;
			}
		}
		return false;
	}
	
	@Override
	public boolean setPreset(int iPreset){
		String strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?setserverpresetno=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		return text != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		switch (pan) {
		case Left:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=left"; break;
		case Right:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=right"; break;
		case Up:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=up"; break;
		case Down:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=down"; break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			if (text != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}	
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		switch (dir) {
			// Relative zoom by a fixed step of 500 in either direction per key press.
			case IN:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rzoom=500"; break;
			case OUT:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rzoom=-500"; break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			if (text != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// Sets the digital output high or low from value; the reply only decides the return value.
		String strUrl = _strRealUrlRoot + "/cgi-bin/gpio.cgi?action=triggerDO&status=" + (value ? "high" : "low");
		String text = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		return text != null;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] output = null;
		// Light options come from the list shared in ExtraButtons, image options from this class;
		// any other label returns null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsLight;
		} else if (ExtraButtons.EXTRA_LABEL.IMAGE_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsImage;
		}
		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl;
		switch (extra) {
			case BRIGHTNESS_DECR:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rbrightness=-1000"; break;
			case BRIGHTNESS_INCR:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rbrightness=+1000"; break;
			case FOCUS_DECR:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rfocus=-2500"; break;
			case AUTO_FOCUS:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?autofocus=on"; break;
			case FOCUS_INCR:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rfocus=+2500"; break;
			case IRIS_DECR:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?riris=-250"; break;
			case AUTO_IRIS:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?autoiris=on"; break;
			case IRIS_INCR:	strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?riris=+250"; break;
			// Any label without a case above is handled by the parent driver.
			default:
				return super.extraButtonKeyDown(extra);
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			if (strHtml != null) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}
}
