/*
 * Drives an IP camera over HTTP and RTSP: it takes still snapshots from a JPEG endpoint, live
 * video from an RTSP stream, and sends pan, zoom, focus, preset, patrol and relay commands as HTTP
 * GETs to a ptzctrl-style endpoint. The root URL is resolved lazily through a redirect check on
 * the first bitmap request and then cached in _strRealUrlRoot. The command methods build their
 * URLs from that cached root, and the zoom and stop URLs are built by setup, which only the bitmap
 * methods call. So these methods expect at least one bitmap request to have succeeded first.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraShixin109HRtsp extends CameraStubRtsp {
	public static final String CAMERA_SHIXIN_IP129H = "Shixin IP-129H";
	public static final String CAMERA_SMARTINDUSTRY_DOZ27_RTSP = "SmartIndustry DOZ27 RTSP";
	public static final String CAMERA_EASYN_H7_SERIES = "EasyN H7 Series";
	/**
	 * Describes the camera models this driver serves; isDvr returning false marks each model as a
	 * single camera rather than a recorder.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Need firmware v1.0.5.3 for pan/tilt and zoom. Enter stream number in Ch.# field. RTSP may not work on older firmware.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}

	static final int CAPABILITIES = 37661;

	/**
	 * strm takes the zero-based stream index derived from the Ch.# field, so Ch.# "2" gives
	 * strm=1.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s&strm=%3$d";
	static final String URL_PATH_RTSP = "/0/video%1$d";

	/**
	 * Complete command URLs with encoded credentials and resolved root, filled once by setup and
	 * shared by the zoom, pan-stop and focus-stop methods.
	 */
	String _strZoomIn;
	String _strZoomOut;
	String _strStop;

	// when true, a zoom step is ended with the stop command instead of the opposite zoom command
	boolean _bZoomStopWorks = true;

	/**
	 * Root after following any HTTP 302 redirect; stays null while resolution fails, which makes
	 * both bitmap methods return null and retry on the next call.
	 */
	String _strRealUrlRoot;

	public CameraShixin109HRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Guarded by _strZoomIn being null, so the URLs are built only once; credentials changed later
	 * are not picked up.
	 */
	void setup() {
		if (_strZoomIn == null) {
			_strZoomIn = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=zoomin&para=1", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			_strZoomOut = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=zoomout&para=1", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			_strStop = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=stop", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		}
	}

	public Bitmap getBitmapBackground(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		if (_strRealUrlRoot != null) {
			setup();

			// Ch.# is one-based with a default of 1, so an empty field selects stream 0.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			String strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iCamInstance);

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			// Scale-down comes from the shared scale state, so hidden views can fetch at a lower
			// resolution than visible ones.
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		return bitmap;
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl;
		// The IP-129H uses a different path and defaults to channel 2: an empty Ch.# gives /0/av1,
		// while other models give /0/video0, and Ch.# "3" gives /0/video2.
		if (CAMERA_SHIXIN_IP129H.equals(getProvider().getCameraMakeModel())) {
			int iCam = StringUtils.toint(m_strCamInstance, 2) - 1;
			strUrl = _strRealUrlRoot + String.format("/0/av%1$d", iCam);
		}
		else {
			int iCam = StringUtils.toint(m_strCamInstance, 1) - 1;
			strUrl = _strRealUrlRoot + String.format(URL_PATH_RTSP, iCam);
		}
		// Rewrites the resolved http root into an rtsp URL carrying the plain credentials.
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		return strUrl;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		if (_strRealUrlRoot != null) {
			setup();
			// A hidden view, or a device where the native RTSP decoder is not loaded, falls back
			// to the snapshot JPEG; otherwise frames come from the RTSP stream in the superclass.
			if (!bIsVisible || !isNativeLoaded()) {
				bitmap = getBitmapBackground(iScreenWidth, iScreenHeight, bIsVisible);
			}
			else {
				bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		return bitmap;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean output = false;
		String strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=callpsp&para=" + iPreset;
		strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		// Success means any non-null reply within 15 seconds; the reply body is not checked.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) {
			output = true;
		}
		return output;
	}

	@Override
	public boolean setPreset(int iPreset) {
		boolean output = false;
		String strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=setpsp&para=" + iPreset;
		strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) {
			output = true;
		}
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Directions other than the four listed leave strUrl null, so the method sends nothing and
		// returns false.
		switch (pan) {
		case Left:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=left&para=1";
			break;
		case Right:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=right&para=1";
			break;
		case Up:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=up&para=1";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=down&para=1";
			break;
		}
		if (strUrl != null) {
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) output = true;
			else output = false;
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// Stops every motion whatever the direction, because the device has one stop command.
		String strHtml = WebCamUtils.loadWebCamTextManual(_strStop, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl1 = null;
		String strUrl2 = null;
		// Each key press makes a single zoom step: the start command is sent and then at once a
		// stop, or the opposite zoom when _bZoomStopWorks is false, so the lens does not keep
		// moving until key-up.
		switch (dir) {
		case IN:
			strUrl1 = _strZoomIn;
			if (_bZoomStopWorks) strUrl2 = _strStop;
			else strUrl2 = _strZoomOut;
			break;
		case OUT:
			strUrl1 = _strZoomOut;
			if (_bZoomStopWorks) strUrl2 = _strStop;
			else strUrl2 = _strZoomIn;
			break;
		}
		if (strUrl1 != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl1, getUsername(), getPassword(), 15000);
			// Unlike the pan and preset methods, zoom requires the reply text to begin with "OK"
			// before it counts as success.
			if (strHtml != null && strHtml.startsWith("OK")) output = true;
			else output = false;

			// The second request is sent only when the first succeeded; the result reflects both.
			if (output) {
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
				if (strHtml != null && strHtml.startsWith("OK")) output = true;
				else output = false;
			}
		}
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		boolean output = true;
		// Only switching on sends a request, always to output channel 0 whatever iRelay is;
		// switching off returns true without contacting the device.
		if (value) {
			String strUrl = _strRealUrlRoot + String.format("/ao?username=%1$s&userpwd=%2$s&chn=0", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml == null || !strHtml.startsWith("OK")) {
				output = false;
			}
		}
		return output;
	}

	/**
	 * Order fixes the button index: index 0 is patrol, 1 stop, 2 focus decrease, 3 focus increase.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=focusout&para=1";
			break;
		case FOCUS_INCR:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=focuson&para=1";
			break;
		// Patrol and stop are one-shot commands, so extraButtonKeyUp sends nothing for them.
		case PATROL:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=auto";
			break;
		case STOP:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=stop";
			break;
		}
		if (strUrl != null) {
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) output = true;
			else output = false;
		}
		return output;
	}
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		// Only the focus buttons need a stop on release, because focusing keeps running until the
		// device is told to stop.
		switch (extra) {
		case FOCUS_DECR:
		case FOCUS_INCR:
			strUrl = _strStop;
			break;
		}
		if (strUrl != null) {
			// _strStop already has the encoded credentials filled in
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) output = true;
			else output = false;
		}
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}
}
