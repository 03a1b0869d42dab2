/*
 * Drives one network camera model family. Frames come first from a CameraStubMjpeg helper that
 * takes its URLs from this object, and otherwise from a video stream whose multipart blocks are
 * decoded one by one. Pan, zoom, focus, patrol, preset and relay commands are sent as
 * authenticated GET requests, and a non-null response counts as success. getBitmap keeps the
 * stream connection in _is and _s between calls, and lostFocus closes it so the next call opens a
 * new one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraAirliveBu3025 extends CameraStubMpeg4 implements CameraStubMjpeg.PathProvider {
	public static final String CAMERA_AIRLIVE_BC5010 = "AirLive BC-5010";
	public static final String CAMERA_AIRLIVE_BU3025 = "AirLive BU-3025";
	public static final String CAMERA_PLANET_ICA_HM227W = "Planet ICA-HM227W";
	public static final String CAMERA_COMTREND_VD21 = "Comtrend MB-21/MD-21/VD-21";
	public static final String CAMERA_COMTREND_VD21IRVF = "Comtrend VD-21IRVF";
	public static final String CAMERA_EDIMAX_PT31E= "Edimax PT-31E";
	public static final String CAMERA_LOGILINK_WC0008= "Logilink WC0008";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		/**
		 * Every model registered through this provider gets the same CAPABILITIES value.
		 */
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }
		public boolean isDvr() { return false; }

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Lower resolution/framerate if video/audio stutters. Reboot camera if audio fails.";
		}
	}

	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
										ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
										ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
										ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
										ExtraButtons.EXTRA_LABEL.PATROL,
										ExtraButtons.EXTRA_LABEL.STOP
										}; 

	/**
	 * Passed to each CameraProvider as its capability set.
	 */
	final static int CAPABILITIES = 37663; 

	final static String URL_PATH_MJPEG = "/cgi/mjpg/mjpeg.cgi";
	final static String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	final static String URL_PATH_VIDEO = "/cgi/mpeg/stream1.cgi";

	public CameraAirliveBu3025(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// The helper gets the same root and credentials, and it receives this object as its
		// PathProvider.
		setCodec(0, 0);

		_cameraStubMjpeg = new CameraStubMjpeg(provider, strUrlRoot, strUsername, strPassword);
		_cameraStubMjpeg.setPathProvider(this);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		if (!StringUtils.isEmpty(m_strCamInstance)) { 
			// The instance string is parsed with a default of 2, so only a value of 1 forces
			// video; "2", "abc" and an empty string leave _bForceH264 false.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
			if (iCamInstance == 1) {
				_bForceH264 = true;
			}
		}
	}

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}

	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because getBitmap picks its source by bIsVisible: a forced video stream applies
		// only to visible frames.
		return true;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		Bitmap bitmap = null;

		// Note that we treat MJPEG as the same stream as H.264, but we try and display the MJPEG stream first and revert
		// to the H.264 stream only if needed.
		if ( (!bIsVisible || (bIsVisible && !_bForceH264)) && (_bUseMjpeg == -1 || _bUseMjpeg == 1) ) {
			bitmap = _cameraStubMjpeg.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			// The first attempt fixes the choice: a frame sets _bUseMjpeg to 1, and a null sets it
			// to 0. Once set to 1, the MJPEG result is returned even when it is null. Once set to
			// 0, MJPEG is never tried again, because lostFocus does not reset the flag.
			if (_bUseMjpeg != -1) {
				return bitmap;
			} else if (bitmap != null) {
				_bUseMjpeg = 1;
				return bitmap;
			} else {
				_bUseMjpeg = 0;
			}
		}

		// This is taken before the connection opens, so a gray frame can be told apart on a fresh
		// stream and on a reused one.
		boolean bNewConn = (_is == null);

		if (_is==null) {
			// When option 32L is set, the stream is closed after every frame.
			if (isOptionSet(32L)) {
				_bDropConnectionEachFrame = true;
			}
            String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, 
														getUsername(), 
														getPassword(), 
														null, // postData
														WebCamUtils.READ_TIMEOUT, 
														null, // cancelThreadSocketCloser
														true // keepalive
														);
				_is = _s.getInputStream();
				
				List<Header> headers = _s.getResponseHeadersMap();
				// Blocks are split on a marker taken from the response headers, with
				// END_MARKER_BINARY as the fallback.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);

			} catch (Exception e) {
				// On failure, _is stays null and the method returns whatever bitmap it already
				// holds, which is null after a failed MJPEG attempt.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_is!=null) {
			try {
				ByteBuffer bbSrc = getVideoByteBuffer(327680);
				byte[] buf = bbSrc.array();

				Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();
				// Up to 50 boundary blocks are read. Blocks that fail to decode are skipped, and
				// so are gray frames on a fresh connection. If all 50 are gray, the last gray
				// bitmap is returned.
				for (int i=0, iMaxTries=50; i<iMaxTries && !WebCamUtils.isThreadCancelled(); i++) {
					int iLength = MjpegUtils.getNextBoundaryBlock(_is, endMarker, buf, 2097152, pBlockHeaders);
					// A negative length closes the connection and ends the call at once with null.
					if (iLength<0) {
						lostFocus();
						return null; // return immediately
					}

					bitmap = decodeVideoFrame(bbSrc, 0, iLength, iScreenWidth, iScreenHeight);
					if (bitmap!=null) {
						if (!Mpeg4Utils.isFfmpegGray(bitmap)) {
							break;
						}
						// On a reused connection, the first gray frame switches to drop-each-frame
						// mode and retries once on a fresh connection. That retry has bNewConn
						// true, so it cannot recurse again. Later gray frames on a reused
						// connection are returned as they are.
						if (!bNewConn) {
							if (!_bDropConnectionEachFrame) {
								_bDropConnectionEachFrame = true;
								lostFocus();
								if (!WebCamUtils.isThreadCancelled()) {
									return getBitmap(iScreenWidth, iScreenHeight, bIsVisible); // try again 
								}
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				// Any read or decode exception drops the connection below, so the next call
				// reconnects.
				Log.d(TAG, "read video frame failed", e);
				bitmap = null;
			}

			if (bitmap==null || Thread.currentThread().isInterrupted() || _bDropConnectionEachFrame /* flush data */) {
				lostFocus();
			}
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		// The MJPEG helper is closed as well. Nulling _is makes the next getBitmap open a new
		// stream.
		_cameraStubMjpeg.lostFocus();
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}

	@Override
	public void logout() {
		_cameraStubMjpeg.logout();
		super.logout();
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/setup.cgi?ptzgohome";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// A 15-second text request; any non-null body counts as success, as in the command methods
		// below.
		return text != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/setup.cgi?ptzpreset=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean setPreset(int iPreset) {
		// is the enable param actually used?
		String strUrl = m_strUrlRoot + String.format("/setup.cgi?ptzupdate=%1$d|ENABLE|1", iPreset);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;

		String strUrl = null;
		// The first value is horizontal and the second vertical; for example, Up sends 0,1.
		// Directions not listed return false without a request.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=-1,0";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=1,0";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=0,1";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=0,-1";
			break;
		default:
			return bRet;
		}

		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bRet = (text != null);

		return bRet;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet = false;

		String strUrl = null;
		String strMakeModel = getProvider().getCameraMakeModel();
		// the VD-21IRVF zooms by motor position, the other models by in/out commands
		if (CAMERA_COMTREND_VD21IRVF.equals(strMakeModel)) {
			String strUrlPos = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?getmotorcurpos";
			String strCurPos = WebCamUtils.loadWebCamTextManual(strUrlPos, getUsername(), getPassword(), 15000);
			// The position is the text before the first "|". A failed fetch or an unparsable value
			// gives -1, which returns false.
			int iCurPosOrig = StringUtils.toint(StringUtils.getValueBetween(strCurPos, null, "|"), -1);
			int iCurPos = iCurPosOrig;
			if (iCurPos<0) {
				return bRet; // return immediately
			}
			switch (dir) {
			case IN:
				iCurPos--;
				break;
			case OUT:
				iCurPos++;
				break;
			default:
				return bRet; // return immediately
			}

			iCurPos = Math.min(Math.max(iCurPos, 0), 6); // valid values are 0-6
			// No request is sent when clamping leaves the position unchanged, and the method then
			// returns false. At 0, IN gives -1, which clamps back to 0, so nothing is sent; at 3,
			// OUT sends movezoom=4.
			if (iCurPos!=iCurPosOrig) {
				strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?movezoom=" + iCurPos;
			}
		} else {
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/setup.cgi?ptzzoom=in";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/setup.cgi?ptzzoom=out";
				break;
			default:
				return bRet; 
			}
		}

		if (strUrl!=null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = (text != null);
		}

		return bRet;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// true sends setgpo=1 and false sends setgpo=0.
		String strUrl = m_strUrlRoot + "/setup.cgi?language=ie&setgpo=" + (value ? "1" : "0");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
	}

	@Override
	public AudioStub createAudio() {
		// Returns a new audio streamer on each call, set to the µ-law stream URL.
		String strUrlPlayback = m_strUrlRoot + "/cgi/audio/audio.cgi?type=uLaw";
		AudioStub audioStreamer = new AudioAirliveBu3025(strUrlPlayback, getUsername(), getPassword());
		return audioStreamer;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) { 
		// The button index is resolved against g_extraLabels, so the order of that array sets the
		// button order.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;

		String strUrl = null;
		String strMakeModel = getProvider().getCameraMakeModel();
		// the Comtrend VD-21IRVF has different URLs for these actions
		boolean bVariableFocus = (CAMERA_COMTREND_VD21IRVF.equals(strMakeModel));

		switch (extra) {
		case FOCUS_DECR:
			if (bVariableFocus) {
				strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?focusminus";
			} else {
				strUrl = m_strUrlRoot + "/setup.cgi?ptzfocus=near";
			}
			break;
		case AUTO_FOCUS:
			if (bVariableFocus) {
				strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?smartfocusscan";
			} else {
				strUrl = m_strUrlRoot + "/setup.cgi?ptzfocus=auto";
			}
			break;
		case FOCUS_INCR:
			if (bVariableFocus) {
				strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?focusplus";
			} else {
				strUrl = m_strUrlRoot + "/setup.cgi?ptzfocus=far";
			}
			break;
		case PATROL: // start autopan
			// Patrol start and stop use the same URLs on every model.
			strUrl = m_strUrlRoot + "/setup.cgi?ptzpatrol=start";
			break;
		case STOP: // stop autopan
			strUrl = m_strUrlRoot + "/setup.cgi?ptzpatrol=stop";
			break;
		default:
			return bRet; // return immediately
		}

		if (strUrl!=null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = (strHtml != null);
		}

		return bRet;
	}

	CameraStubMjpeg _cameraStubMjpeg;
	/**
	 * Set by the first MJPEG attempt in getBitmap and never reset.
	 */
	int _bUseMjpeg = -1; // -1=not yet set, 0=no, 1=yes
	boolean _bForceH264;

	/**
	 * Once true, getBitmap closes the stream after each frame. Nothing in this class sets it back
	 * to false.
	 */
	boolean _bDropConnectionEachFrame; 
	InputStream _is;
	byte endMarker[]; 
	WebCamUtils.CreateSocketResponse _s;
}
