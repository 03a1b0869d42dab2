/*
 * Connects to an IP camera over HTTP and decodes frames from it. Small views fetch a single JPEG
 * snapshot on each call. The large view keeps one MJPEG connection open and reads the next frame
 * from it on each getBitmap call. The fields _s, is and endMarker hold that connection between
 * calls, and lostFocus closes and clears them so the next large-view call reconnects. Extra
 * buttons send torch and focus requests to fixed paths, and audio uses one WAV URL for playback
 * and another for recording.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

public class CameraAndroidWebCam extends CameraInterface.Stub {
	
	/**
	 * Socket response behind the MJPEG stream, closed together with is in lostFocus.
	 */
	WebCamUtils.CreateSocketResponse _s; 
	public CameraAndroidWebCam(CameraProviderInterface objProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(objProvider, strUrlRoot, strUsername, strPassword);
	}

    public static final String CAMERA_ANDROID_WEBCAM = "IP Webcam for Android";

    static final int CAPABILITIES = 20481;
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
        ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
        ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
        ExtraButtons.EXTRA_LABEL.LIGHT_ON,
    };

    @Override
    public Bitmap getBitmap(int width, int height, boolean bIsLargeView) {
    	// Switching to the small view drops any open MJPEG stream before snapshots are fetched.
    	if (!bIsLargeView) {
    		lostFocus();
    	}
    	
    	String strUrl;
    	if (!bIsLargeView) {
	        strUrl = m_strUrlRoot + URL_PATH_IMAGE;
	        int iScaleDown = getScaleState().getScaleDown(bIsLargeView);

	        return  WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
    	}
    	else {
    		// Connects only when no stream is open; if connecting throws, is stays null and the
    		// method returns null.
    		if (is == null) {
    			strUrl = m_strUrlRoot + URL_PATH_MJPEG;
    			try {
	 	 			_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
	 	 			is = _s.getInputStream();
	 	 			final List<Header> headers = _s.getResponseHeadersMap();
	 	 			// The frame boundary comes from the response headers, with END_MARKER also
	 	 			// passed to the helper.
	 	 			endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
    			} catch (Exception e) {
    				Log.d(TAG, "create mjpeg connection failed", e);
    			}
    		}
 	 		if (is != null) {
	 	 		int iScaleDown = getScaleState().getScaleDown(bIsLargeView);

	 	 		Bitmap bmp = null;
	 	 		try {
		 	 		bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(is, false, iScaleDown, endMarker, null, 0);
	 	 		}
	 	 		catch (Exception e) {
	 				// a failed read leaves bmp null, which resets the stream below
	 	 		}
		 		// A failed read or an interrupted thread closes the connection, so the next call
		 		// opens a fresh stream instead of reading a broken one.
		 		if (bmp == null || Thread.currentThread().isInterrupted()) {
		 			lostFocus();
		 		}

		 		return bmp;
 	 		}
 	 		return null;
    	}
    	
    }
    
    @Override
    public void lostFocus() {
    	CloseUtils.close(is);
    	is = null;
    	WebCamUtils.close(_s);
    	_s = null;
    }

	@Override
	public AudioStub createAudio() {
    	String strUrlPlayback = m_strUrlRoot + "/audio.wav";
    	String strUrlRecord = m_strUrlRoot + "/audioin.wav";
		AudioWavePcm audio = new AudioWavePcm(strUrlPlayback, getUsername(), getPassword());
		// Recording goes through a delegate on its own URL, created as an inner instance of the
		// same audio object.
		audio.setRecordOnlyDelegate(audio.new RecordPart(strUrlRecord, getUsername(), getPassword()));
		return audio;
	}
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i) {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
    }

    static final int DEFAULT_PORT = 8080;

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL e) {
    	// strUrl stays null for any label other than the three handled ones, so the method returns
    	// false without sending a request.
    	String strUrl = null;
    	boolean bRet = false;
    	
    	switch (e) {
    	case LIGHT_ON:
    		strUrl = m_strUrlRoot + "/enabletorch";
    		break;
    	case LIGHT_OFF:
    		strUrl = m_strUrlRoot + "/disabletorch";
    		break;
    	case AUTO_FOCUS:
    		strUrl = m_strUrlRoot + "/focus";
    		break;
    	default:
    		break;
    	}
    	if (strUrl != null) {
    		// The returned text is not used, so true only means that the request was sent.
    		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    		bRet = true;
    	}
    	return bRet;
    }

    final static String URL_PATH_IMAGE = "/shot.jpg";
    final static String URL_PATH_MJPEG = "/videofeed";
    static final byte[] END_MARKER = "--Ba".getBytes();
    
	InputStream is;
	byte[] endMarker;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "The default port is " + DEFAULT_PORT;
		}
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
