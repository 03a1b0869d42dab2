/*
 * Drives one network camera model over HTTP and RTSP: the stream URL is built from an RTSP port
 * scraped from the camera's main page, and pan, zoom, home, preset and relay actions are sent as
 * GET requests to the camera's ASP pages. Each control method builds one command URL, fetches it
 * through WebCamUtils with a 15000 ms timeout and treats any non-null response as success; the
 * relay also needs "Success" in the reply. The nested provider declares one port override named
 * "RTSP", which getRtspUrl reads to replace the scraped port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraNvs1011Wr extends CameraStubRtsp {
	public static final String CAMERA_UNKNOWN_NVS1011WR= "NVS1011WR";
	static final int CAPABILITIES= 4879;

	/**
	 * Returns a single make/model entry that maps to this class's model constant.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand"
						, "NVS900WF27"
						, CAMERA_UNKNOWN_NVS1011WR)
		};
	}


	public CameraNvs1011Wr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		_bIgnoreInitialNonKeyFrames= false;
	}

	static final String URL_PATH_RTSP_HIGH= "/1/cif";

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// the RTSP port is read from the camera's main page
		String response= WebCamUtils.loadWebCamTextManual(m_strUrlRoot+ "/"
				, null, null, 15000);

		String strPort;
		// Takes the text between the marker and the next semicolon, so a page containing
		// .value="rtsp=554; yields "554".
		strPort= StringUtils.getValueBetween(response, ".value=\"rtsp=", ";");
			
		// -1 marks "no port found" and is tested after the override step.
		int iRtspPort= StringUtils.toint(strPort, -1);
			
		// A positive user override beats the scraped value, e.g. scraped 554 with override 8554
		// gives 8554; it also supplies a port when the page could not be read.
		int iPort= StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		if (iPort > 0)
			iRtspPort= iPort;

		String strUrl;
		
		// Callers get null when neither the page nor the override gave a usable port.
		if (iRtspPort < 0)
			strUrl= null; // no RTSP port found
		else {	
			// The fixed stream path is appended to the HTTP root before the port is inserted and
			// the URL is rewritten to rtsp with the stored credentials.
			strUrl= WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + URL_PATH_RTSP_HIGH, iRtspPort);

			strUrl= convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}

		return strUrl;
	}



	@Override
	public boolean gotoHomePosition() {
		String strUrl= m_strUrlRoot+ "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%209%20-step%200%20-speed%2063";
		String response= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

		// Only a missing response counts as failure; the reply body is not inspected.
		if (response == null)
			return false;
		
		return true;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl= m_strUrlRoot+ "/asp/mainview.asp?jcpcmd=ptz%20-cmd%2032%20-chn%201%2FD1%20-preset%20"+ iPreset;
		String response= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		// Any reply, whatever its content, is reported as a successful move to the preset.
		if (response == null)
			return false;
		
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet= false;
		String strUrl= null;
		// Each direction sends its own press code (Up 1, Down 3, Left 5, Right 7); panKeyUp sends
		// the code one higher for the same direction.
		switch (pan) {
		case Left:
			strUrl= m_strUrlRoot+ "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%205%20-step%201%20-speed%2013";
			break;
		case Right:
			strUrl= m_strUrlRoot+ "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%207%20-step%201%20-speed%2013";
			break;
		case Up:
			strUrl= m_strUrlRoot+ "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%201%20-step%201%20-speed%2013";
			break;
		case Down:
			strUrl= m_strUrlRoot+ "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%203%20-step%201%20-speed%2013";
			break;
		// Directions not listed leave the URL null, so no request is sent and false is returned.
		default:
			break;
		}
		
		if (strUrl != null) {
			String response= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (response != null)
				bRet= true;
		}
		
		return bRet;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bRet= false;
		String strUrl= null;
		switch (pan) {
		case Left:
			strUrl= m_strUrlRoot+ "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%206%20-step%201%20-speed%2013";
			break;
		case Right:
			strUrl= m_strUrlRoot+ "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%208%20-step%201%20-speed%2013";
			break;
		case Up:
			strUrl= m_strUrlRoot+ "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%202%20-step%201%20-speed%2013";
			break;
		case Down:
			strUrl= m_strUrlRoot+ "/asp/mainviewfirefox.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%204%20-step%201%20-speed%2013";
			break;
		default:
			break;
		}

		if (strUrl != null) {
			String response= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (response != null)
				bRet= true;
		}

		return bRet;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet= false;
		String strUrl= null;
		// Zoom in sends press code 19 and zoom out 21; zoomKeyUp sends 20 and 22 respectively.
		switch (dir) {
		case IN:
			strUrl= m_strUrlRoot+ "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2019%20-step%201%20-speed%2063";
			break;
		case OUT:
			strUrl= m_strUrlRoot+ "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2021%20-step%201%20-speed%2063";
			break;
		default:
			break;
		}
		
		if (strUrl != null) {
			String response= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (response != null)
				bRet= true;
		}
		
		return bRet;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean bRet= false;
		String strUrl= null;
		switch (dir) {
		case IN:
			// Release codes are one higher than the matching press codes in zoomKeyDown.
			strUrl= m_strUrlRoot+ "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2020%20-step%201%20-speed%2063";
			break;
		case OUT:
			strUrl= m_strUrlRoot+ "/asp/mainview.asp?jcpcmd=ptz%20-chn%201%2FD1%20-cmd%2022%20-step%201%20-speed%2063";
			break;
		default:
			break;
		}

		if (strUrl != null) {
			String response= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (response != null)
				bRet= true;
		}

		return bRet;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		// The value is inverted: turning the output on sends 0 and turning it off sends 1.
		String strUrl= m_strUrlRoot+ "/asp/alarmlinkattr.asp?jcpcmd=alarmoutcfg%20-act%20set%20-chn%201%2FD1%20-ao0%20"+ ((bOn)?"0":"1");
		String response= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		// Unlike the other commands, a reply counts as success only if its text contains
		// "Success".
		if (response == null || !response.contains("Success"))
			return false;
		
		return true;
	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "PTZ requires newer firmware.";
		}

		@Override
		public int getPortOverrideCount() { return 1; }

		/**
		 * The returned name is the key that getRtspUrl looks up in getPortOverrides().
		 */
		@Override
		public String getPortOverrideName(int iIndex) { return "RTSP"; }
	}

}
