/*
 * Builds an RTSP stream URL for the camera by first asking its SOAP endpoint for the RTSP port,
 * then choosing a master or slave path from the channel field; the same SOAP endpoint also
 * switches a relay. The port is cached in a HostInfo shared by URL root and class, and reads and
 * writes happen while synchronized on it, so instances for one host reuse a single lookup.
 * getRtspUrl returns null instead of a URL while no positive port is known.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraLgLw130w extends CameraStubRtsp {

	public static final String CAMERA_LG_LW130W        = "LG LW130W";
	public static final String CAMERA_LG_LND5100       = "LG LND5100";

	static final int    CAPABILITIES   = 4625;
	
	static final String URL_PATH_RTSP_MASTER   = "/Master-0";
	static final String URL_PATH_RTSP_SLAVE    = "/Slave-0";
	
	/**
	 * Declares one port override, named "RTSP", says the device is not a DVR, and tells users that
	 * the channel field selects the stream.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public int getPortOverrideCount() {
			return 1;
		}
		
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
		
		public boolean isDvr() {
			return false;
		}
		
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	}

	public CameraLgLw130w ( CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword ) {
		super ( prov, strUrlRoot, strUsername, strPassword );
	}
	
	/**
	 * A cached _iMediaPort of 0 or less triggers a new SOAP query, so a failed lookup (stored as
	 * -1) is retried on the next call rather than remembered.
	 */
	int getRtspPort() {
		HostInfo output;
		
		output = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		synchronized (output) {
			if (output._iMediaPort <= 0) {
				String strUrl;
				String strPost;
				String strHtml;
				
				strUrl = m_strUrlRoot + "/soap";
				strPost = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\"><soapenv:Header/><soapenv:Body><tem:GetRTSPPort/></soapenv:Body></soapenv:Envelope>";
				strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
				
				// Takes the text between "GetRTSPPortResult>" and the next "<", with -1 passed as
				// the default when it can't be read as a number.
				output._iMediaPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "GetRTSPPortResult>", "<"), -1);

				// a user-configured RTSP port takes precedence
				output._iMediaPort = StringUtils.toint(getPortOverrides().get("RTSP"), output._iMediaPort);
			}
			
			return output._iMediaPort;
		}
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrl;
		int iStream;
		int iPort;
		
		// Background fetches skip leading non-key frames and allow 500 packets before giving up on
		// video.
		if (!bIsVisible) {
			_bIgnoreInitialNonKeyFrames = true;
			_iPacketsBeforeGivingUpOnVideo = 500;
		}
		
		if ((iPort = getRtspPort()) <= 0) {
			strUrl = null;
		} else {

			// The channel field defaults to 2, and only 1 selects /Master-0: "1" gives root +
			// "/Master-0", while "2" or "3" gives root + "/Slave-0".
			iStream = StringUtils.toint(m_strCamInstance, 2);
			strUrl = m_strUrlRoot + ((iStream == 1) ? URL_PATH_RTSP_MASTER : URL_PATH_RTSP_SLAVE);
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iPort);
				
			strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}

		return strUrl;
	}
	
	/**
	 * The SOAP body always addresses relay channel 0, whatever iRelay is, and bOn becomes the
	 * enableRun text "true" or "false". Success means only that a non-null response came back.
	 */
	public boolean setRelay(int iRelay, boolean bOn) {
		String strUrl;
		String strPost;
		String strHtml;
		ArrayList<Header> headers;
		
		strUrl = m_strUrlRoot + "/soap";
		strPost = String.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\"><soapenv:Header/><soapenv:Body><tem:RunRelay><tem:relayChannel>0</tem:relayChannel><tem:enableRun>%1$s</tem:enableRun></tem:RunRelay></soapenv:Body></soapenv:Envelope>", (bOn) ? "true" : "false");

		headers = new ArrayList<Header>();
		// This post sends an explicit XML content type, while the port query uses the overload
		// without headers.
		headers.add(new Header("Content-Type", "text/xml; charset=UTF-8"));

		strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000, strPost);
		
		return (strHtml != null);
	}
}
