/*
 * Drives one family of network cameras over HTTP by sending GET requests built from m_strUrlRoot
 * with the stored username and password. Each command counts as successful when
 * loadWebCamTextManual returns non-null text; the body is never inspected. Pan, zoom and focus
 * work as press-and-hold: the key-down call sends a "repeat" move, and the matching key-up call
 * must follow with a stop request. Extra buttons form two levels: getExtraButtonLabel gives three
 * group labels, and getExtraButtonList expands each group into the buttons that extraButtonKeyDown
 * and extraButtonKeyUp act on. The nested provider hands CAPABILITIES to the provider base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraLorexLnz4001 extends CameraInterface.Stub {
	/**
	 * Model name strings exposed as public constants; no code in this class reads them.
	 */
	public static final String CAMERA_AIRLIVE_POE280HD = "AirLive POE-280HD";
	public static final String CAMERA_ZAVIO_P5110_5115 ="Zavio P5110/P5115";
	public static final String CAMERA_LOREX_LNZ4001 = "Lorex LNZ4001";
	public static final String CAMERA_LOREX_LNE3003 = "Lorex LNE3003";
	public static final String CAMERA_TSM_IPZW400 = "TSM IPZW400";
	public static final String CAMERA_TPLINK_TLSC3430 = "TP-Link TL-SC3430";
	public static final String CAMERA_TPLINK_TLSC4171 = "TP-Link TL-SC4171";
	public static final String CAMERA_AIRLIVE_WL260 = "AirLive WL-260CAM";
	public static final String CAMERA_AIRLIVE_WL2600 = "AirLive WL-2600CAM";
	
	// capability flags bitmask
	static final int CAPABILITIES = 54031;
	
	/**
	 * Snapshot path appended to m_strUrlRoot, fetched only when no frame is available from the
	 * audio path.
	 */
	static final String URL_PATH_IMAGE = "/jpg/image.jpg";
	/**
	 * Top-level buttons, looked up by index in getExtraButtonLabel; each label's text is also the
	 * key that getExtraButtonList matches to pick a sub-list.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MORE_OPTIONS,
	};
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsMore[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.REBOOT,
	};
	/**
	 * The focus buttons sit in this light group but behave as press-and-hold commands, while the
	 * three light buttons are one-shot parameter updates.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabelsLight[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
	};
	
	boolean m_bUseMjpeg = true;
    
	public CameraLorexLnz4001(CameraProviderInterface classInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(classInterface, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iLevel, int iMaxLevel, boolean bIsVisible) {
		Bitmap bitmap = null;
		int iScaleDown;

		bitmap = getLastFrameFromAudioFfmpeg();
		
		if (bitmap == null) {
			String strUrl;

			strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		
		return bitmap;
	}
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl;
		String strHtml;
		boolean bOk = false;

		strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=home";
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
			bOk = true;

		return bOk;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl;
		String strHtml;
		boolean bOk = false;

		strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?gotoserverpresetno=" + iPreset;
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
			bOk = true;

		return bOk;
	}
	
	@Override
	public boolean setPreset(int iPreset) {
		String strUrl;
		String strHtml;
		boolean bOk = false;

		strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzconfig?setserverpresetno=" + iPreset;
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
			bOk = true;

		return bOk;
	}
	
	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strUrl;
		String strHtml;
		boolean bOk = false;
		
		strUrl = null;
		switch (direction) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=left&move=repeat";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=right&move=repeat";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=up&move=repeat";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=down&move=repeat";
			break;
		default:
			break;
		}
		if (strUrl != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
				bOk = true;
		}

		return bOk;
	}
	
	@Override
	public boolean panKeyUp(PanDirection direction) {
		String strUrl;
		String strHtml;
		boolean bOk = false;

		strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=stop";
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
			bOk = true;

		return bOk;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomDir) {
		String strUrl;
		String strHtml;
		boolean bOk = false;

		strUrl = null;
		switch (zoomDir) {
		case IN:
			strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?zoom=in&zoom=repeat";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?zoom=out&zoom=repeat";
			break;
		}

		if (strUrl != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
				bOk = true;
		}

		return bOk;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoomDir) {
		String strUrl;
		boolean bOk;
		String strHtml;

		strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?zoom=stop";
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bOk = ((strHtml != null) ? true : false);

		return bOk;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bValue) {
		String strUrl;
		String strHtml;
		boolean bOk;

		strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=update&Output.O0.DO=" + (bValue ? "H" : "L");
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bOk = ((strHtml != null) ? true : false);

		return bOk;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub audio = null;
		String strUrlPlayback;
		String strUrlRecord;
		
		strUrlPlayback = m_strUrlRoot + "/video.mp4";
		strUrlRecord = m_strUrlRoot + "/cgi-bin/operator/transmit";
		
		AudioZavioMp4 audio2 = new AudioZavioMp4(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		if (isOptionSet(32L) == false)
			audio2.setRetrieveVideo(true);
		audio = audio2;

		return audio;
	}


	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return (ExtraButtons.getExtraButtonLabel(g_extraLabels, index));
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] labels = null;
		
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			labels = g_extraLabelsLight;
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			labels = ExtraButtons.g_extraLabelsMotion;
		else if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
			labels = g_extraLabelsMore;
		
		return (labels);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String strUrl;
		String strHtml;
		boolean bOk = false;
		
		strUrl = null;
		switch (extraLabel) {
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?focus=1&focus=repeat";
			break;
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?focus=0&focus=repeat";
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/cgi-bin/admin/param?action=update&ImageSource.I0.IR.Type=off";
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/cgi-bin/admin/param?action=update&ImageSource.I0.IR.Type=on";
			break;
		case LIGHT_AUTO:
			strUrl = m_strUrlRoot + "/cgi-bin/admin/param?action=update&ImageSource.I0.IR.Type=auto";
			break;
		case MOTION_ON:
		case MOTION_OFF:
			// MOTION_ON and MOTION_OFF share this branch, and the ternary fills %1$s, so MOTION_ON
			// produces Motion.M0.Enabled=yes.
			strUrl = m_strUrlRoot + String.format("/cgi-bin/admin/param?action=update&Motion.M0.Enabled=%1$s",
					((extraLabel == ExtraButtons.EXTRA_LABEL.MOTION_ON) ? "yes" : "no"));
	        break;
		case REBOOT:
			strUrl = m_strUrlRoot + "/cgi-bin/admin/reboot";
			break;
		default:
			break;
		}
		
		if (strUrl != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
				bOk = true;
		}

		return bOk;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {
		String strUrl;
		String strHtml;
		boolean bOk = false;
		
		strUrl = null;
		switch (extraLabel) {
		case FOCUS_INCR:
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?focus=stop";
	        break;
		default:
			break;
		}

		if (strUrl != null) {
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
				bOk = true;
		}

		return bOk;
	}


	/**
	 * Registers this driver with the fixed CAPABILITIES mask; getComment returns a fixed advice
	 * string about audio.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strMake) {
			super(strCategory, strMake, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Lower resolution if audio stutters. Reboot camera if no audio.";
		}
	}

}
