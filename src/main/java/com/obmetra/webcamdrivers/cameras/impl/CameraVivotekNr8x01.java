/*
 * Drives a Vivotek NR8x01 recorder over HTTP, building an RTSP stream URL for one recorder channel
 * and sending PTZ, preset, relay and auto-motion commands as CGI requests. getRtspUrl reads the
 * recorder's device.xml and stores the selected channel's camera uid in _strCameraId. Every PTZ,
 * preset and extra-button request then embeds that uid, so those calls rely on getRtspUrl having
 * run first; until then the field is null. Each command method reports success when the HTTP load
 * returns a non-null body and failure otherwise.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVivotekNr8x01 extends CameraStubRtsp {
	static final String TAG = CameraVivotekNr8x01.class.getSimpleName();

	/**
	 * Registers this model with the provider base, passing CAPABILITIES, and shows users how to
	 * enter a channel and stream together.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "For example: enter 2,3 into Ch.# field for channel 2 and stream 3.";
		}
	}

	public static final String CAMERA_VIVOTEK_NR8x01 = "Vivotek NR8x01 NVR";

	static final int CAPABILITIES = 4895;
	/**
	 * Takes the camera uid as the first argument and the stream number as the second, giving for
	 * example /uid/stream3.
	 */
	static final String URL_PATH_RTSP = "/%1$s/stream%2$d";
	/**
	 * Order of the extra buttons: index 0 is PAN_HORZ, 1 is PATROL and 2 is STOP.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP};
	/**
	 * Camera uid taken from device.xml by getRtspUrl and reused by every PTZ and preset request.
	 */
	String _strCameraId;

	public CameraVivotekNr8x01(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Ptr<Integer> pStream = new Ptr<Integer>();
		// Splits the Ch.# text into a channel, which is returned, and a stream, which goes into
		// pStream; for example "2,3" gives channel 2 and stream 3.
		int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream);
		String strUrl = m_strUrlRoot + "/device.xml";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		{
			// walk the device list up to the selected channel's camera uid
			Ptr<Integer> pCurr = new Ptr<Integer>();
			pCurr.set(0);
			// Reads the uid attribute once per channel, starting each search from pCurr, so the
			// channel is a 1-based position in the list. For channel 2 the second uid is kept. A
			// channel of 0 or less skips the loop and leaves _strCameraId as it was.
			for (int i = 0; i < iChannel; i++) {
				_strCameraId = StringUtils.getValueBetween(strHtml, "<camera uid='", "'", pCurr);
				// Fewer camera entries than the channel number ends the walk and yields no URL.
				if (_strCameraId == null) {
					strUrl = null;
					return strUrl;
				}
			}
		}
		// Builds the path from the uid and stream, for example /uid/stream3, on the root URL.
		strUrl = WebCamUtils.replaceDefaultPort(m_strUrlRoot + String.format(URL_PATH_RTSP, _strCameraId, pStream.get()), -1);
		// The query is added while the URL is still HTTP, before it is converted to RTSP with the
		// credentials.
		strUrl += "?skip_options";
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=home&value=4", _strCameraId);
		boolean bSuccess = false;
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15 * 1000);
		if (result != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Presets are numbered from 1 for the user and from 0 on the recorder, so preset 1 sends
		// preset_id=0.
		String strUrl = m_strUrlRoot + String.format("/ptz_preset.cgi?camera_id=%1$s&stream=0&preset_id=%2$d", _strCameraId, iPreset - 1);
		boolean bSuccess = false;
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15 * 1000);
		if (result != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strUrl = null;
		boolean bSuccess = false;
		switch (direction) {
			case Left:
				strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=left&value=4", _strCameraId);
				break;
			case Right:
				strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=right&value=4", _strCameraId);
				break;
			case Up:
				strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=up&value=4", _strCameraId);
				break;
			case Down:
				strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=down&value=4", _strCameraId);
				break;
		}
		// Any direction besides the four handled above sends nothing and reports failure.
		if (strUrl == null) {
			return false;
		}
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		if (result != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
		// Sends one stop action whatever direction was released.
		String strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=stop&value=4", _strCameraId);
		boolean bSuccess = false;
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15 * 1000);
		if (result != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
		String strUrl = null;
		boolean bSuccess = false;
		switch (direction) {
			case IN:
				strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=zoom_in&value=4", _strCameraId);
				break;
			case OUT:
				strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=zoom_out&value=4", _strCameraId);
				break;
		}
		if (strUrl == null) {
			return false;
		}
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		if (result != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM direction) {
		// Uses the same stop action as panKeyUp to end a zoom.
		String strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=stop&value=4", _strCameraId);
		boolean bSuccess = false;
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15 * 1000);
		if (result != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		// Always addresses relay index 0 and sets its state to On or Off.
		String strUrl = m_strUrlRoot + "/relay.cgi?&index=0&state=" + (bOn ? "On" : "Off");
		boolean bSuccess = false;
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15 * 1000);
		if (result != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		// Looks iIndex up in g_extraLabels, the list of labels this model shows.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		boolean bSuccess = false;
		switch (extra) {
			case PAN_HORZ:
				// All three auto-motion actions use value=132, whereas manual moves use value=4.
				strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=auto_pan&value=132", _strCameraId);
				break;
			case PATROL:
				strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=auto_patrol&value=132", _strCameraId);
				break;
			case STOP:
				strUrl = m_strUrlRoot + String.format("/ptz.cgi?camera_id=%1$s&stream=0&channel=0&action=auto_stop&value=132", _strCameraId);
				break;
		}
		// A label outside PAN_HORZ, PATROL and STOP builds no URL and returns false.
		if (strUrl == null) {
			return false;
		}
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		if (result != null) {
			bSuccess = true;
		}
		return bSuccess;
	}
}
