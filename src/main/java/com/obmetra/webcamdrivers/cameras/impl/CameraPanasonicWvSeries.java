/*
 * Driver for a family of network cameras that gets frames in one of three ways: an RTSP stream
 * carried over HTTP when a positive stream number is set, a kept-open MJPEG connection, or one
 * JPEG snapshot per call. getBitmap picks the way from state set by setBitOptions, setCamInstance
 * and earlier getBitmap calls. The MJPEG socket, stream and boundary marker live in fields that
 * lostFocus closes and clears. Presets, pan, zoom, focus, patrol modes, relay and motion alerts
 * each send a single /cgi-bin request and report success when response text comes back.
 * createAudio picks an audio client by the make/model string.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraPanasonicWvSeries extends CameraStubRtspManualOverHttp
{
	public static final String CAMERA_WV_NW964 = "Panasonic WV-NW964";
	public static final String CAMERA_WV_NS202 = "Panasonic WV-NS202";
	public static final String CAMERA_WV_SERIES = "Panasonic WV Series";
	public static final String CAMERA_PANASONIC_WV_SW155_175 = "Panasonic WV SW155/175";
	public static final String CAMERA_PANASONIC_WV_ST165 = "Panasonic WV-ST165";
	public static final String CAMERA_PANASONIC_WV_SW174 = "Panasonic WV SW174";
	public static final String CAMERA_PANASONIC_WV_SW559 = "Panasonic WV-SW559";
	public static final String CAMERA_PANASONIC_WV_SFV481 = "Panasonic WV-SFV481";
	public static final String CAMERA_PANASONIC_WV_SF138 = "Panasonic WV-SF138";
	public static final String CAMERA_PANASONIC_BB_SC384 = "Panasonic BB-SC384";
	public static final String CAMERA_PANASONIC_WV_SP305 = "Panasonic WV-SP305";
	public static final String CAMERA_DG_SC385 = "Panasonic DG-SC385";
	public static final String CAMERA_WV_SC385 = "Panasonic WV-SC385";
	/**
	 * Filled with the stream number string, so instance "1" gives "/MediaInput/h264/stream_1".
	 */
	static final String URL_PATH_RTSP = "/MediaInput/h264/stream_%1$s";
	public static final String CAMERA_PANASONIC_BL_VP104 = "Panasonic BL-VP104";
	public static final String CAMERA_PANASONIC_BL_VP101 = "Panasonic BL-VP101";
	public static final String CAMERA_PANASONIC_BL_VT164WU = "Panasonic BL-VT164";
	/**
	 * Fallback MJPEG path, used when the /cgi-bin/mjpeg path below fails; both take width then
	 * height.
	 */
	static final String URL_PATH_MJPEG = "/nphMotionJpeg?Resolution=%1$dx%2$d";
	static final String URL_PATH_MJPEG_2 = "/cgi-bin/mjpeg?resolution=%1$dx%2$d&&framerate=5";

	static final String URL_PATH_IMAGE = "/SnapshotJPEG?Resolution=%1$dx%2$d";
	static final int CAPABILITIES = 54047;

	/**
	 * Each entry pairs a make and model name with one of this class's make/model constants.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Panasonic",
						"Panasonic WV-SW158", CAMERA_PANASONIC_WV_SW155_175),
				new CameraProviderInterface.CompatibleMakeModel("Panasonic",
						"Panasonic WV-SFN130", CAMERA_PANASONIC_WV_SF138) };
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Shown to the user; the stream number entered here is what setCamInstance receives.
			return "Select g726 32kbps audio in camera's settings. Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	/**
	 * Open MJPEG stream and socket; both are null whenever no MJPEG connection is held, and
	 * getBitmap checks _s for that.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame boundary read from the MJPEG response headers, with END_MARKER passed as the default.
	 */
	byte[] endMarker;
	/**
	 * -1 means not yet measured, 1 uses the caller's screen size, 2 a fixed 640x480 and 3 a fixed
	 * 1280x960; MJPEG is tried only once it is 0 or more.
	 */
	int m_iCamUrlScale = -1;
	/**
	 * -1 means untried, 2 means the /cgi-bin/mjpeg path worked, 1 means the nphMotionJpeg path
	 * worked, and 0 means MJPEG failed so snapshots are used.
	 */
	int m_iUseMjpeg = -1;
	boolean _bUseRtsp = false;
	/**
	 * Stays -1 until adjustResolution first runs, then holds the size used by every later stream
	 * and snapshot request.
	 */
	int _iScreenWidth = -1;
	int _iScreenHeight = -1;

	public CameraPanasonicWvSeries(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
		_iRetryType = 2;
	}

	@Override
	public void setBitOptions(long bits) {
		super.setBitOptions(bits);

		final String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_PANASONIC_WV_SFV481.equals(strMakeModel)) {
			// always request 1280x960
			m_iCamUrlScale = 3;
		} else
			m_iCamUrlScale = isOptionSet(32L) ? 1 : -1;
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		// Non-numeric or empty input gives -1, so only a stream number of 1 or more turns on RTSP.
		final int iCamInstance = StringUtils.toint(strCamInstance, -1);
		_bUseRtsp = iCamInstance > 0 ? true : false;
	}

	@Override
	protected String getRtspHttpUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrl = m_strUrlRoot
				+ String.format(URL_PATH_RTSP, getCamInstance());
		return convertHttpUrlToRtspHttp(strUrl);
	}

	/**
	 * Latches a size on the first call only, so later screen size changes are ignored; with scale
	 * 1 and a first call of 800x600, every later request stays 800x600.
	 */
	public void adjustResolution(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		if (_iScreenWidth < 0) {
			switch (m_iCamUrlScale) {
			case 2:
				// fixed lower resolution
				_iScreenWidth = 640;
				_iScreenHeight = 480;
				break;
			case 3:
				_iScreenWidth = 1280;
				_iScreenHeight = 960;
				break;
			default:
				_iScreenWidth = iScreenWidth;
				_iScreenHeight = iScreenHeight;
				break;
			}
		}
	}

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
		Bitmap output = null;
		if (bIsVisible && _bUseRtsp) {
			adjustResolution(iScreenWidth, iScreenHeight, bIsVisible);
			output = super.getBitmap(_iScreenWidth, _iScreenHeight, bIsVisible);
		} else if (bIsVisible && m_iCamUrlScale >= 0 && m_iUseMjpeg != 0) {
			boolean bNewConn = false;

			if (_s == null) {
				bNewConn = true;
				// A previous value of 1 skips this path and goes straight to nphMotionJpeg.
				if (m_iUseMjpeg == -1 || m_iUseMjpeg == 2) {
					// try this method
					adjustResolution(iScreenWidth, iScreenHeight, bIsVisible);
					String strUrl = m_strUrlRoot
							+ String.format(URL_PATH_MJPEG_2, _iScreenWidth,
									_iScreenHeight);
					try {
						_s = WebCamUtils
								.createSocketResponse(strUrl, getUsername(),
										getPassword(), WebCamUtils
												.getFirefoxRequestHeader(),
										WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						final List<Header> headers = _s.getResponseHeadersMap();
						endMarker = com.obmetra.webcamdrivers.cameras.CameraUtils
								.getEndMarkerFromHeaders(headers, END_MARKER);

						m_iUseMjpeg = 2;
					} catch (Exception e) {
						// Clears _s as well, so the fallback path below runs even if the failure
						// came after the socket was assigned.
						lostFocus();
					}
				}

				if (_s == null) {
					adjustResolution(iScreenWidth, iScreenHeight, bIsVisible);
					String strUrl = m_strUrlRoot
							+ String.format(URL_PATH_MJPEG, _iScreenWidth,
									_iScreenHeight);
					try {
						_s = WebCamUtils
								.createSocketResponse(strUrl, getUsername(),
										getPassword(), WebCamUtils
												.getFirefoxRequestHeader(),
										WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						final List<Header> headers = _s.getResponseHeadersMap();
						endMarker = com.obmetra.webcamdrivers.cameras.CameraUtils
								.getEndMarkerFromHeaders(headers, END_MARKER);

						m_iUseMjpeg = 1;
					} catch (Exception e) {
						lostFocus();
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}

				// Both paths failed, so later calls take the snapshot branch.
				if (_s == null)
					m_iUseMjpeg = 0;
			}

			if (_s != null) {
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// Reads one frame, split on endMarker, reduced by the current scale-down
					// factor.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,
							false, iScaleDown, endMarker, null, 0);

					// reject a gray first frame on a new connection
					if (output != null && bNewConn
							&& CameraPanasonicBlKxSeries.isGray(output))
						output = null;
				} catch (Exception e) {
				}
				// Closing here makes the next call reconnect; m_iUseMjpeg is kept, so a dropped
				// stream reopens with the same path.
				if (output == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}

			// A new connection that gives no frame marks MJPEG as failed; the retry then takes the
			// snapshot branch, so the recursion goes one level deep.
			if (output == null && bNewConn) {
				m_iUseMjpeg = 0;

				// try again with other method
				if (!Thread.currentThread().isInterrupted())
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		} else {
			// Drops any open MJPEG connection before fetching snapshots.
			lostFocus();

			final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			if (m_iCamUrlScale < 0) {
				// test loading time for an image
				String strUrl = m_strUrlRoot
						+ String.format(URL_PATH_IMAGE, iScreenWidth,
								iScreenHeight);
				final long lTime = System.currentTimeMillis();
				output = WebCamUtils.loadWebCamBitmapManual(strUrl,
						getUsername(), getPassword(), iScaleDown);

				// A 5000 ms load picks 2 (640x480 from then on); 4000 ms or less picks 1.
				if (System.currentTimeMillis() - lTime > 4000)
					// use lower resolution
					m_iCamUrlScale = 2;
				else
					m_iCamUrlScale = 1;
			} else {
				adjustResolution(iScreenWidth, iScreenHeight, bIsVisible);
				String strUrl = m_strUrlRoot
						+ String.format(URL_PATH_IMAGE, _iScreenWidth,
								_iScreenHeight);

				output = WebCamUtils.loadWebCamBitmapManual(strUrl,
						getUsername(), getPassword(), iScaleDown);
			}
		}

		return output;
	}

	@Override
	public void lostFocus() {
		// Clearing both fields is what lets getBitmap start a fresh connection on its next call.
		super.lostFocus();

		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		// Home is sent as preset 0.
		String strUrl = m_strUrlRoot
				+ "/cgi-bin/camctrl?preset=0&Language=0";

		boolean output = false;
		final String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (text != null)
			output = true;
		return output;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot
				+ "/cgi-bin/camctrl?preset=" + iPreset + "&Language=0";

		boolean output = false;
		final String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (text != null)
			output = true;
		return output;
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/set_preposi?Language=0";
		// The displayed preset id is one less than the preset number, so preset 3 posts
		// preno=3&preposiid_display=2.
		String strPost = String
				.format("preno=%1$d&preposiid_display=%2$d&preposiid=++++++++++++++++&maskarea=&Language=0",
						iPreset, iPreset - 1);

		boolean output = false;
		final String text = WebCamUtils.postWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000, strPost);
		if (text != null)
			output = true;
		return output;
	}

	/**
	 * Each call sends one step of pan or tilt; a direction with no case here returns false without
	 * a request.
	 */
	@Override
	public boolean panKeyDown(final PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=-1&tilt=0&Language=0";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=1&tilt=0&Language=0";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=0&tilt=-1&Language=0";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=0&tilt=1&Language=0";
			break;
		}

		if (strUrl != null) {
			final String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
			else
				output = false;
		}
		return output;
	}

	/**
	 * Each call sends one zoom step of 2 in or out; any other value returns false.
	 */
	@Override
	public boolean zoomKeyDown(final CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/directctrl?zoom=2";
			break;
		case OUT:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/directctrl?zoom=-2";
			break;
		}

		if (strUrl != null) {
			final String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (text != null)
				output = true;
			else
				output = false;
		}
		return output;
	}

	@Override
	public boolean setRelay(final int iRelay, final boolean value) {
		// The URL is built from value alone: true sends almtrm=nc and false sends almtrm=no.
		String strUrl = m_strUrlRoot + "/cgi-bin/pioctrl?almtrm="
				+ (value ? "nc" : "no");

		boolean output = false;
		final String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (text != null)
			output = true;
		return output;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub output;
		// With RTSP the audio comes from the parent class's stream handling instead of a separate
		// HTTP audio URL.
		if (_bUseRtsp) {
			output = super.createAudio();
		} else {
			final String strMakeModel = getProvider().getCameraMakeModel();

			// These five models get separate playback and record URLs; the motion-alert switch in
			// extraButtonKeyDown uses the same group.
			if (CAMERA_PANASONIC_BL_VT164WU.equals(strMakeModel)
					|| CAMERA_PANASONIC_BB_SC384.equals(strMakeModel)
					|| CAMERA_PANASONIC_WV_SW174.equals(strMakeModel)
					|| CAMERA_PANASONIC_BL_VP101.equals(strMakeModel)
					|| CAMERA_PANASONIC_WV_SW559.equals(strMakeModel)) {
				String strUrlPlayback = m_strUrlRoot
						+ "/cgi-bin/audio?connect=start&protocol=http&mode=in";
				String strUrlRecord = m_strUrlRoot
						+ "/cgi-bin/audio_out?Language=0";
				output = new AudioPanasonicWvBlSeries(strUrlPlayback,
						strUrlRecord, getUsername(), getPassword(), 0);
				// Only these two models set the record chunk size to 2560 bytes.
				if (CAMERA_PANASONIC_WV_SW174.equals(strMakeModel)
						|| CAMERA_PANASONIC_WV_SW559.equals(strMakeModel))
					((AudioPanasonicWvBlSeries) output).setRecordBytes(2560);
			} else if (CAMERA_WV_NS202.equals(strMakeModel)
					|| CAMERA_PANASONIC_WV_SW155_175.equals(strMakeModel)
					|| CAMERA_PANASONIC_WV_ST165.equals(strMakeModel)
					|| CAMERA_PANASONIC_WV_SP305.equals(strMakeModel)
					|| CAMERA_WV_SC385.equals(strMakeModel)
					|| CAMERA_PANASONIC_WV_SF138.equals(strMakeModel)) {
				String strUrl = m_strUrlRoot
						+ "/cgi-bin/audio?connect=start&protocol=http&mode=in";
				output = new AudioPanasonicWvNpSeries(strUrl, getUsername(),
						getPassword(), 0);

				((AudioPanasonicWvNpSeries) output).setPackingAlignment(1);
			} else {
				String strUrl = m_strUrlRoot + "/nphAudio?Mode=Mixed";
				output = new AudioPanasonicWvNpSeries(strUrl, getUsername(),
						getPassword(), 0);
			}
		}

		return output;
	}

	/**
	 * Top-level extra buttons; PATROL_OPTIONS and MOTION_OPTIONS open the sub-lists that
	 * getExtraButtonList returns.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
			ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
			ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
			ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
			ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS, };

	static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = {
			ExtraButtons.EXTRA_LABEL.PATROL,
			ExtraButtons.EXTRA_LABEL.PAN_HORZ,
			ExtraButtons.EXTRA_LABEL.AUTO_TRACK,
			ExtraButtons.EXTRA_LABEL.STOP, };

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] output = null;

		// Labels other than the two option groups return null.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsPatrol;
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsMotion;
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;

		String strUrl = null;
		switch (extra) {
		case AUTO_FOCUS:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/camctrl?af=on";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/directctrl?focus=3";
			break;
		case FOCUS_DECR:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/directctrl?focus=-3";
			break;
		case PAN_HORZ:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/camctrl?atmode=atpan";
			break;
		case AUTO_TRACK:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/camctrl?atmode=attrack";
			break;
		case PATROL:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=seq";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=off";
			break;
		case MOTION_OFF:
		case MOTION_ON:
			// One branch handles both motion labels; bValue sends 1 for MOTION_ON and 0 for
			// MOTION_OFF.
			final boolean bValue = extra == ExtraButtons.EXTRA_LABEL.MOTION_ON;
			final String strMakeModel = getProvider().getCameraMakeModel();

			// The five models that share an audio client turn on mail alerts; every other model
			// switches the JPEG alarm.
			if (CAMERA_PANASONIC_BL_VT164WU.equals(strMakeModel)
					|| CAMERA_PANASONIC_BB_SC384.equals(strMakeModel)
					|| CAMERA_PANASONIC_WV_SW174.equals(strMakeModel)
					|| CAMERA_PANASONIC_BL_VP101.equals(strMakeModel)
					|| CAMERA_PANASONIC_WV_SW559.equals(strMakeModel)) {
				strUrl = m_strUrlRoot
						+ String
								.format("/cgi-bin/alarm_mail?mail=%1$s", bValue ? "1" : "0");
			} else {
				strUrl = m_strUrlRoot
						+ String
								.format("/cgi-bin/jpeg_alarm?cmd_alarm=%1$s", bValue ? "1" : "0");
			}
			break;
		}

		// Labels with no case leave strUrl null, so the call returns false without sending a
		// request.
		if (strUrl != null) {
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (strHtml != null)
				output = true;
			else
				output = false;
		}
		return output;
	}
}
