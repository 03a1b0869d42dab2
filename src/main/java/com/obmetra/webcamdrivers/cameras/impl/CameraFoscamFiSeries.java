/*
 * Drives a family of IP cameras that share one HTTP CGI command set. It fetches video frames,
 * sends pan, tilt, zoom, preset, relay and light commands, and changes image and alarm settings.
 * The constructor works out per-model flags and a credential query string once, and most command
 * methods add that string to a path under _strRealUrlRoot. That root is set only in getBitmap,
 * through a redirect lookup, so the other methods build their URLs from it only after getBitmap
 * has resolved it. Visible frames come from one long-lived MJPEG connection that lostFocus closes,
 * and background frames come from single snapshots.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

/**
 * Model-specific behaviour is chosen by comparing provider.getCameraMakeModel() against the string
 * constants below, both in the constructor and in several command methods.
 */
public class CameraFoscamFiSeries extends CameraInterface.Stub {
	static final String TAG = CameraFoscamFiSeries.class.getSimpleName();

	public static final String CAMERA_FOSCAM_FI8905W = "Foscam FI8905W";
	public static final String CAMERA_FOSCAM_FI8918W = "Foscam FI8918W";
	public static final String CAMERA_FOSCAM_FI8910W = "Foscam FI8910W";
	public static final String CAMERA_FOSCAM_FI8908W = "Foscam FI8908W";
	public static final String CAMERA_FOSCAM_FI8904W = "Foscam FI8904W";
	public static final String CAMERA_ICAM_I918W = "iCam+ i918w";
	public static final String CAMERA_ICAM_I908W = "ICam I908W";
	public static final String CAMERA_APEXIS_J8015 = "Apexis APM-J8015";
	public static final String CAMERA_EASYSE_FBNI = "EasySE F/B/N/I";
	public static final String CAMERA_WANSCAM_AJC2WA_C198 = "Wanscam AJC2WA-C198";
	public static final String CAMERA_WANSVIEW_NC541 = "Wansview NC541";
	public static final String CAMERA_LOFTEK_CXS_2200 = "Loftek CXS 2200";
	public static final String CAMERA_LOFTEK_CXS_3200 = "Loftek CXS 3200";
	public static final String CAMERA_DERICAM_M801W = "Dericam M801W";
	public static final String CAMERA_TENVIS_IP602W = "Tenvis IP602W";
	public static final String CAMERA_TENVIS_JPT3815 = "Tenvis JPT3815";
	public static final String CAMERA_TENVIS_MINI319 = "Tenvis Mini319";
	public static final String CAMERA_PROCCTV_CAMVIEW_J002 = "PROCCTV CamView J Series";
	public static final String CAMERA_MAGINON_SUPRA_IPC1_10_100 = "Maginon Supra IPC-1/10/100";
	public static final String CAMERA_ACROMEDIA_INEX = "Acromedia IN/EX Series";
	public static final String CAMERA_APEXIS_APM_J011 = "Apexis APM-J011";
	public static final String CAMERA_INSTAR_IN_SERIES = "INSTAR IN-2/3/4 Series";
	public static final String CAMERA_INSTAR_IN4010_V2 = "INSTAR IN-4010 (v2)";
	public static final String CAMERA_INSTAR_IN3010 = "INSTAR IN-3010";
	public static final String CAMERA_APEXIS_J_SERIES = "Apexis J Series";
	public static final String CAMERA_PROCCTV_PETZVIEW = "PROCCTV Pet'zView";
	public static final String CAMERA_SWANN_ADS440 = "Swann ADS440";
	public static final String CAMERA_CVLM_133 = "CVLM 133 IP Camera";
	public static final String CAMERA_VONNIC_C907IP = "Vonnic C907IP";
	public static final String CAMERA_HOOTOO_HTIP006N = "HooToo HT-IP006N";
	public static final String CAMERA_HOOTOO_IPCAM = "HooToo IP Camera";
	public static final String CAMERA_HEDEN_CAMHED04IP = "Heden CAMHED04IP";
	public static final String CAMERA_EMINENT_EM6564 = "Eminent EM6564";
	public static final String CAMERA_EZCAM_PT_V1 = "EZCam Pan/Tilt v1";
	public static final String CAMERA_DERICAM_M_SERIES = "DERICAM M2/6/8 Series";
	public static final String CAMERA_ELRO_C704IP = "Elro C704IP";
	public static final String CAMERA_ELRO_C903IP = "Elro C903IP";
	public static final String CAMERA_TENVIS_PT7131W = "Tenvis PT7131W";
	public static final String CAMERA_SOLWISE_SEC_C1062 = "Solwise SEC-C1062";
	public static final String CAMERA_STORAGE_OPTIONS_SON_IPC1 = "Storage Options SON-IPC1";
	public static final String CAMERA_IPCAM1_2 = "IPCAM1, IPCAM2";
	public static final String CAMERA_EASYN_FM1BF = "EasyN F-M1BF";
	public static final String CAMERA_ZMODO_CM_I11123BK = "Zmodo CM-I11123BK";
	public static final String CAMERA_X10_AIRSIGHT = "X10 AirSight";
	public static final String CAMERA_LOFTEK_SENTINEL_D2_D3 = "Loftek Sentinel D2/D3";
	public static final String CAMERA_POLAROID_IP300B = "Polaroid IP300B";
	public static final String CAMERA_7LINKS_PX3615 = "7Links PX3615";
	public static final String CAMERA_EASYN_FS613 = "EasyN FS-613";
	public static final String CAMERA_SMARTHOME_75790 = "Smarthome IP Cam 75790";

	/**
	 * Each entry maps a further make and model onto one of this class's model constants, given as
	 * the third argument. The per-model branches in this class only ever test those constants.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Eminent", "Eminent EM6561", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("StarTech", "StarTech IP-330", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("Loftek", "Loftek Sentinel D-1", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("Aztech", "Aztech WIPC302/401", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("INSTAR", "INSTAR IN3011", CAMERA_INSTAR_IN3010),
				new CompatibleMakeModel("LOFTEK", "LOFTEK Specter", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("ENSIDIO", "ENSIDIO IP101W", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("Agasio", "Agasio A502W/A602W", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("Wanscam", "Wanscam AJ-C0WA-B116", CAMERA_WANSCAM_AJC2WA_C198),
				new CompatibleMakeModel("Foscam", "Foscam FI8909W", CAMERA_FOSCAM_FI8908W),
				new CompatibleMakeModel("Surcouf", "Surcouf SMMH 8904W", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("TPE Cam", "TPE F5888 / H6168", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-09", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("Agasio", "Agasio A622W", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("2Direct", "2Direct WC0030", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("Heden", "Heden CAMHED05IPWN", CAMERA_HEDEN_CAMHED04IP),
				new CompatibleMakeModel("Aquila Vizion", "Aquila Vizion AV-IP602", CAMERA_APEXIS_J_SERIES),
				new CompatibleMakeModel("HooToo", "HooToo HT-IP206", CAMERA_HOOTOO_IPCAM),
				new CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Profcamx", CAMERA_IPCAM1_2),
				new CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Outcamx", CAMERA_IPCAM1_2),
				new CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Movcamx", CAMERA_IPCAM1_2),
				new CompatibleMakeModel("TPE Cam", "TPE Cam FS-613", CAMERA_EASYN_FS613),
				new CompatibleMakeModel("Asgari", "Asgari PT/UIR", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("Bluestork", "Bluestork BS-IP-CAM/W2", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("VIVTRON", "VIVTRON VIP-FJ01W", CAMERA_IPCAM1_2),
				new CompatibleMakeModel("Agasio", "Agasio M105I", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("AirLinkWiFi", "MyiHome AirLinkWiFi IP Cam", CAMERA_IPCAM1_2),
				new CompatibleMakeModel("BiQu", "BiQu F-Series", CAMERA_IPCAM1_2),
				new CompatibleMakeModel("Wansview", "Wansview NCB543", CAMERA_WANSVIEW_NC541),
				new CompatibleMakeModel("Shinntto", "Shinntto NCB541W", CAMERA_WANSVIEW_NC541),
				new CompatibleMakeModel("Foscam", "Foscam FI9818W", CAMERA_FOSCAM_FI8918W),
				new CompatibleMakeModel("Wenhua", "Wenhua WH_0M3WMPN", CAMERA_IPCAM1_2),
				new CompatibleMakeModel("Tenvis", "Tenvis IPROBOT2", CAMERA_TENVIS_JPT3815),
				new CompatibleMakeModel("SkyCam", "SkyCam 2A", CAMERA_IPCAM1_2),
				new CompatibleMakeModel("NEXXT", "NEXXT XPY-320", CAMERA_IPCAM1_2),
				new CompatibleMakeModel("EasyN", "EasyN 603A-M106", CAMERA_EASYN_FS613),
				new CompatibleMakeModel("NIXZEN", "NIXZEN NX-J Series", CAMERA_APEXIS_J_SERIES),
				new CompatibleMakeModel("DBPOWER", "DBPOWER B Series", CAMERA_ICAM_I908W),
				new CompatibleMakeModel("FamilyCam", "FamilyCam v1-1201", CAMERA_WANSCAM_AJC2WA_C198),
				new CompatibleMakeModel("WatchMeIp", "WatchMeIp Indoor Pro", CAMERA_IPCAM1_2),
				new CompatibleMakeModel("Foscam", "Foscam FI8919W", CAMERA_FOSCAM_FI8918W),
				new CompatibleMakeModel("Artefects", "Artefects MEFIX/MIFIX/MIMOV", CAMERA_IPCAM1_2),
				new CompatibleMakeModel("Foscam", "Foscam FI8916W", CAMERA_FOSCAM_FI8918W),
				new CompatibleMakeModel("SafeHome", "SafeHome 3815W / 601W", CAMERA_TENVIS_JPT3815),
				new CompatibleMakeModel("Ducki", "Ducki ALL-F", CAMERA_EASYN_FS613),
				new CompatibleMakeModel("Rollei", "Rollei SafetyCam-10 HD", CAMERA_MAGINON_SUPRA_IPC1_10_100),
				new CompatibleMakeModel("Insteon", "Insteon 75790", CAMERA_FOSCAM_FI8918W),
		};
	}

	/**
	 * Registers this driver with the fixed CAPABILITIES mask. The comment shown to the user points
	 * at option 32L, which createAudio uses to switch to the ASF stream path.
	 */
	public static class CameraProvider extends ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "If audio is terrible, goto Edit Camera -> More Options and select 'Prefer quality over speed' for alternate 1-way audio.";
		}
	}

	/**
	 * All per-model decisions that never change are made here once, so later calls only test
	 * fields.
	 */
	public CameraFoscamFiSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		String strMakeModel = provider.getCameraMakeModel();
		// Relay commands are flipped for two models. setRelay applies the flip, and the
		// relay-based light path in extraButtonKeyDown applies it too.
		m_bInvertRelayByDefault = CAMERA_FOSCAM_FI8918W.equals(strMakeModel) || CAMERA_ZMODO_CM_I11123BK.equals(strMakeModel);
		// For these six models, zoomKeyDown swaps IN and OUT. panKeyUp also uses this flag to pick
		// per-direction stop commands instead of the single command=1 stop.
		_bInvertZoom = CAMERA_X10_AIRSIGHT.equals(strMakeModel) || CAMERA_LOFTEK_SENTINEL_D2_D3.equals(strMakeModel) || CAMERA_APEXIS_J_SERIES.equals(strMakeModel) || CAMERA_ELRO_C903IP.equals(strMakeModel) || CAMERA_EASYN_FM1BF.equals(strMakeModel) || CAMERA_HOOTOO_HTIP006N.equals(strMakeModel);

		// Built from URL-encoded credentials so it can be appended after "?" or "&" on any CGI
		// path. The serial comm_write URLs and the URLs that already carry user= skip it.
		strAuthPostfix = String.format("user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		// 0 selects the decoder_control.cgi command numbers, and 1 selects raw byte strings sent
		// through comm_write.cgi. Only one model gets 1.
		_iPtzType = 0;
		if (CAMERA_INSTAR_IN4010_V2.equals(strMakeModel)) {
			_iPtzType = 1;
		}
	}

	/**
	 * Passed as-is to ClassStub through CameraProvider.
	 */
	static final int CAPABILITIES = 54031;
	/**
	 * Given to CameraUtils.getEndMarkerFromHeaders together with the MJPEG response headers to
	 * produce endMarker, which frames each JPEG part.
	 */
	static final byte[] END_MARKER = "--ipcam".getBytes();
	/**
	 * True for the two relay-inverted models and false for all others; read by setRelay and by the
	 * light branch of extraButtonKeyDown.
	 */
	boolean m_bInvertRelayByDefault;
	boolean _bInvertZoom;
	/**
	 * Null until the first getBitmap call resolves it, and stays null if the redirect lookup
	 * returns null.
	 */
	String _strRealUrlRoot;
	/**
	 * The open MJPEG response. It is non-null only while streaming, and lostFocus closes it and
	 * resets it to null.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Input stream of _s, read frame by frame. It is released together with _s in lostFocus.
	 */
	InputStream _is;
	byte[] endMarker;
	/**
	 * Three states: null until the first visible frame has been checked, true when a one-time
	 * switch to VGA is pending, and false once decided or sent.
	 */
	Boolean m_bSetResolution;
	/**
	 * Set when the camera reports a contrast above 6. The contrast buttons then step by 40 instead
	 * of by 1.
	 */
	boolean _bContrast0to255;
	String strAuthPostfix;
	/**
	 * Zero for the HTTP decoder commands, and one for the serial pass-through commands used by one
	 * model.
	 */
	int _iPtzType;

	static final String URL_PATH_MJPEG = "/videostream.cgi";
	static final String URL_PATH_IMAGE = "/snapshot.cgi";
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A frame from the audio decoder takes priority. This is only possible when createAudio
		// chose the ASF stream with video retrieval on.
		Bitmap output = getLastFrameFromAudioFfmpeg();

		if (output == null) {
			// The redirect lookup runs once. After a success the resolved root is reused; after a
			// failure it is retried on the next call.
			if (_strRealUrlRoot == null) {
				_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			}

			if (_strRealUrlRoot == null) {
				output = null;
			} else {
				// Background frames use a fresh snapshot each time, so any open stream is closed
				// first and no connection is held while hidden.
				if (!bIsVisible) {
					lostFocus();

					String strUrl = _strRealUrlRoot + URL_PATH_IMAGE;
					strUrl += "?" + strAuthPostfix;
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				} else {
					// The VGA command runs at most once, on the call after the check further down
					// set the flag to true. The stream is closed first, so the next block reopens
					// it at the new resolution.
					if (m_bSetResolution != null) if (m_bSetResolution == true) {
						m_bSetResolution = false;
						lostFocus(); // need to close connection before issuing command below
						String strUrl; // set to VGA.
						strUrl = _strRealUrlRoot + "/camera_control.cgi?param=0&value=32";
						strUrl += "&" + strAuthPostfix;
						String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					}
					// A new MJPEG connection is opened only when none is open. On failure the
					// exception is logged, _s stays null, and no frame is returned.
					if (_s == null) {
						String strUrl = _strRealUrlRoot + URL_PATH_MJPEG;
						String strMakeModel = getProvider().getCameraMakeModel();
						// Two models get no rate parameter. For all others "?rate=11" is added,
						// and the following line then joins the credentials with "&" instead of
						// "?".
						if (!"Foscam FI8918W".equals(strMakeModel) && !CAMERA_IPCAM1_2.equals(strMakeModel)) {
							strUrl += "?rate=11";
						}
						strUrl += strUrl.contains("?") ? "&" : "?";
						strUrl += strAuthPostfix;

						try {
							_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
							_is = _s.getInputStream();
							List<Header> headersMap = _s.getResponseHeadersMap();
							endMarker = CameraUtils.getEndMarkerFromHeaders(headersMap, END_MARKER);
						} catch (Exception e) {
							Log.d(TAG, "create mjpeg connection failed", e);
						}
					}
					if (_s != null) {
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);

						try {
							output = WebCamUtils.readBitmapFromInputStreamMjpeg(
									_is, false, iScaleDown, endMarker, null, 0);
						} catch (Exception e) {
						}
						// A missing frame or an interrupted thread drops the connection, so the
						// next visible call reconnects from scratch.
						if (output == null || Thread.currentThread().isInterrupted()) {
							lostFocus();
						}
					}

					// Decided once, from the first visible frame only. For example, a
					// 320-pixel-wide frame with option 32L set makes the flag true, and the next
					// call sends the VGA command. A 640-pixel frame, or a missing frame, makes it
					// false for good.
					if (m_bSetResolution == null) {
						// 32L: prefer quality option
						if (output != null && output.getWidth() < 640 && isOptionSet(32L)) {
							m_bSetResolution = true;
						} else {
							m_bSetResolution = false;
						}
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
	 * command=25 goes to decoder_control.cgi. Success means only that some reply text came back.
	 */
	@Override
	public boolean gotoHomePosition() {
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=25";
		strUrl += "&" + strAuthPostfix;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return strHtml != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean output;

		if (_iPtzType == 1) {
			StringBuilder strb = new StringBuilder();
			strb.append(_strRealUrlRoot);
			strb.append("/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%0c%1f%"); // Go to preset.
			// The (byte) cast keeps the low 8 bits, so presets above 255 wrap around.
			HexUtils.appendHex(strb, (byte)iPreset);
			strb.append("%");
			// Worked example: preset 3 gives 3 + 0x2c = 0x2f, appended as two hex digits.
			int iChecksum = iPreset;
			iChecksum += 0x2c;
			HexUtils.appendHex(strb, (byte)iChecksum);
			// The whole URL, root included, is lowercased so that the hex escapes all share one
			// case.
			String strUrl = strb.toString().toLowerCase();

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = StringUtils.contains(strHtml, "ok");
		} else {
			int iCommand = 31 + ((iPreset - 1) * 2);
			String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
			strUrl += "&" + strAuthPostfix;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		return output;
	}

	@Override
	public boolean setPreset(int iPreset) {
		boolean output;
		if (_iPtzType == 1) {
			StringBuilder strb = new StringBuilder();
			strb.append(_strRealUrlRoot);
			strb.append("/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%0a%00%"); // Set preset.
			HexUtils.appendHex(strb, (byte)iPreset);
			strb.append("%");
			int iChecksum = iPreset;
			iChecksum += 0xb;
			HexUtils.appendHex(strb, (byte)iChecksum);
			String strUrl = strb.toString().toLowerCase();
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = StringUtils.contains(strHtml, "ok");
		} else {
			int iCommand = 30 + ((iPreset - 1) * 2);
			String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
			strUrl += "&" + strAuthPostfix;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output;

		// The serial byte strings are complete fixed URLs. No credential query is appended, and
		// credentials reach the camera only as the loader's username and password arguments.
		if (_iPtzType == 1) {
			String strUrl = null;
			switch (pan) {
			case Left:
				strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%02%0f%00%12";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%04%0f%00%14";
				break;
			case Up:
				strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%10%00%0f%20";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%08%00%0f%18";
				break;
			}
			if (strUrl != null) {
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				output = StringUtils.contains(strHtml, "ok");
			} else {
				output = false;
			}
		} else {
			String strUrl = null;
			switch (pan) {
			case Left:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=4";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=6";
				break;
			case Up:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=0";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=2";
				break;
			}
			// Only the HTTP decoder path is bracketed by downCmdStart and downCmdEnd. The serial
			// path above sends its command without them.
			if (strUrl != null) {
				downCmdStart();
				strUrl += "&" + strAuthPostfix;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				output = strHtml != null;
				downCmdEnd(output);
			} else {
				output = false;
			}
		}

		return output;
	}

	/**
	 * The stop command depends on _bInvertZoom, not on the PTZ mode. Without the flag, one generic
	 * stop (command=1) is tried up to 3 times until the reply starts with "ok". Any non-null reply
	 * counts as success, even after all 3 attempts.
	 */
	@Override
	public boolean panKeyUp(PanDirection pan) {
		String strUrl = null;

		if (!_bInvertZoom) {
			upCmdStart(100);
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
			strUrl += "&" + strAuthPostfix;
			String strHtml;
			int iAttempts = 3;
			while (true) {
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				// iAttempts is decremented before the test, so there are at most 3 requests: after
				// the third, --iAttempts reaches 0 and the loop ends.
				if (--iAttempts <= 0 || (strHtml != null && strHtml.startsWith("ok"))) {
					break;
				}
			}
			return strHtml != null;
		} else {
			// Models with the zoom flag get a per-direction stop: 5 for left, 7 for right, 1 for
			// up and 3 for down.
			strUrl = null;
			switch (pan) {
			case Left:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=5";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=7";
				break;
			case Up:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=3";
				break;
			}
			if (strUrl != null) {
				strUrl += "&" + strAuthPostfix;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				return strHtml != null;
			} else {
				return false;
			}
		}
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean output;

		// Mode 1 sends fixed serial byte strings and needs "ok" in the reply. Mode 0 uses commands
		// 16 and 18, where any reply counts as success.
		if (_iPtzType == 1) {
			String strUrl = null;

			switch (dir) {
			case IN:
				strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%20%00%0f%30";
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/comm_write.cgi?port=0&baud=12&bytes=7&data=%ff%01%00%40%00%0f%50";
				break;
			}

			if (strUrl != null) {
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				output = StringUtils.contains(strHtml, "ok");
			} else {
				output = false;
			}
		} else {
			// The swap happens before the switch. On flagged models a request for IN therefore
			// sends command 18 and a request for OUT sends 16.
			if (_bInvertZoom) {
				if (dir == ZOOM.IN) {
					dir = ZOOM.OUT;
				} else {
					dir = ZOOM.IN;
				}
			}

			String strUrl = null;

			switch (dir) {
			case IN:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=16";
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=18";
				break;
			}

			if (strUrl != null) {
				downCmdStart();
				strUrl += "&" + strAuthPostfix;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				output = strHtml != null;
				downCmdEnd(output);
			} else {
				output = false;
			}
		}
		return output;
	}

	/**
	 * In mode 1 no stop is sent and the method always reports success. In mode 0, IN stops with 17
	 * and OUT with 19. Unlike zoomKeyDown, the direction is not swapped for the zoom-flag models.
	 */
	@Override
	public boolean zoomKeyUp(ZOOM dir) {
		if (_iPtzType == 1) {
			return true;
		}

		String strUrl = null;
		boolean output = false;

		switch (dir) {
		case IN:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=17";
			break;
		case OUT:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=19";
			break;
		}

		if (strUrl != null) {
			upCmdStart(200);
			strUrl += "&" + strAuthPostfix;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		return output;
	}

	/**
	 * iRelay is ignored, and the one relay is driven by command 94 for true and 95 for false.
	 * Success needs a reply that starts with "ok", which is stricter than the PTZ methods.
	 */
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// For the two inverted models, true sends 95 and false sends 94.
		if (m_bInvertRelayByDefault) {
			value = !value;
		}

		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + (value ? "94" : "95");
		strUrl += "&" + strAuthPostfix;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null && strHtml.startsWith("ok");
	}

	/**
	 * Picks between the camera's ASF stream, decoded with video retrieval on, and the native audio
	 * reader on the bare root. Both branches of the first model test choose the stream, so that
	 * model always gets it. Other models get it only when option 32L is set.
	 */
	@Override
	public AudioStub createAudio() {
		boolean bVideoStream = false;
		String strUrl;
		String strMakeModel = getProvider().getCameraMakeModel();
		// 32L: prefer quality option
		boolean bPreferQuality = isOptionSet(32L);
		if (CAMERA_MAGINON_SUPRA_IPC1_10_100.equals(strMakeModel)) {
			if (!bPreferQuality) {
				bVideoStream = true;
			} else {
				bVideoStream = true;
			}
		} else 
			if (bPreferQuality) {
				bVideoStream = true;
			}
		if (bVideoStream) {
			if (_strRealUrlRoot.startsWith("http://") == false) {
				bVideoStream = false;
			}
		}

		AudioStub output;
		if (bVideoStream) {
			strUrl = _strRealUrlRoot + "/videostream.asf";
		} else {
			strUrl = _strRealUrlRoot;
		}

		if (bVideoStream) {
			strUrl += "?" + strAuthPostfix;
			// Video retrieval is switched on here. getBitmap checks getLastFrameFromAudioFfmpeg
			// before it opens its own connection.
			AudioFfmpeg audio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
			audio.setRetrieveVideo(true);
			output = audio;
		} else {
			AudioFoscamIpcamSeries audio = new AudioFoscamIpcamSeries(strUrl, getUsername(), getPassword());
			// One model switches the native reader to G.711 decoding.
			if (CAMERA_APEXIS_J8015.equals(getProvider().getCameraMakeModel())) {
				audio.setG711();
			}
			output = audio;
		}

		return output;
	}

	/**
	 * Top-level extra buttons, indexed by getExtraButtonLabel. The three *_OPTIONS entries and
	 * MORE_OPTIONS open the submenu arrays below.
	 */
	static final EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] {
		EXTRA_LABEL.BRIGHTNESS_DECR,
		EXTRA_LABEL.BRIGHTNESS_INCR,
		EXTRA_LABEL.CONTRAST_DECR,
		EXTRA_LABEL.CONTRAST_INCR,

		EXTRA_LABEL.PATROL_OPTIONS,
		EXTRA_LABEL.MOTION_OPTIONS,
		EXTRA_LABEL.LIGHT_OPTIONS,

		EXTRA_LABEL.MORE_OPTIONS,
	};

	static final EXTRA_LABEL[] g_extraLabelsPatrol = new EXTRA_LABEL[] {
		EXTRA_LABEL.PAN_HORZ,
		EXTRA_LABEL.PAN_VERT,
		EXTRA_LABEL.STOP,
	};

	static final EXTRA_LABEL[] g_extraLabelsMore = new EXTRA_LABEL[] {
		EXTRA_LABEL.INDOOR_50HZ_MODE,
		EXTRA_LABEL.INDOOR_60HZ_MODE,
		EXTRA_LABEL.OUTDOOR_MODE,
		EXTRA_LABEL.REBOOT,
	};

	static final EXTRA_LABEL[] g_extraLabelsMotion = new EXTRA_LABEL[] {
		EXTRA_LABEL.MOTION_OFF,
		EXTRA_LABEL.MOTION_ON,
		EXTRA_LABEL.SOUND_DETECT_OFF,
		EXTRA_LABEL.SOUND_DETECT_ON,
	};

	/**
	 * Looks the index up in g_extraLabels through ExtraButtons.
	 */
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	/**
	 * Matches the label text of a submenu button to its array. The light submenu comes from the
	 * shared ExtraButtons list. Any other label, null included, gives null.
	 */
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] extraLabels = null;
		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			extraLabels = g_extraLabelsPatrol;
		} else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			extraLabels = g_extraLabelsMotion;
		} else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			extraLabels = ExtraButtons.g_extraLabelsLight;
		} else if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel)) {
			extraLabels = g_extraLabelsMore;
		}

		return extraLabels;
	}

	//-------------------------------------------------------------------------
	// Returns the value between "key=" and the following ';' (or the end of the text), or null if
	// the key is not found.
	//-------------------------------------------------------------------------
	public static String getConfigValue(String strConfig, String strKey) {
		String output = null;
		String strFind = strKey + "=";
		// Only the first occurrence counts, and it may sit inside a longer key. For example, "var
		// mode" would also match inside "xvar mode=". With "a=1;var contrast=3;" and key "var
		// contrast", the result is "3".
		int iIndex = strConfig.indexOf(strFind);
		if (iIndex >= 0) {
			iIndex += strFind.length();
			// A value at the very end of the text, with no ';', runs up to the end of the text.
			int iEnd = strConfig.indexOf(';', iIndex);
			if (iEnd < 0) {
				iEnd = strConfig.length();
			}
			output = strConfig.substring(iIndex, iEnd);
		}
		return output;
	}

	/**
	 * All three are -1 until updateCustomState has read them. m_iContrast being -1 is the signal
	 * that no successful read has happened yet.
	 */
	int m_iMode = -1;
	int m_iBrightness = -1;
	int m_iContrast = -1;
	/**
	 * Reads brightness, contrast and mode from get_camera_params.cgi only once. After a successful
	 * read it returns true without contacting the camera. A failed request leaves m_iContrast at
	 * -1 and returns false, so the next call tries again.
	 */
	public boolean updateCustomState() {
		boolean bSuccess = false;
		if (m_iContrast == -1) {
			String strHtml;
			// Get actual http command.
			String strUrl = _strRealUrlRoot + "/get_camera_params.cgi";
			strUrl += "?" + strAuthPostfix;
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				// Missing or unparsable values get 96 for brightness, 3 for contrast and 0 for
				// mode as the second argument. With these, a reply lacking these keys still counts
				// as a successful read.
				m_iBrightness = StringUtils.toint(getConfigValue(strHtml, "var brightness"), 96);
				m_iContrast = StringUtils.toint(getConfigValue(strHtml, "var contrast"), 3);
				// A contrast above 6 cannot be on the 0 to 6 scale. For example, a reported 128
				// selects the 0 to 255 stepping used in extraButtonKeyDown.
				if (m_iContrast > 6) {
					_bContrast0to255 = true;
				}
				m_iMode = StringUtils.toint(getConfigValue(strHtml, "var mode"), 0);
			}
			if (m_iContrast == -1) {
				return bSuccess;
			}
			bSuccess = true;
		} else {
			bSuccess = true;
		}
		return bSuccess;
	}

	/**
	 * Exactly one of iMd and iSd should be 0 or 1, and the other negative. The method reads all
	 * current alarm settings, changes only the requested flag, and writes the full set back
	 * through set_alarm.cgi, so the other settings keep their values. It returns false when both
	 * are negative or when the read fails.
	 */
	public boolean setCameraMd(int iMd, int iSd) {
		boolean bSuccess = false;
		String strHtml;

		String strUrl = null;
		String strUrlParams = _strRealUrlRoot + String.format("/get_params.cgi?user=%1$s&pwd=%2$s",
				getUsernameUrlEncoded(), getPasswordUrlEncoded());
		strHtml = WebCamUtils.loadWebCamTextManual(strUrlParams, getUsername(), getPassword(), 15000);
		if (strHtml != null) {
			// Cameras reporting "alarm_motion_armed = ..." (with spaces) use a different command set.
			if (strHtml.contains("alarm_motion_armed =")) {
				return iMd >= 0 ? 
						CameraTenvisJpt3815w2013.turnMotionDetectionOnOff(_strRealUrlRoot, getUsername(), getPassword(), iMd > 0)
						: false;
			}

			// The sound flag defaults to -1, which marks a camera that reports no sound detection.
			int mdAlarmArmed = StringUtils.toint(getConfigValue(strHtml, "alarm_motion_armed"));
			int sdAlarmArmed = StringUtils.toint(getConfigValue(strHtml, "sounddetect_armed"), -1);

			// A motion change carries over the current sound flag, and asking for the state
			// already set returns true without writing anything.
			if (iMd >= 0) {
				iSd = sdAlarmArmed;
				if (mdAlarmArmed == iMd) {
					return true;
				}
			} else if (iSd >= 0) {
				// A sound change is refused on cameras without the sound key. It keeps the current
				// motion flag and skips the write when nothing changes.
				if (sdAlarmArmed < 0) {
					return false;
				}
				if (sdAlarmArmed == iSd) {
					return true;
				}
				iMd = mdAlarmArmed;
			} else {
				return false;
			}
			String alarm_motion_sensitivity = getConfigValue(strHtml, "alarm_motion_sensitivity");
			String alarm_mail = getConfigValue(strHtml, "alarm_mail");
			String alarm_upload_interval = getConfigValue(strHtml, "alarm_upload_interval");
			String alarm_input_armed = getConfigValue(strHtml, "alarm_input_armed");
			String alarm_iolinkage = getConfigValue(strHtml, "alarm_iolinkage");
			String alarm_ioin_level = getConfigValue(strHtml, "alarm_ioin_level");
			String alarm_ioout_level = getConfigValue(strHtml, "alarm_ioout_level");
			String alarm_schedule_enable = getConfigValue(strHtml, "alarm_schedule_enable");
			// Schedule values are parsed as long and cast to int, which keeps the low 32 bits. For
			// example, 4294967295 becomes -1 and is written back as -1.
			int alarm_schedule_sun_0 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sun_0"));
			int alarm_schedule_sun_1 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sun_1"));
			int alarm_schedule_sun_2 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sun_2"));
			int alarm_schedule_mon_0 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_mon_0"));
			int alarm_schedule_mon_1 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_mon_1"));
			int alarm_schedule_mon_2 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_mon_2"));
			int alarm_schedule_tue_0 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_tue_0"));
			int alarm_schedule_tue_1 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_tue_1"));
			int alarm_schedule_tue_2 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_tue_2"));
			int alarm_schedule_wed_0 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_wed_0"));
			int alarm_schedule_wed_1 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_wed_1"));
			int alarm_schedule_wed_2 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_wed_2"));
			int alarm_schedule_thu_0 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_thu_0"));
			int alarm_schedule_thu_1 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_thu_1"));
			int alarm_schedule_thu_2 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_thu_2"));
			int alarm_schedule_fri_0 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_fri_0"));
			int alarm_schedule_fri_1 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_fri_1"));
			int alarm_schedule_fri_2 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_fri_2"));
			int alarm_schedule_sat_0 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sat_0"));
			int alarm_schedule_sat_1 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sat_1"));
			int alarm_schedule_sat_2 = (int) StringUtils.tolong(getConfigValue(strHtml, "alarm_schedule_sat_2"));
			String alarm_sounddetect_sensitivity = getConfigValue(strHtml, "alarm_sounddetect_sensitivity");

			// Fields not read above (preset, http, http_url) are written empty. Credentials are
			// embedded in the URL, so the user= test below adds nothing.
			strUrl = _strRealUrlRoot + String.format("/set_alarm.cgi?user=%1$s&pwd=%2$s&next_url=alarm.htm" +
					"&motion_armed=%3$d" +
					"&motion_sensitivity=%4$s" +
					"&preset=" +
					"&mail=%5$s" +
					"&http=" +
					"&http_url=" +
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
					"&ioin_level=%32$s" +

					"&sounddetect_armed=%33$d" +
					"&sounddetect_sensitivity=%34$s",

					getUsernameUrlEncoded(), getPasswordUrlEncoded(),
					iMd,
					alarm_motion_sensitivity,
					alarm_mail,
					alarm_upload_interval,
					alarm_ioout_level,
					alarm_schedule_enable,
					alarm_schedule_sun_0,
					alarm_schedule_sun_1,
					alarm_schedule_sun_2,
					alarm_schedule_mon_0,
					alarm_schedule_mon_1,
					alarm_schedule_mon_2,
					alarm_schedule_tue_0,
					alarm_schedule_tue_1,
					alarm_schedule_tue_2,
					alarm_schedule_wed_0,
					alarm_schedule_wed_1,
					alarm_schedule_wed_2,
					alarm_schedule_thu_0,
					alarm_schedule_thu_1,
					alarm_schedule_thu_2,
					alarm_schedule_fri_0,
					alarm_schedule_fri_1,
					alarm_schedule_fri_2,
					alarm_schedule_sat_0,
					alarm_schedule_sat_1,
					alarm_schedule_sat_2,
					alarm_input_armed,
					alarm_iolinkage,
					alarm_ioin_level,

					iSd,
					alarm_sounddetect_sensitivity
					);
		}

		// The result is true whenever a set_alarm URL was built. The reply to the write is not
		// inspected.
		if (strUrl != null) {
			bSuccess = true;
			if (!strUrl.contains("user=")) {
				strUrl += "&" + strAuthPostfix;
			}
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}

		return bSuccess;
	}

	/**
	 * Each label builds one URL, or two for some light models, and the shared tail sends it.
	 * Labels that delegate to setRelay or setCameraMd return their result directly. A label with
	 * no case leaves strUrl null and returns false.
	 */
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		String strUrl = null;
		String strHtml;
		boolean bSuccess = false;
		String strUrl2 = null;
		boolean bIgnoreResult = false;

		switch (extra) {
		case BRIGHTNESS_DECR:
			if (!updateCustomState()) {
				return false;
			}
			// Brightness moves in steps of 16 within 16 to 240. For example, 96 goes down to 80,
			// and 16 stays at 16.
			m_iBrightness = Math.max(16, m_iBrightness - 16);
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" + m_iBrightness;
			break;

		case BRIGHTNESS_INCR:
			if (!updateCustomState()) {
				return false;
			}
			m_iBrightness = Math.min(240, m_iBrightness + 16);
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" + m_iBrightness;
			break;

		case CONTRAST_DECR:
			if (!updateCustomState()) {
				return false;
			}
			// On the 0 to 255 scale contrast moves by 40 within 40 to 240, so 128 goes down to 88.
			// On the 0 to 6 scale it moves by 1, so 3 goes down to 2.
			if (_bContrast0to255) {
				m_iContrast = Math.max(40, m_iContrast - 40);
			} else {
				m_iContrast = Math.max(0, m_iContrast - 1);
			}
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" + m_iContrast;
			break;

		case CONTRAST_INCR:
			if (!updateCustomState()) {
				return false;
			}
			if (_bContrast0to255) {
				m_iContrast = Math.min(240, m_iContrast + 40);
			} else {
				m_iContrast = Math.min(6, m_iContrast + 1);
			}
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" + m_iContrast;
			break;

		// The fixed modes set m_iMode without reading the camera. A later first read in
		// updateCustomState overwrites it with the camera's value. Mode 2 is outdoor, 0 is indoor
		// 50 Hz and 1 is indoor 60 Hz.
		case OUTDOOR_MODE:
			m_iMode = 2;
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
			break;
		case AC_MODE:
			if (!updateCustomState()) {
				return false;
			}
			// AC_MODE cycles 0, 1, 2, 0 starting from the cached or freshly read mode. For
			// example, 2 gives (2+1)%3 = 0.
			m_iMode = (m_iMode + 1) % 3;
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
			break;

		case LIGHT_OFF:
		case LIGHT_ON:
		{
			String strMakeModel = getProvider().getCameraMakeModel();
			// These two models need two requests: set_misc.cgi with led_mode 2 for on and 1 for
			// off, then set_head.cgi with led 1 or 0. The second URL is sent after the first.
			if (CAMERA_DERICAM_M801W.equals(strMakeModel) || CAMERA_MAGINON_SUPRA_IPC1_10_100.equals(strMakeModel)) {
				strUrl = _strRealUrlRoot + String.format("/set_misc.cgi?led_mode=%1$d", extra == EXTRA_LABEL.LIGHT_ON ? 2 : 1);
				strUrl += "&" + strAuthPostfix;

				strUrl2 = _strRealUrlRoot + String.format("/set_head.cgi?led=%1$d", extra == EXTRA_LABEL.LIGHT_ON ? 1 : 0);
				strUrl2 += "&" + strAuthPostfix;
			} else if (CAMERA_INSTAR_IN3010.equals(getProvider().getCameraMakeModel())) {
				strUrl = _strRealUrlRoot + "/set_extra_io.cgi?next_url=lamp.htm&value=" + (extra == EXTRA_LABEL.LIGHT_OFF ? "11111111" : "11110111");
				strUrl += "&" + strAuthPostfix;
			} else {
				boolean bOn;

				// The relay value is chosen so that the command sent is the same for all models.
				// For a normal model, LIGHT_ON gives false and setRelay sends 95. For an inverted
				// model, LIGHT_ON gives true, setRelay flips it to false, and 95 is sent again.
				// Option 8L flips the choice, so LIGHT_ON sends 94 instead.
				if (!m_bInvertRelayByDefault) {
					bOn = extra == EXTRA_LABEL.LIGHT_OFF;
				} else {
					bOn = extra == EXTRA_LABEL.LIGHT_ON;
				}
				// 8L: light inverted option
				if (isOptionSet(8L)) {
					bOn = !bOn;
				}

				bSuccess = setRelay(0, bOn);
				return bSuccess;
			}
		}
		break;

		case INDOOR_50HZ_MODE:
			m_iMode = 0;
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
			break;

		case INDOOR_60HZ_MODE:
			m_iMode = 1;
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
			break;

		// The URL already carries credentials. The reply is ignored, so reboot reports success
		// even when the camera drops the connection without answering.
		case REBOOT:
			bIgnoreResult = true;
			strUrl = _strRealUrlRoot + String.format("/reboot.cgi?user=%1$s&pwd=%2$s&next_url=",
					getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;

		case PAN_HORZ: {
			String strMakeModel = getProvider().getCameraMakeModel();
			// One model uses command 20 for horizontal patrol, and all others use 28.
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + (CAMERA_EASYN_FM1BF.equals(strMakeModel) ? 20 : 28); // horizontal patrol.
			break;
		}
		case PAN_VERT:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=26"; // vertical patrol.
			break;

		// Uses the same command=1 stop that panKeyUp sends for most models.
		case STOP:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
			break;

		case MOTION_OFF:
		case MOTION_ON: {
			int iMotionArmed = extra == EXTRA_LABEL.MOTION_ON ? 1 : 0;
			// -1 leaves the sound flag to setCameraMd, which carries over the camera's current
			// value.
			bSuccess = setCameraMd(iMotionArmed, -1);
			return bSuccess;
		}

		case SOUND_DETECT_OFF:
		case SOUND_DETECT_ON: {
			int iSoundDetect = extra == EXTRA_LABEL.SOUND_DETECT_ON ? 1 : 0;
			bSuccess = setCameraMd(-1, iSoundDetect);
			return bSuccess;
		}
		}

		// Get actual http command.
		if (strUrl != null) {
			// Without bIgnoreResult, success means that some reply came back. URLs that already
			// embed user= do not get the credential query a second time.
			bSuccess = true;
			if (!strUrl.contains("user=")) {
				strUrl += "&" + strAuthPostfix;
			}
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (bIgnoreResult) {
				bSuccess = true;
			} else if (strHtml != null) {
				bSuccess = true;
			} else {
				bSuccess = false;
			}
		}
		// The second request's reply is not checked, and having a second URL at all turns a failed
		// first request into success.
		if (strUrl2 != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
			if (!bSuccess) {
				bSuccess = true;
			}
		}

		return bSuccess;
	}

	/**
	 * Returning true matches getBitmap, which uses snapshots when bIsVisible is false and the
	 * MJPEG stream when it is true.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
