/*
 * Drives a family of CGI-controlled network cameras. Video frames come either from an RTSP stream
 * built by the parent class, or from the last frame of an ffmpeg audio stream with a JPEG snapshot
 * as fallback. Pan, zoom, focus, presets, IR light and motion detection are sent as form posts to
 * the camera's CGI scripts. getRtspPort discovers and caches the RTSP port that getRtspUrl and
 * getRtspPlaybackUrl both build on. getBitmap probes the frame methods once and records the first
 * that works in _iBitmapMethod, which createAudio then reads to choose between ffmpeg audio and
 * the parent's audio.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Implements the playback callback so that the AudioFfmpeg created in createAudio can ask this
 * camera for its stream address through getRtspPlaybackUrl.
 */
public class CameraIps9xx extends CameraStubRtsp implements AudioFfmpeg.PlaybackUrlCallback {
	public static final String			CAMERA_IPS_9XX = "IPS 9xx";
	public static final String			CAMERA_IPS_EYE01W = "IPS EYE01W";
	public static final String			CAMERA_IPCC_H0102 = "IPCC-H01/02";
	public static final String			CAMERA_DERICAM_H201 = "Dericam H201";
	public static final String			CAMERA_DIGITUS_DN16027 = "Digitus DN-16027";
	public static final String			CAMERA_DIGITUS_DN16036 = "Digitus DN-16036";
	
	/**
	 * Starts at 0 and is filled on demand by getRtspPort; a failed lookup stores -1, which keeps
	 * the value at or below zero so the next call queries the camera again.
	 */
	int											_iRtspPort;
	/**
	 * -1 means no frame method has succeeded yet; getBitmapMethod stores 0, 1 or 2 after its first
	 * non-null frame, and createAudio checks for 1.
	 */
	int											_iBitmapMethod = -1;

    /**
     * Maps other vendors' models onto CAMERA_IPS_9XX so they are served by this driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    	CameraProviderInterface.CompatibleMakeModel[] brands = {
    			new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER VA060K", CAMERA_IPS_9XX),
    			new CameraProviderInterface.CompatibleMakeModel("Xiaomi", "Xiaomi Ants Xiaoyi", CAMERA_IPS_9XX),
    	};
    	return brands;
    }
	
	/**
	 * Exposes exactly one port override, named "RTSP"; getRtspPort looks up that same key in
	 * getPortOverrides(), so the two strings must stay equal.
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
	    	String strComment = "Enable prefer quality in More Options to use RTSP video.";
	    	return strComment;
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
	static final String URL_PATH_IMAGE = "/cgi-bin/net_jpeg.cgi?ch=0";
	static final int CAPABILITIES = 37149;
	/**
	 * Array order is the index order used by getExtraButtonLabel; LIGHT_OPTIONS and MOTION_OPTIONS
	 * open the sub-lists returned by getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
				ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
				ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
				ExtraButtons.EXTRA_LABEL.PAN_HORZ,
				ExtraButtons.EXTRA_LABEL.PAN_VERT,
				ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
				ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
	};
		
	public CameraIps9xx(CameraProviderInterface webcamRemote, String strUrlRoot, String strUsername, String strPassword) {
		super(webcamRemote, strUrlRoot, strUsername, strPassword);
	}
	
	int getRtspPort() {
		if( _iRtspPort <= 0 ) {
			String strUrl = m_strUrlRoot + "/cgi-bin/netinfo.cgi";
			String strPost = "opType=get";
			// The first probe is a POST with a 15 second timeout; a null result (no response)
			// switches to the older GET script below.
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			if( strHtml != null ) {
				String value = StringUtils.getValueBetween(strHtml, "rtspport:\"", "\"");
				_iRtspPort = StringUtils.toint(value, -1);
			} else {
				// The fallback response quotes the port with an equals sign (rtspport="554")
				// instead of the colon form the first script uses.
				String strUrl2 = m_strUrlRoot + "/cgi-bin/getnetinfo.cgi";
		        String strHtml2 = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
		        String value = StringUtils.getValueBetween(strHtml2, "rtspport=\"", "\"");
				_iRtspPort = StringUtils.toint(value, -1);
			}
			
			// A positive user override always wins over the discovered port, but it is only
			// consulted while the cached port is unset, so it takes effect on the next lookup
			// after a failure or on a new instance.
			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if( iPortOverride > 0 ) {
				_iRtspPort = iPortOverride;
			}
		}
		return _iRtspPort;
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strRtspUrl = null;
		
		int iRtspPort = getRtspPort();
		// A negative port means discovery failed, and the method returns null.
		if( iRtspPort >= 0 ) {
			// The camera instance is 1-based and defaults to 2; for example, no instance gives
			// 2-1=1 and the path /ch0_1.h264, while instance "1" gives /ch0_0.h264.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 2)-1;
			String strUrl = m_strUrlRoot + String.format("/ch0_%1$d.h264", iCamInstance);
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
			strRtspUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}

		return strRtspUrl;
	}

    public Bitmap getBitmapMethod(int iBitmapMethod, int iScreenWidth, int iScreenHeight, boolean bIsVisible) { 
		Bitmap bitmap = null;
		
		// Methods 0 and 2 do the same thing; the two values let getBitmap's countdown try RTSP
		// both before and after method 1.
		switch( iBitmapMethod ) {
			case 0:
			case 2:
				bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible); // use RTSP
				if( bitmap == null ) {
			        // A failed RTSP frame calls the parent's lostFocus and logout before null is
			        // returned to the caller.
			        super.lostFocus();
			        super.logout();
				}
				break;
			case 1:
				// last frame from the ffmpeg audio stream, else a JPEG snapshot
				bitmap = getLastFrameFromAudioFfmpeg();
				if( bitmap == null ) {
					String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
					// The JPEG snapshot is scaled down by the factor the scale state gives for the
					// current visibility.
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				}
				break;
		}
		
		// Only a successful frame records the method, so failed probes leave the choice open.
		if( bitmap != null ) _iBitmapMethod = iBitmapMethod;
		
		return bitmap;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) { 
		Bitmap bitmap = null;

		if( _iBitmapMethod < 0 ) {
			// Countdown start: with option 32 set, the order is 2 (RTSP), 1 (ffmpeg or JPEG), 0
			// (RTSP again); without it, the order is 1 then 0. The loop stops at the first
			// non-null frame.
			int i = isOptionSet(32L) ? 2 : 1;
			for(  ; i >= 0 && bitmap == null; i-- ) {
		    	bitmap = getBitmapMethod(i, iScreenWidth, iScreenHeight, bIsVisible);
			}
		} else {
			// Once a method is recorded it is used alone, so a later failure returns null instead
			// of trying the other methods.
			bitmap = getBitmapMethod(_iBitmapMethod, iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return bitmap;
    }
    
    @Override
    public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		// The data field carries the preset number; success only means the camera answered,
		// whatever the body says.
		String strPost = "opType=set&cmd=ptz&ptz_cmd=16&protocol=1&band=2400&speed=16&addr=1&data=" + iPreset;
		String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		return (strHtml != null);
	}

    @Override
    public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		// Same request as gotoPreset with a different ptz_cmd, storing the current position under
		// the preset number.
		String strPost = "opType=set&cmd=ptz&ptz_cmd=14&protocol=1&band=2400&speed=16&addr=1&data=" + iPreset;
		String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		return (strHtml != null);
	}

    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean bRet = false;
        
        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strPost = null;

        switch( pan ) {
	        // Left, Right, Up and Down post ptz_cmd 3, 4, 1 and 2; any other direction leaves
	        // strPost null and returns false without contacting the camera.
	        case Left: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1", 3); break;
	        case Right: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1", 4); break;
	        case Up: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1", 1); break;
	        case Down: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1", 2); break;
        }
        if( strPost != null ) {
        	// downCmdStart and downCmdEnd bracket the post, and downCmdEnd receives whether the
        	// camera answered.
        	downCmdStart();
        	String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
        	bRet = (strHtml != null);
        	downCmdEnd(bRet);
        }
        
        return bRet;
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        boolean bRet = false;
        
        // upCmdStart(100) runs before the stop command, and ptz_cmd 5 is the same stop posted by
        // zoomKeyUp and by focus key up.
        upCmdStart(100);
        
        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strPost = "opType=set&cmd=ptz&ptz_cmd=5&protocol=1&band=2400&speed=16&addr=1";
        String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
        
        bRet = (strHtml != null);
        
        return bRet;
    }
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean bRet = false;
        
        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strPost = null;

        switch( dir ) {
	        // Zoom in posts ptz_cmd 11 and zoom out posts 10, both with data=1; they are stopped
	        // by the same ptz_cmd 5 in zoomKeyUp.
	        case IN: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 11); break;
	        case OUT: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 10); break;
        }
        if( strPost != null ) {
        	downCmdStart();
        	String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
        	bRet = (strHtml != null);
        	downCmdEnd(bRet);
        }
        
        return bRet;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        boolean bRet = false;
        
        upCmdStart(100);
        
        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strPost = "opType=set&cmd=ptz&ptz_cmd=5&protocol=1&band=2400&speed=16&addr=1";
        String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
        
        bRet = (strHtml != null);
        
        return bRet;
    }
    
    @Override
	  public String getRtspPlaybackUrl() {
		String strRtspUrl = null;

		int iRtspPort = getRtspPort();
		if (iRtspPort >= 0) {
			// Unlike getRtspUrl, the instance defaults to 4 here, so without an instance the
			// playback path is /ch0_3.h264.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 4) - 1;
			String strUrl = m_strUrlRoot + String.format("/ch0_%1$d.h264", iCamInstance);
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
			strRtspUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}

		return strRtspUrl;
	}
   
    @Override
    public AudioStub createAudio() {
    	AudioStub audio = null;
    	// ffmpeg audio is only used when getBitmap settled on method 1, so createAudio reflects
    	// whichever frame method was probed first.
    	if( _iBitmapMethod == 1) {
        	int iCamInstance = StringUtils.toint(m_strCamInstance, 4) -1;
        	AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this, getUsername(), getPassword()); // will call back into getRtspPlaybackUrl() if necessary
    		audio = audioFfmpeg;
        	// Video retrieval is switched on for every instance except the one that maps to 3,
        	// which includes the default of 4.
        	if( iCamInstance != 3) {
        		audioFfmpeg.setRetrieveVideo(true);
        	}
    	} else {
    		audio= super.createAudio();
    	}
    	
    	return audio;
    }
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }
    
    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
    	ExtraButtons.EXTRA_LABEL[] labels = null;
    	// Any label other than the two option groups yields null.
    	if( ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel) ) {
    		labels = ExtraButtons.g_extraLabelsLight;
    	} else if( ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel) ) {
    		labels = ExtraButtons.g_extraLabelsMotion;
    	}
    	return labels;
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        boolean bRet = false;
        
        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strPost = null;

        // PAN_HORZ and PAN_VERT reuse the Right (4) and Up (1) codes with data=1; extraButtonKeyUp
        // sends no stop for them.
        switch( extra ) {
	        case FOCUS_INCR: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 9); break;
	        case FOCUS_DECR: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 8); break;
	        
	        case PAN_HORZ: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 4); break;
	        case PAN_VERT: strPost = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1", 1); break;

	        case LIGHT_OFF:
	        case LIGHT_ON: {
	        	boolean bNew = (ExtraButtons.EXTRA_LABEL.LIGHT_ON != extra) ? true : false;
	        	String strUrl2 = m_strUrlRoot + "/cgi-bin/getcmos.cgi?opType=get";
	        	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
	        	// bRet reflects the read; if the IR switch already matches, nothing is posted and
	        	// this read result is returned.
	        	bRet = (strHtml != null);
	        	boolean bCurr = "1".equals(StringUtils.getValueBetween(strHtml, "other_irswitch:\"", "\""));
	        	// The camera takes all image settings in one form, so every current value is read
	        	// back and posted again, with only other_irswitch altered.
	        	if( strHtml != null && bCurr != bNew ) {        		
		        	// resend the current image settings with only the IR switch changed
		        	String strOtherFlip = StringUtils.getValueBetween(strHtml, "other_flip:\"", "\"");
		        	String strOtherPower = StringUtils.getValueBetween(strHtml, "other_power:\"", "\"");
		        	String strOtherBrightness = StringUtils.getValueBetween(strHtml, "other_brightness:\"", "\"");
		        	String strOtherContrast = StringUtils.getValueBetween(strHtml, "other_contrast:\"", "\"");
		        	String strOtherSaturation = StringUtils.getValueBetween(strHtml, "other_saturation:\"", "\"");
		        	String strOtherSaturationFine = StringUtils.getValueBetween(strHtml, "other_saturation_fine:\"", "\"");
		        	String strOtherHue = StringUtils.getValueBetween(strHtml, "other_hue:\"", "\"");
		        	String strOtherSharpness = StringUtils.getValueBetween(strHtml, "other_sharpness:\"", "\"");
		        	String strOtherWdr = StringUtils.getValueBetween(strHtml, "other_wdr:\"", "\"");
		        	String strOtherColorSwitch = StringUtils.getValueBetween(strHtml, "other_colorswitch:\"", "\"");
		        	String strOtherIrSwitchLevel = StringUtils.getValueBetween(strHtml, "other_irswitchLevel:\"", "\"");
		        	// strUrl is redirected from cmd.cgi to the settings script, and the shared
		        	// post after the switch sends to this address.
		        	strUrl = m_strUrlRoot + "/cgi-bin/getcmos.cgi";
		        	strPost = String.format("opType=set&other_flip=%1$s&other_power=%2$s&other_brightness=%3$s&other_contrast=%4$s&other_saturation=%5$s&other_saturation_fine=%6$s&other_hue=%7$s&other_sharpness=%8$s&other_wdr=%9$s&other_colorswitch=%10$s&other_irswitch=%11$d&other_irswitchLevel=%12$s",
	        							strOtherFlip,
	        				        	strOtherPower,
	        				        	strOtherBrightness,
	        				        	strOtherContrast,
	        				        	strOtherSaturation,
	        				        	strOtherSaturationFine,
	        				        	strOtherHue,
	        				        	strOtherSharpness,
	        				        	strOtherWdr,
	        				        	strOtherColorSwitch,
	        				        	bNew ? 1 : 0,
	        				        	strOtherIrSwitchLevel);
	        	}
	        	break;
	        }
	        
	        case MOTION_ON:
	        case MOTION_OFF: {
	        	// MOTION_ON requests md_switch 1 and MOTION_OFF requests 0; as with the light, a
	        	// post is only made when the current switch differs.
	        	boolean bNew = (ExtraButtons.EXTRA_LABEL.MOTION_ON == extra) ? true : false;
	        	String strUrl2 = m_strUrlRoot + "/cgi-bin/getmd.cgi?opType=get";
	        	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
	        	bRet = (strHtml != null);
	        	boolean bCurr = "1".equals(StringUtils.getValueBetween(strHtml, "md_switch:\"", "\""));
	        	if( strHtml != null && bCurr != bNew ) {
		        	// resend the current motion settings with only the switch changed
		        	String strMdLevel = StringUtils.getValueBetween(strHtml, "md_level:\"", "\"");
		        	String strMdInterval = StringUtils.getValueBetween(strHtml, "md_interval:\"", "\"");
		        	strUrl = m_strUrlRoot + "/cgi-bin/getmd.cgi";
		        	// md_level and md_interval are copied from the read so that only the switch
		        	// changes.
		        	strPost = String.format("dev_num=1&opType=set&md_switch=%1$d&md_level=%2$s&md_interval=%3$s",
		        				        	bNew ? 1 : 0,
		        				        	strMdLevel,
		        				        	strMdInterval);
	        	}
	        	break;
	        }
        }
        // One post serves every case that built strPost; when strPost is null, the return value is
        // bRet as set by the case, which stays false for unknown labels.
        if( strPost != null ) {
        	String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
        	bRet = (strHtml != null);
        }
        
        return bRet;
	}

  @Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;

		String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
		String strPost = null;

		// Only the focus buttons need a release command; every other label returns false without
		// contacting the camera.
		switch (extra) {
			case FOCUS_DECR:
			case FOCUS_INCR:
				strPost = "opType=set&cmd=ptz&ptz_cmd=5&protocol=1&band=2400&speed=16&addr=1";
				break;
		}
		if (strPost != null) {
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			bRet = (strHtml != null);
		}

		return bRet;
	}

}
