/*
 * Drives a family of network cameras that share one CGI interface, covering snapshot and MJPEG
 * URLs, pan and tilt, zoom, focus, presets, a relay, brightness and contrast, light, motion
 * arming, patrol and audio. Each operation first resolves the reachable URL root through
 * setupRealUrlRootIfNeeded. It then builds a request from that root, a CGI path and one of two
 * credential postfixes, and sends it through WebCamUtils with a 15 second timeout. On its first
 * call, getBitmap may replace both postfixes with a plain marker, which changes every URL built
 * after it. The constructor sets _iZoomType from the provider's make-model string, and that value
 * steers the zoom and light commands.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

//= CLASS DEFINITION =
public class CameraVstarcamH6837V2FoscamClone extends CameraStubMjpeg
{
	//= CONSTANTS =
	static final String URL_PATH_IMAGE = "/snapshot.cgi?";
	/**
	 * Both path constants end in ? or & so that a credential postfix can be appended directly
	 * after them; the stream path already carries rate=3 before the postfix.
	 */
	static final String URL_PATH_MJPEG = "/videostream.cgi?rate=3&";	
	/**
	 * Passed unchanged to the provider stub by CameraProvider's constructor.
	 */
	static final int CAPABILITIES = 54031;

	/**
	 * The constructor compares the provider's make-model against some of these names to choose a
	 * zoom command set, and getCompatibleMakeModels points other models at them.
	 */
	public static final String CAMERA_VSTARCAM_T_SERIES = "Vstarcam T Series";
	public static final String CAMERA_WANSCAM_HW0021 = "Wanscam HW0021";
	public static final String CAMERA_WANSCAM_JW0008 = "Wanscam JW0008";
	public static final String CAMERA_SUNEYES_T_SERIES_VGA = "SunEyes T Series (vga)";
	public static final String CAMERA_WANSCAM_JW0004 = "Wanscam JW0004";
	public static final String CAMERA_WANSCAM_HW0025 = "Wanscam HW0025";
	public static final String CAMERA_WANSCAM_AJC2WA_C118 = "Wanscam AJ-C2WA-C118";
	public static final String CAMERA_SMARTEYE_NCB541WC = "SmartEye NCB-541WC";
	public static final String CAMERA_IPCC_7210W = "IPCC-7210W";
	public static final String CAMERA_WANSVIEW_NCL610W = "Wansview NCL610W";
	public static final String CAMERA_ZILINK_DH42S = "ZiLink DH42S";
	public static final String CAMERA_EASYN_T7588_HD = "EasyN T7588 HD";
	public static final String CAMERA_MAGINON_SUPRA_IPC_10AC = "Maginon Supra IPC-10AC";
	
	/**
	 * Top-level extra buttons, looked up by index in getExtraButtonLabel; the three *_OPTIONS
	 * entries open the sub-lists that getExtraButtonList returns.
	 */
	static final ExtraButtons.EXTRA_LABEL [] g_extraLabels = new ExtraButtons.EXTRA_LABEL [] { 
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR, ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
	};

	/**
	 * Patrol sub-list: PAN_HORZ and PAN_VERT start a patrol and record its command, and STOP ends
	 * whichever of the two was started last.
	 */
	static final ExtraButtons.EXTRA_LABEL [] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL [] {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP,
	};

	/**
	 * Registers the model with the fixed CAPABILITIES value and supplies a hint about image
	 * quality that is shown for this driver.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "If image is broken up, select prefer quality over speed in More Options.";
		}
	}

	//= MEMBERS =
	static final String TAG = CameraVstarcamH6837V2FoscamClone.class.getSimpleName();
	/**
	 * Stays null until setupRealUrlRootIfNeeded obtains a non-null root, and every request URL is
	 * built from it.
	 */
	String _strRealUrlRoot; // http302Redirect support
	/**
	 * Field initializers run after the super constructor returns, so the encoded credentials are
	 * already available here; strPostfix1 serves snapshot, stream, audio and camera-parameter
	 * reads, while strPostfix2 serves control commands and get_params.
	 */
	String strPostfix1 = String.format("user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
	String strPostfix2 = String.format("loginuse=%1$s&loginpas=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
	/**
	 * Set once in the constructor to a value from 0 to 3, and read by zoomKeyDown, zoomKeyUp and
	 * the light buttons.
	 */
	int _iZoomType;
	/**
	 * Both values stay -1 until updateCustomState loads them, and m_iContrast alone serves as the
	 * marker that they are loaded.
	 */
	int m_iBrightness = -1;
	int m_iContrast = -1;
	/**
	 * Set before the login check runs, so the check is made at most once per object even when the
	 * request fails.
	 */
	boolean _bCheckedEncodedUserPass;
	int _iAudioType = -1;  // -1 = not checked yet, 0 = ffmpeg on videostream.asf, 1 = separate playback & record streams

	// Extra buttons
	int _iLastPatrolCmd = -1;

	//= CONSTRUCTION =
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// Each entry maps a make and model to one of the model constants above, so those cameras
		// are handled under that constant's name.
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("TPE Cam", "TPE T6-5688WIP", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("SIEPEM", "SIEPEM S5030M", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("Loosafe", "Loosafe LS-IP808", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("Eye Sight", "Eye Sight ES-IP609IW", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("Eye Sight", "Eye Sight ES-IP9xx", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("KindSecurity", "KindSecurity HW0025", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("Hvcam", "Hvcam HV-72QIC", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("twCams", "twCams I3xxTW", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("Wanscam", "Wanscam HW0028", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("Sricam", "Sricam HD 720p H.264", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam QF100", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER VA033K", CAMERA_WANSCAM_HW0025),
			new CameraProviderInterface.CompatibleMakeModel("Ducki", "Ducki MIPC2-T", CAMERA_VSTARCAM_T_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("Sricam", "Sricam AP001", CAMERA_VSTARCAM_T_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("Sunluxy", "Sunluxy SL-C701", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("KaiCong", "KaiCong Sip 1602", CAMERA_WANSVIEW_NCL610W),
			new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview NCL616W", CAMERA_WANSVIEW_NCL610W),
			new CameraProviderInterface.CompatibleMakeModel("Neewer", "Neewer V100", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam C7816 (alt)", CAMERA_VSTARCAM_T_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("Wanscam", "Wanscam JW0003", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("GQD", "GQD QGS IPC029", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("Heden", "Heden CAMHP6IPWE", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-02", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("Conceptronic", "Conceptronic CIPCAMPTIWL v2", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("ATZ Tech", "ATZ IHV02P", CAMERA_EASYN_T7588_HD),
			new CameraProviderInterface.CompatibleMakeModel("Coolead", "Coolead L610WS", CAMERA_VSTARCAM_T_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("Digoo", "Digoo BB-M2", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("SkyCam", "SkyCam T-Series", CAMERA_VSTARCAM_T_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("KeeKoon", "KeeKoon KK005", CAMERA_ZILINK_DH42S),
			new CameraProviderInterface.CompatibleMakeModel("ROCAM", "ROCAM IUK 5 A1", CAMERA_WANSCAM_JW0004),
			new CameraProviderInterface.CompatibleMakeModel("Wanscam", "Wanscam HW0036", CAMERA_WANSCAM_HW0025),
		};
	}

	/**
	 * Passes the connection settings to the base class, then maps the provider's make-model string
	 * to _iZoomType: three named models get 1, two others get 2 and 3, and any other string gets
	 * 0.
	 */
	public CameraVstarcamH6837V2FoscamClone(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		String strMakeModel = cameraProvider.getCameraMakeModel();
		// zoom type selects the zoom/focus command set per model
		if (CAMERA_WANSCAM_HW0025.equals(strMakeModel)
			|| CAMERA_IPCC_7210W.equals(strMakeModel)
			|| CAMERA_MAGINON_SUPRA_IPC_10AC.equals(strMakeModel)
			)
		{ _iZoomType = 1; } // camera_control.cgi param=17/18 with inverted direction
		else if (CAMERA_ZILINK_DH42S.equals(strMakeModel))
		{ _iZoomType = 2; } // decoder_control.cgi command=93/127
		else if (CAMERA_EASYN_T7588_HD.equals(strMakeModel))
		{ _iZoomType = 3; } // decoder_control.cgi command=17/18, stop with command=15
		else
		{ _iZoomType = 0; } // camera_control.cgi param=17/18
	}

	// NOTES:
		// MJPEG: http://ip:port/videostream.cgi?rate=3
		// JPEG: http://ip:port/snapshot.cgi?
		// Config: http://ip:port/get_params.cgi -- format= key=value

	//= OVERRIDABLE INHERITED OPERATIONS =

	void setupRealUrlRootIfNeeded()
	{
		// Resolution is attempted again on every call while the result stays null, so an
		// unreachable root is retried on the next request; once a non-null root is found it is
		// kept for the life of the object.
		if (_strRealUrlRoot == null)
		{ _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot); }
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		setupRealUrlRootIfNeeded();
		// Returns null rather than a URL when no root could be resolved; otherwise the result has
		// the form root/snapshot.cgi?user=..&pwd=.. , or root/snapshot.cgi?value=1 after the login
		// check has swapped the postfix.
		return (_strRealUrlRoot != null) ? _strRealUrlRoot + URL_PATH_IMAGE + strPostfix1: null;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		setupRealUrlRootIfNeeded();
		// Built the same way as the snapshot URL, with the same null result when the root is
		// unresolved.
		String strUrl = (_strRealUrlRoot != null) ? _strRealUrlRoot + URL_PATH_MJPEG + strPostfix1: null;
		return strUrl;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		if (!_bCheckedEncodedUserPass)
		{
			_bCheckedEncodedUserPass = true;
			setupRealUrlRootIfNeeded();
			// Fetches the login page once and compares the user name the camera reports with the
			// configured one.
			String strUrl = _strRealUrlRoot + "/login.cgi";
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// The name is read between var loginuser=" and the next quote. If the page lacks that
			// marker the result is null and nothing changes; if the name differs, both postfixes
			// become value=1, so later snapshot, stream and control URLs no longer carry the user
			// and password as query fields.
			String strEncodedUsername = StringUtils.getValueBetween(strText, "var loginuser=\"", "\"");
			// login name reported by the camera differs from the configured one
			if (strEncodedUsername != null && (!StringUtils.equals(strEncodedUsername, getUsername())))
			{ strPostfix1 = "value=1"; strPostfix2 = "value=1"; }
		}
		// Delegated only after the possible postfix swap, so even the first frame is requested
		// with the updated URL.
		return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	}

	@Override
	public boolean gotoHomePosition()
	{
		setupRealUrlRootIfNeeded();
		// Command 25 moves the camera to its home position.
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=25";
		strUrl += "&onestep=0&" + strPostfix2;

		// Success means only that some response arrived; its content is not checked.
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return strText != null;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		setupRealUrlRootIfNeeded();
		// Each preset slot uses two codes, odd codes from 31 for going to a preset and even codes
		// from 30 for storing one: preset 1 gives 31 and preset 4 gives (3*2)+31 = 37.
		int iCommand = ((iPreset - 1) * 2) + 31;

		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
		strUrl += "&onestep=0&" + strPostfix2;
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strText != null;
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		setupRealUrlRootIfNeeded();
		// Preset 1 stores with 30 and preset 4 with (3*2)+30 = 36, one below the matching go-to
		// code.
		int iCommand = ((iPreset - 1) * 2) + 30;

		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
		strUrl += "&onestep=0&" + strPostfix2;
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strText != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		setupRealUrlRootIfNeeded();
		boolean output = false;
		String strUrl = null;
		// Movement starts with 0 for up, 2 for down, 4 for left and 6 for right; panKeyUp sends
		// the next code to stop.
		switch (pan)
		{
		case Left: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=4"; break;
		case Up: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=0"; break;
		case Right: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=6"; break;
		case Down: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=2"; break;
		}
		if (strUrl != null)
		{
			strUrl += "&onestep=0&" + strPostfix2;
			// The response is ignored, so the method returns true whenever the direction mapped to
			// a command; a direction not listed leaves strUrl null and returns false.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		return (output);
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		setupRealUrlRootIfNeeded();
		boolean output = false;
		String strUrl = null;
		switch (pan)
		{
		// Each stop code is the matching start code plus one, for example left starts with 4 and
		// stops with 5.
		case Left: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=5"; break;
		case Up: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1"; break;
		case Right: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=7"; break;
		case Down: strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=3"; break;
		}
		if (strUrl != null)
		{
			strUrl += "&onestep=0&" + strPostfix2;
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		return (output);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		setupRealUrlRootIfNeeded();
		boolean output = false;
		String strUrl = null;
		// Type 3 zooms with decoder commands 17 in and 18 out; zoomKeyUp stops it with command 15.
		if (_iZoomType == 3) // EasyN
		{
			switch (dir)
			{
			case IN: strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=17&onestep=0", strPostfix2); break;
			case OUT: strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=18&onestep=0", strPostfix2); break;
			}
		}
		else if (_iZoomType == 2) // ZiLink
		{
			switch (dir)
			{
			// Type 2 sends a single step (onestep=1) with commands 93 and 127, and zoomKeyUp sends
			// nothing for this type.
			case IN: strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=93&onestep=1", strPostfix2); break;
			case OUT: strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=127&onestep=1", strPostfix2); break;
			}
		}
		else
		{
			// For type 1 the direction is flipped first, so IN sends param 17 and OUT sends param
			// 18.
			if (_iZoomType == 1)
			{ dir = CameraUtils.invertZoom(dir); }

			switch (dir)
			{
			// Value 1 starts the motion and zoomKeyUp sends the same param with value 0: type 0 IN
			// sends param=18&value=1 on press and param=18&value=0 on release.
			case IN: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=18&value=%2$d", this.strPostfix2, 1); break;
			case OUT: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=17&value=%2$d", this.strPostfix2, 1); break;
			}
		}
		if (strUrl != null)
		{
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strText != null)
			{ output = true; }
		}
		return (output);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		setupRealUrlRootIfNeeded();
		boolean output = false;
		String strUrl = null;
		// Type 3 stops with command 15 whatever the direction.
		if (_iZoomType == 3) // EasyN
		{ strUrl = _strRealUrlRoot + String.format("/decoder_control.cgi?%1$s&command=15&onestep=0", strPostfix2); }
		else if (_iZoomType == 2) // ZiLink (zoom doesn't use up at all)
		{ }
		else
		{
			if (_iZoomType == 1)
			{ dir = CameraUtils.invertZoom(dir); }

			switch (dir)
			{
			case IN: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=18&value=%2$d", this.strPostfix2, 0); break;
			case OUT: strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=17&value=%2$d", this.strPostfix2, 0); break;
			}
		}
		// For type 2, strUrl stays null, so no request is sent and the result is false.
		if (strUrl != null)
		{
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strText != null)
			{ output = true; }
		}
		return (output);
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		setupRealUrlRootIfNeeded();
		// Command 94 switches on and 95 switches off; unlike the other commands, success here
		// requires a response body that starts with "ok".
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + (value ? "94" : "95");
		strUrl += "&onestep=0&" + strPostfix2;
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strText != null && strText.startsWith("ok"));
	}

	@Override
	public AudioStub createAudio()
	{
		AudioStub output = null;
		setupRealUrlRootIfNeeded();

		String strUrl = _strRealUrlRoot + "/videostream.asf?" + strPostfix1;

		// The audio type is probed only once, and it is set to 0 before the probe so the probe is
		// not repeated.
		if (_iAudioType == -1)
		{
			_iAudioType = 0;

			// Only a 404 on videostream.asf selects separate streams (type 1); any other status,
			// including a failed request, keeps the asf stream (type 0).
			int iResponseCode = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
			if (iResponseCode == 404) // file not found
			{ _iAudioType = 1; }
		}

		if (_iAudioType == 0) // ffmpeg on asf stream
		{
			// The decoder reads the combined asf URL, with video retrieval turned on.
			output = new AudioFfmpeg(strUrl, getUsername(), getPassword());
			((AudioFfmpeg)output).setRetrieveVideo(true);
		}
		else if (_iAudioType == 1) // separate playback / record streams
		{
			// Playback listens on audiostream.cgi with streamid=2, and recording goes through
			// livestream.cgi with streamid=3, audio=0 and an empty filename.
			String strUrlPlayback = _strRealUrlRoot + "/audiostream.cgi?streamid=2&" + strPostfix1; // For playback
			String strUrlRecord = _strRealUrlRoot + "/livestream.cgi?" + strPostfix1 + "&streamid=3&audio=0&filename=";

			output = new AudioVstarcamH6837V2FoscamClone(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		}

		return (output);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{ return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex); }

	/**
	 * Matches the label text of the three option buttons to their sub-lists, and returns null for
	 * any other label.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL [] output = null;
		
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
		{ output = g_extraLabelsPatrol; }
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
		{ output = ExtraButtons.g_extraLabelsMotion; }
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
		{ output = ExtraButtons.g_extraLabelsLight; }
		
		return output;
	}

	/**
	 * Loads brightness and contrast from get_camera_params.cgi only while m_iContrast is -1,
	 * reading the text after vbright= and vcontrast= up to the next semicolon. The values are then
	 * cached, so later brightness and contrast presses adjust them locally without reading them
	 * again. The method returns false only when contrast is still -1 after the attempt, for
	 * example when the request returned null, and the callers in extraButtonKeyDown then send
	 * nothing.
	 */
	public boolean updateCustomState()
	{
		if (m_iContrast == -1)
		{
			String strUrl = _strRealUrlRoot + "/get_camera_params.cgi";
			strUrl += ("?" + strPostfix1);
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{
				m_iBrightness = StringUtils.toint(StringUtils.getValueBetween(strHtml, "vbright=", ";"), 8);
				m_iContrast = StringUtils.toint(StringUtils.getValueBetween(strHtml, "vcontrast=", ";"), 128);
			}
			if (m_iContrast == -1)
			{ return false; }
		}
		return true;
	}
	/**
	 * Returns the text after the first occurrence of key= up to the next semicolon, or to the end
	 * of the text if no semicolon follows, and returns null when key= is absent: for
	 * "a=1;alarm_mail=0;" and key alarm_mail the result is "0".
	 */
	public static String getConfigValue(String strConfig, String strKey)
	{
		String output = null;
		String strFind = strKey + "=";
		int iStart = strConfig.indexOf(strFind);
		if (iStart >= 0)
		{
			iStart += strFind.length();
			int iEnd = strConfig.indexOf(';', iStart);
			output = iEnd < 0 ? strConfig.substring(iStart) : strConfig.substring(iStart, iEnd);
		}
		return output;
	}
	/**
	 * Builds one request per button press and then sends it through the shared step at the end.
	 * Brightness and contrast adjust the cached values, focus starts a continuous move, light and
	 * motion set a state, and patrol starts or stops a sweep. The result is true when a request
	 * was built and a response arrived, true without any request when motion arming is already in
	 * the requested state, and false otherwise.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		setupRealUrlRootIfNeeded();
		boolean output = false;
		String strUrl = null;
		switch (extra)
		{
		// Brightness moves in steps of 2 within 0..31, so 8 becomes 6 and 30 becomes min(31, 32) =
		// 31; the cached value changes before the request and keeps its new value even if the
		// camera does not answer.
		case BRIGHTNESS_DECR:
			if (!updateCustomState()) { return false; }
			m_iBrightness = Math.max(0, m_iBrightness - 2);
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" + m_iBrightness;
			strUrl += "&" + strPostfix2;
			break;
		case BRIGHTNESS_INCR:
			if (!updateCustomState()) { return false; }
			m_iBrightness = Math.min(31, m_iBrightness + 2);
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" + m_iBrightness;
			strUrl += "&" + strPostfix2;
			break;
		// Contrast moves in steps of 16 within 0..248, so 128 becomes 112 and 240 becomes min(248,
		// 256) = 248.
		case CONTRAST_DECR:
			if (!updateCustomState()) { return false; }
			m_iContrast = Math.max(0, m_iContrast - 16);
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" + m_iContrast;
			strUrl += "&" + strPostfix2;
			break;
		case CONTRAST_INCR:
			if (!updateCustomState()) { return false; }
			m_iContrast = Math.min(248, m_iContrast + 16);
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" + m_iContrast;
			strUrl += "&" + strPostfix2;
			break;
		// Focus uses param 20 to decrease and 19 to increase, with value 1 on press;
		// extraButtonKeyUp sends value 0. Unlike zoom, focus ignores _iZoomType.
		case FOCUS_DECR:
			strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=20&value=%2$d", this.strPostfix2, 1);
			break;
		case FOCUS_INCR:
			strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=19&value=%2$d", this.strPostfix2, 1);
			break;
		// Param 14 switches the light; for zoom type 1 the state is flipped, so LIGHT_ON sends
		// value 0 on those models.
		case LIGHT_OFF:
		case LIGHT_ON:
			{
				boolean bOn = extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON;
				if (_iZoomType == 1) // works the opposite direction
				{ bOn = !bOn; }
				strUrl = _strRealUrlRoot + "/camera_control.cgi?param=14&value=" + (bOn ? 1 : 0);
				strUrl += "&" + strPostfix2;
			}
			break;
		// Patrol starts with command 28 for horizontal and 26 for vertical, and the command is
		// remembered for STOP.
		case PAN_HORZ:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=28";
			strUrl += "&onestep=0&" + strPostfix2;
			_iLastPatrolCmd = 28;
			break;
		case PAN_VERT:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=26";
			strUrl += "&onestep=0&" + strPostfix2;
			_iLastPatrolCmd = 26;
			break;
		// STOP sends the remembered command plus one, so 28 is stopped with 29 and 26 with 27;
		// before any patrol has started nothing is sent and the result is false. The remembered
		// command is not cleared, so pressing STOP again resends the same code.
		case STOP: // stop
			if (_iLastPatrolCmd >= 0)
			{
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + (_iLastPatrolCmd + 1);
				strUrl += "&onestep=0&" + strPostfix2;
			}
			break;
		// Reads the current alarm settings first and compares alarm_motion_armed with the
		// requested value (1 for on, 0 for off); when they already match, the method returns true
		// without writing anything.
		case MOTION_ON:
		case MOTION_OFF:
			{
				int iMotionArmed = (extra == ExtraButtons.EXTRA_LABEL.MOTION_ON) ? 1 : 0;
				String strUrlParams = _strRealUrlRoot + String.format("/get_params.cgi?%1$s", this.strPostfix2);
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrlParams, getUsername(), getPassword(), 15000);
				if (strHtml != null)
				{
					int alarm_motion_armed = StringUtils.toint(getConfigValue(strHtml, "alarm_motion_armed"));
					if (alarm_motion_armed == iMotionArmed)
					{ return true; } // Already in desired state - return true
					
					// keep the other alarm settings as they are
					String alarm_motion_sensitivity = getConfigValue(strHtml, "alarm_motion_sensitivity");
					String alarm_mail = getConfigValue(strHtml, "alarm_mail");
					String alarm_upload_interval = getConfigValue(strHtml, "alarm_upload_interval");
					String alarm_input_armed = getConfigValue(strHtml, "alarm_input_armed");
					String alarm_iolinkage = getConfigValue(strHtml, "alarm_iolinkage");
					String alarm_ioin_level = getConfigValue(strHtml, "alarm_ioin_level");
					String alarm_ioout_level = getConfigValue(strHtml, "alarm_ioout_level");
					String alarm_schedule_enable = getConfigValue(strHtml, "alarm_schedule_enable");
					// Schedule entries are parsed as long and narrowed to int before being
					// formatted with %d.
					int alarm_schedule_sun_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sun_0"));
					int alarm_schedule_sun_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sun_1"));
					int alarm_schedule_sun_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sun_2"));
					int alarm_schedule_mon_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_mon_0"));
					int alarm_schedule_mon_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_mon_1"));
					int alarm_schedule_mon_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_mon_2"));
					int alarm_schedule_tue_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_tue_0"));
					int alarm_schedule_tue_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_tue_1"));
					int alarm_schedule_tue_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_tue_2"));
					int alarm_schedule_wed_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_wed_0"));
					int alarm_schedule_wed_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_wed_1"));
					int alarm_schedule_wed_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_wed_2"));
					int alarm_schedule_thu_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_thu_0"));
					int alarm_schedule_thu_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_thu_1"));
					int alarm_schedule_thu_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_thu_2"));
					int alarm_schedule_fri_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_fri_0"));
					int alarm_schedule_fri_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_fri_1"));
					int alarm_schedule_fri_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_fri_2"));
					int alarm_schedule_sat_0 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sat_0"));
					int alarm_schedule_sat_1 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sat_1"));
					int alarm_schedule_sat_2 = (int)StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sat_2"));
	
					// Rewrites the whole alarm configuration with only motion_armed changed, and
					// each other setting is copied from the values just read. Credentials are
					// inserted from getUsernameUrlEncoded and getPasswordUrlEncoded directly
					// rather than from strPostfix2, so the value=1 swap does not affect this URL.
					strUrl = _strRealUrlRoot + String.format(
						"/set_alarm.cgi?loginuse=%1$s" +
						"&loginpas=%2$s" +
						"&next_url=alarm.htm" +
						"&motion_armed=%3$d" +
						"&motion_sensitivity=%4$s" +
						"&preset=" + // keep blank
						"&mail=%5$s" +
						"&http=" + // keep blank
						"&http_url=" + // keep blank
						"&upload_interval=%6$s" +
						"&ioout_level=%7$s" +
						"&schedule_enable=%8$s" +
						"&schedule_sun_0=%9$d" +
						"&schedule_sun_1=%10$d" +
						"&schedule_sun_2=%11$d" +
						"&schedule_mon_0=%12$d" +
						"&schedule_mon_1=%13$d" +
						"&schedule_mon_2=%14$d" +
						"&schedule_tue_0=%15$d" +
						"&schedule_tue_1=%16$d" +
						"&schedule_tue_2=%17$d" +
						"&schedule_wed_0=%18$d" +
						"&schedule_wed_1=%19$d" +
						"&schedule_wed_2=%20$d" +
						"&schedule_thu_0=%21$d" +
						"&schedule_thu_1=%22$d" +
						"&schedule_thu_2=%23$d" +
						"&schedule_fri_0=%24$d" +
						"&schedule_fri_1=%25$d" +
						"&schedule_fri_2=%26$d" +
						"&schedule_sat_0=%27$d" +
						"&schedule_sat_1=%28$d" +
						"&schedule_sat_2=%29$d" +
						"&input_armed=%30$s" +
						"&iolinkage=%31$s" +
						"&ioin_level=%32$s"
						, getUsernameUrlEncoded(), getPasswordUrlEncoded()
						, iMotionArmed, alarm_motion_sensitivity, alarm_mail
						, alarm_upload_interval, alarm_ioout_level, alarm_schedule_enable
						, alarm_schedule_sun_0, alarm_schedule_sun_1, alarm_schedule_sun_2
						, alarm_schedule_mon_0, alarm_schedule_mon_1, alarm_schedule_mon_2
						, alarm_schedule_tue_0, alarm_schedule_tue_1, alarm_schedule_tue_2
						, alarm_schedule_wed_0, alarm_schedule_wed_1, alarm_schedule_wed_2
						, alarm_schedule_thu_0, alarm_schedule_thu_1, alarm_schedule_thu_2
						, alarm_schedule_fri_0, alarm_schedule_fri_1, alarm_schedule_fri_2
						, alarm_schedule_sat_0, alarm_schedule_sat_1, alarm_schedule_sat_2
						, alarm_input_armed, alarm_iolinkage, alarm_ioin_level
					);
				}
			}
			// If get_params returned nothing, strUrl stays null and the press returns false.
			break;
		}
		// The shared send step: any non-null response counts as success, and its content is not
		// inspected.
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{ output = true; }
		}
		return (output);
	}

	/**
	 * Only the two focus buttons act on release: each sends its param with value 0 to stop the
	 * motion started in extraButtonKeyDown. Every other button leaves strUrl null and returns
	 * false.
	 */
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra)
	{
		setupRealUrlRootIfNeeded();
		boolean output = false;
		String strUrl = null;
		switch (extra)
		{
		case FOCUS_DECR:
			strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=20&value=%2$d", this.strPostfix2, 0);
			break;
		case FOCUS_INCR:
			strUrl = _strRealUrlRoot + String.format("/camera_control.cgi?%1$s&param=19&value=%2$d", this.strPostfix2, 0);
			break;
		}
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{ output = true; }
		}
		return (output);
	}
}
