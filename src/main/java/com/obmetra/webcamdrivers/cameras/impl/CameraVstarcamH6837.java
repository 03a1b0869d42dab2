/*
 * Camera driver that controls the device through HTTP CGI requests: snapshots, presets, pan moves,
 * a relay toggle, brightness, contrast and lighting mode, plus building an RTSP stream address.
 * getBitmap first asks for the last frame from the AudioFfmpeg pipeline that createAudio sets up,
 * with video retrieval switched on, and only requests an HTTP snapshot when that gives null. The
 * brightness and contrast buttons share cached fields that are read once from get_params.cgi.
 * After that, each press adjusts the cached value locally and sends it to the camera. Extra
 * buttons form a two-level menu: two top-level labels open sub-lists of patrol and lighting-mode
 * actions.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback
{
	static final String TAG = CameraVstarcamH6837.class.getSimpleName();

	public static final String MICRONET_SP5220 = "Micronet SP5220";
	public static final String CAMERA_EASYSE_H3 = "EasySE H3";
	public static final String CAMERA_VSTARCAM_F6836W = "Vstarcam F6836W";
	public static final String CAMERA_VSTARCAM_H6837 = "H6837WI";
	
	/**
	 * Each entry maps a make and model to the model string "EasySE H3", the same value as
	 * CAMERA_EASYSE_H3.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("SunEyes", "SunEyes SP-FJ01W", "EasySE H3"),
			new CameraProviderInterface.CompatibleMakeModel("SunEyes", "SunEyes SP-FJ01W", "EasySE H3"),
			new CameraProviderInterface.CompatibleMakeModel("Ducki", "Ducki HAO/VAO/HPT/VPT", "EasySE H3")
		};
	}
	
   static final int CAPABILITIES = 4621;
    
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModelFilter)
    	{
    		super(strCategory, strModelFilter, CAPABILITIES);
    	}

		/**
		 * The only port override is named "RTSP", whatever the index. getRtspPlaybackUrl looks it
		 * up under that name.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
    };
	
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?1";
	
	/**
	 * Holds the built RTSP URL and stays null until a port is found, so a failed lookup is retried
	 * on the next call.
	 */
	String _strUrlRtsp;
	
	public CameraVstarcamH6837(CameraProviderInterface url,
		String strUrlRoot, String strUsername, String strPassword)
	{
		super(url, strUrlRoot, strUsername, strPassword); 
	}
 	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = getLastFrameFromAudioFfmpeg();
				
		if(output == null) {
			String strUrl = m_strUrlRoot+URL_PATH_IMAGE;
            // The scale-down factor depends on whether the view is visible and is passed to the
            // loader, so snapshots can be smaller.
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		
		return output;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot+"/cgi-bin/decoder_control.cgi?command=15&sit="+iPreset;
		// Any non-null response counts as success; the body is not checked.
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output;

		String strUrl = null;
		// Only the four listed directions map to a command. Any other PanDirection leaves strUrl
		// null, so the method returns false without a request.
		switch(pan) {
		case Left:
			strUrl = m_strUrlRoot+"/cgi-bin/decoder_control.cgi?onestep=0&command=3";
			break;
		case Right:
			strUrl = m_strUrlRoot+"/cgi-bin/decoder_control.cgi?onestep=0&command=6";
			break;
		case Up:
			strUrl = m_strUrlRoot+"/cgi-bin/decoder_control.cgi?onestep=0&command=1";
			break;
		case Down:
			strUrl = m_strUrlRoot+"/cgi-bin/decoder_control.cgi?onestep=0&command=2";
			break;
		}
		
		if(strUrl == null) {
			output = false;
		} else {		
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			if(text != null)
				output = true;
			else
				output = false;
		}
		
		return output;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// true sends command 94 and false sends 95. iRelay is not used, and success needs a body
		// starting with "ok".
		String strUrl = m_strUrlRoot+"/cgi-bin/decoder_control.cgi?command="+(value ? "94" : "95");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null && text.startsWith("ok");
	}
	
	@Override
	public String getRtspPlaybackUrl() {
		if(_strUrlRtsp == null) {
			String strUrl = m_strUrlRoot+"/cgi-bin/viewer_info.cgi?stream=slave";
			
			String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Extracts the number between "serverPort\": " and the next comma. For example, a
			// response containing "serverPort": 10554, gives "10554"; if nothing parses, the port
			// becomes -1.
			String strRtspPort = StringUtils.getValueBetween(strResp, "serverPort\": ", ",");
			int iRtspPort = StringUtils.toint(strRtspPort, -1);
			
			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			
			// A positive user override replaces the reported port. For example, the camera reports
			// 10554 and the override is "554", so 554 is used.
			if(iPortOverride > 0) {
				iRtspPort = iPortOverride; 
			}
			
			// With no positive port, the cache stays null and null is returned.
			if(iRtspPort > 0) {
				strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot+"/slave.sdp", iRtspPort);
				strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

				_strUrlRtsp = strUrl;			
			}
		}
		
		return _strUrlRtsp;
	}
	
	@Override
	public AudioStub createAudio() {
		AudioFfmpeg output = new AudioFfmpeg(this, getUsername(), getPassword());
		// Video retrieval makes the pipeline produce frames as well as audio; getBitmap tries
		// those frames before fetching a snapshot.
		output.setRetrieveVideo(true);
		return output;
	}
	
	/**
	 * Top-level extra buttons. PATROL_OPTIONS and AC_MODE_OPTIONS lead to the sub-lists returned
	 * by getExtraButtonList.
	 */
	static final EXTRA_LABEL g_extraLabels[] = { 
		EXTRA_LABEL.BRIGHTNESS_DECR,
		EXTRA_LABEL.BRIGHTNESS_INCR,
		EXTRA_LABEL.CONTRAST_DECR,
		EXTRA_LABEL.CONTRAST_INCR,
		EXTRA_LABEL.PATROL_OPTIONS,
		EXTRA_LABEL.AC_MODE_OPTIONS,
	};
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	static final EXTRA_LABEL g_extraLabelsPatrol[] = {
		EXTRA_LABEL.PAN_HORZ,
		EXTRA_LABEL.PATROL,
		EXTRA_LABEL.STOP,
	};
	
	static final EXTRA_LABEL g_extraLabelsAcMode[] = {
		EXTRA_LABEL.INDOOR_50HZ_MODE,
		EXTRA_LABEL.INDOOR_60HZ_MODE,
		EXTRA_LABEL.OUTDOOR_MODE,
	};
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] output = null;
		
		if(EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsPatrol;
		} else if(EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsAcMode;
		}
		
		return output;
	}
	
	/**
	 * Parses "key=value;" pairs and returns the value after the first occurrence of "key=". For
	 * "vbright=96;vcontrast=3" and key "vcontrast", it gives "3", because a value with no trailing
	 * ';' runs to the end. strConfig must not be null.
	 */
	public static String getConfigValue(String strConfig, String strKey) {
		String output = null;
		
		String strFind = strKey+"=";
		int iStart = strConfig.indexOf(strFind);
		
		if(iStart >= 0) {
			iStart += strFind.length();
			int iEnd = strConfig.indexOf(';', iStart);
			output = iEnd < 0 ? strConfig.substring(iStart) : strConfig.substring(iStart, iEnd);
		}

		return output;
	}
	
	/**
	 * -1 means not yet read from the camera; m_iContrast is the field checked to decide whether
	 * the read has happened.
	 */
	int m_iMode = -1;
	int m_iBrightness = -1;
	int m_iContrast = -1;
	
	/**
	 * Loads the camera values only on the first successful call. Missing or unparseable brightness
	 * and contrast default to 96 and mode to 0, so a non-null response always sets contrast and
	 * returns true. A failed request leaves -1 and returns false, and the next call tries again.
	 */
	public boolean updateCustomState() {
		boolean output = false;
		
		// Determine current brightness, contrast and mode 
		if(m_iContrast == -1) {
			String strUrl = m_strUrlRoot+"/get_params.cgi";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			if(strHtml != null) {
				String strBrightness = getConfigValue(strHtml, "vbright");
				m_iBrightness = StringUtils.toint(strBrightness, 96);
				m_iContrast = StringUtils.toint(getConfigValue(strHtml, "vcontrast"), 96);
				m_iMode = StringUtils.toint(getConfigValue(strHtml, "mode"), 0);
			}
		
			if(m_iContrast != -1)						
				output = true;
		} else {
			output = true;
		}		
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {		
		boolean output;

		String strUrl = null;
		switch(extra) {
		case BRIGHTNESS_DECR: {
			if(updateCustomState()) {
				// Brightness moves in steps of 16 within 16..240. For example, 96 goes down to 80,
				// and 16 stays 16.
				m_iBrightness = Math.max(16, m_iBrightness-16);
				strUrl = m_strUrlRoot+"/cgi-bin/camera_control.cgi?param=1&value="+m_iBrightness;
			}
		} break;
		case BRIGHTNESS_INCR: {
			if(updateCustomState()) {
				m_iBrightness = Math.min(240, m_iBrightness+16);
				strUrl = m_strUrlRoot+"/cgi-bin/camera_control.cgi?param=1&value="+m_iBrightness;
			}
		} break;
		case CONTRAST_DECR: {
			if(updateCustomState()) {
				// Contrast moves in steps of 1 within 0..6; 0 stays 0 when decreased.
				m_iContrast = Math.max(0, m_iContrast-1);
				strUrl = m_strUrlRoot+"/cgi-bin/camera_control.cgi?param=2&value="+m_iContrast;
			}
		} break;
		case CONTRAST_INCR: {
			if(updateCustomState()) {
				m_iContrast = Math.min(6, m_iContrast+1);
				strUrl = m_strUrlRoot+"/cgi-bin/camera_control.cgi?param=2&value="+m_iContrast;
			}
		} break;
		case PAN_HORZ:
			strUrl = m_strUrlRoot+"/cgi-bin/decoder_control.cgi?command=10";
			break;
		case PAN_VERT:
			strUrl = m_strUrlRoot+"/cgi-bin/decoder_control.cgi?command=11";
			break;
		case PATROL:
			strUrl = m_strUrlRoot+"/cgi-bin/decoder_control.cgi?command=12";
			break;
		case STOP:
			strUrl = m_strUrlRoot+"/cgi-bin/decoder_control.cgi?command=0";
			break;
		case INDOOR_50HZ_MODE:
			// Mode values are sent through param=3: 0 is indoor 50 Hz, 1 is indoor 60 Hz and 2 is
			// outdoor. They are set directly, without reading the camera first.
			m_iMode = 0;
			strUrl = m_strUrlRoot+"/cgi-bin/camera_control.cgi?param=3&value="+m_iMode;
			break;
		case INDOOR_60HZ_MODE:
			m_iMode = 1;
			strUrl = m_strUrlRoot+"/cgi-bin/camera_control.cgi?param=3&value="+m_iMode;
			break;
		case OUTDOOR_MODE:
			m_iMode = 2;
			strUrl = m_strUrlRoot+"/cgi-bin/camera_control.cgi?param=3&value="+m_iMode;
			break;
		}
		
		// strUrl is null when the label has no case here or when the brightness or contrast state
		// could not be loaded. In both cases no request is made and the result is false.
		if(strUrl == null) {
			output = false;
		} else {		
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			if(strHtml != null)
				output = true;
			else
				output = false;
		}
		
		return output;
	}

}
