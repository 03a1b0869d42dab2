/*
 * Streams this camera over RTSP through the inherited CameraStubRtsp machinery and adds light and
 * motion extra buttons that send HTTP form requests to the camera. The channel field picks one of
 * three stream paths. The nested provider reports fixed capabilities and a setup hint.
 * g_extraLabels gives the top-level buttons, getExtraButtonList expands each into its sub-buttons,
 * and extraButtonKeyDown sends the matching request. _iLightOff keeps state between successive
 * LIGHT_OFF presses.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

public class CameraYcamBulletHd extends CameraStubRtsp {

	public static final String CAMERA_YCAM_BULLET_HD 		= "Y-Cam Bullet HD";
	static final int CAPABILITIES							= 4113;
	static final String URL_PATH_VIDEO_1					= "/live_mpeg4.sdp";
	static final String URL_PATH_VIDEO_2					= "/live_mpeg4_1.sdp";
	static final String URL_PATH_VIDEO_3					= "/live_3gpp.sdp";

	static final String TAG = CameraYcamBulletHd.class.getSimpleName();
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
			return "Select AMR audio codec and lower resolution / frame rate for faster refresh.";
		}
		
	}
	
	/**
	 * Top-level extra buttons; each label here has a matching sub-list in getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new EXTRA_LABEL[]{
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.MOTION_OPTIONS,
	};

	public CameraYcamBulletHd(CameraProviderInterface cameraTypeDesc,
			String urlRoot, String username, String password) {
		super(cameraTypeDesc, urlRoot, username, password);
	}
	
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		String path = URL_PATH_VIDEO_1;
		{
			// Converts the 1-based instance string to 0-based, with 1 as the fallback: "2" gives 1
			// and the second path, "3" gives 2 and the 3GPP path, anything else keeps the first
			// path.
			int iCamInstance = StringUtils.toint(m_strCamInstance,1)-1;
			if (iCamInstance == 1)
				path = URL_PATH_VIDEO_2;
			else if (iCamInstance == 2)
				path = URL_PATH_VIDEO_3;
		}
		String url = m_strUrlRoot + path;
		String rtspUrl = convertHttpUrlToRtsp(url, getUsername(), getPassword(), false, true);
		
		return rtspUrl;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Any label other than the two option groups returns null.
		ExtraButtons.EXTRA_LABEL output[] = null;
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsLight;
		}
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsMotion;
		}
		
		return output;
	}
	
	/**
	 * Value for the next LIGHT_OFF request, either 0 or 2.
	 */
	int _iLightOff = 0;
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraIndex) {
		boolean output = false;
		String url = null;
		
		switch (extraIndex) {
		case LIGHT_OFF: {
			// First press sends BWCTRL=0&LEDCTRL=0 and sets the field to 2. The next press sends 2
			// and resets it to 0, so repeated presses alternate.
			url = m_strUrlRoot+
					String.format("/form/setNightVision?BWCTRL=%1$d&LEDCTRL=%1$d",_iLightOff);
			_iLightOff = (_iLightOff == 2) ? 0 : 2;
			break;
		}
		case LIGHT_ON: {
			url = m_strUrlRoot+"/form/setNightVision?BWCTRL=1&LEDCTRL=1";
			// Resets the alternation so the next LIGHT_OFF sends 0 again.
			_iLightOff = 0;
			break;
		}
		case MOTION_OFF: {
			url = m_strUrlRoot + "/form/setAlarm?ENABLE=0";
			break;
		}
		case MOTION_ON: {
			url = m_strUrlRoot + "/form/setAlarm?ENABLE=1";
			break;
		}
		default: {
			break;
		}
		}
		
		// Labels without a case leave url null, so no request is made and false is returned.
		// Otherwise success means only that a non-null response came back.
		if (url != null) {
			String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			if (response != null) {
				output = true;
			}
			else {
				output = false;
			}
		}
		
		return output;
	}

}
