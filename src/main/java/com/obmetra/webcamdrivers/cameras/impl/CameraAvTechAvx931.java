/*
 * Drives a networked pan-tilt-zoom camera by sending serial command byte strings through an HTTP
 * CGI on the camera. Each key-down method picks a command URL in a switch, encodes the spaces,
 * fetches it with the inherited credentials and a 15000 ms limit, and reports success when a reply
 * comes back. Key-up methods ignore which key was released and all send one shared stop string. A
 * nested provider stub registers the model with its capability value and a note about slow PTZ
 * start.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvTechAvx931 extends CameraAvTechAvSeries {
	public final static String CAMERA_AVTECH_AVX931 = "AVTECH AVX931";
	/**
	 * Passed to the provider stub as the model's capability value; its meaning is set by
	 * CameraProviderInterface.
	 */
	final static int CAPABILITIES = 4361;
	/**
	 * Supplies category, model name and CAPABILITIES to the shared stub, and overrides getComment
	 * with a fixed note.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "PTZ is slow to start.";
		}
	}
	/**
	 * Index order matters: getExtraButtonLabel looks up through this array, so index 0 gives
	 * FOCUS_DECR and index 1 gives FOCUS_INCR.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR};
	
	public CameraAvTechAvx931(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean fRet = false;
		String strUrl = null;
		String strRet;
		// A direction with no case leaves strUrl null, so no request is sent and false is
		// returned.
		switch (pan) {
		// Each query sends a move command in data and, in data2, the same byte string that
		// panKeyUp sends on its own.
		case Left: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 04 20 20 45 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 02 20 20 43 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
		case Up: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 08 20 20 49 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
		case Down: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 10 20 20 51 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
		}
		if (strUrl!=null) {
			// The hex bytes are space separated, and spaces are not valid in a URL, so each
			// becomes %20; no other encoding is done.
			strUrl = strUrl.replace(" ", "%20");
			// Success is judged only by a non-null reply; the reply text itself is not checked.
			strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			fRet = strRet != null;
		}
		return fRet;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		String strUrl;
		String strRet;
		strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 00 00 00 01 00 23";
		strUrl = strUrl.replace(" ", "%20");
		strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strRet != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean fRet = false;
		String strUrl = null;
		String strRet;
		// Any other zoom value sends nothing and returns false.
		switch (dir) {
		case IN: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 20 00 00 21 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
		case OUT: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 40 00 00 41 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
		}
		if (strUrl!=null) {
			strUrl = strUrl.replace(" ", "%20");
			strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			fRet = strRet != null;
		}
		return fRet;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl;
		String strRet;
		strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 00 00 00 01 00 23";
		strUrl = strUrl.replace(" ", "%20");
		strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strRet != null;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, nIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean fRet = false;
		String strUrl = null;
		String strRet;
		switch (label) {
		// Per the inline notes, FOCUS_INCR sends the focus-far command and FOCUS_DECR the
		// focus-near one. Other labels send nothing and return false.
		case FOCUS_INCR: /*focus far*/ strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 01 00 00 00 02 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
		case FOCUS_DECR: /*focus near*/ strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 80 00 00 81 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
		}
		if (strUrl!=null) {
			strUrl = strUrl.replace(" ", "%20");
			strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			fRet = strRet != null;
		}
		return fRet;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
		String strUrl;
		String strRet;
		strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 00 00 00 01 00 23";
		strUrl = strUrl.replace(" ", "%20");
		strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strRet != null;
	}
}
