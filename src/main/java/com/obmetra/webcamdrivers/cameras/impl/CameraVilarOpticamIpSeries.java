/*
 * Drives a network camera over HTTP: getBitmap streams MJPEG frames and the other methods send
 * one-shot control requests. The stream connection is opened lazily on the first getBitmap call
 * and kept open across calls. Each call reads one frame from it. lostFocus tears the connection
 * down, and the next getBitmap reconnects. Pan, home, brightness, contrast and scan actions each
 * issue a single GET to a /cgi-bin/action URL, and report success when any response text comes
 * back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraVilarOpticamIpSeries extends CameraInterface.Stub {
	
	public static final String CAMERA_OPTICAM_IP = "Opticam IP Camera";
	public static final String CAMERA_VILAR_IPC1002 = "Vilar/Vipcam VS-IPC1002";
	public static final String CAMERA_EMINENT_4482 = "Eminent EM4482";
	
	/**
	 * Passed with the response headers to CameraUtils.getEndMarkerFromHeaders, which yields the
	 * frame boundary actually used for reading.
	 */
	static final byte[] END_MARKER = new String("--IPCAM").getBytes();
	
	static final String URL_PATH_MJPEG = "/cgi/sf.cgi";
	
	static final int CAPABILITIES = 11;
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
	};

	public CameraVilarOpticamIpSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	
	/**
	 * Connection state shared by getBitmap and lostFocus. All three are set together when the
	 * stream opens. A non-null socketResponse means an open connection that later calls reuse.
	 */
	WebCamUtils.CreateSocketResponse socketResponse;
	InputStream inputStream;
	byte[] endMarker;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		// If opening the stream throws, the failure is only logged and null is returned. The next
		// call tries to connect again.
		if (null == socketResponse) {
			String strUrl = m_strUrlRoot + CameraVilarOpticamIpSeries.URL_PATH_MJPEG;
			try {
				socketResponse = WebCamUtils.createSocketResponse(
					strUrl, getUsername(), getPassword(),
					null, 
					WebCamUtils.READ_TIMEOUT, null, true);
				inputStream = socketResponse.getInputStream();
				List<Header> headers = socketResponse.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, CameraVilarOpticamIpSeries.END_MARKER);
			} catch (Exception ex) {
				Log.d(TAG, "create mjpeg connection failed", ex);
			}
		}
		if (null != socketResponse) {
			// The scale-down factor depends on visibility and is passed to the decoder along with
			// the boundary marker read from the headers.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				// Decode errors are swallowed and leave output null, which the check below treats
				// as a reason to drop the connection.
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(
						inputStream,
						false,
						iScaleDown,
						endMarker, 
						null,
						0);
			} catch (Exception ex) {
			}

			// The stream is closed when the view is hidden, a frame fails or the thread is
			// interrupted. For example, a failed decode gives null output, lostFocus runs, and the
			// next getBitmap opens a fresh connection.
			if (!bIsVisible || (null == output) || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		return output;
	}
	
	
	@Override
	public void lostFocus() {
        // The stream is closed before the socket response. Nulling both fields makes getBitmap's
        // null check reopen the connection.
        CloseUtils.close(inputStream);
        inputStream = null;
        
 		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}
	
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_home";
		// The 15000 value goes to loadWebCamTextManual. Success depends only on getting non-null
		// text; the body is not inspected.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (null != strHtml);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Directions without a case leave strUrl null, so no request is sent and false is
		// returned.
		switch (pan) {
			case Left: {
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_left";
				break;
			}
			case Right: {
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_right";
				break;
			}
			case Up: {
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_up";
				break;
			}
			case Down: {
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_down";
				break;
			}
		}
		if (null != strUrl) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (null != text) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}

	// ================= extra buttons
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// Button indexes map into g_extraLabels in array order, so reordering that array moves the
		// buttons.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		// Labels not handled here send no request and return false.
		switch (extra) {
			case BRIGHTNESS_DECR: {
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=bright_chg&CamInfo_Brightness=sub";
				break;
			}
			case BRIGHTNESS_INCR: {
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=bright_chg&CamInfo_Brightness=add";
				break;
			}
			case CONTRAST_DECR: {
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=contrast_chg&CamInfo_Contrast=sub";
				break;
			}
			case CONTRAST_INCR: {
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=contrast_chg&CamInfo_Contrast=add";
				break;
			}
			case PAN_HORZ: {
				strUrl =  m_strUrlRoot + "/cgi-bin/action?action=pan_scan";
				break;
			}

			case PAN_VERT: {
				strUrl =  m_strUrlRoot + "/cgi-bin/action?action=tilt_scan";
				break;
			}
	
		}
		if (null != strUrl) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (null != strHtml) {
				output = true;
			} else {
				output = false;
			}
		}
		return output;
	}
	
    // ==================== CameraProvider stubs ====================
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        // Lists a single make/model, which is reported under the CAMERA_OPTICAM_IP model name.
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("JMK", "JMK UP-009 / UP-010", CAMERA_OPTICAM_IP),
        };
    }

    /**
     * Registers the category and model with the shared CAPABILITIES value through the base
     * provider stub.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
	  
}
