/*
 * Drives a video server over HTTP CGI requests. While the view is visible, getBitmap keeps one
 * MJPEG stream open and reads a frame per call; otherwise it fetches single JPEG snapshots. The
 * stream state (_is, _s, endMarker) is shared between getBitmap and lostFocus: lostFocus closes
 * it, and the next visible getBitmap call reopens it. Pan, zoom, focus, preset, home and relay
 * commands each build a control URL around getCamInstance() and report success when the text
 * request returns non-null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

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

public class CameraVivotekVs2403Server extends CameraInterface.Stub {
	public final static String CAMERA_MAKE_MODEL = "Vivotek VS2403 Video Server";
	static final int CAPABILITIES = 799;

    final static String TAG = CameraVivotekVs2403Server.class.getSimpleName();

	/**
	 * %1$s takes getCamInstance(): the snapshot URL puts it in the path (instance "2" gives
	 * "/cgi-bin/video2.jpg?size=2&quality=3"), while the stream URL passes it as the cam
	 * parameter.
	 */
	final static String URL_PATH_IMAGE = "/cgi-bin/video%1$s.jpg?size=2&quality=3";
	final static String URL_PATH_MJPEG = "/cgi-bin/video.jpg?cam=%1$s&quality=3&size=2";

	/**
	 * Null whenever no stream is open; getBitmap uses this to decide whether to connect.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;

	public static class CameraProvider
			extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Must enable HTTP Port on server (default is 22810)";
		}
	}

	public CameraVivotekVs2403Server(CameraProviderInterface bi, String strUrlRoot,
			String strUsername, String strPassword) {
		super(bi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
							boolean bIsVisible) {
		Bitmap bmOut = null;

		// Closing any stream left from the visible state first means snapshot polling never holds
		// an idle MJPEG connection open.
		if (!bIsVisible) {
			lostFocus();
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE, this.getCamInstance());

			int iScaleDown = super.getScaleState().getScaleDown(bIsVisible);
			bmOut = WebCamUtils.loadWebCamBitmapManual(strUrl,
					getUsername(),
					getPassword(),
					iScaleDown);
		} else {// visible
			// The connection is opened only once, and later visible calls read the next frame from
			// the same stream.
			if (_is == null) {
				String strUrl = m_strUrlRoot
						+ String.format(URL_PATH_MJPEG, this.getCamInstance());
				try {
					_s = WebCamUtils.createSocketResponse(strUrl,
							getUsername(),
							getPassword(),
							null,
							WebCamUtils.READ_TIMEOUT,
							null,
							true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// endMarker is taken from the stream's response headers, with END_MARKER as
					// the other argument, and is reused for every frame read from this connection.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
							END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// Clearing partial state keeps _is null, so the next visible call tries to
					// connect again.
					lostFocus();
				}
			}
			if (_is != null) {
				int iScaleDown = super.getScaleState().getScaleDown(bIsVisible);
				try {
					bmOut = WebCamUtils
							.readBitmapFromInputStreamMjpeg(_is,
									false,
									iScaleDown,
									endMarker,
									null, 0
									);
				} catch (Exception e) {
					// a failed read leaves bmOut null; the connection is closed below
				}
				// A missing frame or an interrupted thread drops the stream, so the next call
				// reconnects instead of reading from a broken one.
				if (bmOut == null
						|| Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		return bmOut;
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
		String strHtml = null;
		String strUrl = m_strUrlRoot
				+ String.format(
								"/cgi-bin/control.cgi?cam=%1$s&move=home",
								this.getCamInstance());
		// Uses a 15 second timeout, and any non-null response counts as success without the body
		// being checked.
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(),
				getPassword(),
				15 * 1000);
		return strHtml != null ? true : false;
	}

	String[] _presetNames;
	@Override
	public boolean gotoPreset(int iPreset) {
		String strPreset;
		// Names are fetched once and cached, but a null result stays null, so the fetch is tried
		// again on the next call.
		if (_presetNames == null) {
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot,
					getUsername(),
					getPassword(),
					CameraUtils.PRESETNAMES_TYPE.MAIN_VSPX);
		}
		// iPreset is 1-based, so preset 1 reads _presetNames[0]. A missing or empty name falls
		// back to the number, so preset 3 with an empty name sends recall=3.
		strPreset = (_presetNames == null) ? null : _presetNames[iPreset - 1];
		if (strPreset == null || strPreset.length() == 0) {
			strPreset = Integer.toString(iPreset);
		}

		String strHtml = null;
		String strUrl = m_strUrlRoot
				+ String.format(
								"/cgi-bin/recall.cgi?cam=%1$s&recall=%2$s",
								this.getCamInstance(),
								Uri.encode(strPreset));

		strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(),
				getPassword(),
				15 * 1000);
		return strHtml != null ? true : false;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bReturn = false;
		String strHtml = null;
		String strUrl = null;
		// Any direction not handled here leaves strUrl null, so the method returns false without
		// sending a request.
		switch (dir) {
		case Left:
			strUrl = m_strUrlRoot
					+ String.format(
									"/cgi-bin/control.cgi?cam=%1$s&move=left",
									this.getCamInstance());
			break;
		case Right:
			strUrl = m_strUrlRoot
					+ String.format(
									"/cgi-bin/control.cgi?cam=%1$s&move=right",
									this.getCamInstance());
			break;
		case Up:
			strUrl = m_strUrlRoot
					+ String.format(
									"/cgi-bin/control.cgi?cam=%1$s&move=up",
									this.getCamInstance());
			break;
		case Down:
			strUrl = m_strUrlRoot
					+ String.format(
									"/cgi-bin/control.cgi?cam=%1$s&move=down",
									this.getCamInstance());
			break;
		}

		if (strUrl != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(),
					getPassword(),
					15 * 1000/* milliseconds */);
			bReturn = strHtml != null ? true : false;
		}
		return bReturn;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bReturn = false;
		String strHtml = null;
		String strUrl = null;
		switch (dir) {
		// IN maps to the server's "tele" zoom and OUT to "wide".
		case IN:
			strUrl = m_strUrlRoot
					+ String.format(
									"/cgi-bin/control.cgi?cam=%1$s&zoom=tele",
									this.getCamInstance());
			break;
		case OUT:
			strUrl = m_strUrlRoot
					+ String.format(
									"/cgi-bin/control.cgi?cam=%1$s&zoom=wide",
									this.getCamInstance());
			break;
		}

		if (strUrl != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(),
					getPassword(),
					15 * 1000/* milliseconds */);
			bReturn = strHtml != null ? true : false;
		}
		return bReturn;
	}

	@Override
	public boolean setRelay(int which, boolean value) {
		String strHtml = null;
		String strUrl = null;
		// Builds "do<instance>=o" for true and "=c" for false, so instance 1 with true gives
		// "/cgi-bin/setdo.cgi?do1=o".
		strUrl = m_strUrlRoot
				+ "/cgi-bin/setdo.cgi?do"
				+ this.getCamInstance()
				+ "="
				+
				(value ? "o" : "c");
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(),
				getPassword(),
				15 * 1000/* milliseconds */);
		return strHtml != null ? true : false;
	}

	/**
	 * getExtraButtonLabel looks labels up by position in this array, so the order sets which index
	 * shows which button.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bReturn = false;
		String strHtml = null;
		String strUrl = null;
		// FOCUS_DECR sends focus=near and FOCUS_INCR sends focus=far. Any other label sends
		// nothing and returns false.
		switch (extra) {
		case FOCUS_DECR:
			strUrl = m_strUrlRoot
					+ String.format("/cgi-bin/control.cgi?cam=%1$s&focus=near",
							this.getCamInstance());
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot
					+ String.format("/cgi-bin/control.cgi?cam=%1$s&focus=far",
							this.getCamInstance());
			break;
		case AUTO_FOCUS:
			strUrl = m_strUrlRoot
					+ String.format("/cgi-bin/control.cgi?cam=%1$s&focus=auto",
							this.getCamInstance());
			break;
		default:
			break;
		}

		if (strUrl != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15 * 1000);
			bReturn = strHtml != null ? true : false;
		}
		return bReturn;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
