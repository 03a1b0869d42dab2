/*
 * Drives a family of network cameras over HTTP CGI requests: it fetches snapshot images and sends
 * pan, zoom, focus, iris, preset, relay, infrared, motion and reboot commands. It also streams
 * microphone audio to the camera. The constructor reads the model name and picks one of three PTZ
 * URL families (_iPtzType); for some models it also fixes the snapshot type and builds a
 * credential query fragment. getBitmap resolves the real URL root after a redirect and probes for
 * a working snapshot URL, and every command method builds its URL from that root. createAudio
 * pairs a receiving audio stream with RecordPart, which negotiates a talk session and pushes
 * encoded G.711 or G.726 blocks.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraTalosIPCameraH264
	extends CameraStubMpeg4
{	
	/**
	 * Snapshot paths used by snapshot types 0 and 1 in getSnapshot; type 2 asks the camera for its
	 * path instead.
	 */
	static final String URL_PATH_IMAGE = "/snap.jpg";
	static final String URL_PATH_IMAGE_SMALL = "/tmpfs/auto.jpg";
	
	/**
	 * Model names compared against provider.getCameraMakeModel() in the constructor. Five of them
	 * select non-default PTZ, snapshot or preset handling there; the rest take the defaults and
	 * are also targets in getCompatibleMakeModels.
	 */
	public static final String CAMERA_TALOS_IPCAM_H264 = "Talos IP Camera H264";
	public static final String CAMERA_EASYN_HS691 = "EasyN HS-691";
	public static final String CAMERA_WANSVIEW_NC530 = "Wansview NC530";
	public static final String CAMERA_ICAM_H264 = "ICam+ H264";
	public static final String CAMERA_IPS_EA1822 = "IPS EA1822";
	public static final String CAMERA_EASYN_H3_P1D3 = "EasyN H3-P1D3";
	public static final String CAMERA_EASYSE_H2 = "EasySE H2";
	public static final String CAMERA_PROCCTV_H5523W = "PROCCTV H5523w";
	public static final String CAMERA_WANSVIEW_NCM625W = "Wansview NCM-625W";
	public static final String CAMERA_TIMHILLONE_UC7008WH = "Timhillone UC7008WH";
	public static final String CAMERA_SMARTEYE_NC530 = "SmartEye NC530";
	public static final String CAMERA_LOFTEK_HDX2640 = "Loftek HDX 2640";
	public static final String CAMERA_VONNIC_C909IP = "Vonnic C909IP";
	public static final String CAMERA_SUNEYES_V_SERIES = "SunEyes V Series";
	public static final String CAMERA_DERICAM_H501 = "Dericam H501";
	public static final String CAMERA_FOSCAM_FI8620 = "Foscam FI8620";
	public static final String CAMERA_FOSCAM_FI8608 = "Foscam FI8608";
	public static final String CAMERA_FOSCAM_FI8602 = "Foscam FI8602";
	public static final String CAMERA_AMOVISION_AMCPT540 = "Amovision AM-CPT540";
	public static final String CAMERA_FOSCAM_FI9820 = "Foscam FI9820";
	public static final String CAMERA_TENVIS_IP391W = "Tenvis IP391W";
	public static final String CAMERA_INSTAR_IN_567_SERIES = "INSTAR IN-5/6/7 Series";
	public static final String CAMERA_TENVIS_IPROBOT3_H264_ALT = "Tenvis IPROBOT3 H.264 (alt)";
	
	// capability flags
	static final int CAPABILITIES = 54047;

	/**
	 * Top-level extra buttons, looked up by index in getExtraButtonLabel. The LIGHT, PATROL and
	 * MOTION option entries open the submenus returned by getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		ExtraButtons.EXTRA_LABEL.REBOOT,
	};

	/**
	 * Submenu for LIGHT_OPTIONS; each entry maps to an infrared setinfra command in
	 * extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = {
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
	};

	/**
	 * Submenu for PATROL_OPTIONS; the two scans and the stop map to ptzctrl.cgi actions in
	 * extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP,
	};

	/**
	 * Provider registered per category and model, carrying the shared CAPABILITIES flags and a
	 * user-facing hint about audio stutter.
	 */
	public static class CameraProvider
		extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "Lower resolution/fps if audio stutters.";
		}
		
		@Override
		public boolean isDvr()
		{
			return false;
		}
	}
	
	/**
	 * Maps other makes and models onto one of the model constants above, so those cameras reuse
	 * this driver with that model's settings. A new array is built on every call.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		final CameraProviderInterface.CompatibleMakeModel[] compats = new CameraProviderInterface.CompatibleMakeModel[]
			{
			new CameraProviderInterface.CompatibleMakeModel("EasyN", "EasyN H Series", CAMERA_EASYN_HS691),
			new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview NC536/537", CAMERA_WANSVIEW_NC530),
			new CameraProviderInterface.CompatibleMakeModel("ENSIDIO", "ENSIDIO IP202WN", CAMERA_ICAM_H264),
			new CameraProviderInterface.CompatibleMakeModel("Agasio", "Agasio A522W", CAMERA_EASYSE_H2),
			new CameraProviderInterface.CompatibleMakeModel("EasyN", "EasyN H3-186V", CAMERA_EASYN_HS691),
			new CameraProviderInterface.CompatibleMakeModel("PROCCTV", "PROCCTV H002w", CAMERA_ICAM_H264),
			new CameraProviderInterface.CompatibleMakeModel("Aztech", "Aztech WIPC402", CAMERA_ICAM_H264),
			new CameraProviderInterface.CompatibleMakeModel("Wenhua", "Wenhua WH_1M0WHPN", CAMERA_ICAM_H264),
			new CameraProviderInterface.CompatibleMakeModel("ICam", "ICam M620w", CAMERA_ICAM_H264),
			new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview NCM-624W", CAMERA_WANSVIEW_NCM625W),
			new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview NCM-620/630", CAMERA_WANSVIEW_NCM625W),
			new CameraProviderInterface.CompatibleMakeModel("Telco", "Telco NC530W", CAMERA_WANSVIEW_NC530),
			new CameraProviderInterface.CompatibleMakeModel("Wansview", "Wansview NCM-622W", CAMERA_WANSVIEW_NCM625W),
			new CameraProviderInterface.CompatibleMakeModel("SunEyes", "SunEyes SP-Q701W", CAMERA_IPS_EA1822),
			new CameraProviderInterface.CompatibleMakeModel("Aztech", "Aztech WIPC408", CAMERA_WANSVIEW_NCM625W),
			new CameraProviderInterface.CompatibleMakeModel("Bitron Video", "Bitron Video AV70xx", CAMERA_EASYN_HS691),
			new CameraProviderInterface.CompatibleMakeModel("EasyN", "EasyN H3-187V", CAMERA_EASYN_HS691),
			new CameraProviderInterface.CompatibleMakeModel("FDT", "FDT FD7902", CAMERA_FOSCAM_FI8602),
			new CameraProviderInterface.CompatibleMakeModel("SkyCam", "SkyCam H-Series", CAMERA_EASYN_H3_P1D3),
			new CameraProviderInterface.CompatibleMakeModel("upCam", "upCam Hurricane HD", CAMERA_INSTAR_IN_567_SERIES),
			};

		return compats;
	}

	/**
	 * Snapshot type 0, 1 or 2 that last returned an image, or -1 while no type has been probed
	 * yet.
	 */
	int _iSnapType;
	/**
	 * Selects the URL family for PTZ and extra-button commands: 0 is the default, 1 uses -step=0
	 * moves with explicit stops, and 2 uses separate per-direction CGI scripts.
	 */
	int _iPtzType;
	/**
	 * URL root after following an HTTP 302 redirect, filled in lazily by getBitmap. It stays null
	 * until then, so command URLs built earlier start with "null".
	 */
	String _strRealUrlRoot;
	/**
	 * Query fragment carrying the user name and encoded password. It is only set for the two
	 * models that also use PTZ type 2; otherwise it is null and no credentials are spliced into
	 * URLs.
	 */
	String _strAuthPostfix;
	/**
	 * When true, preset numbers are sent as given, with no extra offset-30 request; only the alt
	 * IPROBOT3 model sets it.
	 */
	boolean _bPreset1Based;
	
	public CameraTalosIPCameraH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// -1 makes getBitmap probe snapshot types 0, 1 and 2 in order.
		_iSnapType = -1;
		
		final String strMakeModel = provider.getCameraMakeModel();
		_iPtzType = 0;
		if (
			CAMERA_EASYN_H3_P1D3.equals(strMakeModel) || 
			CAMERA_SUNEYES_V_SERIES.equals(strMakeModel)
			)
		{	
			_iPtzType = 1;
		}
		else if (CAMERA_IPS_EA1822.equals(strMakeModel) || CAMERA_TENVIS_IP391W.equals(strMakeModel))
		{
			_iPtzType = 2;
			_iSnapType = 2;
			
			// The user name is inserted as is, while the password is Base64-encoded from its
			// default-charset bytes and then URL-encoded. Later methods splice this fragment in
			// front of "-act=", "-step=" or "-chn=" with replaceFirst.
			_strAuthPostfix =
				String.format("-checkname=%1$s&-checkpasswd=%2$s",
					getUsername(),
					EncodingUtils.urlEncode(EncodingUtils.base64Encode(getPassword().getBytes()))
					);
		}
		else if (CAMERA_TENVIS_IPROBOT3_H264_ALT.equals(strMakeModel))
		{
			_bPreset1Based = true;
		}
	}

	/**
	 * Builds the snapshot URL for one snapshot type and loads it with the current scale-down
	 * factor. It returns null when no URL could be built or the load failed. Only a successful
	 * load records iSnapType in _iSnapType, so a failing type is never cached.
	 */
	Bitmap getSnapshot(int iSnapType, boolean bIsVisible)
	{
		Bitmap output = null;
		
		String strSnapUrl = null;
		switch (iSnapType)
		{
		case 0:
			strSnapUrl = _strRealUrlRoot + URL_PATH_IMAGE;
			break;
		case 1:
			// Types 1 and 2 set their own initial scale-down on the shared scale state before
			// loading, so the later getScaleDown call reflects that type.
			getScaleState().setInitialScaleDown(1, 1);
			strSnapUrl = _strRealUrlRoot + URL_PATH_IMAGE_SMALL;
			break;
		case 2:
			{	// IPS EA1822
				getScaleState().setInitialScaleDown(2, 4);
				// Type 2 first asks the camera for the snapshot path and reads it from the
				// path="..." attribute of the reply. If the attribute is absent, strSnapUrl stays
				// null and the method returns null.
				String strSnapUrl2 = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=snap";
				String strHtml = WebCamUtils.loadWebCamTextManual(strSnapUrl2, getUsername(), getPassword(), 15000);
				String strSnapUrl3 = StringUtils.getValueBetween(strHtml, "path=\"", "\"");
				if (strSnapUrl3 != null)
				{
					// An empty path makes the method send the REBOOT extra command, pause 5
					// seconds unless the thread is cancelled, and return null without caching the
					// type.
					if (strSnapUrl3.length() == 0)
					{
						extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.REBOOT);
						if (!WebCamUtils.isThreadCancelled())
						{
							ThreadUtils.sleep(5 * 1000);
						}
						return null;
					}
					strSnapUrl = _strRealUrlRoot + strSnapUrl3;
				}
			}
			break;
		default:
			break;
		}
		if (strSnapUrl != null)
		{
			final int iScaleFactor = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strSnapUrl, getUsername(), getPassword(), iScaleFactor);
			if (output != null)
			{
				_iSnapType = iSnapType;
			}
		}
		
		return output;
	}
	
	/**
	 * Prefers the last frame decoded by the audio stream; only when there is none does it fall
	 * back to a snapshot over HTTP.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		output = getLastFrameFromAudioFfmpeg();
		if (output != null)
		{
		}
		else
		{
			// Resolves the redirect once and caches the result. If resolution fails, the root
			// stays null, this call returns null, and the next call tries again.
			if (_strRealUrlRoot == null)
			{
				_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
				if (_strRealUrlRoot != null)
				{
					_strRealUrlRoot = WebCamUtils.replaceDefaultPort(_strRealUrlRoot, -1);
				}
			}
			if (_strRealUrlRoot == null) return null;
			
			// First use probes types 0, 1 and 2 in order and stops at the first image. For
			// example, if /snap.jpg fails but /tmpfs/auto.jpg loads, _iSnapType becomes 1 and
			// later calls go straight to type 1.
			if (_iSnapType == -1)
			{
				for (int iSnapType=0; iSnapType <= 2; iSnapType++)
				{
					output = getSnapshot(iSnapType, bIsVisible);
					if (output != null)
					{
						break;
					}
				}
			}
			else
			{
				output = getSnapshot(_iSnapType, bIsVisible);
			}
		}
		return output;
	}
	
	/**
	 * Sends preset number 0 as the home position and reports success whatever the camera answers.
	 */
	@Override
	public boolean gotoHomePosition()
	{	
		// With a credential fragment, the URL becomes ".../preset.cgi?" plus the fragment, then
		// "&-act=goto&-number=0".
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=0";
		if (_strAuthPostfix != null) strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return true;
	}
	
	/**
	 * Returns true once the requests for PTZ types 0, 1 or 2 are sent; any other type returns
	 * false without a request.
	 */
	@Override
	public boolean gotoPreset(int iPreset)
	{
		boolean output = false;
	
		if (_iPtzType == 0 || _iPtzType == 1)
		{
			// For zero-based cameras, two goto requests are sent, to slot ((iPreset-1)*2)+30 and
			// then to slot iPreset-1. For example, preset 3 goes to 34 and then to 2, while a
			// one-based camera gets only number 3.
			if (_bPreset1Based == false)
			{
				String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + (((iPreset-1) * 2) + 30);
				if (_strAuthPostfix != null) strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
				String strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			}
			
			String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + (_bPreset1Based == false ? (iPreset-1) : iPreset);
			if (_strAuthPostfix != null) strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
			String strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			output = true;
		}
		else if (_iPtzType == 2)
		{
			// Type 2 uses a separate gotopoint script with the preset number unchanged and channel
			// 0.
			String strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzgotopoint.cgi?" + "&-chn=" + '0' + "&-point=" + iPreset;
			String strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			if (_strAuthPostfix != null) strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
			strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			output = true;
		}
		
		return output;
	}

	/**
	 * Mirrors gotoPreset with -act=set&-status=1 and the same numbering: for zero-based cameras,
	 * preset 3 is stored in slots 34 and 2.
	 */
	@Override
	public boolean setPreset(int iPreset)
	{	
		boolean output = false;
		
		if (_iPtzType == 0 || _iPtzType == 1)
		{
			if (_bPreset1Based == false)
			{
				String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + (((iPreset-1) * 2) + 30);
				if (_strAuthPostfix != null) strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
				String strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			}
			
			String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + (_bPreset1Based == false ? (iPreset-1) : iPreset);
			if (_strAuthPostfix != null) strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
			String strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			output = true;
		}
		else if (_iPtzType == 2)
		{
			// Type 2 stores the point through the setpoint script with the preset number unchanged
			// on channel 0.
			String strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzsetpoint.cgi?" + "&-chn=" + '0' + "&-point=" + iPreset;
			String strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			if (_strAuthPostfix != null) strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
			strHtml = WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
			output = true;
		}
		
		return output;
	}
	
	/**
	 * Starts a move in one of four directions; other directions build no URL and return false. The
	 * camera keeps moving until panKeyUp sends a stop, except on type 0.
	 */
	@Override
	public boolean panKeyDown(PanDirection e)
	{	
		boolean output = false;
		String strUrl = null;
		
		if (_iPtzType == 0)
		{
			switch (e)
			{
			case Left:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=left";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=right";
				break;
			case Up:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=up";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=down";
				break;
			default:
				break;
			}
		}
		else if (_iPtzType == 1)
		{
			switch (e)
			{
			case Left:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=left";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=right";
				break;
			case Up:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=up";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=down";
				break;
			default:
				break;
			}
		}
		else if (_iPtzType == 2)
		{
			switch (e)
			{
			case Left:
				// Type 2 has one script per direction on channel 0 at speed 31.
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzleft.cgi?" + "&-chn=" + '0' + "&-speed=" + 31;
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzright.cgi?" + "&-chn=" + '0' + "&-speed=" + 31;
				break;
			case Up:
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzup.cgi?" + "&-chn=" + '0' + "&-speed=" + 31;
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzdown.cgi?" + "&-chn=" + '0' + "&-speed=" + 31;
				break;
			default:
				break;
			}
		}
		if (strUrl != null)
		{
			// Credentials go before "-step=" for types 0 and 1. For type 2, the plain URL is
			// requested first, and then the same URL with the fragment inserted before "-chn=".
			if (_strAuthPostfix != null)
			{
				if (_iPtzType == 0 || _iPtzType == 1)
					strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix + "&-step=");
				else if (_iPtzType == 2)
				{
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
				}
			}
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}
	
	/**
	 * Always returns true. Type 0 sends no stop here, since its moves carry -step=1. Type 1 sends
	 * a ptzctrl stop, and type 2 calls the ptzstop script.
	 */
	@Override
	public boolean panKeyUp(PanDirection e)
	{
		boolean output = true;
		
		String strUrl = null;
		if (_iPtzType == 1)
		{
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
			if (_strAuthPostfix != null) strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix + "&-step=");
		}
		else if (_iPtzType == 2)
		{
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzstop.cgi?" + "&-chn=" + '0' + "&-speed=" + 31;
			if (_strAuthPostfix != null)
			{
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
			}
		}
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		
		return output;
	}

	/**
	 * Zoom in and out follow the same pattern as panKeyDown. Types 0 and 1 share one ptzctrl URL
	 * with -step=1; type 2 uses zoomadd or zoomsub at speed 30.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM e)
	{
		boolean output = false;
		String strUrl = null;
		
		if (_iPtzType == 0 || _iPtzType == 1)
		{
			switch (e)
			{
			case IN:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=zoomin";
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=zoomout";
				break;
			default:
				break;
			}
		}
		else if (_iPtzType == 2)
		{
			switch (e)
			{
			case IN:
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?" + "&-chn=" + '0' + "&-act=" + "zoomadd" + "&-speed=" + 30;
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?" + "&-chn=" + '0' + "&-act=" + "zoomsub" + "&-speed=" + 30;
				break;
			default:
				break;
			}
		}
		if (strUrl != null)
		{
			if (_strAuthPostfix != null)
			{
				if (_iPtzType == 0 || _iPtzType == 1)
					strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix + "&-step=");
				else if (_iPtzType == 2)
				{
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
				}
			}
			
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}
	
	/**
	 * Sends a stop for every PTZ type and always returns true, unlike panKeyUp, which skips type
	 * 0.
	 */
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM e)
	{
		String strUrl = null;
		
		if (_iPtzType == 0 || _iPtzType == 1)
		{
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
			if (_strAuthPostfix != null) strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix + "&-step=");
		}
		else if (_iPtzType == 2)
		{
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzstop.cgi?" + "&-chn=" + '0' + "&-speed=" + 30;
			if (_strAuthPostfix != null)
			{
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
			}
		}
		
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		
		return true;
	}
	
	/**
	 * Succeeds if either command works: the alarm-output request counts when it gets HTTP 200, and
	 * the relayctrl request counts when its reply contains "[Succeed]".
	 */
	@Override
	public boolean setRelay(int iRelay, boolean value)
	{	// tries both the alarm output attribute and the relay control command
		
		boolean bStatus1 = false;
		boolean bStatus2 = false;
		
		// Both credentials are Base64-encoded and then URL-encoded before going into the query,
		// the same encoding the constructor uses for the password.
		String strEncodedUsername = EncodingUtils.base64Encode(getUsername().getBytes());
		strEncodedUsername = EncodingUtils.urlEncode(strEncodedUsername);
		String strEncodedPassword = EncodingUtils.base64Encode(getPassword().getBytes());
		strEncodedPassword = EncodingUtils.urlEncode(strEncodedPassword);
		
	    // The relay value becomes -aoactivemode=1 for on and 0 for off.
	    String strUrl = _strRealUrlRoot + String.format("/web/cgi-bin/hi3510/param.cgi?cmd=setioalmdoattr&-checkname=%1$s&-checkpasswd=%2$s&-aoactivemode=%3$d", strEncodedUsername, strEncodedPassword, value ? 1 : 0);
	    int iStatusCode = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
	    bStatus1 = iStatusCode == 200;

	    strUrl = _strRealUrlRoot + String.format("/param.cgi?cmd=relayctrl&-act=%1$s", value ? "on" : "off");
	    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bStatus2 = StringUtils.contains(strHtml, "[Succeed]");
		
	    return bStatus1 || bStatus2;
	}

	/**
	 * Picks the receiving audio class by option flag 32. Either way, a RecordPart sharing the same
	 * root and credentials is attached as the record-only delegate, so talk-back uses the same
	 * path for both.
	 */
	@Override
	public AudioStub createAudio()
	{
		AudioStub output;
		
		if (!isOptionSet(32L))
		{
			final AudioFoscam9820 audioFoscam = new AudioFoscam9820(_strRealUrlRoot, getUsername(), getPassword());
			output = audioFoscam; 
			final RecordPart rp = new RecordPart(_strRealUrlRoot, getUsername(), getPassword(), output);
			audioFoscam.setRecordOnlyDelegate(rp);
		}
		else
		{
			// The stream URL is the root plus "/iphone/1", the camera instance, then
			// "?user:password&". Video retrieval is switched on so getBitmap can take frames from
			// this stream.
			final String strAudioUrl = _strRealUrlRoot + String.format("/iphone/1%1$s?%2$s:%3$s&", getCamInstance(), getUsername(), getPassword());
			
			final AudioRtspFfmpeg audioFfmpeg = new AudioRtspFfmpeg(strAudioUrl, getUsername(), getPassword());
			output = audioFfmpeg;
			audioFfmpeg.setRetrieveVideo(true);
			final RecordPart rp = new RecordPart(_strRealUrlRoot, getUsername(), getPassword(), output);
			audioFfmpeg.setRecordOnlyDelegate(rp);
		}
		
		return output;
	}

	// headers written before each encoded audio block sent to the camera
	static final byte[] AUDIO_HEADER_G711;
	static final byte[] AUDIO_HEADER_G726_16K;

	static
	{	
		AUDIO_HEADER_G711 = new byte[4 * 5];
		AUDIO_HEADER_G711[0] = '$';
		AUDIO_HEADER_G711[3] = (byte)0xb0;
		AUDIO_HEADER_G711[4] = (byte)0x80;
		AUDIO_HEADER_G711[5] = 0x61;
		AUDIO_HEADER_G711[17] = 1;
		AUDIO_HEADER_G711[18] = 'P';
		AUDIO_HEADER_G726_16K = new byte[4 * 5];
		AUDIO_HEADER_G726_16K[0] = '$';
		AUDIO_HEADER_G726_16K[3] = (byte)0x38;
		AUDIO_HEADER_G726_16K[4] = (byte)0x80;
		AUDIO_HEADER_G726_16K[5] = 0x61;
		AUDIO_HEADER_G726_16K[17] = 1;
		AUDIO_HEADER_G726_16K[18] = 0x14;
	}
	
	/**
	 * Talk-back encoding chosen during the call_invite exchange; G711 is tried first.
	 */
	enum ENCODING
	{
		G711,
		G726_16K,
	}
	
	/**
	 * Sends microphone audio to the camera over a raw socket. recordSocketPlay opens the
	 * microphone and the session on first use, then sends one encoded block per call.
	 * recordSocketStop closes the socket and recordAudioDispose releases the microphone.
	 */
	public static class RecordPart
		implements AudioStub.RecordOnlyDelegate
	{
		String _strUrlRoot;
		String _strUsername;
		String _strPassword;
		AudioStub _parent;
		
		public RecordPart(String strUrlRoot, String strUsername, String strPassword, AudioStub parent)
		{
			_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;

			_parent = parent;
		}
		
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioRecord _record = null;
		NativeLib nativeLib = NativeLib.getNativeLib();
		int _recMinSize;
		short[] _record_in_buf;
		byte[] _record_out_buf;
		
		/**
		 * Stays G711 unless the camera refuses the G.711 invite and accepts the G.726 one.
		 */
		ENCODING _encoding = ENCODING.G711;
		/**
		 * Samples read and encoded per block: 160 by default, 320 when the camera reports sub-type
		 * "2".
		 */
		int _SAMPLE_SIZE = 160;
		NativeLib _recordNativeLib;
		byte[] _headerBlock;
		
		@Override
		public void recordAudioInitialize(AudioStub audioStub)
		{
		}
		
		/**
		 * Each call sends at most one audio block and returns true, even when no samples were
		 * read. A false return means the microphone could not be opened or the session negotiation
		 * failed.
		 */
		@Override
		public boolean recordSocketPlay() throws Exception
		{
			if (_recordNativeLib == null)
			{
				_recordNativeLib = NativeLib.getNativeLib();
			}
			
			// A null socket means no session is open. The invite, response parsing and ack all
			// happen here, once per connection.
			if (_recordSocket == null)
			{
				if (_record == null)
				{
					// The buffer size is the platform minimum for 8000 Hz mono 16-bit capture,
					// raised to at least 512.
					_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					_recMinSize = Math.max(512, _recMinSize);
					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 2);

					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
					// If the recorder fails to initialize it is released and cleared, so the next
					// call tries again from scratch.
					if (_record.getState() != AudioRecord.STATE_INITIALIZED)
					{
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
				}
				
				// The connect and read timeouts apply to the talk socket; the socket stays open
				// across calls until recordSocketStop.
				_recordSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream input = _recordSocket.getInputStream();
				_recordOutputStream = _recordSocket.getOutputStream();
				
				StringBuilder sb = new StringBuilder();
				// Content-Length must equal the body's byte count: 19 + 36 + 36 + 18 = 109 for
				// these four CRLF-terminated lines. Editing any body line requires updating it.
				sb.append("POST " + _strUrlRoot + "/call_invite HTTP/1.1\r\n");
				sb.append("User-Agent: hisilicon-Client\r\n");
				sb.append("Content-Type: application/octet-stream\r\n");
				sb.append("Content-Length: 109\r\n");
				// Credentials are sent as the plain user name and password separated by one space.
				sb.append("Authorization: " + _strUsername + " " + _strPassword + "\r\n");
				sb.append("\r\n");
				sb.append("Audio-Channel: 12\r\n");
				sb.append("AEnc-Ability: g711A 2115901700 0 1\r\n");
				sb.append("Transport-Ability: udp RTP/tcp RTP\r\n");
				sb.append("Audio-Port: 1200\r\n");
				
				_recordOutputStream.write(sb.toString().getBytes());
				
				int iStatusCode = WebCamUtils.readStatusCode(input);
				if (iStatusCode == -1)
				{	// -- g711 unsupported, but g726 supported

					// The refused connection is closed, and the G.726 invite goes out on a new
					// socket.
					CloseUtils.close(_recordOutputStream);
					_recordOutputStream = null;
					CloseUtils.close(_recordSocket);
					_recordSocket = null;
					_recordSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
					input = _recordSocket.getInputStream();
					_recordOutputStream = _recordSocket.getOutputStream();

					sb.setLength(0);
					sb.append("POST " + _strUrlRoot + "/call_invite HTTP/1.1\r\n");
					sb.append("User-Agent: hisilicon-Client\r\n");
					sb.append("Content-Type: application/octet-stream\r\n");
					// The G.726 body is 19 + 31 + 36 + 18 = 104 bytes.
					sb.append("Content-Length: 104\r\n");
					sb.append("Authorization: " + _strUsername + " " + _strPassword + "\r\n");
					sb.append("\r\n");
					sb.append("Audio-Channel: 12\r\n");
					sb.append("AEnc-Ability: g726 245636 0 1\r\n");
					sb.append("Transport-Ability: udp RTP/tcp RTP\r\n");
					sb.append("Audio-Port: 1200\r\n");
					
					_recordOutputStream.write(sb.toString().getBytes());
					
					iStatusCode = WebCamUtils.readStatusCode(input);
					if (iStatusCode != 200)
					{
						return false;
					}
					_encoding = ENCODING.G726_16K;
				}
				else if (iStatusCode != 200)
				{
					return false;
				}
				
				// The reply body is read as exactly Content-Length bytes; a missing, zero or
				// negative length ends negotiation with false.
				String strHeaders = WebCamUtils.readResponseHeaders(input);
				String strLength = WebCamUtils.getHeaderValue(WebCamUtils.getHeaders(strHeaders), "Content-Length");
				int iLength = -1;
				iLength = StringUtils.toint(strLength, iLength);
				if (iLength <= 0) return false;
				
				String strHtml = ResourceUtils.readAsStringFromInputStream(input, iLength, iLength);
				// Both the Session-ID and AEnc-Format lines are required and read up to the next
				// "\r". The session id is echoed back in the call_ack.
				String strSessionId = StringUtils.getValueBetween(strHtml, "Session-ID: ", "\r");
				if (strSessionId == null) return false;
				String strAudioFormat = StringUtils.getValueBetween(strHtml, "AEnc-Format: ", "\r");
				if (strAudioFormat == null) return false;
				
				// fourth field of the reported audio format selects the g711 variant
				String strAudioSubType = null;
				// For example, a format value of "a b c 2" splits into four parts, giving sub-type
				// "2". Fewer than four parts leave the sub-type null, and the default header and
				// 160-sample block are used.
				String[] arrParts = strAudioFormat.split(" "); 
				if (arrParts != null && arrParts.length >= 4)
				{
					strAudioSubType = arrParts[3];
				}
				switch (_encoding)
				{
				case G711:
					{
						_headerBlock = new byte[AUDIO_HEADER_G711.length];
						System.arraycopy(AUDIO_HEADER_G711, 0, _headerBlock, 0, AUDIO_HEADER_G711.length);

						// Sub-type "2" patches three header bytes in the copy and doubles the
						// block to 320 samples.
						if ("2".equals(strAudioSubType))
						{
							_headerBlock[2] = 1;
							_headerBlock[3] = 0x50;
							_headerBlock[18] = (byte)0xa0;
							_SAMPLE_SIZE = 320;
						}
					}
					break;
				case G726_16K:
					{
						// The encoder state lives in a static field of NativeLib, so every
						// RecordPart shares it, and it is re-initialized for each G.726 session.
						NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, 16000, 0, 2);
						_headerBlock = new byte[AUDIO_HEADER_G726_16K.length];
						System.arraycopy(AUDIO_HEADER_G726_16K, 0, _headerBlock, 0, AUDIO_HEADER_G726_16K.length);
					}
					break;
				default:
					return false;
				}
				
				// After this ack, the socket carries only header-plus-payload audio blocks.
				sb.setLength(0);
				sb.append("POST " + _strUrlRoot + "/call_ack HTTP/1.1\r\n");
				sb.append("User-Agent: hisilicon-Client\r\n");
				sb.append("Content-Type: application/octet-stream\r\n");
				sb.append("Authorization: " + _strUsername + " " + _strPassword + "\r\n");
				sb.append("\r\n");
				sb.append("Session-ID : " + strSessionId + "\r\n");
				sb.append("\r\n");
				
				_recordOutputStream.write(sb.toString().getBytes());
			}
			
			// Reads up to _SAMPLE_SIZE samples into the input buffer. Zero or fewer samples skips
			// sending but still returns true.
			int iSamples = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, _SAMPLE_SIZE);
			if (iSamples > 0)
			{	
				switch (_encoding)
				{
				case G711:
					{
						// A-law gives one byte per sample. For a full 160-sample block, the
						// 20-byte header plus 160 bytes means 180 bytes are written.
						_recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, iSamples, _record_out_buf);
						_recordOutputStream.write(_headerBlock);
						_recordOutputStream.write(_record_out_buf, 0, iSamples);
					}
					break;
				case G726_16K:
					{
						// The encoder returns the number of encoded bytes, and only that many are
						// written after the header.
						int iSamplesEncoded = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iSamples);
						_recordOutputStream.write(_headerBlock);
						_recordOutputStream.write(_record_out_buf, 0, iSamplesEncoded);
					}
					break;
				default:
					return false;
				}
			}
			
			return true;
		}
		
		@Override
		public void recordSocketStop()
		{
			// Closes only the network side. _record keeps running, so the next recordSocketPlay
			// reuses the microphone and just reconnects.
			if (_recordOutputStream == null && _recordSocket == null) return;

			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
		
		/**
		 * Stops and releases the microphone, ignoring any exception, then clears it so a later
		 * play call would open it again.
		 */
		@Override
		public void recordAudioDispose()
		{
			if (_record != null)
			{
				try
				{
					_record.stop();
					_record.release();
				}
				catch (Exception e)
				{
				}
				_record = null;
			}
		}
	}
	
	/**
	 * Looks up the top-level button at index i in g_extraLabels.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
	}
	
	/**
	 * Returns the submenu for a light, patrol or motion options label, compared by label text; any
	 * other label returns null.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] output = null;
		
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
		{
			output = g_extraLabelsLight;
		}
		else if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
		{
			output = g_extraLabelsPatrol;
		}
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
		{
			output = ExtraButtons.g_extraLabelsMotion;
		}
		
		return output;
	}
	
	/**
	 * Builds a one-shot command for the pressed button and returns true once a request is sent.
	 * Buttons with no URL for this PTZ type return false.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		
		String strUrl = null;
		String strUrl2 = null;
		
		switch (extra)
		{
		case LIGHT_OFF:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=" + "close";
			break;
		case LIGHT_ON:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=" + "open";
			break;
		case LIGHT_AUTO:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=" + "auto";
			break;
		case MOTION_OFF:
		case MOTION_ON:
			// Both motion buttons share one URL that differs only in -enable: 1 for MOTION_ON and
			// 0 for MOTION_OFF.
			strUrl = _strRealUrlRoot + String.format("/web/cgi-bin/hi3510/param.cgi?cmd=setmdattr&-name=1&-enable=%1$d&-chn=1", extra == ExtraButtons.EXTRA_LABEL.MOTION_ON ? 1 : 0);
			break;
			
		case FOCUS_DECR:
			if (_iPtzType == 0 || _iPtzType == 1)
			{
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=focusout";
			}
			else if (_iPtzType == 2)
			{
				// Type 2 focus, iris and zoom commands use the ptzctrl script with channel 0 and
				// speed 64. The focus action names are kept exactly as the camera expects them.
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?" + "&-chn=" + '0' + "&-act=" + "foucessub" + "&-speed=" + 64;
			}
			break;
		case FOCUS_INCR:
			if (_iPtzType == 0 || _iPtzType == 1)
			{
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=focusin";
			}
			else if (_iPtzType == 2)
			{
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?" + "&-chn=" + '0' + "&-act=" + "foucesadd" + "&-speed=" + 64;
			}
			break;
		case IRIS_DECR:
			if (_iPtzType == 0 || _iPtzType == 1)
			{
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=apertureout";
			}
			else if (_iPtzType == 2)
			{
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?" + "&-chn=" + '0' + "&-act=" + "aperturesub" + "&-speed=" + 64;
			}
			break;
		case IRIS_INCR:
			if (_iPtzType == 0 || _iPtzType == 1)
			{
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=aperturein";
			}
			else if (_iPtzType == 2)
			{
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?" + "&-chn=" + '0' + "&-act=" + "apertureadd" + "&-speed=" + 64;
			}
			break;
			
		// Patrol scans and their stop use the same ptzctrl URLs for every PTZ type.
		case PAN_HORZ:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-act=hscan";
			break;
		case PAN_VERT:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-act=vscan";
			break;
		case STOP:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
			break;
			
		case REBOOT:
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/reboot.cgi?" + _strAuthPostfix;
			break;
		default:
			break;
		}
		
		if (strUrl != null)
		{
			// Types 0 and 1 get the credential fragment before both "-act=" and "-step=". Type 2
			// URLs are sent as built.
			if (_strAuthPostfix != null && _iPtzType != 2)
			{
				strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
				strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix + "&-step=");
			}
			
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
			
			// fall back to the alternate infrared command when the first gets no answer
			if (StringUtils.isEmpty(strHtml) && strUrl.contains("setinfra&-status="))
			{
				if (strUrl.contains("close"))
				{
					// The alternate command keeps the same close, open or auto choice as the first
					// one, found by searching the first URL for that word.
					strUrl2 = _strRealUrlRoot + "/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=close";
				}
				else if (strUrl.contains("open"))
				{
					strUrl2 = _strRealUrlRoot + "/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=open";
				}
				else if (strUrl.contains("auto"))
				{
					strUrl2 = _strRealUrlRoot + "/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=auto";
				}
			}
		}
		
		if (strUrl2 != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}
	
	/**
	 * Only type 2 focus needs an explicit stop on release, sent through ptzstop at speed 64. Every
	 * other button returns false and sends nothing.
	 */
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;
		
		switch (extra)
		{
		case FOCUS_DECR:
		case FOCUS_INCR:
			if (_iPtzType == 2)
			{
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzstop.cgi?" + "&-chn=" + '0' + "&-speed=" + 64;
			}
			break;
		default:
			break;
		}
		
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}	
}
