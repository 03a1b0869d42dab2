/*
 * Drives a camera that streams MJPEG over a connection kept open between frames, and that takes
 * pan, zoom, focus, patrol and stop commands as HTTP requests to a ptz CGI. getBitmap opens the
 * stream only when none is open, takes the frame end marker from the response headers, then reads
 * one frame per call from the same input stream. _s, _is and endMarker are set together on open
 * and cleared by lostFocus. getBitmap also calls lostFocus itself when the view is hidden, a read
 * fails or the thread is interrupted, so the next call reconnects. Each control method formats the
 * camera instance into a path, appends it to the URL root, and reports success when the request
 * returns any text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraFlexWatch1150 extends CameraInterface.Stub {
	public static final String CAMERA_FLEXWATCH_1150 = "FlexWatch 1150 Cam";
	public static final String CAMERA_FLEXWATCH_500A = "FlexWatch 500A";
	public static final String CAMERA_FLEXWATCH_117x = "FlexWatch 117x Cam";

	/**
	 * %1$s takes the camera instance string and %2$d the zero-based port index computed in
	 * getBitmap.
	 */
	static final String URL_PATH_MJPEG = "/cgi-bin/fwstream.cgi?ServerId=0&AppKey=0x331287e3&CameraId=%1$s&PortId=%2$d&PauseTime=1&BoundaryType=1&FwCgiVer=0x0001";

	static final int CAPABILITIES = 281;

	// open mjpeg stream, kept across getBitmap() calls
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	public CameraFlexWatch1150(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

	/**
	 * The order here fixes which extra button index maps to which action through
	 * getExtraButtonLabel; each label has its own case in extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP, };

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;

		// A null _s means no stream is open, either on the first call or after lostFocus.
		if (_s == null) {

			// The instance text is one-based, with 1 passed as the default to toint, so "3" gives
			// PortId 2 and the default gives PortId 0.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;

			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), iCamInstance);
			try {

				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null,
						true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);

			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}

		}

		if (_s != null) {

			// The scale-down exponent depends on visibility and is passed to the MJPEG reader for
			// this frame only.
			int iScaleDownPow2 = getScaleState().getScaleDown(bIsVisible);
			try {
				bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDownPow2, endMarker, null, 0);				
			} catch (Exception e) {
				Log.d(TAG, "read mjpeg frame failed", e);
			}
			
			// Closing here makes the next getBitmap call open a fresh connection instead of
			// reading again from a stream that failed or is no longer shown.
			if (!bIsVisible || bm == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}

		return (bm);
	}

	@Override
	public void lostFocus() {
		// Both fields are set to null so that getBitmap's null check reopens the stream on its
		// next call.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bSuccess;
		String strPath = null;

		// Each direction maps to its own ptzcmd code at speed 5; any direction without a case
		// leaves strPath null and the method returns false.
		switch (dir) {
		case Left:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=4&speed=5";
			break;

		case Right:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=6&speed=5";
			break;

		case Up:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=8&speed=5";
			break;

		case Down:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=2&speed=5";
			break;
		}

		if (strPath != null) {
			String strUrl = m_strUrlRoot + String.format(strPath, getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// The response body is ignored; any non-null text counts as success.
			bSuccess = (strHtml != null);
		} else
			bSuccess = false;

		return (bSuccess);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess;
		String strPath = null;

		switch (dir) {
		case IN:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=I&speed=5";
			break;

		case OUT:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=O&speed=5";
			break;

		}

		if (strPath != null) {
			String strUrl = m_strUrlRoot + String.format(strPath, getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = (strHtml != null);
		} else
			bSuccess = false;

		return (bSuccess);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		return (ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton));
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bSuccess;
		String strPath = null;

		// Labels without a case leave strPath null, so no request is sent and the method returns
		// false.
		switch (extra) {

		case PATROL:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=A&speed=5";
			break;

		case FOCUS_DECR:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=N&speed=5";
			break;

		case FOCUS_INCR:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=F&speed=5";
			break;

		case STOP:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=S&speed=5";
			break;
		}

		if (strPath != null) {
			String strUrl = m_strUrlRoot + String.format(strPath, getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = (strHtml != null);
		} else
			bSuccess = false;

		return (bSuccess);
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPorts) {
		return (canConnectPort(tcpPorts, -1, true, false, true));
	}

	/**
	 * Registers the category and model with this class's CAPABILITIES value.
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
