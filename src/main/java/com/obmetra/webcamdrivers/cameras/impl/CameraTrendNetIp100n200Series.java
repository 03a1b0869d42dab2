/*
 * Drives a family of network cameras that share one CGI interface. When the view is visible it
 * streams MJPEG frames, and otherwise it fetches single JPEG snapshots. Pan/tilt moves, presets,
 * relays, IR light, motion detection and patrol are sent as form posts. getBitmap resolves the
 * real URL root once, following a 302 redirect, and caches it in _strRealUrlRoot, which every
 * control method prefixes to its path. The open stream (_s, _is, endMarker) is kept between
 * getBitmap calls and released by lostFocus. The nested CameraProvider registers the driver with
 * CAPABILITIES.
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

public class CameraTrendNetIp100n200Series extends CameraInterface.Stub {

	public static final String
	CAMERA_TRENDNET_100_200_400	= "TRENDnet TV-IP100/200/400 Series"			;

	public static final String
	CAMERA_TRENDNET_501     	= "TRENDnet TV-IP501"							;
	
	public static final String
	CAMERA_TRENDNET_600			= "TRENDnet TV-IP600W"							;

	public static final String
	CAMERA_TRENDNET_TVIP651		= "TRENDnet TV-IP551/651"						;

	public static final String
	CAMERA_TRENDNET_TVIP751		= "TRENDnet TV-IP751"							;

	public static final String
	CAMERA_TRENDNET_TVIP851		= "TRENDnet TV-IP851"							;

	public static final String
	CAMERA_SPARKLAN_370			= "SparkLan CAS-370"							;

	public static final String
	CAMERA_REPOTEC_370			= "Repotec RP-VP370"							;

	public static final String
	CAMERA_AIRLINK_250			= "Airlink AIC250 Series"						;

	public static final String
	CAMERA_DLINK_5009L   		= "DLink DCS-5009L"								;

	public static final String
	CAMERA_DLINK_5030L   		= "DLink DCS-5030L"								;

	public static final String
	CAMERA_DLINK_930     		= "DLink DCS-930"								;

	public static final String
	CAMERA_DLINK_932     		= "DLink DCS-932"								;

	public static final String
	CAMERA_DLINK_DCS50X0 		= "DLink DCS-50x0"								;

	public static final String
	CAMERA_MARMITEK_ROBOCAM8	= "Marmitek IP RoboCam 8"						;

	/**
	 * Maps other brands' models onto one of the model names above, so each listed model gets that
	 * constant's driver settings; for example, the DCS-5010/5020/5025 use CAMERA_DLINK_DCS50X0 and
	 * so move in 5-degree steps in panKeyDown.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {

		return new CameraProviderInterface.CompatibleMakeModel[] {

			new CameraProviderInterface.CompatibleMakeModel(
					"Pearl",
					"Pearl PE5808-1120",
					CAMERA_REPOTEC_370),

			new CameraProviderInterface.CompatibleMakeModel(
					"Keebox",
					"Keebox IPC1000WI",
					CAMERA_REPOTEC_370),

			new CameraProviderInterface.CompatibleMakeModel(
					"DLink",
					"DLink DCS-5020",
					CAMERA_DLINK_DCS50X0),

			new CameraProviderInterface.CompatibleMakeModel(
					"DLink",
					"DLink DCS-5010",
					CAMERA_DLINK_DCS50X0),

			new CameraProviderInterface.CompatibleMakeModel(
					"DLink",
					"DLink DCS-933",
					CAMERA_DLINK_932),

			new CameraProviderInterface.CompatibleMakeModel(
					"DLink",
					"DLink DCS-5025",
					CAMERA_DLINK_DCS50X0),
						
		};

	}

	static final String
	URL_PATH_MJPEG1		= "/MJPEG.CGI";

	static final String
	URL_PATH_MJPEG2		= "/VIDEO.CGI";

	static final String
	URL_PATH_IMAGE		= "/IMAGE.JPG";


	/**
	 * Default multipart boundary, passed to CameraUtils.getEndMarkerFromHeaders as the fallback
	 * when the response headers are not used.
	 */
	static final byte[] END_MARKER = "--vid".getBytes();


	public CameraTrendNetIp100n200Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Null until the first getBitmap call resolves it; it stays null, and is retried, while
	 * redirect resolution returns null, and once set it is never recomputed.
	 */
	String _strRealUrlRoot;

	/**
	 * m_bUseMjpeg and _iMjpegMethod form a small state machine: stream from MJPEG.CGI, drop to
	 * snapshots if a new stream yields no frame, and after a good snapshot retry streaming once
	 * with VIDEO.CGI.
	 */
	boolean m_bUseMjpeg = true;
	int _iMjpegMethod = 1;

	/**
	 * _is and _s describe the same open stream and are set and cleared together; endMarker is
	 * rewritten on each new connection.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

	byte[] endMarker;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);

		if (_strRealUrlRoot != null) {

			if (bIsVisible && m_bUseMjpeg) {
				
				// Only a failure on a connection opened in this call triggers the snapshot
				// fallback; a failing established stream is just closed and reopened on the next
				// call.
				boolean bNewConn = false;
				
				if (_s == null) {
					bNewConn = true;
					String strUrl = _strRealUrlRoot + (_iMjpegMethod == 1 ? URL_PATH_MJPEG1 : URL_PATH_MJPEG2);
					try {
						_s = WebCamUtils.createSocketResponse(strUrl,
								getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,
								null, true);
						_is = _s.getInputStream();

						List<Header> headers = _s.getResponseHeadersMap();
						// The boundary taken from the headers must be read before any frame, since
						// the frame reader splits the stream on it.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					} catch (Exception ex) {
						// If createSocketResponse throws, _s stays null, the read is skipped and
						// output stays null, which leads to the fallback below.
						Log.d(TAG, "create mjpeg connection failed", ex);
					}
				}
				
				if (_s != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try {
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception ex) {
						Log.d(TAG, "read mjpeg frame failed", ex);
					}
					// Closing here makes the next call open a fresh connection instead of reading
					// from a broken or interrupted stream.
					if (output == null || Thread.currentThread().isInterrupted())
						lostFocus();
				}
				
				// a fresh mjpeg connection gave no frame, fall back to single snapshots
				if (bNewConn && output == null && !Thread.currentThread().isInterrupted()) {
					// With m_bUseMjpeg false the recursive call takes the snapshot branch, so the
					// recursion is at most one level deep.
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
				
			} else {
				// Closes any stream left open, so a hidden view or snapshot mode holds no MJPEG
				// connection.
				lostFocus();
				String strUrl = _strRealUrlRoot + URL_PATH_IMAGE;
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

				// snapshots work, so retry mjpeg with the alternate path
				if (output != null && !m_bUseMjpeg && _iMjpegMethod == 1) {
					// Trace: method 1 fails on a new stream, the snapshot succeeds, so streaming
					// resumes with VIDEO.CGI; if that also fails, _iMjpegMethod is 2 and this
					// branch no longer fires, leaving snapshot mode for the rest of this instance.
					m_bUseMjpeg = true;
					_iMjpegMethod = 2;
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

	@Override
	public boolean gotoHomePosition() {
		// Home is preset position 0 on the same endpoint as gotoPreset.
		String strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
		String strPost = "PanTiltPresetPositionMove=0";
		// The response is not checked; true is returned whatever the camera replies.
		WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		return true;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
		String strPost = "PanTiltPresetPositionMove=" + iPreset;
		WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		return true;
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = _strRealUrlRoot + "/setControlPanTilt";
		// %1$d is used twice, so preset 3 gives "SetCurrentPosition=3&SetName=3", naming the
		// preset after its number.
		String strPost = String.format("SetCurrentPosition=%1$d&SetName=%1$d",
				iPreset);
		WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;

		int iMoveDegree = 1;

		String strMakeModel = getProvider().getCameraMakeModel();

		// These models move 5 degrees per key press; every other make/model moves 1 degree.
		if (CAMERA_DLINK_DCS50X0.equals(strMakeModel) ||
				CAMERA_TRENDNET_TVIP651.equals(strMakeModel) ||
				CAMERA_DLINK_5009L.equals(strMakeModel))
			iMoveDegree = 5;

		String strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
		String strPostText = null;

		// PanTiltSingleMove codes are Up 1, Left 3, Right 5, Down 7, and both degree fields get
		// the same step; any other PanDirection leaves strPostText null, so no request is sent and
		// false is returned.
		switch (pan) {
		case Up:
			strPostText = String.format(
					"PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=1",
					iMoveDegree, 
					iMoveDegree);
			break;
		case Down:
			strPostText = String.format(
					"PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=7",
					iMoveDegree, 
					iMoveDegree);
			break;
		case Left:
			strPostText = String.format(
					"PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=3",
					iMoveDegree, 
					iMoveDegree);
			break;
		case Right:
			strPostText = String.format(
					"PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=5",
					iMoveDegree, 
					iMoveDegree);
			break;
		}

		if (strPostText != null) {
			WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
			output = true;
		}

		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {

		// value true posts "Trigger1=1", false posts "Trigger1=0".
		String strPostText =
				"Trigger1=" + (value ? 1 : 0)
				;

		String strUrl = _strRealUrlRoot + "/IOCONTROL.CGI";
		String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);

		// Success means only that postWebCamTextManual returned response text rather than null.
		return text != null ? true : false; 
	}


	@Override
	public AudioStub createAudio() {
		String strAudioUrl = _strRealUrlRoot + "/audio.cgi";	
		// Audio is built on the resolved root, so it needs getBitmap to have set _strRealUrlRoot.
		AudioWavePcm output = new AudioWavePcm(strAudioUrl, getUsername(), getPassword());
		return output;
	}

	/**
	 * Top-level extra buttons; each label opens a sub-list chosen in getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
	};

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsTrigger = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
		ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
	};

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
	};

	/**
	 * Capability flags handed to the CameraProvider superclass constructor.
	 */
	static final int CAPABILITIES = 37391;



	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// A label that matches none of the four option groups gives null.
		ExtraButtons.EXTRA_LABEL[] output = null;

		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsPatrol;
		else if (ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsTrigger;
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsLight;
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsMotion;

		return output;
	}

	/**
	 * Set to true only after the first LIGHT_ON or LIGHT_OFF has posted manual day/night mode, so
	 * later light presses on this instance skip that extra request.
	 */
	boolean _bSetDayNightManual;
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;

		String strPostText = null;
		String strUrl = null;

		switch (extra) {
		// Both motion labels share one request, differing only in MotionDetectionEnable 1 or 0.
		case MOTION_OFF:
		case MOTION_ON:
			strUrl = _strRealUrlRoot + "/setSystemMotion";
			strPostText = String.format("MotionDetectionEnable=%1$d&ConfigSystemMotion=Save",
					extra == ExtraButtons.EXTRA_LABEL.MOTION_ON ? 1 : 0);
			break;

		case TRIGGER_OFF:
			// The trigger buttons drive Trigger2, while setRelay drives Trigger1.
			strUrl = _strRealUrlRoot + "/IOCONTROL.CGI";
			strPostText = "Trigger2=0";
			break;

		case TRIGGER_ON:
			strUrl = _strRealUrlRoot + "/IOCONTROL.CGI";
			strPostText = "Trigger2=1";
			break;

		case LIGHT_OFF:
		case LIGHT_ON:

			// switch day/night to manual once so the IR led can be controlled
			if (!_bSetDayNightManual) {
				strUrl = _strRealUrlRoot + "/setDayNightMode";
				strPostText = "ReplySuccessPage=night.htm&ReplyErrorPage=errrnght.htm&DayNightMode=1&ConfigDayNightMode=Save";
				// This post is sent at once, before the IR LED request that the shared post at the
				// end of the method sends.
				WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
				_bSetDayNightManual = true;
			}
			
			strUrl = _strRealUrlRoot + "/nightmodecontrol.cgi";
			strPostText = "IRLed=" + (extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? "1" : "0");
			break;
			
		case LIGHT_AUTO:
			// DayNightMode=0 here, against 1 for the manual mode set before LED control.
			strUrl = _strRealUrlRoot + "/setDayNightMode";
			strPostText = "ReplySuccessPage=night.htm&ReplyErrorPage=errrnght.htm&DayNightMode=0&ConfigDayNightMode=Save";
			break;

		case PATROL:
			strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
			// Swing mode 2 starts patrol, and STOP sends mode 0 to the same endpoint.
			strPostText = "PanTiltSwingMode=2";
			break;

		case STOP:
			strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
			strPostText = "PanTiltSwingMode=0";
			break;
		}

		// Labels not handled in the switch leave strPostText null, so nothing is posted and false
		// is returned.
		if (strPostText != null) {
			WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Registers this driver for a category and model and supplies the shared CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Might require admin account for audio and ptz control.";
		}

	}

}
