/*
 * Drives a family of network cameras over HTTP. Frames come from one of three sources: an MPEG-4
 * RTSP-over-HTTP stream handled by the parent class, a long-lived MJPEG socket, or single JPEG
 * snapshots. Camera controls go out as GET or POST requests to CGI paths under m_strUrlRoot. The
 * constructor reads the provider's make/model string to choose the audio class and the zoom
 * command style, and setBitOptions derives the channel number. getBitmap keeps the MJPEG socket,
 * stream and end marker in fields across calls, lostFocus releases them, and once a fresh MJPEG
 * connection fails the driver uses snapshots from then on.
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

public class CameraPanasonicBlKxSeries extends CameraStubRtsp {
	
	public static final String CAMERA_BL = "Panasonic BL Series";
	public static final String CAMERA_KX = "Panasonic KX Series";	
	public static final String CAMERA_BB = "Panasonic BB Series";
	public static final String CAMERA_BB_HCM547 = "Panasonic BB-HCM547";	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment() {
			String strComment = "";
			strComment = 
				"Enter 2 in Ch.# field for mpeg4. Camera's HTTPS requires TLSv1.1 to be disabled in App Settings.";
			return strComment;
		}
		
		public boolean isDvr() {
			return false;
		}
	}
	
	/**
	 * Capability bit mask handed to the provider stub through CameraProvider's constructor.
	 */
	static final int CAPABILITIES = 54047;
	
	
	/**
	 * Top-level extra buttons, indexed by getExtraButtonLabel; the PATROL_OPTIONS, LIGHT_OPTIONS
	 * and MORE_OPTIONS entries open sub-lists returned by getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,		
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MORE_OPTIONS,
	};
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
	};
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsMore[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.ALARM,
		ExtraButtons.EXTRA_LABEL.PRIVACY_OFF,
		ExtraButtons.EXTRA_LABEL.PRIVACY_ON,
		ExtraButtons.EXTRA_LABEL.REBOOT,		
	};
	
	/**
	 * %1$d is the width and %2$d the height, so a 640x480 request gives
	 * "/SnapshotJPEG?Resolution=640x480".
	 */
	static final String URL_PATH_IMAGE = "/SnapshotJPEG?Resolution=%1$dx%2$d";
	static final String URL_PATH_MJPEG = "/nphMotionJpeg?Resolution=%1$dx%2$d";
		
	/**
	 * True only for the BL series; createAudio then uses AudioPanasonicBlSeries with "/nphAudio"
	 * instead of the mixed-mode audio class.
	 */
	boolean m_bDisableTalkToCamera;
	/**
	 * Starts true only for BB-HCM547, and zoomKeyDown also sets it at runtime once the "/Set" zoom
	 * command fails; it is never cleared.
	 */
	boolean m_nphZoomCommands;
	/**
	 * Cleared by getBitmap when a newly opened MJPEG connection yields no usable frame; nothing
	 * sets it back, so later frames come from snapshots.
	 */
	boolean m_bUseMjpeg = true;
	public CameraPanasonicBlKxSeries(CameraProviderInterface provider, 
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		String strMakeModel = provider.getCameraMakeModel();	
		m_bDisableTalkToCamera = CAMERA_BL.equals(strMakeModel);
		m_nphZoomCommands = CAMERA_BB_HCM547.equals(strMakeModel);
		
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	/**
	 * State of the open MJPEG connection: created on the first visible getBitmap call while _s is
	 * null, reused on later calls, and nulled by lostFocus so the next call reconnects.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame boundary derived from the response headers and END_MARKER, then passed to every MJPEG
	 * frame read on this connection.
	 */
	byte[] endMarker; 
	/**
	 * getBitmap uses this check to reject the first frame of a new MJPEG connection, which then
	 * counts as a failed connection.
	 */
	public static boolean isGray(Bitmap bitmap) {
		boolean brc;
		
		// a 160 pixel wide frame or a known gray top-left pixel counts as a gray frame
		if (bitmap.getWidth() == 160) {
			brc = true;
		} else {
			int pixel = bitmap.getPixel(0, 0);
			if (pixel == -5131855 || pixel == -5066062) {
				brc = true;
			} else {
				brc = false;
			}
		}
		return brc;
	}
	/**
	 * Channel number; 2 selects the parent's RTSP video and audio path when native code is loaded.
	 * It stays 0 until setBitOptions runs.
	 */
	int _iCamInstance;
	public void setBitOptions(long nBitOptions) {
		super.setBitOptions(nBitOptions);
		// StringUtils.toint is given 1 as its default.
		_iCamInstance = StringUtils.toint(m_strCamInstance, 1);
		
		// mpeg4 stream is not used over https:
		if (_iCamInstance == 2 && m_strUrlRoot.startsWith("https:")) {
			_iCamInstance = 1;
		}		
	}

	/**
	 * Any width over 640 forces 640x480 whatever the height, so 1280x720 gives
	 * "/rtpOverHttp?Url=nphMpeg4/nil-640x480", while 320x240 passes through unchanged; credentials
	 * are then added to the URL.
	 */
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlRoot = m_strUrlRoot;

		// max screen width is 640
		if (iScreenWidth > 640) {
			iScreenWidth = 640;
			iScreenHeight = 480;
		}
		
		String strUrl = strUrlRoot + String.format("/rtpOverHttp?Url=nphMpeg4/nil-%1$dx%2$d", iScreenWidth, iScreenHeight);
		return addAuthToHttpUrl(strUrl, getUsername(), getPassword());		
	}
	/**
	 * Picks one source per call: parent RTSP for channel 2 with native code loaded, else MJPEG
	 * while visible and m_bUseMjpeg holds, else a single snapshot.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
    	
		
		if (bIsVisible && _iCamInstance == 2 && isNativeLoaded()) {
			bm = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);			
		} else if (bIsVisible && m_bUseMjpeg) {			
			boolean bNewConn = false;
			// bNewConn marks that this call opened the connection, which decides below whether a
			// failure disables MJPEG or just forces a reconnect.
			if (_s == null) {
				bNewConn = true;				
				String strUrlRoot = m_strUrlRoot;
				String strUrl = strUrlRoot + String.format(URL_PATH_MJPEG, iScreenWidth, iScreenHeight);
	
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), 
		    				WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, 
		    				null, true);			
					_is = _s.getInputStream();
					
	    			List<Header> headers = _s.getResponseHeadersMap();	    			
	    			endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception ex) {
					// On failure only a log entry is written and bm stays null, so the fallback
					// below switches to snapshots.
					Log.d(TAG, "create mjpeg connection failed", ex);
				}
			}
			
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	    		
				try {
		    		bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					// a gray first frame on a new connection is treated as a failure
					if (bNewConn && bm != null && isGray(bm)) {
						bm = null;
					}
				} catch (Exception exIo) {
				}
				// Closing on a missing frame or on interruption makes the next call open a fresh
				// connection instead of reading a broken stream.
				if (bm == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}			
			// Only a failure on a connection opened in this same call disables MJPEG. The
			// recursive call then takes the snapshot branch, because m_bUseMjpeg is now false, so
			// it recurses at most once.
			if (bm == null && bNewConn) {
				m_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted()) {
					bm = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		} else {
			// Reached when invisible or when MJPEG is off; any open stream is closed so a socket
			// is not held while snapshots are fetched.
			lostFocus();					
			
    		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	    						 
			String strUrlRoot = m_strUrlRoot;
			String strUrl = strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
	
	    	bm = WebCamUtils.loadWebCamBitmapManual(strUrl, 
					getUsername(), getPassword(), iScaleDown);    	
		}
		
		return bm;
	}   	  	
	
	/**
	 * Releases the MJPEG stream and socket and nulls both fields so getBitmap reconnects on its
	 * next visible call.
	 */
	public void lostFocus() {	
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;		
	}
	
	public boolean gotoHomePosition() {
		String strUrlRoot = m_strUrlRoot;
		String strUrl = strUrlRoot + "/nphControlCamera?Direction=HomePosition&Sync=1";

		String strHtml = 
			WebCamUtils.loadWebCamTextManual(strUrl, 
			getUsername(), getPassword(), 15000);
				
		// Success means any text came back; the response content is not checked.
		return strHtml != null;
	}
	
    public boolean gotoPreset(int iPreset) {
    	String strUrlRoot = m_strUrlRoot;
		
		String strUrl = strUrlRoot + "/nphControlCamera?Direction=Preset&PresetOperation=Move" +
			"&Data=" + iPreset + "&Sync=1";
		String strHtml = 
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
    }
	
    public boolean setPreset(int iPreset) {    	
    	// Both placeholders use %1$d, so preset 3 posts "Data=3&presetSelect=3&PreSave=Save".
    	final String fmt = "Data=%1$d&presetSelect=%1$d&PreSave=Save";
    	    	    	
    	String strUrlRoot = m_strUrlRoot;    	    	

    	String strUrl = strUrlRoot + "/nphPresetName";	    
    	String strPost = String.format(fmt, iPreset);
		
    	String strHtml = 
			WebCamUtils.postWebCamTextManual(strUrl, 
				getUsername(), getPassword(), 15000, strPost);
		
		return strHtml != null;
    }	
	public boolean panKeyDown(PanDirection pan) {		
    	String strUrlRoot = m_strUrlRoot;

		boolean brc = false;
		String strUrl = null;
		// Directions other than the four handled leave strUrl null, so no request is sent and
		// false is returned.
		switch (pan) {
		case Left:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=PanLeft&Sync=1";
			break;
		case Right:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=PanRight&Sync=1";
			break;
		case Up:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=TiltUp&Sync=1";
			break;
		case Down:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=TiltDown&Sync=1"; 
			break;			
		}

		if (strUrl != null) {
			String strHtml = 
				WebCamUtils.loadWebCamTextManual(strUrl, 
					getUsername(), getPassword(), 15000);
			brc = strHtml != null;
		}
		return brc;		
	}   		

	/**
	 * Tries the "/Set" zoom command first unless m_nphZoomCommands is set. A null reply or one
	 * containing "Return:-" switches permanently to the nphControlCamera commands and retries
	 * once; the retry cannot recurse again because the flag is now true.
	 */
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
    	String strUrlRoot = m_strUrlRoot;

        boolean brc = false;
         
        String strUrl = null;    	
    	switch (dir) {
    	case IN:
    		if (m_nphZoomCommands) {
    			strUrl = strUrlRoot + "/nphControlCamera?Direction=ZoomTele";
    		} else {
    			strUrl = strUrlRoot + "/Set?Func=Zoom&Kind=0&ZoomMode=4";
    		}
    		break;
    	case OUT:
    		if (m_nphZoomCommands) {
    			strUrl = strUrlRoot + "/nphControlCamera?Direction=ZoomWide";
    		} else {
    			strUrl = strUrlRoot + "/Set?Func=Zoom&Kind=0&ZoomMode=6";
    		}
    		break;
    	}
    	if (strUrl != null) {
			String strHtml = 
				WebCamUtils.loadWebCamTextManual(strUrl, 
					getUsername(), getPassword(), 15000);		
			if (!m_nphZoomCommands && (strHtml == null || strHtml.contains("Return:-"))) {
				m_nphZoomCommands = true;
				brc = zoomKeyDown(dir);
			} else {
				brc = strHtml != null;		
			}
    	}
		return brc;
	}

	/**
	 * iRelay is not used; true sends "OutputType=2&OutputName=Short" and false
	 * "OutputType=1&OutputName=Open".
	 */
	public boolean setRelay(int iRelay, boolean value) {
    	String strUrlRoot = m_strUrlRoot;
 	
		String strUrl = strUrlRoot + "/nphControlCamera?OutputType=" + (value ? "2&OutputName=Short" : "1&OutputName=Open");
    	String strHtml = 
			WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), getPassword(), 15000);
		boolean brc = strHtml != null;
    	
    	String strMakeModel = getProvider().getCameraMakeModel();
		// KX cameras also get the DigitalOutputControl request with 1 or 0, and the result is true
		// if either request got a reply.
		if (CAMERA_KX.equals(strMakeModel)) {
			strUrl = strUrlRoot + String.format("/nphManipulateCamera?PAGE=DigitalOutputControl&DigitalOutput=%1$d&Save=Save", value ? 1 : 0);
			strHtml = 
				WebCamUtils.loadWebCamTextManual(strUrl, 
					getUsername(), getPassword(), 15000);
			if (!brc) {
				brc = strHtml != null;
			}
		}
		return brc;
	}
		

	/**
	 * Priority: parent audio for channel 2 with native code, then the BL-series class, then
	 * mixed-mode audio on "/nphAudio?Mode=Mixed".
	 */
	public AudioStub createAudio() {
		AudioStub audio;
		
		if (_iCamInstance == 2 && isNativeLoaded()) {
			audio = super.createAudio();
		} else if (m_bDisableTalkToCamera) {
			String strUrlRoot = m_strUrlRoot;			
			String strUrl = strUrlRoot + "/nphAudio";
			audio = new AudioPanasonicBlSeries(strUrl, 
				getUsername(), getPassword());
		} else {
			String strUrlRoot = m_strUrlRoot;			
			String strUrl = strUrlRoot + "/nphAudio?Mode=Mixed";
			audio = new AudioPanasonicWvNpSeries(strUrl, 
				getUsername(), getPassword(), 0);			
		}
		return audio;
	}
	
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtra) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtra);
	}
	
	/**
	 * Returns null for any label that does not open a sub-list.
	 */
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL a[] = null;
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			a = g_extraLabelsPatrol;
		} else if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel)) {			
			a = g_extraLabelsMore;
		} else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {			
			a = ExtraButtons.g_extraLabelsLight;
		}
		return a;
	}
	
	
	/**
	 * Privacy and reboot send their own POST form and return at once; the other handled labels
	 * share the GET request at the end, and unhandled labels send nothing and return false.
	 */
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean brc = false;

		String strUrlRoot = m_strUrlRoot;
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=FocusNear";
			break;	
		case FOCUS_INCR:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=FocusFar";
			break;	
		case AUTO_FOCUS:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=FocusAuto";
			break;	
		case BRIGHTNESS_DECR:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=Darker";
			break;
		case BRIGHTNESS_INCR:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=Brighter";
			break;			
		case LIGHT_OFF:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=BacklightOff";
			break;
		case LIGHT_ON:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=BacklightOn";
			break;
		case ALARM:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=Sound";
			break;
		case PAN_HORZ:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=PanScan";
			break;
		case PAN_VERT:
			strUrl = strUrlRoot + "/nphControlCamera?Direction=TiltScan";
			break;
			
		case PRIVACY_OFF:
			{
				// The POST body mimics the camera's privacy form submission; a non-null reply
				// counts as success.
				strUrl = strUrlRoot + "/CgiPowerDown";
				String strPost = "Language=0&PowerDownExec=4&Go=Disable+Privacy+Mode";
		    	String strHtml = 
					WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
				if (strHtml == null) {
					brc = false;
				} else {
					brc = true;
				}
			return brc;
			}			
		case PRIVACY_ON:
			{
				strUrl = strUrlRoot + "/CgiPowerDown";
				String strPost = "page=PowerDown&Language=0&Enable=0&PowerDownExec=3&Save=++++Save++++";
		    	String strHtml = 
					WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
				if (strHtml == null) {
					brc = false;
				} else {
					brc = true;
				}
			return brc;
			}			
		case REBOOT:
			{
				strUrl = strUrlRoot + "/CgiRestart";
				String strPost = "Language=0&Restart=+++Restart+++";
		    	String strHtml = 
					WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
				if (strHtml == null) {
					brc = false;
				} else {
					brc = true;
				}
			return brc;
			}			
		}
		
		// Reached only by the GET-style labels, since the POST cases returned already.
		if (strUrl != null) {
			String strHtml = 
				WebCamUtils.loadWebCamTextManual(strUrl, 
					getUsername(), getPassword(), 15000);
			brc = strHtml != null;				
		}
		
		return brc;
	}	
}
