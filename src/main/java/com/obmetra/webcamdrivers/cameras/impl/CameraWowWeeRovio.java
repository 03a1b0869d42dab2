/*
 * Drives a networked camera over HTTP. Frames come from the ffmpeg-backed audio object when it has
 * one. Otherwise getBitmap fetches a single JPEG snapshot when not visible, or reads from a
 * persistent MJPEG stream when visible. The stream's socket, input stream and end marker live in
 * fields across getBitmap calls and are released by lostFocus. Movement, presets, zoom, the light
 * relay and day/night buttons each send one GET command with a 15-second timeout. The RTSP
 * playback URL uses a port reported by the device, which the provider's single "RTSP" port
 * override can replace.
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
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraWowWeeRovio extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {
	static final String URL_PATH_MJPEG = "/GetData.cgi";
	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	/**
	 * Exposes one port override, named "RTSP", which getRtspPlaybackUrl reads back through
	 * getPortOverrides.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public int getPortOverrideCount() {
			return 1;
		}	
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
	static final int CAPABILITIES = 21263;
	
	public static final String CAMERA_MAKE_MODEL = "WowWee Rovio";
	
	
	public CameraWowWeeRovio(CameraProviderInterface clazz, String strUrlRoot, String strUsername, String strPassword) {
		super(clazz, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Stream state shared by getBitmap and lostFocus; a non-null _s means an MJPEG connection is
	 * open, and _is and endMarker belong to that connection.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, boolean bIsVisible) {
		// A frame from the audio/ffmpeg path takes priority; the HTTP paths run only when it
		// returns null.
		Bitmap bm = getLastFrameFromAudioFfmpeg();
		if (bm == null) {
			// When not visible, any open stream is closed and one snapshot is fetched, so no
			// connection is held in the background.
			if (bIsVisible == false) {
				lostFocus();
				String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			} else {
				// The connection is opened lazily and reused by later calls; if opening fails, _s
				// stays null, this call returns null and the next visible call retries.
				if (_s == null) {
					String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);	
						_is = _s.getInputStream();
						List<Header> lstHeaders = _s.getResponseHeadersMap();
						// The frame boundary comes from the response headers, with
						// END_MARKER_BINARY as the fallback.
						endMarker = CameraUtils.getEndMarkerFromHeaders(lstHeaders, END_MARKER_BINARY);
					}
					catch (Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
			
				if (_s != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					
					try {
						bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception e) {
						Log.d(TAG, "read mjpeg frame failed", e);
					}
					
					// A failed read or an interrupted thread resets the stream, so the next
					// visible call reconnects instead of reading a broken stream.
					if (bm == null || Thread.currentThread().isInterrupted()) {
						lostFocus();
					}
				}
			}
		}	
		return bm;
	}
	
	/**
	 * Closes the stream, then the socket, and nulls both, so repeated calls do no harm; endMarker
	 * is left alone and is overwritten on reconnect.
	 */
	public void lostFocus() {
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s);_s = null;
	}	
	
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=13";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15 * 1000);	
		return true;		
	}
	
	public boolean gotoPreset(int iPreset) {
		// Preset 2 sends 13, preset 3 sends 11, and any other value, including 1, sends 12.
		int iValue = 12;
		if (iPreset == 2)
			iValue = 13;
		else if (iPreset == 3)
			iValue = 11;
		String strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=" + iValue;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);	
		return true;
	}
	
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;
		String strUrl = null;
		// Only the four listed directions build a URL; any other value leaves it null, so no
		// request is sent and false is returned.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=5&speed=5";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=6&speed=5";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=1&speed=5";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=2&speed=5";
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15 * 1000);	
			bRet = true;
		}
		return bRet;
	}
	
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet = false;
		String strUrl = null;
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=17&speed=2&angle=03";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=18&speed=2&angle=03";
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);	
			bRet = true;
		}
		return bRet;
	}

	public boolean setRelay(int relay, boolean bState) {
		// The relay index is ignored; bState alone selects LIGHT=1 or 0, and success means only
		// that a response body came back.
		String strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=19&LIGHT=" + (bState ? "1" : "0");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15 * 1000);	
		return strHtml != null;
	}		
	
	public String getRtspPlaybackUrl() {
		String strUrlGetUpnp = m_strUrlRoot + "/GetUPnP.cgi";
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrlGetUpnp, getUsername(), getPassword(), 15 * 1000);	
		// The port is read from the text between "RTSP_TCP = " and the next newline, with 554 as
		// the toint default; a parsed 0 also becomes 554. For example, "RTSP_TCP = 8554\n" gives
		// 8554, unless a positive override such as "9000" is set, which then wins.
		int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strResponse, "RTSP_TCP = ", "\n"), 554);
		if (iRtspPort == 0)
			iRtspPort = 554;
		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		if (iPortOverride > 0)
			iRtspPort = iPortOverride;
		
		// The port and an optional TCP/UDP choice are applied to the /webcam URL first; only then
		// is it converted to an rtsp URL carrying the credentials.
		String strUrlPlayback = m_strUrlRoot + "/webcam";
		strUrlPlayback = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrlPlayback, iRtspPort);
		strUrlPlayback = CameraStubRtsp.convertHttpUrlToRtsp(strUrlPlayback, getUsername(), getPassword(), true, false);
		return strUrlPlayback;
	}
	
	
	public AudioStub createAudio() {
		String strUrlRecord = m_strUrlRoot + "/GetAudio.cgi";
		// setRetrieveVideo(true) asks the audio object to fetch video as well as sound.
		AudioRovioWowwee a = new AudioRovioWowwee(this, strUrlRecord, getUsername(), getPassword());
		a.setRetrieveVideo(true);
		return a;
	}
	
	/**
	 * Index 0 maps to day mode and index 1 to night mode; any other index is handled by
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {ExtraButtons.EXTRA_LABEL.DAY_MODE, ExtraButtons.EXTRA_LABEL.NIGHT_MODE};
	 
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bExecuted = false;
		String strUrl = null;
		// Both modes write to the same debug.cgi address with different values; success means a
		// non-null response.
		switch (extra) {
		case DAY_MODE:		
			strUrl = m_strUrlRoot + "/debug.cgi?action=write_i2c&address=0x14&value=0x38";
			break;
		case NIGHT_MODE:
			strUrl = m_strUrlRoot + "/debug.cgi?action=write_i2c&address=0x14&value=0x58";
			break;
		}
		
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);	
			bExecuted = strHtml != null;
		}
		return bExecuted;		
	}

	/**
	 * Returning true tells callers that visible and background getBitmap calls take different
	 * paths: the stream and the snapshot.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}	
}
