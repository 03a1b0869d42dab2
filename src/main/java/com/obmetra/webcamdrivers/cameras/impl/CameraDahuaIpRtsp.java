/*
 * RTSP driver for Dahua IP cameras. Once the inherited port lookup succeeds, getRtspUrl takes a
 * substream from the Ch.# text and, when a web URL is known, forces that stream's codec to H.264
 * through the config CGI. It then builds a realmonitor URL on the RTSP base with Base64
 * credentials in the query. The provider marks the model as not a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDahuaIpRtsp extends CameraDahuaDvrRtsp {
	static final String TAG = CameraDahuaIpRtsp.class.getSimpleName();
	
	public static final String CAMERA_DAHUA_CAMERA_RTSP = "Dahua Camera RTSP";
	public static final String CAMERA_QSEE_CAMERA_RTSP = "Q-See Camera RTSP";
	static final int CAPABILITIES = 0x111d;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		String strMake = "Dahua";
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel(
						strMake,
						"Dahua DH-IPC-HFW (rtsp)",
						CAMERA_DAHUA_CAMERA_RTSP),
				new CameraProviderInterface.CompatibleMakeModel(
						strMake,
						"Dahua IPC-HDB3200C",
						CAMERA_DAHUA_CAMERA_RTSP),
				new CameraProviderInterface.CompatibleMakeModel(
						strMake,
						"Dahua SD6582an-hn",
						CAMERA_DAHUA_CAMERA_RTSP),
				new CameraProviderInterface.CompatibleMakeModel(
						"Q-See",
						"Q-See QCN8001D", 
						CAMERA_QSEE_CAMERA_RTSP),
		};
	}

	public CameraDahuaIpRtsp(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Reads the Encode config over HTTP and finds the compression for the main format (iSubStream
	 * 0) or the extra format (any other value). If that value is not H.264, it writes H.264 back
	 * with a setConfig request. For iSubStream 0 the key is
	 * Encode[0].MainFormat[0].Video.Compression=, and the value is read up to the next carriage
	 * return. Nothing is written when the value is missing or empty, the setConfig response is not
	 * checked, and each request uses a 15-second timeout.
	 */
	public static void setH264CodecIfNeeded(String strUrlRoot, int iSubStream, String strUsername, String strPassword) {
		final int CONNECT_TIMEOUT_MILLISECONDS = 15 * 1000;
		
		String strUrl = strUrlRoot + "/cgi-bin/configManager.cgi?action=getConfig&name=Encode";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, CONNECT_TIMEOUT_MILLISECONDS);
		String strKey = String.format("Encode[0].%1$s[0].Video.Compression=", iSubStream == 0 ? "MainFormat" : "ExtraFormat");
		String strValue = StringUtils.getValueBetween(strHtml, strKey, "\r");
		if( !StringUtils.isEmpty(strValue) && !"H.264".equals(strValue) ) {
			// The key already ends in '=', so appending H.264 makes the query pair key=H.264.
			String smethodBody = String.format("/cgi-bin/configManager.cgi?action=setConfig&%1$sH.264", strKey);
			strUrl = strUrlRoot + smethodBody;
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, CONNECT_TIMEOUT_MILLISECONDS);
		}
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strRtspUrl;
		// Port info must resolve first; otherwise no URL is returned.
		if( !getPortInfo() )
			strRtspUrl = null;
		else {
			int iChannel = 1;
			// Channel is fixed at 1. Ch.# holds a one-based stream number, so "2" gives subtype=1,
			// and with the fallback 1 passed to toint it gives subtype=0.
			int iStream = StringUtils.toint(m_strCamInstance, 1) - 1;
			if( _strUrlWeb != null ) // web port known: switch the stream to H.264 if needed
				setH264CodecIfNeeded(m_strUrlRoot, iStream, getUsername(), getPassword());

			String strAuth = ""; 
			String strUsername = StringUtils.toString(getUsername());
			if( strUsername.length() > 0 ) {
				String strPassword =  StringUtils.toString(getPassword());
				strAuth = EncodingUtils.base64Encode((strUsername + ":" + strPassword).getBytes());
				strAuth = "&authbasic=" + strAuth;
			}
			String strUrl = String.format("/cam/realmonitor?channel=%1$d&subtype=%2$d%3$s", iChannel, iStream, strAuth);
			// The path goes onto _strUrlRtsp rather than m_strUrlRoot, and the codec check above
			// runs on every URL build.
			strUrl = _strUrlRtsp + strUrl;
			final boolean bRtspOverTcpUsingHttpPort = false;
			strRtspUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, bRtspOverTcpUsingHttpPort);
		}
		return strRtspUrl;
	}
	
	@Override
	int getChannelIndex() { return 0; }
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES); 
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment() {
			return "Must set lower resolution/framerate in camera. Enter web port instead for ptz control. Enter stream number in Ch.# field.";
		}
	}
}
