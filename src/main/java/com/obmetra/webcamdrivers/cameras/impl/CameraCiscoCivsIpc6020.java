/*
 * Drives a networked PTZ camera through its HTTP XML interface and streams video from it over
 * RTSP. getSessionId logs in once and caches the session id, and every later request carries that
 * id until logout clears it. getRtspUrl reads the streaming settings, picks the entry given by the
 * 1-based channel number, and turns its channel id, channel name and port into an RTSP URL.
 * Presets are fetched once and cached as (name, id) pairs for gotoPreset. Pan, tilt and zoom start
 * a continuous move on key down and stop it on key up, and the focus buttons track the auto-focus
 * state in _bAutoFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraCiscoCivsIpc6020 extends CameraStubRtsp {

	/**
	 * Describes the model to the driver framework: not a DVR, with a single port override named
	 * "RTSP" that getRtspUrl reads back from getPortOverrides.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter H264 stream number in Ch.# field. Lower resolution/framerate if audio/video stutters.";
		}

		public boolean isDvr() {
			return false;
		}

		public int getPortOverrideCount() {
			return 1;
		}

		/**
		 * Returns "RTSP" for any index, because getPortOverrideCount reports just one override.
		 */
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}

	public static final String CAMERA_CISCO_CIVS_IPC_CAM = "Cisco CIVS-IPC Camera";

	/**
	 * Capability flags handed to the provider stub.
	 */
	static final int CAPABILITIES = 4381;

	//
	// Paths

	/* This path is for RTSP. Format items are channel id, channel name, and session id
	 * as acquired from the /System.xml login. */
	static final String URL_PATH_RTSP = "/StreamingSetting?version=1.0&ChannelID=%1$s&ChannelName=%2$s&action=getRTSPStream&sessionID=%3$s";

	/**
	 * Labels for the extra buttons, looked up by button index in getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR };
	/**
	 * Cached login session id; null means not logged in. getSessionId sets it and logout clears
	 * it.
	 */
	String _strSessionId;
	/**
	 * Up to 15 (preset name, preset id) pairs, filled on the first getPresets call that gets a
	 * response; slots past the last preset found stay null.
	 */
	Tuple<String, String>[] _arrPresetNames = null;
	int _iValidPresetNames = 0;
	/**
	 * Auto-focus state as this driver last set it, starting as on; it is never read back from the
	 * camera.
	 */
	boolean _bAutoFocus = true;

	public CameraCiscoCivsIpc6020(
		CameraProviderInterface provider,
		String strUrlRoot,
		String strUsername,
		String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_iSkipInitialVisibleFrames = 10;
	}

	/* Logs in and reads the session id from the "sessionID" response header. */
	String getSessionId() {
		// Logs in only while no id is cached; if the header is missing the field stays null, so
		// the next call tries again.
		if (_strSessionId == null) {
			String strUrl = m_strUrlRoot + String.format("/System.xml?version=1.0&action=login&userName=%1$s&password=%2$s",
					getUsernameUrlEncoded(), getPasswordUrlEncoded());

			// The session id is taken from a response header rather than from the body.
			_strSessionId = WebCamUtils.getHeaderValue(WebCamUtils.getHeaders(strUrl, null, null, null, null), "sessionID");
		}
		return _strSessionId;
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strRtspUrl = null;

		String strSessionId = getSessionId();
		if (strSessionId != null) {
			// Converts the 1-based channel number to a 0-based entry index, with an empty or
			// non-numeric value counting as 1; for example, "2" selects index 1, the second entry.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;

			// Get XML

			String strUrl = m_strUrlRoot + String.format("/StreamingSetting.xml?version=1.0&sessionID=%1$s&action=get", strSessionId);
			String strXml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

			int i = 0;
			// Walks the streaming entry tags in document order, counting them in i until the count
			// reaches the requested index.
			for (int iStart = 0; (iStart = StringUtils.indexOf(strXml, "<StreamingChannelEntry>", iStart, true)) > 0;) {

				if (i == iCamInstance) {
					// Takes the rest of the document from this entry onward, so the lookups below
					// find the first tags at or after this entry.
					String strEntry = strXml.substring(iStart);

					String strChannelId = StringUtils.getValueBetween(strEntry, "<channelID>", "<");
					String strChannelName = StringUtils.getValueBetween(strEntry, "<channelName>", "<");
					String strRtspPort = StringUtils.getValueBetween(strEntry, "<rtspPortNo>", "<");

					// A positive RTSP port override replaces the port from the XML; for example,
					// XML 554 with override "8554" gives 8554, while a blank override parses to -1
					// and the XML port is kept.
					int iRtspPort = StringUtils.toint(strRtspPort, -1);
					int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
					if (iPortOverride > 0) {
						iRtspPort = iPortOverride;
					}

					// The channel id, the channel name and a positive port are all required;
					// otherwise the method returns null.
					if (!StringUtils.isEmpty(strChannelId) && !StringUtils.isEmpty(strChannelName) && iRtspPort > 0) {
						// Builds an HTTP-style URL with the stream query first, then applies the
						// port and transport option, then converts it to an rtsp URL.
						strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, strChannelId, strChannelName, strSessionId);
						strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
						strUrl = convertHttpUrlToRtsp(strUrl, null, null, true, false);

						strRtspUrl = strUrl;
					}

					// Only the matching entry is used, whether or not a URL could be built from
					// it.
					break;
				}

				i++;
			}
		}

		// Null when there is no session, no matching entry, or an incomplete entry.
		return strRtspUrl;
	}

	Tuple<String, String>[] getPresets() {
		if (_arrPresetNames == null) {
			String strSessionId = getSessionId();
			if (strSessionId == null) {
				return null;
			}

			String strUrl = m_strUrlRoot + String.format("/PresetSetting.xml?version=1.0&sessionID=%1$s&action=get", strSessionId);
			String strXml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

			if (strXml != null) {
				// Fixed at 15 slots, so any preset entries beyond the fifteenth are ignored.
				_arrPresetNames = new Tuple[15];
				for (int i = 0, iStart = StringUtils.indexOf(strXml, "<PresetEntry>", 0, true); i < _arrPresetNames.length
						&& iStart > 0; iStart = StringUtils.indexOf(strXml, "<PresetEntry>", iStart, true), i++) {

					String strFragment = strXml.substring(iStart);

					String strName = StringUtils.getValueBetween(strFragment, "<presetName>", "<");
					String strId = StringUtils.getValueBetween(strFragment, "<presetID>", "<");

					_arrPresetNames[i] = new Tuple<String, String>(strName, strId);

					// Counts each filled slot.
					_iValidPresetNames++;
				}
			}
		}

		return _arrPresetNames;
	}

	/**
	 * iPreset is 1-based, so preset 1 reads slot 0; the result is null when presets can't be
	 * loaded, the number is past 15, or the slot is empty.
	 */
	Tuple<String, String> getPresetNameAndId(int iPreset) {
		Tuple<String, String>[] arrPresets;
		Tuple<String, String> entry = null;

		if ((arrPresets = getPresets()) != null && iPreset - 1 < arrPresets.length) {
			entry = arrPresets[iPreset - 1];
		}
		return entry;
	}

	/**
	Returns true if the preset recall command was sent successfully without error. This 
	does not guarantee camera actually recalled preset or completed preset position motion.
	*/
	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bResult = true;

		Tuple<String, String> entry;

		// The preset id is required. The request uses the current session id, logging in again if needed.
		if ((entry = getPresetNameAndId(iPreset)) != null && !StringUtils.isEmpty(entry.get2())) {
			// The preset name is URL-encoded, and the id is inserted as it was read from the XML.
			String strUrl = m_strUrlRoot
					+ String.format("/PresetSetting.xml?version=1.0&sessionID=%1$s&action=goto&presetName=%2$s&presetID=%3$s", getSessionId(),
							EncodingUtils.urlEncode(entry.get()), entry.get2());

			// Success means only that some response text came back.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml == null) {
				bResult = false;
			}
		} else {
			bResult = false;
		}

		return bResult;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bResult = false;

		String strSessionId = getSessionId();
		if (strSessionId != null) {
			String strUrl = null;

			// Each direction sends a continuous move at speed 50 on one axis, with the sign
			// choosing the direction; the camera keeps moving until panKeyUp sends all zeros. Any
			// other value leaves the URL null and the method returns false.
			switch (pan) {
				case Left:
					strUrl = m_strUrlRoot + "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=-50&tilt=0&zoom=0";
					break;
				case Right:
					strUrl = m_strUrlRoot + "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=50&tilt=0&zoom=0";
					break;
				case Up:
					strUrl = m_strUrlRoot + "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=50&zoom=0";
					break;
				case Down:
					strUrl = m_strUrlRoot + "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=-50&zoom=0";
					break;
			}

			if (strUrl != null) {
				// The %1$s placeholder is filled with the session id only after a direction has
				// been chosen.
				strUrl = String.format(strUrl, strSessionId);

				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml != null) {
					bResult = true;
				}
			}
		}

		return bResult;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bResult = false;

		String strSessionId = getSessionId();
		if (strSessionId != null) {
			// An all-zero continuous command stops the movement, whichever direction was started.
			String strUrl = m_strUrlRoot + "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=0&zoom=0";
			strUrl = String.format(strUrl, strSessionId);

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				bResult = true;
			}
		}

		return bResult;
	}

	@Override
	public boolean zoomKeyDown(
		CameraInterface.ZOOM dir) {
		boolean bResult = false;

		String strSessionId = getSessionId();
		if (strSessionId != null) {

			String strUrl = null;

			switch (dir) {
				case IN:
					// Zoom uses the same continuous command with speed 50 on the zoom axis,
					// positive for IN and negative for OUT, until zoomKeyUp sends zeros.
					strUrl = m_strUrlRoot + "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=0&zoom=50";
					break;
				case OUT:
					strUrl = m_strUrlRoot + "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=0&zoom=-50";
					break;
			}

			if (strUrl != null) {
				strUrl = String.format(strUrl, strSessionId);

				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml != null) {
					bResult = true;
				}
			}
		}

		return bResult;
	}

	@Override
	public boolean zoomKeyUp(
		CameraInterface.ZOOM dir) {
		boolean bResult = false;

		String strSessionId = getSessionId();
		if (strSessionId != null) {
			String strUrl = m_strUrlRoot + "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=0&zoom=0";
			strUrl = String.format(strUrl, strSessionId);

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				bResult = true;
			}
		}

		return bResult;
	}

	@Override
	public void logout() {
		// Logs out only when a session exists and ignores the response; clearing the id makes the
		// next request log in again.
		if (_strSessionId != null) {
			String strUrl = m_strUrlRoot + String.format("/System.xml?version=1.0&action=logout&sessionID=%1$s", _strSessionId);

			WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			_strSessionId = null;
		}

		super.logout();
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;

		String strUrl = null;

		boolean bZoomIncr;

		switch (extra) {
			case FOCUS_DECR:
			case FOCUS_INCR:
				// The first manual focus press turns auto focus and digital zoom off, and the flag
				// keeps this from repeating until AUTO_FOCUS is pressed; the flag changes even if
				// that request gets no response.
				if (_bAutoFocus) {
					// manual focus needs auto focus turned off first
					strUrl = m_strUrlRoot
							+ String.format("/PTZSetting.xml?version=1.0&sessionID=%1$s&action=set&enableDigitalZoom=0&enableAutoFocus=0",
									getSessionId());
					WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

					_bAutoFocus = false;
				}

				// Despite its name, the flag selects the focus step: FOCUS_INCR sends +50 and
				// FOCUS_DECR sends -50.
				bZoomIncr = (extra == ExtraButtons.EXTRA_LABEL.FOCUS_INCR);

				strUrl = m_strUrlRoot + String.format("/FocusData.xml?version=1.0&sessionID=%1$s&action=focus&focus=%2$d",
						getSessionId(), bZoomIncr ? 50 : -50);
				break;
			case AUTO_FOCUS:
				strUrl = m_strUrlRoot
						+ String.format("/PTZSetting.xml?version=1.0&sessionID=%1$s&action=set&enableDigitalZoom=0&enableAutoFocus=1",
								getSessionId());
				// The flag is set before the request is sent, so it reads true even if the request
				// fails.
				_bAutoFocus = true;
				break;
		}

		// Labels other than the three handled ones leave the URL null and return false.
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				output = true;
			}
		}

		return output;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;

		// Key up for any label sends a focus-0 stop command using the cached session id, without
		// logging in first.
		String strUrl = m_strUrlRoot + String.format("/FocusData.xml?version=1.0&sessionID=%1$s&action=focus&focus=0", _strSessionId);

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) {
			output = true;
		}

		return output;
	}

}
