/*
 * Drives a network camera over HTTP. Visible frames come from a long-lived MJPEG connection,
 * background frames come from single snapshot requests, and audio comes from an ASF stream.
 * getBitmap opens the MJPEG connection lazily and keeps it in shared fields until lostFocus closes
 * it, so a failed read or a switch to the background forces a reconnect on the next visible call.
 * The extra buttons send day and night settings directly. The motion toggles first read the alarm
 * form, then re-post all of its other fields.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

public class CameraSharx extends CameraInterface.Stub {
	/**
	 * Registers the driver under a category and model with the fixed CAPABILITIES mask, and
	 * supplies a comment that is shown as user guidance about the camera's audio setting.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "For audio, select g726 16kbps in camera settings.";
		}
	}
	public static final String CAMERA_SHARX = "Sharx";
	public static final String CAMERA_LTS_830 = "LTS 830";
	/**
	 * Lets one other make and model reuse this driver by pointing it at the CAMERA_LTS_830 entry.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Avante",
				"Avante SC200W", CAMERA_LTS_830) };
	}

	static final int CAPABILITIES = 4097;
	static final String URL_PATH_MJPEG = "/stream.jpg";
	static final String URL_PATH_IMAGE_LARGE = "/snapshot.jpg";
	static final String URL_PATH_IMAGE_SMALL = "/snapshot_3gp.jpg";
	/**
	 * The order of this array sets the button index that getExtraButtonLabel resolves, and
	 * MOTION_OPTIONS opens the submenu returned by getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.DAY_MODE, 
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS
	};
	public CameraSharx(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}
	/**
	 * Connection state shared by getBitmap and lostFocus: a non-null _s means an MJPEG stream is
	 * open, and endMarker is the frame boundary taken from that stream's response headers.
	 */
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	@Override
	public Bitmap getBitmap(int iScreenWidth,
			int iScreenHeight, boolean bIsVisible) {
		// A frame from the audio decoder takes priority, and the HTTP paths below run only when it
		// returns null.
		Bitmap ret = getLastFrameFromAudioFfmpeg();
		
		if (ret==null) {
			// In the background the MJPEG connection is dropped and a single snapshot is fetched
			// instead. Widths above 320 pick the large image, so a width of 480 loads
			// /snapshot.jpg and a width of 320 loads /snapshot_3gp.jpg.
			if (bIsVisible==false) {
				lostFocus();
				final String strUrl = m_strUrlRoot
					+ ((iScreenWidth > 320) ? URL_PATH_IMAGE_LARGE
							: URL_PATH_IMAGE_SMALL);
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			} else {
				// The stream is opened only once per connection; a failure is logged and leaves _s
				// null, so the next visible call tries again.
				if (_s==null) {
					final String strUrl = m_strUrlRoot+ URL_PATH_MJPEG;
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();
						// The boundary comes from the response headers, and END_MARKER_BINARY is
						// passed in as the fallback.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
					} catch (Exception ex) { Log.d(TAG, "create mjpeg connection failed", ex); }
				}
				if (_s!=null) {
					final int iScaleDown = getScaleState().getScaleDown(bIsVisible);						
					try {
						ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception ex) { Log.d(TAG, "read mjpeg frame failed", ex); }
					// A failed read or an interrupted thread closes the connection, so the next
					// visible call reconnects instead of reusing a stream that may have stopped
					// mid-frame.
					if (ret==null || Thread.currentThread().isInterrupted()) {
						lostFocus();
					}
				}
			}
		}
		return ret;
	}
	@Override
	public void lostFocus() {
		// The stream is closed before the socket response, and both are nulled so getBitmap sees
		// no open connection and reopens one when needed.
		CloseUtils.close(_is);		_is = null;
		WebCamUtils.close(_s);		_s = null;
	}
	@Override
	public AudioStub createAudio() {
		// The ASF path depends on NetworkUtils.wasHasSpeed(), and video retrieval is turned on
		// unless option 32L is set.
		String strUrl = m_strUrlRoot
		+ (NetworkUtils.wasHasSpeed() ? "/stream.asf"
				: "/stream1.asf");
		AudioFfmpeg ret = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		if (isOptionSet(32L)==false)
			ret.setRetrieveVideo(true);
		return ret;
	}
  	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] ret = null;
		// Only the motion options label has a submenu; any other label, including null, returns
		// null.
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			ret = ExtraButtons.g_extraLabelsMotion;
		}
		return ret;
	}
	/**
	 * Checks the text that StringUtils.getValueBetween returns between one "name=X" and the next
	 * one. For a radio pair this is true when the first option carries "checked".
	 */
	public static boolean isRadioChecked(String strHtml, String strRadioName) {
		String strFind = "name="+strRadioName;
		String strValue = StringUtils.getValueBetween(strHtml, strFind, strFind);
		return StringUtils.contains(strValue, "checked");
	}
	/**
	 * Cuts the tag from "name=X" up to the next ">" and returns its quoted value attribute, so
	 * name=FTPTRIGTIME value="5"> yields the text 5.
	 */
	public static String getInputTextValue(String strHtml, String strTextName) {
		String strFind = "name="+strTextName;
		String strValue = StringUtils.getValueBetween(strHtml, strFind, ">");
		String ret = StringUtils.getValueBetween(strValue, "value=\"", "\"");
		return ret;
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean ret = false;
		String strUrl = null;
		boolean bMdOn = false;
		switch (extra) {
		case DAY_MODE:
			strUrl = m_strUrlRoot + "/form/nvctlApply?NVCTL_EXPOSURE=&NVCTL_GAIN=&NVCTL_U=&IRLED=auto&BWMODE=auto&IRCUT=auto";
			break;
		case NIGHT_MODE:
			strUrl = m_strUrlRoot + "/form/nvctlApply?NVCTL_EXPOSURE=&NVCTL_GAIN=&NVCTL_U=&IRLED=on&BWMODE=auto&IRCUT=on";
			break;
		// MOTION_ON sets bMdOn and then falls through into the shared MOTION_OFF branch.
		case MOTION_ON: bMdOn=true;
		case MOTION_OFF:
			{
				//if the current mode is the same as requested, then do nothing and say we did...
				
				final String strStats = m_strUrlRoot +"/en/alarmsend.asp";
				// The current alarm form is loaded first, and a failed load returns false without
				// sending anything.
				final String strHtml = WebCamUtils.loadWebCamTextManual(strStats, getUsername(), getPassword(), 15000);
				if (strHtml==null)
					return false;
				final boolean bALARMMODE = isRadioChecked(strHtml, "ALARMMODE");
				// The camera is already in the requested state, so no request is sent and success
				// is reported.
				if (bALARMMODE==bMdOn) 
					return true;

				// Every other field on the form is read back and re-posted, so the apply request
				// changes only ALARMMODE. The value 1 (0 for the interval) is passed as the
				// fallback for numbers that cannot be parsed.
				int iFTPTRIGTIME = StringUtils.toint(getInputTextValue(strHtml, "FTPTRIGTIME"), 1);
				int iFTPTRIGFPS = StringUtils.toint(getInputTextValue(strHtml, "FTPTRIGFPS"), 1);
				boolean bEMAILENABLE = isRadioChecked(strHtml, "EMAILENABLE");
				int iEMAILTRIGTIME = StringUtils.toint(getInputTextValue(strHtml, "EMAILTRIGTIME"), 1);
				int iEMAILTRIGFPS = StringUtils.toint(getInputTextValue(strHtml, "EMAILTRIGFPS"), 1);
				boolean bATTACHMENT = isRadioChecked(strHtml, "ATTACHMENT");
				// The image name is free text, so it is URL-escaped before it goes into the query
				// string.
				String strEMAILIMGNAME = getInputTextValue(strHtml, "EMAILIMGNAME");
				// The first radio of each pair maps to "time" for the suffix and to "disable" for
				// the schedule.
				String strEMAILSUFFIX = isRadioChecked(strHtml, "EMAILSUFFIX") ? "time" : "sn";
				String strEMAILSCHED = isRadioChecked(strHtml, "EMAILSCHED") ? "disable" : "enable";
				int iEMAILALARMINTERVAL = StringUtils.toint(getInputTextValue(strHtml, "EMAILALARMINTERVAL"), 0);
				strUrl = m_strUrlRoot +
					String.format("/form/alarmSendApply" +
				"?ALARMMODE=%1$s" + //enable or disable
				"&FTPTRIGTIME=%2$d&FTPTRIGFPS=%3$d" +
				"&EMAILENABLE=%4$s" + //enable or disable
				"&EMAILTRIGTIME=%5$d&EMAILTRIGFPS=%6$d" +
				"&ATTACHMENT=%7$s" + //on or off
				"&EMAILIMGNAME=%8$s" +
				"&EMAILSUFFIX=%9$s" + //time or sn
				"&EMAILSCHED=%10$s" + //enable or disable
				"&EMAILSCHEDID=0&EMAILALARMINTERVAL=%11$d",
				bMdOn?"enable":"disable", //1
				iFTPTRIGTIME, //2
				iFTPTRIGFPS, //3
				bEMAILENABLE?"enable":"disable", //4
				iEMAILTRIGTIME, //5
				iEMAILTRIGFPS, //6
				bATTACHMENT?"on":"off", //7
				EncodingUtils.urlEscape(strEMAILIMGNAME),  //8 
				strEMAILSUFFIX, //9
				strEMAILSCHED, //10
				iEMAILALARMINTERVAL//11
			);
				
			}
			break;
		}

		// Success means only that the camera answered the request with some text.
		if (strUrl!=null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = (strHtml!=null);
		}
		return ret;
	}
	/**
	 * Returns true because getBitmap takes a snapshot path in the background and a streaming path
	 * when visible.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
