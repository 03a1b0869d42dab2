/*
 * Drives a family of network cameras on top of the Pz71x1 driver. A frame comes from the audio
 * ffmpeg source when that has one; otherwise it comes from a persistent MJPEG stream or from
 * single JPEG snapshots over HTTP. The stream and its socket stay in fields between calls and are
 * closed by lostFocus. A new stream that yields no frame switches the instance to snapshots. Extra
 * buttons add light and image menus: the image buttons read the camera's current values once and
 * then post clamped changes through CGI URLs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

public class CameraVivotek8000Series extends CameraVivotekPz71x1 {
	
	public static final String CAMERA_TOSHIBA_IKWB70A = "Toshiba IK-WB70A";
	public static final String CAMERA_ABUS_TVIP41550 = "ABUS TVIP41550";
	public static final String CAMERA_VIVOTEK_81x1 = "Vivotek SD81x1";
	public static final String CAMERA_VIVOTEK_81xx = "Vivotek FD81xx";
	public static final String CAMERA_DLINK_6111 = "DLink DCS-6111";
	public static final String CAMERA_VIVOTEK_8161 = "Vivotek 8161";
	public static final String CAMERA_DLINK_DCS7110 = "DLink DCS-7110";
	public static final String CAMERA_VIVOTEK_83xx = "Vivotek 83xx";
	public static final String CAMERA_VIVOTEK_7160 = "Vivotek IP7160";
	
    /**
     * Describes the driver to the app with the CAPABILITIES bits and one port override, labelled
     * RTSP.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);	
    	}
    	@Override public String getComment() {
    		return "Enter stream number in the Ch.# field. RTSP required for audio. Enable MJPEG video for faster refresh.";
    	}
        @Override public int getPortOverrideCount() {
        	return 1;
        }
        @Override public String getPortOverrideName(int iIndex) {
        	return "RTSP";
        }
        @Override public boolean isDvr() {
        	return false;
        } 
    };	
    
    static final int CAPABILITIES = 4895;
    
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?resolution=%1$dx%2$d";
	/**
	 * Top-level buttons that getExtraButtonLabel places after the parent's own buttons; this field
	 * hides the parent's field of the same name.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MORE_OPTIONS
	};
	/**
	 * Submenu returned by getExtraButtonList for MORE_OPTIONS; each pair steps one image value
	 * down or up.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
		ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
		ExtraButtons.EXTRA_LABEL.SHARPNESS_DECR,
		ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR,
	};	
	/**
	 * %1$s is empty for stream 1 and the stream number otherwise, so stream 1 gives "/video.mjpg"
	 * and stream 3 gives "/video3.mjpg".
	 */
	static final String URL_PATH_MJPEG = "/video%1$s.mjpg";

    /**
     * True when option bit 32 is set or the model is 81xx or 83xx; set back to false when a new
     * MJPEG stream gives no frame.
     */
    boolean m_bDisableSnapshot;
    /**
     * Set once a large snapshot fails or takes over 5 s; after that every snapshot is requested at
     * 320x240.
     */
    boolean m_bLowerResolution = false;
	/**
	 * Open MJPEG stream and its socket; null means there is no connection and the next stream read
	 * opens one.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	boolean m_bUseMjpeg = true;
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    	return new CameraProviderInterface.CompatibleMakeModel[] {
    			new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-6112/3", CAMERA_DLINK_6111),  	
    			new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-7413", CAMERA_DLINK_6111),
    	};
    }	    
    
    /**
     * Recomputes m_bDisableSnapshot each time options change.
     */
    @Override public void       setBitOptions(long lBitOptions) 
	{
    	super.setBitOptions(lBitOptions);
    	String strMakeModel = getProvider().getCameraMakeModel();
    	m_bDisableSnapshot = isOptionSet(32L) || 
    			CAMERA_VIVOTEK_81xx.equals(strMakeModel) ||
    			CAMERA_VIVOTEK_83xx.equals(strMakeModel);
	}    
    
    public CameraVivotek8000Series(
    		CameraProviderInterface provider, 
    		String strUrlRoot, 
    		String strUsername,
            String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(2, 2);
    }

	/**
	 * Frame end marker read from the headers of each new MJPEG response, with END_MARKER passed to
	 * the lookup.
	 */
	byte[] endMarker;
	// -9999 means the image values have not been read from the camera yet
	int _iBrightness = -9999;
	int _iSaturation;
	int _iContrast;
	int _iSharpness;
	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		Bitmap bmpOutput = getLastFrameFromAudioFfmpeg();
		if (bmpOutput != null) 
			return bmpOutput;
		
		// With snapshots allowed, the stream is used only when visible, MJPEG is on and a stream
		// number is set; the empty statement falls through to the stream code. With snapshots
		// disabled and MJPEG off, null is returned.
		if (!m_bDisableSnapshot) {
			if (bIsVisible && m_bUseMjpeg && !StringUtils.isEmpty(m_strCamInstance))
				;
			else {
				// Closes any open stream so it is not left idle while snapshots are fetched.
				lostFocus();
				// Visible requests wider than 640 are capped, so 1280x720 becomes 640x480; smaller
				// visible sizes pass unchanged. Hidden or lowered requests use 320x240 with
				// scale-down reset to 1.
				if (bIsVisible && !m_bLowerResolution) {
					if (iScreenWidth > 640) {
						iScreenWidth = 640;
						iScreenHeight = 480;
					}
				}
				else {
					iScreenWidth = 320;
					iScreenHeight = 240;
					getScaleState().setInitialScaleDown(1, 1);
				}
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight); 
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);		
				
				long lStart = System.currentTimeMillis();
				bmpOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				long lDuration = System.currentTimeMillis() - lStart;
				
				// A 640x480 snapshot that takes 6000 ms is still returned but latches the lower
				// resolution. A null result retries at once; the retry asks for 320x240, fails
				// this test, and so recurses at most once.
				if (iScreenWidth > 320 && !m_bLowerResolution && (bmpOutput == null || lDuration > 5000)) {
					m_bLowerResolution = true;
					if (bmpOutput == null && !Thread.currentThread().isInterrupted())
						return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);			
				}
				return bmpOutput;	
			}
		}		
		else if (!m_bUseMjpeg)
			return null;
		
		// Records whether this call opened the stream, so only a fresh connection can trigger the
		// snapshot fallback.
		boolean bNewConn = false;
		if (_is == null)
			bNewConn = true;		
		try {
			if (_is == null) {
				// Stream number defaults to 1 when unset or not a number.
				int iCamInstance = StringUtils.toint(getCamInstance(), 1);
				String sInstance = iCamInstance == 1 ? "" : (iCamInstance + "");
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, sInstance); 
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();		
				List <Header> listHeaders = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER);
			}			
			
    		if (_is != null) {
    			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        		// Reads one frame per call from the stream that stays open.
        		bmpOutput = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
    		}    			
		} catch (Exception ex) {
			Log.d(TAG, "failed to get frame", ex);		
		} finally {
			// Closing here makes the next call reconnect instead of reading a broken or abandoned
			// stream.
			if (bmpOutput == null || Thread.currentThread().isInterrupted())
				lostFocus();
			
			// a new MJPEG connection that yields nothing falls back to snapshots
			if (bNewConn && bmpOutput == null) {
				// Clearing both flags sends the retry down the snapshot branch. MJPEG stays off
				// afterwards, so this recursion cannot repeat.
				m_bUseMjpeg = false;
				m_bDisableSnapshot = false;
				if (!Thread.currentThread().isInterrupted())
					return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);				
			}
		}		

		return bmpOutput;
		}
    
	/**
	 * Closes the stream and socket and nulls both fields, which marks the connection as gone for
	 * getBitmap.
	 */
	@Override public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;		
	}   
	
	/**
	 * On the 83xx the relay maps to the setvi.cgi vi0 value, and true is returned once the request
	 * is sent, whatever the reply; other models use the parent.
	 */
	@Override public boolean setRelay(int iRelay, boolean value) {
		boolean bOutput = false;
		if (CAMERA_VIVOTEK_83xx.equals(getProvider().getCameraMakeModel())) 
		{
			String strURL = m_strUrlRoot + "/cgi-bin/admin/setvi.cgi?vi0=" + (value ? "1" : "0");
			bOutput = true;
			WebCamUtils.loadWebCamTextManual(strURL, getUsername(), getPassword(), 15000);	
		}	
		else
			bOutput = super.setRelay(iRelay, value);
		return bOutput;
	}		
	
	/**
	 * Indices below the parent's button count go to the parent; with a parent count of N, index N
	 * is LIGHT_OPTIONS and N+1 is MORE_OPTIONS.
	 */
	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtraButtonIndex) 
	{
		if (iExtraButtonIndex < CameraVivotekPz71x1.g_extraLabels.length) {
			return super.getExtraButtonLabel(iExtraButtonIndex);
		}
		
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtraButtonIndex - CameraVivotekPz71x1.g_extraLabels.length);
	}

	/**
	 * Light and more menus come from this class; any other title, or no match, falls back to the
	 * parent.
	 */
	@Override public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strButtonTitle)
	{
		ExtraButtons.EXTRA_LABEL[] ausExtraLabelArr = null;
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strButtonTitle))
			ausExtraLabelArr = ExtraButtons.g_extraLabelsLight;
		else if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strButtonTitle))
			ausExtraLabelArr = g_extraLabelsMore;
		if (ausExtraLabelArr == null)
			ausExtraLabelArr = super.getExtraButtonList(strButtonTitle);
		return ausExtraLabelArr;
	}	
	
    /**
     * Fetches all four values in one getparam request, only while brightness still holds -9999. If
     * brightness cannot be parsed it stays -9999, so the next press fetches again and this press
     * sends nothing.
     */
    boolean gotCurrentValues() {
    	if (_iBrightness == -9999) {
			String strUrl = m_strUrlRoot + "/cgi-bin/admin/getparam.cgi?image_c0";
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			String strValue = StringUtils.getValueBetween(strText, "brightness='", "'");
			_iBrightness = StringUtils.toint(strValue, -9999);
	    	_iContrast = StringUtils.toint(StringUtils.getValueBetween(strText, "contrast='", "'"), -9999);
	    	_iSaturation = StringUtils.toint(StringUtils.getValueBetween(strText, "saturation='", "'"), -9999);
	    	_iSharpness = StringUtils.toint(StringUtils.getValueBetween(strText, "sharpness='", "'"), -9999);		
    	}
    	return _iBrightness != -9999;
    }
    
	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL ausExtraButton)
	{
		boolean bOutput = false;
		String strURL = null;
		// Each press moves a value by one step.
		final int iIncr = 1;
		switch (ausExtraButton) {
		case BRIGHTNESS_INCR:
		case BRIGHTNESS_DECR:
			if (gotCurrentValues()) {			
				_iBrightness += ausExtraButton == ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR ? iIncr : -iIncr;
				// Keeps the value in -5..5: brightness 5 plus one is 6, clamped to 5, and 5 is
				// sent again.
				_iBrightness = Math.min(_iBrightness, 5);
				_iBrightness = Math.max(_iBrightness, -5);
				strURL = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_brightness=" + _iBrightness;
			}
			break;	
		case CONTRAST_INCR:
		case CONTRAST_DECR:
			if (gotCurrentValues()) {			
				_iContrast += ausExtraButton == ExtraButtons.EXTRA_LABEL.CONTRAST_INCR ? iIncr : -iIncr;
				_iContrast = Math.min(_iContrast, 5);
				_iContrast = Math.max(_iContrast, -5);		
				strURL = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_contrast=" + _iContrast;
			}
			break;	
		case SATURATION_INCR:
		case SATURATION_DECR:
			if (gotCurrentValues()) {			
				_iSaturation += ausExtraButton == ExtraButtons.EXTRA_LABEL.SATURATION_INCR ? iIncr : -iIncr;
				_iSaturation = Math.min(_iSaturation, 5);
				_iSaturation = Math.max(_iSaturation, -5);		
				strURL = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_saturation=" + _iSaturation;
			}
			break;	
		case SHARPNESS_INCR:
		case SHARPNESS_DECR:
			if (gotCurrentValues()) {			
				_iSharpness += ausExtraButton == ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR ? iIncr : -iIncr;
				_iSharpness = Math.min(_iSharpness, 5);
				_iSharpness = Math.max(_iSharpness, -5);		
				strURL = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_sharpness=" + _iSharpness;
			}
			break;									
		// On 81xx and 83xx the light is the IR LED, enabled by disableirled=0; other models drive
		// digital output 1.
		case LIGHT_ON:
			if (CAMERA_VIVOTEK_81xx.equals(getProvider().getCameraMakeModel()) ||
				CAMERA_VIVOTEK_83xx.equals(getProvider().getCameraMakeModel()))
				strURL = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?ircutcontrol_disableirled=0";
			else			
				strURL = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do1=1";
			break;
		case LIGHT_OFF:			
			if (CAMERA_VIVOTEK_81xx.equals(getProvider().getCameraMakeModel()) || 
				CAMERA_VIVOTEK_83xx.equals(getProvider().getCameraMakeModel()))
				strURL = m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?ircutcontrol_disableirled=1";
			else
				strURL = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do1=0";
			break;			
		// The parent's result is returned, and strURL stays null so nothing more is sent.
		default:
			bOutput = super.extraButtonKeyDown(ausExtraButton);
			break;
		}
		// Any URL built above is sent with a 15 s timeout; the reply is ignored and true is
		// returned.
		if (strURL != null) {
			bOutput = true;
			WebCamUtils.loadWebCamTextManual(strURL, getUsername(), getPassword(), 15000);	
		}
		return bOutput;
	}	    
}
