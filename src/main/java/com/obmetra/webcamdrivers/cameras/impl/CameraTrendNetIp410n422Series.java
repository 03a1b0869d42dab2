/*
 * Drives a family of network cameras over HTTP CGI paths. Frames come either from a persistent
 * MJPEG stream or from one JPEG request per frame. Pan, zoom, presets, relay, day/night, IR light
 * and motion commands are each a single authenticated text request. getBitmap decides the mode
 * once, through m_iUseMjpeg, and reuses the stream held in _is and _s across calls. lostFocus
 * closes that stream, and the polling path calls lostFocus first so no stream stays open.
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
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraTrendNetIp410n422Series extends CameraInterface.Stub {
	
    /**
     * Registers each category/model pair with the shared CAPABILITIES value, and supplies a hint
     * shown to the user.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory,
				String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Select Prefer Quality over Speed in more options if camera disconnects.";
		}
	}
    
	public static final String CAMERA_7LINKS_ROBOCAMIII = "7Links RoboCam III";
	public static final String CAMERA_AIRLINK_777 = "Airlink SkyIPCam 777 Series";
	public static final String CAMERA_DIGITUS_DN16025 = "Digitus DN-16025";
	public static final String CAMERA_ICAM_ACTIVA_2800_3100 = "Activa ACT-2800/3100";
	public static final String CAMERA_TRENDNET_212 = "TRENDnet TV-IP212 Series";
	public static final String CAMERA_TRENDNET_121 = "TRENDnet TV-IP121";
	public static final String CAMERA_TRENDNET_252 = "TRENDnet TV-IP252 Series";
	public static final String CAMERA_TRENDNET_410 = "TRENDnet TV-IP410 Series";
	public static final String CAMERA_TRENDNET_422 = "TRENDnet TV-IP422 Series";
	public static final String CAMERA_TRENDNET_312 = "TRENDnet TV-IP312 Series";
	public static final String CAMERA_ROSEWILL_RSCM12002 = "Rosewill RSCM-12002";
	public static final String CAMERA_IPUX1310 = "IPUX ICS-1310";
	public static final String CAMERA_IPUX2330 = "IPUX ICS-2330";
	public static final String CAMERA_QNAP1013 = "QNAP ICS-1013";
	public static final String CAMERA_ZYXEL_CAM5525 = "ZyXEL CAM5525";
	public static final String CAMERA_ENCORE_ENVCWI_G_PTG = "Encore ENVCWI-Gx/PTGx";
	
	static final int CAPABILITIES = 54031;
	
	static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpg.cgi";
	
	/**
	 * Frame mode: -1 means not yet decided, 0 means polling single JPEGs, and 1 means MJPEG
	 * streaming. Nothing resets it to -1 or 1, so once polling is chosen it stays for this
	 * instance.
	 */
	int m_iUseMjpeg = -1;
	
	/**
	 * The open MJPEG response, reused by successive getBitmap calls. Null means no stream is open,
	 * and the next streaming call reconnects.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame delimiter read from the stream's response headers, with END_MARKER passed as the
	 * fallback.
	 */
	byte[] endMarker;
	
	/**
	 * Top-level buttons. The three *_OPTIONS entries open the submenus returned by
	 * getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP,
		ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS };

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.DAY_MODE, ExtraButtons.EXTRA_LABEL.NIGHT_MODE };
	
	/**
	 * Chooses the motion-detection URL scheme: 1 uses /config/motion.cgi and any other value uses
	 * /cgi/motion/md.cgi.
	 */
	int _iMdOnOffType = 0;
	
	public CameraTrendNetIp410n422Series(CameraProviderInterface participant,
			String strUrlRoot, String strUsername, String strPassword) {
		super(participant, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bo = null;
		
		// The mode is decided lazily on the first frame request: option 32L selects polling,
		// otherwise streaming.
		if ( m_iUseMjpeg < 0 ) {
			m_iUseMjpeg = isOptionSet(32L) ? 0 : 1;
		}

		if ( m_iUseMjpeg == 0 ) {
			// Closes any stream left over, for example after a fallback from MJPEG, before
			// polling.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bo = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			boolean bNewConn = false;
			
			// bNewConn records that this call opened the stream. A missing first frame then means
			// streaming does not work, rather than a one-off read error.
			if ( _is == null ) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_iUseMjpeg = 0;
				}
			}

			if ( _is != null ) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					bo = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
					Log.d(TAG, "read mjpeg frame failed", e);
				}
				
				// Dropping the stream when hidden, failed or interrupted makes the next call start
				// a fresh connection.
				if (bIsVisible == false || bo == null || Thread.currentThread().isInterrupted() ) {
					lostFocus();
				}
				
				// The recursive call sees m_iUseMjpeg == 0 and takes the polling branch, so it
				// recurses only one level deep.
				if (bNewConn && bo == null) {
					//fallback to polling
					m_iUseMjpeg = 0;
					if (Thread.currentThread().isInterrupted() == false) {
						return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		
		return bo;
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
		// The response is ignored, so this always reports success.
		String strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=h";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    	return true;
    }	

	@Override
    public boolean gotoPreset(int iPreset) {
		// Callers number presets from 1 and the camera from 0: preset 1 sends move=p0.
		String strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=p" + (iPreset-1);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    	return true;
	}

	@Override
    public boolean setPreset(int iPreset) {
		// Preset 3 sends position=2&positionname=3, which stores slot 2 under the name "3".
		String strUrl = m_strUrlRoot + "/users/ptctl.cgi?position=" + (iPreset-1) + "&positionname=" + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    	return true;
	}

    @Override
    public boolean panKeyDown(PanDirection pan) {
    	boolean bOut = false;
    	String strUrl = null;
    	
		// Directions other than the four listed leave strUrl null, so no request is sent and false
		// is returned.
		switch ( pan) {
		case Left:
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=down";
			break;
		}
		
	    if ( strUrl != null ) {
	    	WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	    	bOut = true;
	    }

	    return bOut;
	}

	 @Override
	 public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
	    	boolean bOut = false;
	    	String strUrl = null;
	    	
			switch ( dir ) {
			case IN:
				// Zoom=1 zooms in and Zoom=0 zooms out.
				strUrl = m_strUrlRoot + "/users/ptctl.cgi?Zoom=1";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/users/ptctl.cgi?Zoom=0";
				break;
			}
			
		    if ( strUrl != null ) {
		    	WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		    	bOut = true;
		    }

		    return bOut;
		}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// The path segment is "admin" only when the username equals "admin", otherwise "users".
		// Success means the request returned any text.
		String strUser = StringUtils.equals(getUsername(), "admin") ? "admin" : "users";
		String strUrl = m_strUrlRoot + "/" + strUser + "/trigger.cgi?alarm=" + (value ? 1 : 0);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub audio = new AudioTrendNet422Series(m_strUrlRoot, getUsername(), getPassword());
		return audio;
	}
	
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    	return true;
    }

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Returns null for any label that is not one of the three option menus.
		ExtraButtons.EXTRA_LABEL[] arr = null;
		
		if ( ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel) ) {
			arr = g_extraLabelsAcMode;
		} else if ( ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel) ) {
			arr = ExtraButtons.g_extraLabelsLight;
		} else if ( ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel) ) {
			arr = ExtraButtons.g_extraLabelsMotion;
		}
		
		return arr;
	}
	
	@Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;
		String strOut = null;
		String strUrl = null;
		// Uses the same admin/users path rule as setRelay.
		String strUser = StringUtils.equals(getUsername(), "admin") ? "admin" : "users";
		
		switch (extra) {
		    case DAY_MODE:
		    case NIGHT_MODE:
		    	{
		    		// NIGHT_MODE sends night=1 and DAY_MODE sends night=0.
		    		boolean bNightMode = (extra == ExtraButtons.EXTRA_LABEL.NIGHT_MODE);
					strUrl = m_strUrlRoot + "/" + strUser + "/trigger.cgi?night=" + (bNightMode ? "1" : "0");
		    	}
				break;
		    case PATROL:
				strUrl = m_strUrlRoot + "/" + strUser + "/ptctl.cgi?move=patrol";
		        break;
		    case STOP:
				strUrl = m_strUrlRoot + "/" + strUser + "/ptctl.cgi?move=stop";
		        break;
		    case LIGHT_OFF:
		    case LIGHT_ON: {
		    	// irled is inverted: LIGHT_ON sends 0 and LIGHT_OFF sends 1. The schedule window
		    	// covers 00:01 to 23:59 and is always sent under /admin, whatever the user.
		    	int iOff = (extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON) ? 0 : 1;
				strUrl = m_strUrlRoot + String.format("/admin/system.cgi?irled=%d&start_hr=00&start_min=01&end_hr=23&end_min=59", iOff);
		    	break;
		    }

		    case MOTION_ON:
		    case MOTION_OFF: {
		    	// With type 1, MOTION_ON sends enable=yes; otherwise it sends enable=1 for
		    	// detector id 0.
		    	if ( _iMdOnOffType == 1 ) {
					String strEnable = ( extra == ExtraButtons.EXTRA_LABEL.MOTION_ON ) ? "yes" : "no";
					strUrl = m_strUrlRoot + String.format("/config/motion.cgi?enable=%1$s", strEnable);
		    	} else {
		    		int iEnable = ( extra == ExtraButtons.EXTRA_LABEL.MOTION_ON ) ? 1 : 0;
					strUrl = m_strUrlRoot + String.format("/cgi/motion/md.cgi?action=update&id=0&enable=%1$d", iEnable);
		    	}
				break;
		    }
		}
		
		// Labels with no case here, such as the *_OPTIONS menus, leave strUrl null and return
		// false without a request.
		if ( strUrl != null ) {
			strOut = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = (strOut != null);
		}
		
    	return bRet;
    }
}
