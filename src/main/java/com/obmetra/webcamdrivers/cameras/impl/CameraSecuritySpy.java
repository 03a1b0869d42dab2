/*
 * Serves frames and controls for cameras reached through a SecuritySpy server over HTTP. getBitmap
 * fetches one still image when bIsVisible is false. When it is true, getBitmap keeps one MJPEG
 * connection open in _s and _is across calls and reads one frame per call. lostFocus closes that
 * connection, so the next visible call opens a new one. The pan, preset, home and motion-mode
 * actions each send a single GET and report success when the response text is non-null.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraSecuritySpy extends CameraInterface.Stub
{
	static final int CAPABILITIES = 4127;
	/**
	 * The still and stream paths pass the same arguments: camera instance for %1$s, then width and
	 * height for %2$d and %3$d.
	 */
	static final String URL_PATH_IMAGE = "/++image?cameraNum=%1$s&width=%2$d&height=%3$d";
	static final String URL_PATH_MJPEG = "/++video?cameraNum=%1$s&width=%2$d&height=%3$d";
	public static final String CAMERA_MAKE_MODEL = "SecuritySpy";
	static final String TAG = CameraSecuritySpy.class.getSimpleName();
	// default MJPEG boundary, replaced by the one from the response headers if present
	static final byte[] END_MARKER = "--ss".getBytes();
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {ExtraButtons.EXTRA_LABEL.MOTION_OFF, ExtraButtons.EXTRA_LABEL.MOTION_ON};

	/**
	 * A non-null _is means a stream is open. getBitmap and lostFocus share it, and lostFocus
	 * resets it to null.
	 */
	InputStream _is;
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;

	public CameraSecuritySpy(CameraProviderInterface cameraProviderInterface, String strUrlRoot,
		String strUsername, String strPassword)
	{
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		// Closes any open stream first, so no MJPEG connection is held while a still image is
		// loaded.
		if (!bIsVisible) {
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), iScreenWidth, iScreenHeight);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(),
				iScaleDown);
		} else {
			// Connects only when no stream is open. Later visible calls reuse _is and read the
			// next frame from it.
			if (_is == null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), iScreenWidth, iScreenHeight);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// Takes the boundary from the response headers, or END_MARKER when none is
					// found.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch(Exception e) {
					// On failure this call returns null and the next visible call tries to connect
					// again.
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// An exception while reading leaves output null, which triggers the teardown
					// below.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch(Exception e) {}
				// A missing frame or an interrupted thread drops the stream, so the following call
				// reconnects instead of reading a broken stream.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		return output;
	}

	public void lostFocus()
	{
		CloseUtils.close(_is);
		// Setting these to null is what lets getBitmap tell that it must reconnect.
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + String.format("/++ptz/command?cameraNum=%1$s&command=7", getCamInstance());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strHtml != null;
		return output;
	}

	public boolean gotoPreset(int iPreset)
	{
		// The code is built before formatting, as 11 + iPreset; for example, preset 3 gives
		// command=14.
		String strUrl = m_strUrlRoot + String.format("/++ptz/command?cameraNum=%1$s&command=" + (11 + iPreset), getCamInstance());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strHtml != null;
		return output;
	}

	public boolean panKeyDown(PanDirection panDirection)
	{
		boolean output = false;
		String strUrl = null;

		// Left, Right, Up and Down map to commands 1 to 4. Any other direction leaves strUrl null,
		// so no request is sent and false is returned.
		switch(panDirection) {
			case Left:
				// The %1$s placeholder stays in these strings until the String.format call below
				// fills in the camera instance.
				strUrl = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=1";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=2";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=3";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=4";
				break;
		}

		if (strUrl != null) {
			// downCmdStart and downCmdEnd wrap the request, and the request's outcome is passed to
			// downCmdEnd.
			downCmdStart();
			strUrl = String.format(strUrl, getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			output = strHtml != null;
			downCmdEnd(output);
		}
		return output;
	}

	public boolean panKeyUp(PanDirection panDirection)
	{
		// upCmdStart(200) runs before the stop request is sent, whatever the direction.
		upCmdStart(200);

		// command 99 stops the movement
		String strUrl = m_strUrlRoot + String.format("/++ptz/command?cameraNum=%1$s&command=99", getCamInstance());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		boolean output = strHtml != null;
		return output;
	}

	public AudioStub createAudio()
	{
		String strUrlPlayback = m_strUrlRoot + "/++audio?cameraNum=" + getCamInstance();
		// With no record URL, the audio object gets only a playback address.
		String strUrlRecord = null;
		AudioStub output = new AudioAxisSeries(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		return output;
	}

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		boolean output = false;
		String strHtml = null;
		String strUrl = null;
		// Labels other than the two motion modes leave strUrl null and return false without a
		// request.
		switch(extraLabel) {
			case MOTION_OFF:
				strUrl = m_strUrlRoot + String.format("/++ssControlPassiveMode?cameraNum=%1$s", getCamInstance());
				break;
			case MOTION_ON:
				strUrl = m_strUrlRoot + String.format("/++ssControlActiveMode?cameraNum=%1$s", getCamInstance());
				break;
		}
		if (strUrl != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		return output;
	}

	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// Matches getBitmap, which takes a still-image path for background calls and a streaming
		// path for visible ones.
		return true;
	}
}
