/*
 * Drives a network camera over HTTP CGI requests, supplying video frames, pan/tilt/zoom and preset
 * control, an audio source and extra patrol and infrared-light buttons. Frames come from two
 * paths. Background calls fetch a single JPEG per request. Foreground calls keep one MJPEG socket
 * open across calls and read one boundary block per call. The socket and its boundary marker are
 * held in fields shared by getBitmap and lostFocus. Any failed or interrupted read closes the
 * socket, so the next visible call reconnects. Every control command is a fire-and-forget GET
 * whose response is not checked.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class CameraToshibaIkWp41A extends CameraInterface.Stub {
	/**
	 * Capability flags handed to CameraProvider; their meaning is defined by
	 * CameraProviderInterface.
	 */
	static final int CAPABILITIES = 37133;
	public static final String CAMERA_TOSHIBA_IK_WP41A = "Toshiba IK-WP41A";
	static final String TAG = CameraToshibaIkWp41A.class.getSimpleName();
	static final String URL_PATH_MJPEG = "/cgi-bin/mjpg/getstream.cgi";
	static final String URL_PATH_JPEG = "/cgi-bin/ipcam/livejpeg";

	/**
	 * Open MJPEG connection reused by successive visible getBitmap calls; null means no stream is
	 * open and the next visible call will connect.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Boundary marker read from the stream's response headers when the socket is opened, with
	 * END_MARKER_BINARY as the default; only valid while _s is non-null.
	 */
	byte[] endMarker;
	
	public CameraToshibaIkWp41A(CameraProviderInterface classProvider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(classProvider, strUrlRoot, strUsername, strPassword);
	}

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// The non-visible path needs no persistent connection, so it never touches _s.
		if(!bIsVisible) {
	        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	        
            String strUrl = this.m_strUrlRoot + URL_PATH_JPEG;
            byte[] buf = WebCamUtils.loadWebCamBinaryManual(strUrl, getUsername(), getPassword());
            // Buffers of 500 bytes or fewer are treated as no image, and null is returned.
            if(buf != null && buf.length > 500) {
                // Copies the first two bytes over offsets 34-35 and decodes from offset 34. The
                // decoder therefore sees those two leading bytes followed by the data after byte
                // 35, and the 34 bytes before are skipped.
                System.arraycopy(buf, 0, buf, 34, 2);
                output = WebCamUtils.decodeBitmapFromBuf(buf, 34, iScaleDown);
            }
		} else {
	        // Connects lazily on the first visible call, or after lostFocus has cleared the
	        // socket. If the connection throws, _s stays null and this call returns null.
	        if(_s == null) {
	            String strUrl = this.m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		        try {
		        	_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
		        	List<Header> headers = _s.getResponseHeadersMap();
		        	endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
		        } catch(Exception e) {
		        	Log.d(TAG, "create mjpeg connection failed", e);
		        }
	        }
	        
            if(_s != null) {
				InputStream is = _s.getInputStream();
		        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                try {
					Ptr<String> pBlockHeader = new Ptr<String>();
	    			// Reads the next frame between boundary markers, capped at 1024 * 150 = 153600
	    			// bytes. A null result yields no bitmap.
	    			ByteArrayOutputStream baBuf = MjpegUtils.getNextBoundaryBlock(is, endMarker, 1024 * 150, pBlockHeader);
	    			if(baBuf != null) {
		    			byte[] buf = baBuf.toByteArray();
		    			// Same two-byte splice and offset-34 decode as the single-JPEG path.
		    			System.arraycopy(buf, 0, buf, 34, 2);
		    			output = WebCamUtils.decodeBitmapFromBuf(buf, 34, iScaleDown);
	    			}
                } catch(Exception e) {
                }
                
                // close the stream on failure, interruption or when not visible
        		if(!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
                	// Dropping the socket here makes the next visible call open a fresh stream
                	// instead of reading from a broken one.
                	lostFocus();
        		}
            }
		}
		return output;
	}

	@Override
	public void lostFocus() {
		// Also called from getBitmap on failure; setting _s to null afterwards is what triggers
		// reconnection.
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
        // Preset recall is encoded as iPreset * 65536 in the Type parameter; for example, preset 2
        // sends Type=131072. Returns true whatever the camera replies.
        String strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=" + String.valueOf(iPreset * 256 * 256);
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
	}

	@Override
	public boolean setPreset(int iPreset) {
        // Preset store uses iPreset * 256; for example, preset 2 sends Type=512, which keeps it
        // distinct from recall.
        String strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=" + String.valueOf(iPreset * 256);
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
        boolean output = false;
        String strUrl = null;

		// Only Left, Right, Up and Down map to Type 1 to 4. Any other direction leaves strUrl
		// null, sends nothing and returns false.
		switch(pan) {
        	case Left:
                strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=3&Pan=1&Tilt=3";
                break;
        	case Right:
                strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=4&Pan=1&Tilt=3";
        		break;
        	case Up:
                strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=1&Pan=1&Tilt=3";
                break;
        	case Down:
                strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=2&Pan=1&Tilt=3";
                break;
		}
		if(strUrl != null) {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = true;
		}
		return output;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
        // Type=9 stops motion regardless of direction. The zoom release and the STOP extra button
        // send the same command.
        String strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=9";
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean output = false;
        String strUrl = null;

		switch(dir) {
        	case IN:
                // Zoom in is Type=10 and zoom out is Type=11, held until zoomKeyUp sends the stop
                // command.
                strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=10";
                break;
        	case OUT:
                strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=11";
        		break;
		}
		if(strUrl != null) {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = true;
		}
		return output;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        String strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=9";
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return true;
	}
	
	@Override
	public AudioStub createAudio() {
    	// Audio is played back from a separate CGI stream by AudioToshibaIkWp41A, using the same
    	// credentials.
    	String strUrlPlayback = this.m_strUrlRoot + "/cgi-bin/ipcam/getstreamaudio.cgi";
    	AudioStub output = new AudioToshibaIkWp41A(strUrlPlayback, getUsername(), getPassword());
    	return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because getBitmap uses the single-JPEG request when not visible and the persistent
		// MJPEG stream when visible.
		return true;
	}

	/**
	 * The top-level buttons are two group labels; getExtraButtonList expands each group into the
	 * sub-buttons listed below.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS };
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PAN_VERT, ExtraButtons.EXTRA_LABEL.STOP };
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON, ExtraButtons.EXTRA_LABEL.LIGHT_AUTO };
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] output = null;
		
		// Matches on the group's display label; any other string returns null.
		if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsPatrol;
		} else if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsLight;
		}
		return output;
	}


	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		switch(extra) {
		// The IR parameter is 1 for off, 3 for on and 2 for auto. Both light and patrol buttons go
		// through the same request path below.
		case LIGHT_OFF:
			strUrl = this.m_strUrlRoot + "/cgi-bin/admin/param.cgi?type=Set&Image.ImageBasic.IR=1";
			break;
		case LIGHT_ON:
			strUrl = this.m_strUrlRoot + "/cgi-bin/admin/param.cgi?type=Set&Image.ImageBasic.IR=3";
			break;
		case LIGHT_AUTO:
			strUrl = this.m_strUrlRoot + "/cgi-bin/admin/param.cgi?type=Set&Image.ImageBasic.IR=2";
			break;
        case PAN_HORZ:
            strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=14";
            break;
        case PAN_VERT:
            strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=17";
            break;
        case STOP:
            strUrl = this.m_strUrlRoot + "/cgi-bin/remotecon_ptz.cgi?Type=9";
            break;
		}
		
		// Labels not handled above send nothing and return false.
		if(strUrl != null) {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = true;
		}
		return output;
	}
}
