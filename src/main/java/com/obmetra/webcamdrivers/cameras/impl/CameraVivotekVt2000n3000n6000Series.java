/*
 * Drives a family of network cameras through their HTTP CGI interface. Each control action builds
 * a URL under m_strUrlRoot, sends it with the stored username and password through WebCamUtils,
 * and reports success whenever any text reply comes back. Images come first from the last frame
 * decoded by the RTSP audio object created in createAudio; failing that, a JPEG snapshot is
 * fetched and scaled. Preset recall fetches preset names on first use and caches them in
 * _presetNames, using the lookup style picked in the constructor from the make/model string.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVivotekVt2000n3000n6000Series extends CameraInterface.Stub {
	public static final String CAMERA_VIVOTEK_236K = "Vivotek VT-2000/3000/6000 Series";
	public static final String CAMERA_LEVEL1_1030 = "LevelOne 1030/2030";
	public static final String CAMERA_LEVEL1_1040 = "LevelOne 1040/2040";
	public static final String CAMERA_LEVEL1_1060 = "LevelOne 1060/2060";
	public static final String CAMERA_LEVEL1_1070_2070 = "LevelOne 1070/2070";
	public static final String CAMERA_PLANEX_CS_WMV02 = "Planex CS-WMV02";
	public static final String CAMERA_TELEFONICA_71x7 = "Telefonica IP71x7";
	public static final String CAMERA_VIVOTEK_713x = "Vivotek PT7131/PT7135/PT7137";
	public static final String CAMERA_OVISLINK_OC = "OvisLink OC-600/800";
	public static final String CAMERA_4XEM_W_SERIES = "4XEM W Series";
	public static final String CAMERA_VIVOTEK_TC5331 = "Vivotek TC5331";
	public static final String CAMERA_ABUS_7204 = "ABUS Digi-Lan TV7204";
	public static final String CAMERA_ABUS_7k = "ABUS Digi-Lan TV7230";
	public static final String CAMERA_EYSEO_7k = "Eyseo TV7230, TV7240";
	
	/**
	 * Both extra make/model entries map onto the OvisLink OC driver name, so instances built for
	 * them get the PUBINFO_CGI preset lookup in the constructor.
	 */
	public static com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel[]{
			new com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel("OvisLink", "OvisLink OC80W", CAMERA_OVISLINK_OC),
			new com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel("Otima", "Otima ANC-808G", CAMERA_OVISLINK_OC)
		};
	}

	static final String URL_PATH_IMAGE = "/cgi-bin/video.jpg";

	/**
	 * Capability value handed to the provider base class; every model registered through
	 * CameraProvider shares it.
	 */
	static final int CAPABILITIES = 4879;
	
	

	/**
	 * Set once in the constructor and passed to CameraUtils.getPresetNames when names are first
	 * fetched.
	 */
	CameraUtils.PRESETNAMES_TYPE _presetsType;
	/**
	 * Stays null until the first gotoPreset call. If the lookup returns null it stays null, so the
	 * next call tries the fetch again.
	 */
	String _presetNames[];
	public CameraVivotekVt2000n3000n6000Series(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		String strMakeModel = cameraProvider.getCameraMakeModel();
		// Only these three make/model strings use PUBINFO_CGI. Every other name, including the
		// other constants above, falls through to LEFTMAIN_PZ_VSPX.
		if (CAMERA_VIVOTEK_713x.equals(strMakeModel) || CAMERA_LEVEL1_1060.equals(strMakeModel) || CAMERA_OVISLINK_OC.equals(strMakeModel))
			_presetsType = CameraUtils.PRESETNAMES_TYPE.PUBINFO_CGI;
		else _presetsType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_PZ_VSPX;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// prefer the last frame decoded from the RTSP stream, if any
		Bitmap bm = getLastFrameFromAudioFfmpeg();
		// A stream frame is returned as it is, so the scale-down below applies only to the HTTP
		// snapshot.
		if (bm != null) return bm;

		
		// /cgi-bin/video.jpg
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		// The scale-down factor depends on whether the view is visible and is passed to the loader
		// so the decoded bitmap is reduced.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		bm = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return bm;
	}
	
	@Override
	public boolean gotoHomePosition() {
		// /cgi-bin/camctrl.cgi?move=home
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=home";
		// Only a non-null reply is checked; the reply text is not inspected, and the same 15000
		// timeout value is used for every control request here.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) return true;
		return false;
	}
	
	
	@Override
	public boolean gotoPreset(int iPreset) {
		if (_presetNames==null) {
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), _presetsType);
		}
		
		// fall back to the preset number when no name is known
		String strPresetName = _presetNames==null ? null : _presetNames[iPreset-1];
		if (strPresetName==null || strPresetName.length()==0) 
			strPresetName = Integer.toString(iPreset);
		
		// The resolved name or number is appended to the query exactly as it is.
		String strUrl = m_strUrlRoot + "/cgi-bin/recall.cgi?recall=" + strPresetName;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) return true;
		return false;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		// Only the four directions build a URL. Any other PanDirection value leaves strUrl null,
		// sends nothing and returns false.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=down";
			break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) return true;
			return false;
		}
		return false;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl = null;
		// IN maps to tele and OUT to wide. Any other ZOOM value sends nothing and returns false.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?zoom=tele";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?zoom=wide";
			break;				
		}
		
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) return true;
			return false;
		}
		return false;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean value) { 
		// /cgi-bin/setdo.cgi?do=h
		// /cgi-bin/setdo.cgi?do=l
		
		String strUrl = m_strUrlRoot + "/cgi-bin/setdo.cgi?do=" + (value?"h":"l");
		
		// Any non-null response counts as success. iRelay is not
		// used, so every relay index drives the same output.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) return true;
		return false;
	 }

	//
	// Audio methods
	//
	
	// audio (and video frames) come from the camera's RTSP stream at /live.sdp
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/live.sdp";
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		// Video retrieval is switched on so the same RTSP stream can also supply the frames that
		// getBitmap tries first.
		audio.setRetrieveVideo(true);
		return audio;
	}

	
	//
	// Extra buttons (the dropdown dialog) methods
	//
	
	// The dropdown dialog allows additional button labels 
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// The order of g_extraLabels sets which label each button index gets; ExtraButtons does
		// the index lookup.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean retval = false;
		String strUrl = null;
		// Each of the six labels maps to one camctrl.cgi parameter: focus near/far, iris
		// close/open, and auto patrol/stop. Any other label leaves strUrl null, and retval false
		// is returned.
		switch (extra) {
		case FOCUS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?focus=near"; break;
		case FOCUS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?focus=far"; break;
		case IRIS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?iris=close"; break;
		case IRIS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?iris=open"; break;
		case PATROL: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=patrol"; break;
		case STOP: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=stop"; break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) return true;
			return false;
		}
		return retval;
	}
	
	//
	// CameraProvider
	//
	
	public static class CameraProvider extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			// The model string only names the entry; the capability value is the same for every
			// model.
			super(strCategory, strModel, CAPABILITIES);
			String strMakeModel = strModel;
			if (CAMERA_OVISLINK_OC.equals(strMakeModel)) { 
			}
		}
		@Override
		public String getComment() {
		// Setup hint that matches createAudio, which opens the RTSP stream at /live.sdp.
		return "For audio, select GSM-AMR MONO and enable RTSP '/live.sdp' in camera settings.";
		}
	}
	
}
