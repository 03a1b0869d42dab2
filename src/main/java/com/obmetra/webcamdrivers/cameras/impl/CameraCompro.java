/*
 * Drives this family of network cameras over HTTP. It fetches frames, sends pan, zoom, preset and
 * relay commands, and maps extra buttons to brightness, focus, light and patrol requests.
 * getBitmap first returns any frame from getLastFrameFromAudioFfmpeg. Otherwise it loads single
 * JPEGs or reads MJPEG from a socket held in _s, which lostFocus closes, and on failure it
 * switches to snapshot mode and retries once. Brightness and light buttons on the TN500 send a
 * settings query built from values read once from the camera settings page and cached in fields.
 * Other models use simpler GET or POST requests, and the nested provider declares the capabilities
 * and one port override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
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

/**
 * Handles Compro cameras and compatible models.
 */
public class CameraCompro extends CameraInterface.Stub {
	public static final String CAMERA_COMPRO_IP50_70 = "Compro IP50/70"; //matches APER IP60/70/540
	public static final String CAMERA_COMPRO_IP350 = "Compro IP350"; //matches SecureForLess SFL1818
	public static final String CAMERA_COMPRO_TN50 = "Compro TN50";

	/**
	 * extraButtonKeyDown compares the provider's make/model string only against this constant, and
	 * that choice selects the query-string settings path.
	 */
	public static final String CAMERA_COMPRO_TN500 = "Compro TN500";

	public static final String CAMERA_COMPRO_IP530 = "Compro IP530";
	public static final String CAMERA_COMPRO_IP540 = "Compro IP540";
	public static final String CAMERA_COMPRO_IP550 = "Compro IP550";
	public static final String CAMERA_COMPRO_IP55_60 = "Compro IP55/60";
	public static final String CAMERA_COMPRO_IP570 = "Compro IP570";
	public static final String CAMERA_COMPRO_NC150_420_500 = "Compro NC150/420/500";
	
	public static final String CAMERA_PROCCTV_P_SERIES = "PROCCTV CamView P Series";
	public static final String CAMERA_ZYXEL_IPC36XX_46XX = "ZyXEL IPC36xx/46xx";
	public static final String CAMERA_ZYXEL_IPC2605N = "ZyXEL IPC2605N";

	/**
	 * Handed unchanged to the provider base constructor as its capability value.
	 */
	static final int CAPABILITIES = 21279;
		
	/**
	 * Used only in snapshot mode, after the ss.cgi request succeeds.
	 */
	static final String URL_PATH_IMAGE_H264_MODE = "/snapshot.jpg";

	/**
	 * getBitmap uses this path for stream 1, and for any hidden view, and decodes it as a single
	 * image with loadWebCamBitmapManual rather than through the socket reader.
	 */
	static final String URL_PATH_IMAGE_MJPEG_MODE = "/mjpegStreamer.cgi";
	
	/**
	 * Used for stream numbers other than 1, read as MJPEG through the persistent socket in _s.
	 */
	static final String URL_PATH_STREAM2_MJPEG = "/cgi-bin/push_mjpeg.cgi";
	
	// Camera mode select buttons: Brightness-, Brightness+
	// Focus-, Focus+, Light Options, Patrol
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.PATROL,
	};
	/**
	 * Submenu that getExtraButtonList returns for LIGHT_OPTIONS; extraButtonKeyDown maps these
	 * buttons to ir_control values 0, 1 and 2.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
	};

	// When set, uses snapshot mode instead of the MJPEG stream.
	boolean _bUseBackupUrl = false;	
	
	/**
	 * Opened lazily by getBitmap and closed by lostFocus; endMarker is taken from this response's
	 * headers when the socket is opened, so each pair belongs to one connection.
	 */
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	
	public CameraCompro
	(CameraProviderInterface p, String strUrlRoot, String strUsername, String strPassword)
	{super(p, strUrlRoot, strUsername, strPassword);}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("APER", "APER IP60/70/540", CAMERA_COMPRO_IP50_70),
			new CameraProviderInterface.CompatibleMakeModel("SecureForLess", "SecureForLess SFL1818", CAMERA_COMPRO_IP350),
		};

	}
	
	@Override
	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);
		// Option bit 32 selects snapshot mode, and each call recomputes the flag, which also
		// clears a fallback set earlier by getBitmap.
		_bUseBackupUrl = isOptionSet(32L);
	}
	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		
		bmp = getLastFrameFromAudioFfmpeg();
		if (bmp != null)
			return bmp;
		
		boolean bIsJpeg;
		String strPath;
		// A non-numeric instance falls back to 1. Example: "2" with the view visible selects
		// push_mjpeg.cgi and the socket reader, while the same value with the view hidden is
		// forced to stream 1 and a JPEG load.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
		if (!bIsVisible)
			iCamInstance = 1;
		if (iCamInstance == 1)
			strPath = URL_PATH_IMAGE_MJPEG_MODE;
		else
			strPath = URL_PATH_STREAM2_MJPEG;
		
		bIsJpeg = (iCamInstance == 1);
			
		String strUrl = m_strUrlRoot + strPath;

		// Snapshot mode first requests ss.cgi. A null reply returns null at once, so no snapshot
		// is fetched and the fallback below is not reached.
		if (_bUseBackupUrl) {
			strUrl = m_strUrlRoot + URL_PATH_IMAGE_H264_MODE;
			bIsJpeg = true;
			String strUpdateUrl = m_strUrlRoot + "/cgi-bin/view/ss.cgi";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUpdateUrl, getUsername(), getPassword(), 15000);
			if (strHtml == null)
				return null;
		}
		
		if (bIsJpeg) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else {
			// Exceptions while connecting are swallowed and leave _s null, so bmp stays null and
			// the snapshot fallback below is tried.
			if (_s == null) {
				try {
					_s = WebCamUtils.createSocketResponse
						(strUrl, getUsername(), getPassword(), null, 
						WebCamUtils.READ_TIMEOUT, null, true);
					
					List<Header> headers = _s.getResponseHeadersMap();
					// The end marker is computed once per connection, with END_MARKER_BINARY
					// passed as the default.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				}
				catch (Exception e) {
				}
			}
			if (_s != null) {
				InputStream is;									
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					is = _s.getInputStream();
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg
						(is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e1) {
				}
				// Drop the stream on failure so the next attempt reconnects.
				if ((bmp == null) || (Thread.currentThread().isInterrupted()))
					lostFocus();
			}
		}
		
		// The flag is set before the recursive call, so the nested call cannot recurse again, and
		// an interrupted thread skips the retry entirely.
		if ((bmp == null) && (!_bUseBackupUrl) && (!Thread.currentThread().isInterrupted())) {
			// Fall back to snapshot mode and retry.
			_bUseBackupUrl = true;
			bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		return bmp;
	}


	@Override
	public void lostFocus() {
		// Clearing the field makes the next MJPEG read open a new connection.
		WebCamUtils.close(_s);
		_s = null;
	}

	

	@Override
	public boolean gotoHomePosition() {
		boolean bOk;
		
		String strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=home";
		// Success means only that a non-null reply came back; the reply text is not examined.
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bOk = (text != null);
		return bOk;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bOk;
		
		String strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?gotoPresetPoint=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bOk = (text != null);
		return bOk;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bOk;
		
		String strUrl = null;
		// Any direction other than the four listed leaves strUrl null, so the method returns false
		// without a request.
		switch(pan) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=down";
			break;
		}
	
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOk = (text != null);
		}
		else
			bOk = false;
		return bOk;		
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bOk;
		
		String strUrl = null;
		// Directions other than IN and OUT leave strUrl null and return false.
		switch(dir) {
		case IN:
			strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=rZoomIn";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=rZoomOut";
			break;
		}
	
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOk = (text != null);
		}
		else
			bOk = false;
		return bOk;		
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		boolean bOk;
		
		// Device 0 is addressed whatever iRelay is; value maps to Enable=1 or Enable=0.
		String strUrl = m_strUrlRoot + "/cgi-bin/view/digitalio.cgi?device=0&Enable=";
		strUrl += (value ? "1" : "0");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bOk = (text != null);
		return bOk;
	}
	
	@Override
	public AudioStub createAudio() {
		// The audio object gets the root URL, the fifo.cgi record URL, the credentials and the
		// port overrides.
		String strUrlRecord = m_strUrlRoot + "/cgi-bin/fifo.cgi";		
		AudioComproIpSeries audio = new AudioComproIpSeries(m_strUrlRoot,
			strUrlRecord, getUsername(), getPassword(), getPortOverrides());
		return audio;
	}
	
	/**
	 * Returns a POST body line "flip=0\r\n" only when the camera page shows the flip checkbox
	 * checked. A _iFlipMode of -1 triggers a single read of camera.cgi, and the result is cached.
	 */
	String getFlipModeAppend() {
		String strAppend = "";

		if (_iFlipMode < 0) {
			String strUrl = m_strUrlRoot + "/cgi-bin/camera/camera.cgi";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			String strFlip = StringUtils.getValueBetween(strHtml, "flip\" type=\"checkbox\" value=\"0\" ", "/>");
			_iFlipMode = StringUtils.equals(strFlip,  "checked") ? 1 : 0;
		}

		if (_iFlipMode == 1)
			strAppend = "flip=0\r\n";
		return strAppend;
	}
	
	/**
	 * -1 means not yet read or not found in the page; once read, the values stay cached for the
	 * life of this object.
	 */
	int _iFlipMode = -1;
	int _iBrig = -1;
	int _iShar = -1;
	int _iCont = -1;
	int _iSatu = -1;
	
	/**
	 * Builds the TN500 settings query in a fixed order: brig, shar, cont, satu, flip and
	 * ir_control. Example: a cached brig of 95 with offset +10 becomes 105 and is clamped to 100,
	 * giving "brig=100&shar=…&cont=…&satu=…".
	 */
	String getTn500GetString(int iBrigOffset, int iLight) {
		StringBuilder out = new StringBuilder();
		
		if (_iFlipMode < 0) {
			// Read current settings from the camera settings page
			String strUrl = m_strUrlRoot + "/cgi-bin/camera/camera.cgi";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			String strFlip = StringUtils.getValueBetween(strHtml, "flip\" type=\"checkbox\" value=\"0\" ", "/>");
			_iFlipMode = StringUtils.equals(strFlip,  "checked") ? 1 : 0;
			
			String strVal = StringUtils.getValueBetween(strHtml, "\"brig\" size=\"2\" value=\"", "\"");
			_iBrig = StringUtils.toint(strVal, -1);
	
			strVal = StringUtils.getValueBetween(strHtml, "\"shar\" size=\"2\" value=\"", "\"");
			_iShar = StringUtils.toint(strVal, -1);
			
			strVal = StringUtils.getValueBetween(strHtml, "\"cont\" size=\"2\" value=\"", "\"");
			_iCont = StringUtils.toint(strVal, -1);
			
			strVal = StringUtils.getValueBetween(strHtml, "\"satu\" size=\"2\" value=\"", "\"");
			_iSatu = StringUtils.toint(strVal, -1);
			
		}
		
		// The offset is applied to the cached value, so repeated presses accumulate; a brightness
		// that could not be parsed stays -1 and is left out.
		if (_iBrig >= 0) {
			_iBrig += iBrigOffset;
			_iBrig = Math.max(0, Math.min(100, _iBrig));
			StringUtils.appendWithSeparator(out, "&", "brig=" + _iBrig);
		}
		
		if (_iShar >= 0)
			StringUtils.appendWithSeparator(out, "&", "shar=" + _iShar);
		if (_iCont >= 0)
			StringUtils.appendWithSeparator(out, "&", "cont=" + _iCont);
		if (_iSatu >= 0)
			StringUtils.appendWithSeparator(out, "&", "satu=" + _iSatu);

		if (_iFlipMode == 1)
			StringUtils.appendWithSeparator(out, "&", "flip=0");
		
		// Light: 0 off, 1 on, 2 auto; negative leaves it unchanged.
		if (iLight >= 0)
			StringUtils.appendWithSeparator(out, "&", "ir_control=" + iLight);
		
		return out.toString();
	}
	
	/**
	 * Local brightness guess for models other than the TN500, starting at 10 and never read from
	 * the camera. It steps by 10 within 0..100, so from 10 one decrement gives 0 and a second
	 * stays at 0.
	 */
	int m_iBrightness = 10;
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] labels = null;
		// Only LIGHT_OPTIONS has a submenu; every other label gets null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			labels = g_extraLabelsLight;
		}
		return labels;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bOk;
		
		String strPath = null;
		String strPost = null;
		boolean bSendBrightness = false;
		// Each button leads to at most one request, chosen in this order: a bright.cgi GET, a GET
		// of strPath, or a POST of strPost to camera_setting.cgi. Labels not handled here return
		// false.
		switch (extra) {
		case BRIGHTNESS_DECR:
		case BRIGHTNESS_INCR:
			int iOffset = (extra == ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR) ? 10 : -10;
			
			String strMakeModel = getProvider().getCameraMakeModel();
			if (CAMERA_COMPRO_TN500.equals(strMakeModel))
				strPath = "/cgi-bin/camera/camera_setting.cgi?" + getTn500GetString(iOffset, -1);
			else {
				
				m_iBrightness += iOffset;
				m_iBrightness = Math.max(0, Math.min(100, m_iBrightness));
				bSendBrightness = true;
			}
			break;
		case FOCUS_DECR:
			strPath = "/cgi-bin/view/cammove.cgi?move=nFocus";
			break;
		case FOCUS_INCR:
			strPath = "/cgi-bin/view/cammove.cgi?move=fFocus";
			break;
		case LIGHT_OFF:
		case LIGHT_ON:
		case LIGHT_AUTO:
			// AUTO maps to 2, ON to 1, and OFF to 0.
			int iLight = (extra == ExtraButtons.EXTRA_LABEL.LIGHT_AUTO) ? 2
				: ((extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON) ? 1 : 0);
				
			 strMakeModel = getProvider().getCameraMakeModel();
			if (CAMERA_COMPRO_TN500.equals(strMakeModel))
				strPath = "/cgi-bin/camera/camera_setting.cgi?" + getTn500GetString(0, iLight);
			else {
				// Example body when flip is checked: "ir_control=1\r\nflip=0\r\n".
				strPost = "ir_control=" + iLight + "\r\n" + getFlipModeAppend();
			}
			break;
		case PATROL:
			strPath = "/cgi-bin/view/cammove.cgi?move=patrol";
			break;
		}

		if (bSendBrightness) {
			String strUrl = m_strUrlRoot + "/cgi-bin/view/bright.cgi?b=" + m_iBrightness;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOk = (strHtml != null);
		}
		else if (strPath != null) {
			String strUrl = m_strUrlRoot + strPath;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOk = (strHtml != null);
		}
		else if (strPost != null) {
		 	String strUrl = m_strUrlRoot + "/cgi-bin/camera/camera_setting.cgi";
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			bOk = (strHtml != null);
		}
		else
			bOk = false;
		
		return bOk;
	}


	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Matches getBitmap, which forces stream 1 whenever the view is not visible.
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		/**
		 * Every provider instance uses the same CAPABILITIES value, whatever the category and
		 * model.
		 */
		public CameraProvider(String strCategory,String strModel) 
		{super(strCategory, strModel, CAPABILITIES);}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Select g711u audio codec in camera settings.";
		}
		
		@Override
		public boolean isDvr()
		{return false;}

		
		/**
		 * One override is declared, and its name is "RTSP" for any index.
		 */
		@Override
		public int getPortOverrideCount() {return 1;}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
		
	}
}
