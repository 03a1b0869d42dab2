/*
 * Drives a family of network cameras over HTTP: it fetches frames, sends pan and preset commands,
 * changes image settings and builds an audio link. getBitmap first takes any frame from the audio
 * ffmpeg path. Otherwise it reads the next frame from an MJPEG connection kept open across calls,
 * or fetches one snapshot. The connection, its stream and its end marker are shared fields that
 * lostFocus closes and clears. A new MJPEG connection that fails or yields no frame switches the
 * instance to snapshots until setBitOptions is called again with option bit 32 clear.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraHamaEdimaxLogilink extends CameraInterface.Stub {
	final static int CAPABILITIES = 53263;
	/**
	 * Top-level extra buttons, looked up by index in getExtraButtonLabel; the three OPTIONS
	 * entries open the sub-lists that getExtraButtonList returns.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, ExtraButtons.EXTRA_LABEL.SATURATION_DECR, ExtraButtons.EXTRA_LABEL.SATURATION_INCR, ExtraButtons.EXTRA_LABEL.SHARPNESS_DECR, ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MORE_OPTIONS };
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = { ExtraButtons.EXTRA_LABEL.MODE_DECR, ExtraButtons.EXTRA_LABEL.MODE_INCR };
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = { ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON, ExtraButtons.EXTRA_LABEL.LIGHT_AUTO };

	final public static String CAMERA_HAMA_M360 = "Hama M360";
	final public static String CAMERA_INTELLINET_NSC18 = "Intellinet NSC18";
	final public static String CAMERA_EDIMAX_IC1520 = "Edimax IC-1520";
	final public static String CAMERA_EDIMAX_IC7000 = "Edimax IC-7000";
	final public static String CAMERA_EDIMAX_IC7110 = "Edimax IC-7110";
	final public static String CAMERA_EDIMAX_IC7010 = "Edimax IC-7010PTn";
	final public static String CAMERA_PLANET_ICA = "Planet ICA-M220";
	final public static String CAMERA_PLANEX_CSWMV04 = "Planex CS-WMV04";
	final public static String CAMERA_PROCCTV_CAMVIEW_H = "PROCCTV CamView H Series";
	final public static String CAMERA_MICRONET_SP5532SPSW = "Micronet SP5532SP/SW";
	final public static String CAMERA_LOGILINK_WC0004 = "Logilink WC0004A";
	final public static String CAMERA_LOGILINK_WC0007 = "Logilink WC0007";

	/**
	 * Each entry pairs a make and a model name with one of this class's model constants.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		
		CameraProviderInterface.CompatibleMakeModel[] list = {
				
				new CameraProviderInterface.CompatibleMakeModel("Intellinet", CAMERA_INTELLINET_NSC18, CAMERA_PLANET_ICA),
				
				new CameraProviderInterface.CompatibleMakeModel("Planet", "Planet HM220W", CAMERA_PLANET_ICA),

				// Cam2Life IC502
				new CameraProviderInterface.CompatibleMakeModel("Cam2Life", "Cam2Life IC502W", CAMERA_HAMA_M360),
		};
		
		return list;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraHamaEdimaxLogilink(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Sets the starting scale-down that getScaleDown later supplies to both frame paths in
		// getBitmap.
		getScaleState().setInitialScaleDown(2, 2);
	}
	
	@Override
	public void setBitOptions(long opts) {
		super.setBitOptions(opts);
		
		// option bit 32 turns off MJPEG streaming
		m_bUseMjpeg = !isOptionSet(32L);
	}
	
	final static String URL_PATH_MJPEG = "/snapshot.cgi";
	final static String URL_PATH_IMAGE = "/snapshot.jpg";
	
	/**
	 * Cleared when an MJPEG connection fails or gives no first frame, which sends every later
	 * getBitmap call down the snapshot branch.
	 */
	boolean m_bUseMjpeg = true;
	/**
	 * A non-null _s marks an open MJPEG connection; _is and endMarker belong to it, are set
	 * together and are cleared by lostFocus.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = getLastFrameFromAudioFfmpeg();
		
		if (bmp == null) {
			// When the view is hidden or MJPEG is off, any open stream is closed first so it does
			// not sit unread, then a single JPEG is fetched.
			if (!bIsVisible || !m_bUseMjpeg) {
				lostFocus();
				
				String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
	
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				bmp  = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			} else {
				boolean bNewConn = false;
				// A connection is opened only when none exists, so later calls keep reading
				// successive frames from the same stream.
				if (_s == null) {
					bNewConn = true;
					String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
				
						List<Header> headers = _s.getResponseHeadersMap();
						// Each frame's end is found with this marker, read from the response
						// headers with END_MARKER_BINARY also passed in.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
					} catch (Exception ex) {
						Log.d(TAG, "create mjpeg connection failed", ex);
						// With _s still null, the read below is skipped and this call returns
						// null; the next call takes the snapshot branch.
						m_bUseMjpeg = false;
					}
				}
				
				if (_s != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					
					try {
						bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception ex) {
						Log.d(TAG, "read mjpeg frame failed", ex);
					}
	
					// A failed read or an interrupted thread drops the connection, so the next
					// call reopens it from scratch.
					if (bmp == null || Thread.currentThread().isInterrupted()) {
						lostFocus();
					}
					
					// a fresh MJPEG connection that yields no frame falls back to single snapshots
					if (bNewConn && bmp == null) {
						m_bUseMjpeg = false;
						if (!Thread.currentThread().isInterrupted()) {
							// Because m_bUseMjpeg is now false, the recursive call takes the
							// snapshot branch, so the recursion goes one level deep at most.
							bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
						}
					}
				}
			}
		}
		
		return bmp;
	}

	@Override
	public void lostFocus() {
		// Both the stream and the connection are released and nulled, which is what makes
		// getBitmap open a fresh connection next time.
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=center";
			
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			
		// Success means only that some text came back within the 15000 ms timeout; the body is not
		// checked.
		return strResult != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The index is sent twice, once reduced by one: iPreset 3 gives
		// gotoserverpresetIndex=2&gotopresetIndex=3.
		String strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?gotoserverpresetIndex=" + (iPreset-1) + "&gotopresetIndex=" + iPreset;
		
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		
		return strResult != null;
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/camera-cgi/com/ptzconfig.cgi?setpresetpoint=" + iPreset;
		
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		
		return strResult != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		
		// Only the four plain directions map to a move command; any other PanDirection leaves the
		// URL null and the method returns false.
		switch (pan) {
		case Left: strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=left&ptspeed=20"; break;
		case Right: strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=right&ptspeed=20"; break;
		case Up: strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=up&ptspeed=20"; break;
		case Down: strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=down&ptspeed=20"; break;
		}
		
		boolean bResult = false;
		if (strUrl != null) {
			// The response is ignored, so true means only that the request was issued.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			bResult = true;
		}
		
		return bResult;
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/camera-cgi/audio/receive.cgi";
		String strUrlRecord = m_strUrlRoot + "/camera-cgi/audio/transmit.cgi";

		// Playback reads from receive.cgi and recording sends to transmit.cgi, both with the
		// camera's credentials.
		AudioStub audio =  new AudioEdimaxGsm0610(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		
		return audio;
	}
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String buttonLabel) {
		// An unknown label returns null; the motion sub-list is the shared one from ExtraButtons,
		// not a list owned by this class.
		EXTRA_LABEL[] list = null;
		
		if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(buttonLabel)) {
			list = ExtraButtons.g_extraLabelsMotion;
		} else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(buttonLabel)) {
			list = g_extraLabelsLight;
		} else if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(buttonLabel)) {
			list = g_extraLabelsMore;
		}
		return list;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL label) {
		String strUrl = null;
		
		// Labels without a case, such as the three OPTIONS entries that only open sub-lists, leave
		// the URL null and give false.
		switch (label) {
		case BRIGHTNESS_DECR: strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusBrightness=1"; break;
		case BRIGHTNESS_INCR: strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusBrightness=1"; break;
		case SATURATION_DECR: strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSaturation=1"; break;
		case SATURATION_INCR: strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSaturation=1"; break;
		// The three light buttons differ only in enet_avs_ir_type: 0 off, 1 on, 2 auto.
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=0"; break; 
		case LIGHT_ON: strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=1"; break; 
		case LIGHT_AUTO: strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=2"; break; 
		case MOTION_OFF: strUrl = m_strUrlRoot + "/form/enet?enet_source=md.asp&enet_avs_md_enable=No"; break;
		case MOTION_ON: strUrl = m_strUrlRoot + "/form/enet?enet_source=md.asp&enet_avs_md_enable=Yes"; break;
		case SHARPNESS_DECR: strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSharpness=1"; break;
		case SHARPNESS_INCR: strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSharpness=1"; break;
		// The MODE buttons send zoom=0 and zoom=1 to the pan command CGI.
		case MODE_DECR: strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=0"; break;
		case MODE_INCR: strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=1"; break;
		}
		
		boolean bResult = false;
		
		if (strUrl != null) {
			// As in panKeyDown, the reply is not checked; true means the request was sent.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = true;
		}
		
		return bResult;
	}
}
