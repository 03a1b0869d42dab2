/*
 * Drives a network camera over HTTP. In the foreground it keeps one MJPEG stream open and reads
 * one frame per call; in the background it fetches single JPEG snapshots and closes the stream. If
 * getLastFrameFromAudioFfmpeg returns a frame, that frame takes priority over both paths. The
 * stream connection, its input stream and the frame boundary are shared fields: they are set
 * together when the stream opens and cleared together by lostFocus. Extra buttons turn light and
 * motion choices into GET requests on the camera's form endpoints.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

import java.io.InputStream;
import java.util.List;

public class CameraYCam extends CameraInterface.Stub {
	public static final String CAMERA_YCAM = "Y-Cam";
	public static final String CAMERA_YCAM_AAC = "Y-Cam (amr)";
	public static final String CAMERA_SHARX_SCNC2700 = "Sharx SCNC2700";
	public static final String CAMERA_EYESPY247_UCAM247I = "EyeSpy247 UCam247i";
	public static final String CAMERA_YCAM_BULLET_SD = "Y-Cam Bullet SD";
	
	final static String URL_PATH_IMAGE = "/snapshot.jpg";
	final static String URL_PATH_MJPEG  = "/stream.jpg";
	
	/**
	 * Passed to getEndMarkerFromHeaders together with the stream's response headers to produce the
	 * boundary stored in endMarker.
	 */
	final static byte [] END_MARKER = "--vi".getBytes();
	
	final static int CAPABILITIES = 4097;
	
	/**
	 * The two top-level buttons; each one opens the sub-list that getExtraButtonList returns for
	 * its label.
	 */
	final static ExtraButtons.EXTRA_LABEL [] g_extraLabels = new ExtraButtons.EXTRA_LABEL [] {
	    EXTRA_LABEL.LIGHT_OPTIONS,
        EXTRA_LABEL.MOTION_OPTIONS,
    };

    final static ExtraButtons.EXTRA_LABEL [] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL [] {
        EXTRA_LABEL.LIGHT_OFF,
        EXTRA_LABEL.LIGHT_ON,
        EXTRA_LABEL.LIGHT_AUTO,
    };

	/**
	 * A non-null socketResponse means the MJPEG stream is open; lostFocus nulls it and inputStream
	 * so that the next foreground call reconnects.
	 */
	WebCamUtils.CreateSocketResponse socketResponse = null;
	InputStream inputStream = null;
	byte [] endMarker;
	
    public static CompatibleMakeModel [] getCompatibleMakeModels() {
        return new CompatibleMakeModel [] {
        		new CompatibleMakeModel("SecureForLess", "SecureForLess SFL720P2P", CAMERA_YCAM),
        		new CompatibleMakeModel("Orantek", "Orantek MD326", CAMERA_YCAM_BULLET_SD),
        };
    }
    
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String cat, String model) {
			super(cat, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Select AMR audio codec in camera settings. Audio may take some time to start.";
		}
	}

	public CameraYCam(CameraProviderInterface camera, String urlRoot, String username, String password) {
		super(camera, urlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(final int screenWidth, final int screenHeight,
			boolean foreground) {
		// While the player keeps returning frames, no HTTP request is made at all.
		Bitmap bm = getLastFrameFromAudioFfmpeg();
		if (bm != null)
			return bm;

		if (!foreground) {
			// Closes any open stream before taking a snapshot, so no connection stays open in the
			// background.
			lostFocus();
			
			//use link to Bitmap without handling multipart
    		String strUrl = m_strUrlRoot+URL_PATH_IMAGE;
        	int scaleDown = getScaleState().getScaleDown(foreground);
        	bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
		}
		else {
    		// Opens the stream only once; later foreground calls reuse inputStream and endMarker.
    		// If opening throws, the error is logged and bm stays null.
    		if (socketResponse == null) {
        		String strUrl = m_strUrlRoot+URL_PATH_MJPEG;
        		try {
	        		socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
	        		inputStream = socketResponse.getInputStream();
					List<Header> listHeaders = socketResponse.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER);
        		}
        		catch (Exception e) {
        			Log.d(TAG, "create mjpeg connection failed", e);
        		}
    		}
    		
    		if (socketResponse != null) {
            	int scaleDown = getScaleState().getScaleDown(foreground);
            	try {
            		// The false, null and 0 arguments are fixed for this camera; any read
            		// exception is swallowed and leaves bm null.
            		bm = WebCamUtils.readBitmapFromInputStreamMjpeg(inputStream, false, scaleDown, endMarker, null, 0);
            	}
            	catch (Exception e) {}
            	// A failed read or an interrupted thread drops the connection, so the next
            	// foreground call opens a fresh stream.
            	if (bm == null || Thread.currentThread().isInterrupted()) {
            		lostFocus();
            	}
    		}
		}
		return bm;
	}
    
	@Override
	public void lostFocus() {
		// Closes the input stream before the socket response, then nulls both so that getBitmap
		// sees no open connection.
		CloseUtils.close(inputStream);
		inputStream = null;
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because the background path uses snapshots and the foreground path uses the stream.
		return true;
	}
	
	@Override
	public AudioStub createAudio() {
		// Chooses between two RTSP session descriptions depending on NetworkUtils.wasHasSpeed().
		String strUrl = m_strUrlRoot + (NetworkUtils.wasHasSpeed() ? "/live_mpeg4.sdp" : "/live_mpeg4_1.sdp");
		AudioRtspFfmpeg audioRtspFfmpeg = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		// Video retrieval on the player is enabled unless option flag 32 is set.
		if (!isOptionSet(32L))
			audioRtspFfmpeg.setRetrieveVideo(true);
		return audioRtspFfmpeg;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label) {
	    ExtraButtons.EXTRA_LABEL [] labels = null;
        // Matches on label text; any label other than the two top-level ones returns null.
        if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label))
            labels = g_extraLabelsLight;
        else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label))
            labels = ExtraButtons.g_extraLabelsMotion;
	    return labels;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL label)
    {
        String strUrl = null;
        
        //night vision
        //<td><input type=radio name="LEDCTRL" value="0">Disable</td>
        //<td><input type=radio name="LEDCTRL" value="1">Enable</td>
        //<input type=hidden name=BWCTRL value="0">
        
        //motion
        //<td><input type=radio name=ENABLE value=0>Disable</td>
        //<td><input type=radio name=ENABLE value=1>Enable</td>
        
        switch (label) {
            // Each light choice sends the same value, 0, 1 or 2, to both BWCTRL and LEDCTRL.
            case LIGHT_OFF:
                strUrl = m_strUrlRoot+"/form/setNightVision"+"?BWCTRL=0&LEDCTRL=0";
                break;
            case LIGHT_ON:
                strUrl = m_strUrlRoot+"/form/setNightVision"+"?BWCTRL=1&LEDCTRL=1";
                break;
            case LIGHT_AUTO:
                strUrl = m_strUrlRoot+"/form/setNightVision"+"?BWCTRL=2&LEDCTRL=2";
                break;
            // Motion detection is toggled through the ENABLE field of setAlarm, 0 to disable and 1
            // to enable.
            case MOTION_OFF:
                strUrl = m_strUrlRoot+"/form/setAlarm"+"?ENABLE=0";
                break;
            case MOTION_ON:
                strUrl = m_strUrlRoot+"/form/setAlarm"+"?ENABLE=1";
                break;
            // Other labels, including the top-level option labels, build no URL, so the method
            // returns false without a request.
            default:
                break;
        }
        if (strUrl != null) {
            // Any non-null response counts as success; the returned page content is not inspected.
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            return strHtml != null ? true : false;
        }
        return false;
    }

}
