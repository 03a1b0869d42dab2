/*
 * Fetches frames from an EvoCam web server. It first takes the latest frame from the ffmpeg
 * player, which plays an HLS playlist when audio is active. Otherwise it reads one JPEG per call
 * from a persistent MJPEG HTTP stream. Two MJPEG paths are probed in order, and the first one that
 * yields a frame is remembered for later calls.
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

import java.io.InputStream;
import java.util.List;

public class CameraEvoCam extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {
	public static final String CAMERA_MAKE_MODEL = "EvoCam";
	final static String TAG = CameraEvoCam.class.getSimpleName();

	static final int CAPABILITIES = 4113;

	// fallback boundary when the response headers don't provide one
	static final byte[] END_MARKER = "--v".getBytes();

	static final String URL_PATH_MJPEG = "/%1$s/video.cgi";
	static final String URL_PATH_MJPEG2 = "/%1$s/stream.mjpg";

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	/**
	 * Index of the working MJPEG path: 0 for video.cgi, 1 for stream.mjpg, -1 while none has
	 * worked.
	 */
	int _iPathIndex = -1;

	public CameraEvoCam(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword) {
		super(parent, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Opens the stream only when no connection is held, and takes the multipart boundary from the
	 * response headers or falls back to "--v". It then reads a single frame from the kept-open
	 * stream. The connection is dropped when the view is hidden, no frame arrives or the thread is
	 * interrupted, so the next call reconnects.
	 */
	public Bitmap internalGetBitmap(int iMjpegPath, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;

		if (_s == null) {
			String strUrlPathMjpeg;

			if (iMjpegPath == 0)
				strUrlPathMjpeg = URL_PATH_MJPEG;
			else
				strUrlPathMjpeg = URL_PATH_MJPEG2;

			String strUrl = m_strUrlRoot + String.format(strUrlPathMjpeg, getCamInstance());

			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,
						WebCamUtils.READ_TIMEOUT, null, true);

				_is = _s.getInputStream();

				List<Header> responseHeaders = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(responseHeaders, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s != null) {
			int iSampleSize = getScaleState().getScaleDown(bIsVisible);

			try {
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iSampleSize, endMarker, null, 0);
			} catch (Exception e) {
				Log.d(TAG, "read mjpeg frame failed", e);
			}
		}

		if (!bIsVisible || bitmap == null || Thread.currentThread().isInterrupted())
			lostFocus();

		return bitmap;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();

		if (bitmap == null) {
			// While no path has worked, every call probes both paths again. A failed probe has
			// already closed its connection inside internalGetBitmap.
			if (_iPathIndex == -1) {
				for (int i = 0; i < 2 && !WebCamUtils.isThreadCancelled(); ++i) {
					bitmap = internalGetBitmap(i, iScreenWidth, iScreenHeight, bIsVisible);
					if (bitmap != null) {
						_iPathIndex = i;
						return bitmap;
					}
				}
			}

			if (_iPathIndex < 0) {
				bitmap = null;
			} else {
				bitmap = internalGetBitmap(_iPathIndex, iScreenWidth, iScreenHeight, bIsVisible);
			}
		}

		return bitmap;
	}

	@Override
	public String getRtspPlaybackUrl() {
		// The camera instance fills the first path segment, the same way as in the MJPEG paths.
		String strUrl = m_strUrlRoot + String.format("/%1$s/playlist.m3u8", getCamInstance());
		return strUrl;
	}

	@Override
	public AudioStub createAudio() {
		AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
		// Asking the player for video makes getLastFrameFromAudioFfmpeg a frame source for
		// getBitmap while audio plays.
		audioFfmpeg.setRetrieveVideo(true);
		return audioFfmpeg;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strMakeModel) {
			super(strCategory, strMakeModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "You need a recent version of EvoCam that supports iPhone or HTML5 streaming enabled.";
		}
	}
}
