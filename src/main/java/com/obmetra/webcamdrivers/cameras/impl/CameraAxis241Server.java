/*
 * Controls Axis video encoders and the 241S server through HTTP CGI requests: preset recall,
 * continuous pan/tilt, and two output-port triggers, using the base class's URL root, credentials,
 * camera instance and PTZ headers. gotoPreset queries the preset list once, caches it in _presets,
 * and maps a 1-based button number to a server preset number. panKeyDown starts continuous motion
 * that only panKeyUp's zero move stops, so each press needs a matching release. The single extra
 * button opens a trigger menu whose entries switch output ports 1 and 2.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

public class CameraAxis241Server extends CameraAxis2400Server {
	public static final String CAMERA_MAKE_MODEL = "Axis 241S Server";

	public static final String CAMERA_AXIS_P7214 = "Axis P7214 Video Encoder";
	public static final String CAMERA_AXIS_M7014 = "Axis M7014 Video Encoder";
	public static final String CAMERA_AXIS_Q7XXX = "Axis Q7xxx Video Encoder";

	public static final String CAMERA_AXIS_VIDEO_ENCODER_RTSP_2 = "Axis Video Enc. (rtsp type2)";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, 21279);
		}
	}

	public CameraAxis241Server(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		{
			String strMakeModel = provider.getCameraMakeModel();
			// RTSP is turned on only when the make/model is exactly the "rtsp type2" label; any
			// other model sets it false.
			_bUseRtsp = CAMERA_AXIS_VIDEO_ENCODER_RTSP_2.equals(strMakeModel);
		}
	}

	/**
	 * Stays null until a preset query returns text; a null response leaves it null, so the query
	 * is retried on the next call.
	 */
	ArrayList<Integer> _presets;

	@Override
	public boolean gotoPreset(int iPreset) {
		List<Header> headers = getHeadersPtz();
		if (_presets == null) {
			String strUrl = m_strUrlRoot
					+ String.format(
							"/axis-cgi/com/ptz.cgi?camera=%1$s&query=presetposcam",
							getCamInstance());

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), headers, 15000);
			if (strHtml != null) {
				_presets = new ArrayList<Integer>();
				// Collects at most 10 entries, one per "presetposno" match found.
				for (int i = 0, j = 0; i < 10; i++) {
					j = StringUtils.indexOf(strHtml, "presetposno", j, true);
					if (j < 0)
						break;
					int k = strHtml.indexOf("=", j);
					String strValue = strHtml.substring(j, k);
					// When the text cannot be parsed, the fallback i + 1 is stored, so the nth
					// match maps to preset n.
					int iValue = StringUtils.toint(strValue, i + 1);
					_presets.add(iValue);
				}
			}
		}
		/**
		 * Sample response of query=presetposcam:
		 * 
		 * <---------------> presetposcam Camera=1 Name=ClosetStart
		 * Preset=ClosetStart Name=GarageEntry Preset=GarageEntry
		 * Name=GarageWindow Preset=GarageWindow Name=OutsideStart
		 * Preset=OutsideStart
		 */
		int iPresetEffective = iPreset;
		// Button numbers are 1-based: with a cache of [1, 2, 5], iPreset 3 reads index 2 and sends
		// preset 5, while a number past the end of the cache is sent unchanged.
		if (_presets != null && (iPresetEffective - 1 < _presets.size())) {
			int i = _presets.get(iPresetEffective-1);
			iPresetEffective = i;
		}
		String strUrl = m_strUrlRoot
				+ String.format(
						"/axis-cgi/com/ptz.cgi?camera=%1$s&gotoserverpresetno="+iPresetEffective,
						getCamInstance());

		// The response is ignored, so the method returns true even if the request fails.
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
				headers, 15000);
		return true;
	}	

	final static EXTRA_LABEL[] g_extraLabels = {
		EXTRA_LABEL.TRIGGER_OPTIONS,
	};	
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		// Signs carry direction: Left and Down send negative values, so Left on a Q7xxx sends
		// continuouspantiltmove=-10,0.
		int iPanAmount = 75;
		int iTiltAmount = 50;
		// Q7xxx encoders use a smaller speed range
		if (CAMERA_AXIS_Q7XXX.equals(this.getProvider().getCameraMakeModel())) {
			iPanAmount = 10;
			iTiltAmount = 7;
		}
		
		String strUrl = null;
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot
					+ "/axis-cgi/com/ptz.cgi?continuouspantiltmove=-" + iPanAmount + ",0&camera="
					+ getCamInstance();
			break;
		case Right:
			strUrl = m_strUrlRoot
					+ "/axis-cgi/com/ptz.cgi?continuouspantiltmove=" + iPanAmount + ",0&camera="
					+ getCamInstance();
			break;
		case Up:
			strUrl = m_strUrlRoot
					+ "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0," + iTiltAmount + "&camera="
					+ getCamInstance();
			break;
		case Down:
			strUrl = m_strUrlRoot
					+ "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,-" + iTiltAmount + "&camera="
					+ getCamInstance();
			break;
		}
		// Directions without a case leave the URL null, so nothing is sent and false is returned.
		if (strUrl != null) {
			List<Header> headers = getHeadersPtz();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), headers, 15000);
			output = true;
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// The direction is ignored; a zero move stops both pan and tilt whichever key was
		// released.
		String strUrl = m_strUrlRoot
				+ "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,0&camera="
				+ getCamInstance();
		List<Header> headers = getHeadersPtz();
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
				headers, 15000);

		return true;
	}
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] output = null;
		// Only the trigger-options label opens a submenu; any other label returns null.
		if (EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsTriggers;
		}
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		switch (extra) {
		case TRIGGER_ON:
		case TRIGGER_OFF:
			{
				boolean value = (extra == EXTRA_LABEL.TRIGGER_ON);
				strUrl = m_strUrlRoot;
				// set output port 1 through port.cgi ("/" for on, "\" for off)
				strUrl += "/axis-cgi/io/port.cgi?action=1:" + (value?"/":"\\");
			}
			break;

		case TRIGGER2_ON:
		case TRIGGER2_OFF:
			{
				boolean value = (extra == EXTRA_LABEL.TRIGGER2_ON);
				// Same scheme as port 1, but on port 2.
				strUrl = m_strUrlRoot + "/axis-cgi/io/port.cgi?action=2:" + (value?"/":"\\");
			}
			break;
		}
		if (strUrl != null) {
			// No PTZ headers are sent here, and success means only that some response text came
			// back.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			output = (strHtml != null);
		}
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

}
