/*
 * Controls a PTZ camera through ptzctrl.cgi commands and serves video over RTSP. To build the
 * stream URL, it reads the RTSP port from the camera's network config page, and a positive user
 * override replaces that port. Each press (pan or zoom) sends a move command wrapped in
 * downCmdStart/downCmdEnd. Each release calls upCmdStart(100) and then sends the matching stop
 * command. Preset recall and store are single requests, and each result only says whether the
 * camera returned text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPtzOpticsSdiUsb extends CameraStubRtsp {
	public static final String CAMERA_PTZOPTICS_12X_SDI_USB = "PTZOptics 12X-SDI/USB", CAMERA_PTZOPTICS_20X_SDI_USB = "PTZOptics 20X-SDI/USB";
	static final String URL_PATH_RTSP = "/%1$d";	
	static final String TAG = CameraPtzOpticsSdiUsb.class.getSimpleName();

	static final int CAPABILITIES = 37149;
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}	
		@Override
		public boolean isDvr() {
			return false;
		}
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}			
		/**
		 * Exposes one editable port called "RTSP"; its name does not depend on the index.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}	
	
	public CameraPtzOpticsSdiUsb(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {	
		// The port is read from the quoted value after `rtspport = "`, with a 15000 timeout; a
		// missing or unparsable value becomes -1.
		String strUrl = m_strUrlRoot + "/cgi-bin/param.cgi?get_network_conf";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		String strRtspPort = StringUtils.getValueBetween(strHtml, "rtspport = \"", "\"");
		int iRtspPort = StringUtils.toint(strRtspPort, -1);
		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		// A positive override replaces the port read from the page, so the URL still resolves when
		// that page cannot be read.
		if (iPortOverride > 0) {
			iRtspPort = iPortOverride;
		}			
		// A null URL here means no port was found and no override was set.
		if (iRtspPort < 0) {
			strUrl = null;
		}
		else {
			// The stream number defaults to 2 when the Ch.# field is empty or not numeric: "1"
			// gives path "/1", while "" gives "/2".
			int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance), iRtspPort);
			strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}
		return strUrl;
    }	
	@Override
	public boolean gotoPreset(int iPreset) {
		// Recalls the stored position numbered iPreset; success only means the request returned
		// text.
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&poscall&" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}		
	@Override
	public boolean setPreset(int iPreset) {
		// Stores the current position under iPreset, built the same way as gotoPreset but with
		// posset.
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&posset&" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}		
	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		// The pan commands use a fixed speed pair of 10 and 10; any other direction leaves strUrl
		// null and returns false.
		switch (pan) {
			case Left: 	strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&left&10&10";	break;
			case Right: strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&right&10&10";		break;
			case Up: 	strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&up&10&10";		break;
			case Down: 	strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&down&10&10";		break;
		}			
		if (strUrl != null) {
			boolean output = false;
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null) {
				output = true;
			}
			downCmdEnd(output);			
			return output;	
		}
		return false;
	}
	@Override
	public boolean panKeyUp(PanDirection pan) {
		// Calls upCmdStart(100) before the stop request, and the zoom release does the same.
		upCmdStart(100);
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&ptzstop&10&10";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl = null;
		switch (dir) {
			// Zoom commands use a fixed speed of 5, and the stop command repeats that value.
			case IN: 	strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&zoomin&5"; break;
			case OUT: 	strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&zoomout&5"; break;
		}			
		if (strUrl != null) {
			boolean output = false;
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null) {
				output = true;
			}
			downCmdEnd(output);			
			return output;	
		}
		return false;
	}	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		upCmdStart(100);
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&zoomstop&5";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}
}
