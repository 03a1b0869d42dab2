/*
 * Drives a camera that offers JPEG snapshots, an MJPEG stream, PTZ and relay commands over HTTP
 * GET, plus RTSP audio through an ffmpeg-based audio object. getBitmap first tries the last frame
 * from that audio pipeline. Only when there is none does it fall back to HTTP: a one-off snapshot
 * when hidden, or a persistent MJPEG connection held in _s and _is when visible. Pan, tilt and
 * zoom each start with a relative move command on key down and end with a shared stop=1 request on
 * key up.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraLorexLNxSeries extends CameraInterface.Stub {

	public static final String CAMERA_LOREX_LNX = "Lorex LNx Ip Cams";
	public static final String CAMERA_MERIT_H264_D1 = "Merit Lilin H.264 D1 Camera";

	static final int CAPABILITIES = 21261;

	static final String URL_PATH_IMAGE  = "/snapshot";
	static final String URL_PATH_MJPEG = "/getimage";
	
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	/**
	 * Lists one more make and model that this driver also serves.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{new CameraProviderInterface.CompatibleMakeModel("Merit LILIN", "Merit Lilin IPR", "Merit Lilin H.264 D1 Camera") };
	}

	
	public CameraLorexLNxSeries ( CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword ) {
		super ( prov, strUrlRoot, strUsername, strPassword );
	}
	
	/**
	 * Returns true because hidden and visible views fetch differently here, by snapshot versus
	 * stream.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}


	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output;
		String strUrl;
		int iScaleDown;

		output = getLastFrameFromAudioFfmpeg();

		if (output == null) {
			
			// lostFocus runs first, so a stream left open by an earlier visible call is closed
			// before the snapshot request.
			if (!bIsVisible) {
				lostFocus();

				// background: single snapshot instead of keeping the stream open
				strUrl = m_strUrlRoot + URL_PATH_IMAGE;
				iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			} else {
				if (_s == null) {
					strUrl = m_strUrlRoot + URL_PATH_MJPEG;
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();
						// The boundary comes from the response headers, with END_MARKER passed as
						// the default.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					} catch (Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
					}
					
				}
				
				if (_is != null) {
					iScaleDown = getScaleState().getScaleDown(bIsVisible);

					try {
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception e) {
						output = null;
					}

					// Visibility is not checked here because hidden calls always take the snapshot
					// branch above.
					if ((output == null) || (Thread.currentThread().isInterrupted())) {
						lostFocus();
					}
				}
				
			}
		}
			
		return output;
	}

	@Override
	public void lostFocus() {

		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}

	/**
	 * The preset number is sent unchanged in the query; success means only that a non-null
	 * response came back.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl;
		String strText;

		strUrl = m_strUrlRoot + "/ptzpreset?goto_preset=" + Integer.toString(iPreset);
		strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

		return (strText != null);
	}

	/**
	 * Moves by a relative step of plus or minus 2, for example Left sends /control?rpan=-2. Any
	 * other direction leaves strUrl null and returns false without sending a request.
	 */
	public boolean panKeyDown(PanDirection direction) {
		boolean output;
		String strUrl;
		String strText;

		output = false;
		strUrl = null;

		switch (direction) {
		case Right:
			strUrl = m_strUrlRoot + "/control?rpan=2";
			break;
		case Left:
			strUrl = m_strUrlRoot + "/control?rpan=-2";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/control?rtilt=2";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/control?rtilt=-2";
			break;
		}
		
		if (strUrl != null) {
			strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			output = (strText != null);
		}
		
		return output;
	}

	/**
	 * Ignores the direction, so every key-up sends the same stop=1, and it uses loadWebCamText
	 * rather than the Manual variant used by the move commands.
	 */
	public boolean panKeyUp(PanDirection direction) {
		String strUrl = m_strUrlRoot + "/control?stop=1";
		String strText = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
		return (strText != null);
	}

	/**
	 * IN maps to rzoom=-1 and OUT to rzoom=1, and any other value sends nothing and returns false.
	 */
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {

		boolean output;
		String strUrl;
		String strText;

		output = false;
		strUrl = null;

		switch (zoom) {
		case IN:
			strUrl = m_strUrlRoot + "/control?rzoom=-1";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/control?rzoom=1";
			break;
		}

		if (strUrl != null) {
			strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			output = (strText != null);
		}

		return output;
	}

	/**
	 * Sends the same stop=1 request as panKeyUp, whichever zoom key was released.
	 */
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		String strUrl = m_strUrlRoot + "/control?stop=1";
		String strText = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
		return (strText != null);
	}

	/**
	 * Always drives relay1, whatever iRelay is, writing 1 for on and 0 for off.
	 */
	public boolean setRelay(int iRelay, boolean bOn) {
		String strUrl;
		String strText;
		
		strUrl = m_strUrlRoot + "/setio?relay1=" + ((bOn) ? "1" : "0");
		strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

		return (strText != null);
	}
	
	/**
	 * Playback comes from /rtsph264480p and talk-back goes to /sendaudio. setRetrieveVideo(true)
	 * asks the audio object to retrieve video too, which is the source getBitmap tries before
	 * HTTP.
	 */
	@Override public AudioStub createAudio() {

		AudioRtspFfmpeg output;
		String strUrlPlayback;
		String strUrlRecord;
		
		strUrlPlayback = m_strUrlRoot + "/rtsph264480p";
		strUrlRecord = m_strUrlRoot + "/sendaudio";
		
		output = new AudioMeritLilin(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		
		output.setRetrieveVideo(true);
		
		return output;
	}
	
}
