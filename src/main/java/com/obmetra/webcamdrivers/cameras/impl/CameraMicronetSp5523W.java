/*
 * Drives a camera whose live view comes over RTSP and whose background frames come from an HTTP
 * snapshot. getRtspUrl reads the live-view page to get the RTSP port and the stream path for the
 * chosen channel, and keeps both in fields. A user "RTSP" port override replaces the port found on
 * the page. getBitmap uses the base class's native stream only while the view is visible and
 * native code is loaded; otherwise it fetches a single snapshot. Two extra buttons send operator
 * CGI requests for day and night mode.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraMicronetSp5523W extends CameraStubRtsp {
	public final static String CAMERA_MICRONET_SP5523W = "Micronet SP5523W";

	static final int CAPABILITIES = 4113;

	/**
	 * The order of this array sets the button index that getExtraButtonLabel maps to each label:
	 * index 0 is day mode and index 1 is night mode.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
			ExtraButtons.EXTRA_LABEL.DAY_MODE,
			ExtraButtons.EXTRA_LABEL.NIGHT_MODE };

	static final String URL_PATH_IMAGE = "/snap.jpg";

	/**
	 * A value of -1 means the port has not been found yet, which makes getRtspUrl fetch the
	 * live-view page again.
	 */
	int _iRtspPort = -1;
	String _strRtspPath;

	static public class CameraProvider extends
			CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		/**
		 * The single override is named "RTSP", the same key that getRtspUrl reads from
		 * getPortOverrides().
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}

	public CameraMicronetSp5523W(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String output = null;

		// read the RTSP port and stream path from the live view page until both are known
		if (_iRtspPort < 0 || _strRtspPath == null) {
			String strUrl = m_strUrlRoot
					+ "/cgi-bin/viewer/viewer.cgi?action=get.liveview";

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			_iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml,
					"rtsp_port = '", "'"), -1);
			_iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), _iRtspPort);

			// The Ch.# field is 1-based but the page's profile array is 0-based, so channel 2
			// becomes media_profile_url[1], and the default of 1 becomes index 0.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			String strBefore = "media_profile_url["
					+ iCamInstance + "] = '";
			_strRtspPath = StringUtils.getValueBetween(strHtml, strBefore, "'");
		}
		// A port of 0 stops the fetch from repeating but still produces no URL, so the method
		// returns null.
		if (_iRtspPort > 0 && _strRtspPath != null) {
			// The path is first joined to the HTTP root, then the port is swapped in, then the URL
			// is converted to an RTSP address with the credentials.
			output = m_strUrlRoot + "/" + _strRtspPath;

			output = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(output,
					_iRtspPort);
			output = convertHttpUrlToRtsp(output, getUsername(), getPassword(),
					true, false);
		}

		return output;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output = null;

		// Native stream open for non background updates.
		if (bIsVisible && isNativeLoaded()) {
			output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else {
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			// The scale-down factor depends on whether the view is visible and is passed to the
			// snapshot loader.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
		}

		return output;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel) {
		boolean output = false;
		String strUrl = null;
		switch (eLabel) {
		case NIGHT_MODE: {
			strUrl = m_strUrlRoot
					+ "/cgi-bin/operator/operator.cgi?action=set.camera.setting&imaging_settings_ircutfilter=1&barcmd=15";
			break;
		}
		case DAY_MODE: {
			strUrl = m_strUrlRoot
					+ "/cgi-bin/operator/operator.cgi?action=set.camera.setting&imaging_settings_ircutfilter=5&barcmd=15";
			break;
		}
		default:
			break;
		}

		// Labels other than the two modes send no request and return false; otherwise any response
		// text counts as success.
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (strHtml != null)
				output = true;
			else
				output = false;
		}
		return output;
	}

	/**
	 * Returns true because getBitmap takes frames from different sources for visible and
	 * background updates.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
