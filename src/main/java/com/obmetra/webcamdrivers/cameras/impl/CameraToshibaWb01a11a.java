/*
 * Drives one camera model over HTTP by building URLs on the root address passed to the
 * constructor. Still images and live audio are fetched from paths whose query carries the
 * Base64-encoded username and password, while those credentials are also passed separately to the
 * loaders. Pan, home, preset and extra-button actions each send a single control.cgi request and
 * report success only when text comes back. The extra-button labels array fixes which actions the
 * interface can offer, and extraButtonKeyDown maps each label to its own request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraToshibaWb01a11a extends CameraInterface.Stub {
	
	public final static String CAMERA_WB11A = "Toshiba IK-WB11A";
	public final static String CAMERA_WB01A = "Toshiba IK-WB01A";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	final static int CAPABILITIES = 4111;
	
	final static String URL_PATH_IMAGE = "/__live.jpg?&&%1$s&%2$s";

	public CameraToshibaWb01a11a(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}

	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, boolean bIsVisible) {
		String strUsername = EncodingUtils.base64Encode(getUsername().getBytes());
		String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
		// The encoded username fills the first placeholder and the encoded password the second, so
		// swapping the format arguments would swap them in the query.
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, strUsername, strPassword);
		
		// The scale-down factor depends on whether the view is visible and is handed to the loader
		// to shrink the decoded image.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		long lStart = System.currentTimeMillis();
		Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);

		if (bm != null && StringUtils.isEmpty(strUsername) && StringUtils.isEmpty(strPassword)) {
			// wait between captures when no credentials are given
			long lDeltaMillis = (4000) - (System.currentTimeMillis() - lStart);
			if (lDeltaMillis > 0) {
				// Skipping the sleep once the thread is interrupted lets a stopping capture loop
				// exit without a further wait.
				if (!Thread.currentThread().isInterrupted())
					ThreadUtils.sleep(lDeltaMillis);
			}
		}
		
		return bm;
	}

	// http://10.0.0.1/control.cgi?cont_2=16&ok=dummy.htm
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/control.cgi?cont_2=16&ok=dummy.htm";
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return (s != null);
	}

	public boolean gotoPreset(int iPreset) {
		// The preset number is offset by 256 in the request, so preset 0 sends cont_4=256 and
		// preset 3 sends cont_4=259.
		String strUrl = m_strUrlRoot + "/control.cgi?cont_4=" + (iPreset + 256) + "&ok=dummy.htm";
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return (s != null);
	}

	public boolean panKeyDown(final PanDirection eDirection) {
		String strUrl = null;
		// Any direction other than the four handled here leaves the URL null, so the method
		// returns false without sending a request.
		switch (eDirection) {
		case Left:
			strUrl = m_strUrlRoot + "/control.cgi?cont_2=1&ok=dummy.htm";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/control.cgi?cont_2=2&ok=dummy.htm";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/control.cgi?cont_2=4&ok=dummy.htm";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/control.cgi?cont_2=8&ok=dummy.htm";
			break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			return (strHtml != null);
		}

		return false;
	}
	
	final static String URL_PATH_LISTEN = "/__live.wav?null&&%1$s&%2$s";
	
	public AudioStub createAudio() { 
		String strUsername = EncodingUtils.base64Encode(getUsername().getBytes());
		String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
		String strUrl = m_strUrlRoot + String.format(URL_PATH_LISTEN, strUsername, strPassword);
		
		// The plain credentials go to the audio loader as well, alongside the encoded copies
		// placed in the URL.
		AudioWavePcm audio = new AudioWavePcm(strUrl, getUsername(), getPassword());
		audio.setExtraSkip(14);
		audio.setIgnoreWaveLength(false);
		return audio;
	}
	
	/**
	 * The order of this array fixes which label each key index gets through ExtraButtons, and
	 * every label here has a matching case in extraButtonKeyDown.
	 */
	static final EXTRA_LABEL g_extraLabels[] = {EXTRA_LABEL.PATROL, EXTRA_LABEL.PAN_HORZ, EXTRA_LABEL.LIGHT_ON, EXTRA_LABEL.LIGHT_OFF};

	public EXTRA_LABEL getExtraButtonLabel(int keyIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, keyIndex);
	}

	public boolean extraButtonKeyDown(EXTRA_LABEL label) {
		String strUrl = null;
		switch (label) {
		case PATROL: strUrl = m_strUrlRoot + "/control.cgi?cont_2=64&ok=dummy.htm"; break;
		case PAN_HORZ: strUrl = m_strUrlRoot + "/control.cgi?cont_2=32&ok=dummy.htm"; break;
		case LIGHT_ON: strUrl = m_strUrlRoot + "/control.cgi?cont_1=2&ok=dummy.htm"; break;
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/control.cgi?cont_1=1&ok=dummy.htm"; break;
		}
		// A label without a case leaves the URL null and the method reports false; otherwise any
		// returned text, even empty, counts as success.
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
				return true;
		}
		return false;
	}

}
