/*
 * Drives a pan/tilt network camera through HTTP CGI paths appended to the root URL. Each action
 * builds a URL and calls WebCamUtils.loadWebCamTextManual with a 15-second timeout, and nearly
 * every method counts a non-null response as success. Frames come from the audio ffmpeg stream
 * when it has one. Otherwise a refresh request is sent and then the JPEG is downloaded. Presets
 * are found by label before each goto or set, and image settings are cached in fields that load on
 * the first extra-button press.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraGadspotN1000 extends CameraInterface.Stub {
	/**
	 * Model name strings; CAMERA_GADSPOT_N1000 is the name that the Atlantis entry in
	 * getCompatibleMakeModels maps to.
	 */
	public static final String CAMERA_LEVELONE_FCS4000 = "LevelOne FCS-4000";
	public static final String CAMERA_GADSPOT_N1000 = "Gadspot N1000";
	public static final String CAMERA_TPLINK_SC3130 = "TP-Link TL-SC3130";
	public static final String CAMERA_TPLINK_SC3171 = "TP-Link TL-SC3171";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	/**
	 * Passed unchanged to every CameraProvider built for this driver.
	 */
	static final int CAPABILITIES = 54031;
	
	/**
	 * Lets other makes and models reuse this driver; the one entry maps an Atlantis model onto the
	 * Gadspot N1000 name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Atlantis", "Atlantis A02-IPCAM5", CAMERA_GADSPOT_N1000),
		};
	}
	
	/**
	 * The refresh path is requested first; getBitmap downloads URL_PATH_IMAGE only if this request
	 * returned a response.
	 */
	static final String URL_PATH_REFRESH = "/cgi-bin/jpg/image";
	static final String URL_PATH_IMAGE = "/jpg/image.jpg";

	/**
	 * Array order sets which label each extra-button index gets through
	 * ExtraButtons.getExtraButtonLabel, with each decrease label placed next to its increase
	 * label.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR,ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};

	// saved values
	int m_iBrightness = -1;
	/**
	 * A value of -1 means not yet read from the camera. All three fields are assigned together, so
	 * extraButtonKeyDown uses m_iContrast alone as the marker.
	 */
	int m_iSaturation = -1;
	int m_iContrast = -1;

	public CameraGadspotN1000(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// if audio playing from ffmpeg, get last good frame
		Bitmap bm = getLastFrameFromAudioFfmpeg();
		if (bm == null) {
			// first, refresh the image
			String strUrlRefresh = m_strUrlRoot + URL_PATH_REFRESH;
			String strUsername = getUsername();
			String strPassword = getPassword();
			// A blank username is swapped for a placeholder string, and only for the two image
			// requests in this method.
			if (strUsername == null || strUsername.trim().length() == 0 ) {
				strUsername = "PASS_BLANK_USERNAME";
			}

			// A null response means the refresh failed, so bm stays null and the caller gets null
			// with no image request made.
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrlRefresh, strUsername,strPassword,15*1000);
			// now if refreshed, get the image
			if (strResponse != null) {
				String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
				// The scale-down factor comes from the scale state and depends on whether the view
				// is visible.
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bm = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage,strUsername,strPassword, iScaleDown);
			}
		}
		return bm;
	}
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=home";
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return strResponse != null;
	}
	
	/**
	 * Preset numbers start at 1 and camera labels start at 0. Preset 3 reads the text between
	 * "PresetPos.P2.Label=" and the next newline. A found label is trimmed and URL-escaped so it
	 * can go into a query string.
	 */
	String getPresetName(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=list&group=PTZ.PresetPos";
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		String strName = StringUtils.getValueBetween(strResponse, String.format("PresetPos.P%1$d.Label=", iPreset-1), "\n");
		if (strName != null)
			strName = EncodingUtils.urlEscape(strName.trim());
		return strName;
	}
	/**
	 * Costs two requests: the label lookup and then the move. A null label returns false with no
	 * move request.
	 */
	public boolean gotoPreset(int iPreset) {
		boolean bRet = false;
		String strName = getPresetName(iPreset);
		if (strName != null) {
			String strUrl = m_strUrlRoot + String.format("/cgi-bin/operator/ptzset?gotoserverpresetname=%1$s",strName);
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			bRet = strResponse != null;
		}
		return bRet;
	}
	/**
	 * Stores the current position under an existing camera label, so a preset with no label
	 * returns false.
	 */
	public boolean setPreset(int iPreset) {
		boolean bRet = false;
		String strName = getPresetName(iPreset);
		if (strName != null) {
			String strUrl = m_strUrlRoot + String.format("/cgi-bin/operator/ptzconfig?setserverpresetname=%1$s",strName);
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			bRet = strResponse != null;
		}
		return bRet;
	}

	/**
	 * A direction other than the four handled leaves strUrl null, and the method returns false
	 * without a request.
	 */
	public boolean panKeyDown(PanDirection direction) {
		boolean bRet = false;
		String strUrl = null;
		switch (direction) {
		case Left: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=left"; break;
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=right"; break;
		case Up: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=up"; break;
		case Down: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=down"; break;
		}
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			bRet = strResponse != null;
		}
		return bRet;
	}
	
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bRet = false;
		String strUrl = null;
		switch (zoom) {
		// The camera takes 1 for zoom in and 0 for zoom out.
		case IN: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?zoom=1"; break;
		case OUT: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?zoom=0"; break;
		}
		if (strUrl != null) {
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			bRet = strResponse != null;
		}
		return bRet;
	}	
	public boolean setRelay(int iRelay, boolean bSet) {
		// Sets output O0 high for bSet true and low for false.
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=update&Output.O0.DO=" + (bSet? "H" : "L");
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return strResponse != null;
	}
	/**
	 * Plays back from the MP4 stream and records through the transmit path, with video retrieval
	 * turned on for the same stream.
	 */
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/video.mp4";
		String strUrlRecord = m_strUrlRoot + "/cgi-bin/operator/transmit";
		
		AudioZavioMp4 audio = new AudioZavioMp4(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		audio.setRetrieveVideo(true);

		return audio;
	}
	/**
	 * Appends "=" to the key and returns the trimmed text after its first match, up to the next
	 * newline or the end of the string. For "A=1\nBrightness=60\nC=2" and key "Brightness" the
	 * result is "60". A key that is not found gives null.
	 */
	public static String getConfigValue(String strConfig, String strKey) {
		String strResult = null;
		strKey += "=";
		int iStart = strConfig.indexOf(strKey);
		if (iStart > 0) {
			iStart += strKey.length();
			int iEnd = strConfig.indexOf('\n', iStart);
			if (iEnd < 0)
				iEnd = strConfig.length();
			strResult = strConfig.substring(iStart, iEnd).trim();
		}
		return strResult;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bResult = false;
		boolean bRet = false;
		
		// Reads the current settings once. After a successful read, later presses step the cached
		// values without asking the camera again.
		if (m_iContrast == -1) {
			String strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=list&group=ImageSource.I0";
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			if (strResponse != null) {
				String strResult;

				strResult = getConfigValue(strResponse, "Brightness");
				// A missing or unreadable value falls back to 50 for each setting.
				m_iBrightness = StringUtils.toint(strResult, 50);
				strResult = getConfigValue(strResponse, "Saturation");
				m_iSaturation = StringUtils.toint(strResult, 50);
				strResult = getConfigValue(strResponse, "Contrast");
				m_iContrast = StringUtils.toint(strResult, 50);
			}
			
			// If the read failed, the fields stay -1 and the press returns false with nothing
			// sent. The next press tries the read again.
			if (m_iContrast == -1)
				return bResult;
		}
			
		String strPath = null;
		switch (extraLabel) {
		case BRIGHTNESS_DECR:
			// Settings move in steps of 10, clamped to 0..100. For example, 5 decreases to 0 and
			// 95 increases to 100. The cache changes before the request is sent.
			m_iBrightness = Math.max(0, m_iBrightness-10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
			break;
		case BRIGHTNESS_INCR:
			m_iBrightness = Math.min(100, m_iBrightness+10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
			break;
		case CONTRAST_DECR:
			m_iContrast = Math.max(0, m_iContrast-10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
			break;
		case CONTRAST_INCR:
			m_iContrast = Math.min(100, m_iContrast+10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
			break;
		case SATURATION_DECR:
			m_iSaturation = Math.max(0, m_iSaturation-10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
			break;
		case SATURATION_INCR:
			m_iSaturation = Math.min(100, m_iSaturation+10);
			strPath = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
			break;

		// Focus is sent as a PTZ command and is not cached, so each press sends the same value
		// again.
		case FOCUS_DECR:
			strPath = "/cgi-bin/operator/ptzset?focus=0";
			break;
		case FOCUS_INCR:
			strPath = "/cgi-bin/operator/ptzset?focus=1";
			break;
		}
		if (strPath != null) {
			String strUrl = m_strUrlRoot + String.format(strPath, getUsername(), getPassword());
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			bRet = strResponse != null;
		}
		bResult = bRet;
		return bResult;

	}
}
