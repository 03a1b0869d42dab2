/*
 * Drives a family of network cameras over HTTP CGI endpoints. It streams MJPEG frames or falls
 * back to single snapshots, sends pan, zoom, focus, preset, relay and patrol commands, and steps
 * sensor image settings. getBitmap first takes a frame from the ffmpeg path, then uses the
 * persistent MJPEG connection held in _is and _s, which lostFocus closes. Once MJPEG fails,
 * m_bUseMjpeg stays false for the instance, and later frames not supplied by ffmpeg come from
 * snapshot requests. Brightness, contrast and saturation are read from the camera once, then
 * cached and stepped locally, and each command reports success only as a non-null response body.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

/**
 * The instance is passed to AudioRtspFfmpeg in createAudio as its PlaybackUrlCallback, with
 * getRtspPlaybackUrl supplying the stream address.
 */
public class CameraAlinkingAlcSeries extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {
	
	/**
	 * Model identifiers used as make-model values; setRelay compares the provider's make-model
	 * against CAMERA_ASANTE_VOYAGER to choose its request format.
	 */
	public static final String CAMERA_ALC_SERIES 	= "Alinking ALC Series";
	public static final String CAMERA_VISIONXIP_9852W 	= "VISIONxIP 9852w";
	public static final String CAMERA_TELCA_TC9852	= "TELCA TC-9852";
	public static final String CAMERA_TELCA_TC9751	= "TELCA TC-9751";
	public static final String CAMERA_3SVISION_N_SERIES 	= "3SVision N Series";
	public static final String CAMERA_ASANTE_VOYAGER 	= "Asante Voyager I/II";

	
	
	static final int CAPABILITIES = 37647;

	/**
	 * Fallback boundary passed to CameraUtils.getEndMarkerFromHeaders when a new MJPEG response is
	 * opened.
	 */
	static final byte[] END_MARKER = "--mj".getBytes();
	static final String URL_PATH_IMAGE = "/image.cgi";
	/**
	 * The motion form is kept open as a continuous stream, while URL_PATH_IMAGE is fetched anew
	 * for each snapshot.
	 */
	static final String URL_PATH_MJPEG = "/image.cgi?type=motion";

	/**
	 * Array order fixes which label each extra-button index maps to; PATROL_OPTIONS opens the
	 * g_extraLabelsPatrol submenu through getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
	  EXTRA_LABEL.PATROL_OPTIONS, EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.FOCUS_INCR
	, EXTRA_LABEL.BRIGHTNESS_DECR, EXTRA_LABEL.BRIGHTNESS_INCR
	, EXTRA_LABEL.CONTRAST_DECR, EXTRA_LABEL.CONTRAST_INCR
	, EXTRA_LABEL.SATURATION_DECR, EXTRA_LABEL.SATURATION_INCR
	};

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] {
		  EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP
	};
	

	
	/**
	 * Each entry pairs a make and a listed model with the driver constant whose behaviour that
	 * model shares.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("VISIONxIP", "VISIONxIP 9851w", CAMERA_VISIONXIP_9852W)
			,	new CameraProviderInterface.CompatibleMakeModel("Asante", "Asante Voyager SmartBot", CAMERA_ASANTE_VOYAGER)
			,	new CameraProviderInterface.CompatibleMakeModel("Alinking", "Alinking N9071", CAMERA_ALC_SERIES)
			,	new CameraProviderInterface.CompatibleMakeModel("Alinking", "Alinking N3071", CAMERA_ALC_SERIES)
			,	new CameraProviderInterface.CompatibleMakeModel("Alinking", "Alinking N1072", CAMERA_ALC_SERIES)
			,	new CameraProviderInterface.CompatibleMakeModel("3SVision", "3svision N6071", CAMERA_TELCA_TC9751)
		};
	}

	
	/**
	 * Registers a category and model with this driver's CAPABILITIES value, which is passed
	 * through unchanged.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
	}
	
	/**
	 * A non-null _is marks a live MJPEG connection that getBitmap reuses across calls; lostFocus
	 * clears it together with _s.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	boolean m_bUseMjpeg;
	/**
	 * Boundary taken from the headers of the current connection and replaced each time a
	 * connection is opened.
	 */
	byte[] endMarker;

	/**
	 * -1 means not yet loaded; updateCustomState checks only m_iContrast to decide whether the
	 * three values are present.
	 */
	int m_iContrast = -1;
	int m_iBrightness = -1;
	int m_iSaturation = -1;

	
	public CameraAlinkingAlcSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(2, 2);
		
		// MJPEG is tried first, and getBitmap clears the flag when opening or first reading the
		// stream fails.
		m_bUseMjpeg = true;
	}


	@Override
	public String getRtspPlaybackUrl() {
		// The default path is kept unless the RTSP property listing mentions "h264"; for such a
		// listing the result is root + "/cam1/h264-1", and a failed request (null) leaves
		// "/cam1/mpeg4".
		String strPath = "/cam1/mpeg4";

		String strUrl = m_strUrlRoot+"/param.cgi?action=list&group=Properties.RTSP";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) {
			if (strHtml.contains("h264"))
				strPath = "/cam1/h264-1";
		}
		
		return m_strUrlRoot + strPath;
	}

	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;


		bmp = getLastFrameFromAudioFfmpeg();
		if (bmp == null) {
			if (bIsVisible && m_bUseMjpeg) {
				// Recorded before opening, so a stream that yields nothing on its first read can
				// be told apart from one that dropped after working.
				boolean bNewConn = _is == null;
				if (_is == null) {
					String strUrl = m_strUrlRoot+String.format(URL_PATH_MJPEG, getUsername(), getPassword());
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					} catch (Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
						// Disabling MJPEG here leaves _is null, so this call returns null and the
						// next call takes the snapshot branch.
						m_bUseMjpeg = false;
					}
				}
				
				if (_is != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try {
						bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception e) {
						Log.d(TAG, "read mjpeg frame failed", e);
					}
					// Closing after a failed read or an interrupt makes the next visible call open
					// a fresh connection.
					if (bmp == null || Thread.currentThread().isInterrupted())
						lostFocus();


					// a fresh mjpeg connection that yields nothing falls back to single images
					if (bNewConn && bmp == null) {
						// With the flag cleared, the recursive call goes to the snapshot branch,
						// so the recursion goes only one level deep.
						m_bUseMjpeg = false;
						if (!Thread.currentThread().isInterrupted())
							bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
					
				}
			} else {
				// Reached when the view is hidden or MJPEG is disabled; any open stream is closed
				// first, so hidden views hold no connection.
				lostFocus();
				String strUrl = m_strUrlRoot+String.format(URL_PATH_IMAGE, getUsername(), getPassword());
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		}
		
		return bmp;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean gotoHomePosition() {
		// Home is addressed by preset name rather than by number.
		String strUrl = m_strUrlRoot+"/ptz.cgi?gotoserverpresetname=Home";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// Callers count presets from 1 and the camera from 0, so preset 1 sends
		// gotoserverpresetno=0.
		String strUrl = m_strUrlRoot+"/ptz.cgi?gotoserverpresetno="+(iPreset-1);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	
	@Override
	public boolean setPreset(int iPreset) {
		// Same 1-based to 0-based shift as gotoPreset: preset 3 stores as setserverpresetno=2.
		String strUrl = m_strUrlRoot+"/ptzconfig.cgi?setserverpresetno="+(iPreset-1);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bResult = false;
		String strUrl = null;
			
		// Directions other than the four listed leave strUrl null, so no request is sent and false
		// is returned.
		switch (pan) {
		case Left: strUrl = m_strUrlRoot+"/ptz.cgi?move=left"; break;
		case Right: strUrl = m_strUrlRoot+"/ptz.cgi?move=right"; break;
		case Up: strUrl = m_strUrlRoot+"/ptz.cgi?move=up"; break;
		case Down: strUrl = m_strUrlRoot+"/ptz.cgi?move=down"; break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = strHtml != null;
		}
		return bResult;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bResult = false;
		String strUrl = null;

		switch (dir) {
		// Each press sends a relative zoom step of 10 in the chosen direction.
		case IN: strUrl = m_strUrlRoot+"/ptz.cgi?rzoom=10"; break;
		case OUT: strUrl = m_strUrlRoot+"/ptz.cgi?rzoom=-10"; break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = strHtml != null;
		}
		return bResult;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		String strUrl;
		// Asante models rewrite event E0, with Enabled set to yes or no; the other models switch
		// aux channel 1 on or off.
		if (CAMERA_ASANTE_VOYAGER.equals(getProvider().getCameraMakeModel())) {
			strUrl = m_strUrlRoot +
				"/param.cgi?action=update&group=Event.E0&Event.E0.Name=Trigger&Event.E0.Type=T"
				+"&Event.E0.Enabled="+(bOn?"yes":"no")+"&Event.E0.SWInput=IO5:H"
				+"&Event.E0.Actions.A0.Type=N&Event.E0.Actions.A0.Protocol=HW&Event.E0.Actions.A0.Output=1&Event.E0.Actions.A0.Duration="+(1000*48)+"&";
		} else 
			strUrl = m_strUrlRoot+"/ptz.cgi?aux="+(bOn?"on":"off")+"&auxchannel=1";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}



	
	@Override
	public AudioStub createAudio() {
		// The audio object is also asked to retrieve video, alongside the audio.
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(this, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		return audio;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] extraList = null; 
		// Only PATROL_OPTIONS has a submenu; every other label yields null.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			extraList = g_extraLabelsPatrol;
		}
		return extraList;
	}

	
	// reads the quoted value of key="value" from the parameter listing
	public static String getConfigValue(String strConfig, String strKey) {
		// For a listing containing Brightness="60" and key "Brightness", the text between
		// Brightness=" and the next quote, "60", is returned.
		String strValue = StringUtils.getValueBetween(strConfig, strKey + "=\"", "\"");
		return strValue;
	}

	
	/**
	 * Queries the sensor group only while m_iContrast is -1; each value falls back to the 50
	 * passed to toint. A failed request leaves -1, returns false, and is retried on the next
	 * press.
	 */
	public boolean updateCustomState() {
		if (m_iContrast == -1) {
			String strUrl = m_strUrlRoot+"/param.cgi?action=list&group=ImageSource.I0.Sensor.*";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				String strBrightness = getConfigValue(strHtml, "Brightness");
				m_iBrightness = StringUtils.toint(strBrightness, 50);
				m_iContrast = StringUtils.toint(getConfigValue(strHtml, "Contrast"), 50);
				m_iSaturation = StringUtils.toint(getConfigValue(strHtml, "Saturation"), 50);
			}
			if (m_iContrast == -1)
				return false;
		}
		return true;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel) {
		boolean bResult = false;
		String strUrl = null;
		
		switch (extraLabel) {
		// Sensor values move in steps of 10 clamped to 10..90: brightness 15 decreased gives
		// max(10, 5) = 10, and 85 increased gives min(90, 95) = 90. The cached value changes
		// before the update request is sent.
		case BRIGHTNESS_DECR: 					if (updateCustomState()) {
												m_iBrightness = Math.max(10, m_iBrightness-10);
												strUrl = m_strUrlRoot+"/param.cgi?action=update&ImageSource.I0.Sensor.Brightness="+m_iBrightness;
											}else return bResult; break;
		case BRIGHTNESS_INCR:					if (updateCustomState()) {
												m_iBrightness = Math.min(90, m_iBrightness+10);
												strUrl = m_strUrlRoot+"/param.cgi?action=update&ImageSource.I0.Sensor.Brightness="+m_iBrightness;
											}else return bResult; break;

		case CONTRAST_DECR:						if (updateCustomState()) {
												m_iContrast = Math.max(10, m_iContrast-10);
												strUrl = m_strUrlRoot+"/param.cgi?action=update&ImageSource.I0.Sensor.Contrast="+m_iContrast;
											}else return bResult; break;
		case CONTRAST_INCR:						if (updateCustomState()) {
												m_iContrast = Math.min(90, m_iContrast+10);
												strUrl = m_strUrlRoot+"/param.cgi?action=update&ImageSource.I0.Sensor.Contrast="+m_iContrast;
											}else return bResult; break;

		case SATURATION_DECR:					if (updateCustomState()) {
												m_iSaturation = Math.max(10, m_iSaturation-10);
												strUrl = m_strUrlRoot+"/param.cgi?action=update&ImageSource.I0.Sensor.Saturation="+m_iSaturation;
											}else return bResult; break;
		case SATURATION_INCR:					if (updateCustomState()) {
												m_iSaturation = Math.min(90, m_iSaturation+10);
												strUrl = m_strUrlRoot+"/param.cgi?action=update&ImageSource.I0.Sensor.Saturation="+m_iSaturation;
											}else return bResult; break;
											
		// Focus is adjusted with relative steps of 10, and no cached state is involved.
		case FOCUS_DECR: strUrl = m_strUrlRoot+"/ptz.cgi?rfocus=-10"; break;
		case FOCUS_INCR: strUrl = m_strUrlRoot+"/ptz.cgi?rfocus=10"; break;

		// PATROL and STOP write the same tour T0 settings and differ only in Active=yes or no.
		case PATROL: strUrl = m_strUrlRoot+"/param.cgi?action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=yes&PTZ.Tour.T0.Speed=14"; break;
		case STOP: strUrl = m_strUrlRoot+"/param.cgi?action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=no&PTZ.Tour.T0.Speed=14"; break;
		}
		// Labels without a case leave strUrl null, so the method returns false without a request.
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = strHtml != null;
		}
		return bResult;
	}
	
}
