/*
 * Builds the RTSP URL for this camera model and changes only how that URL is found. It resolves
 * the real HTTP root after a redirect and asks the camera's CGI for its RTSP port. When no port is
 * reported, it falls back to the HTTP host.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraDbPowerC754 extends CameraWansviewNcm625Ga {
    public static final String CAMERA_WANSVIEW_NC6XX_RTSP_OVER_TCP = "Wansview NC6xx (rtsp over tcp)";
    
	public static class CameraProvider extends CameraWansviewNcm625Ga.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}
	public CameraDbPowerC754(
			CameraProviderInterface cameraProvider, 
			String strUrlRoot, 
			String strUsername, 
			String strPassword) {
		super(cameraProvider,  strUrlRoot, strUsername, strPassword);
	}

	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strRtspUrl;
		
		// The redirect-resolved root is cached in _strRealUrlRoot, so the redirect lookup repeats
		// only until it first succeeds.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot == null) {
			strRtspUrl = null;
		} else {
			// The channel index is the camera instance minus one, with 2 as the fallback, so an
			// unset instance gives /live/ch1.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;
			String strUrl = _strRealUrlRoot + "/hy-cgi/net.cgi?cmd=getrtspport&cmd=getrtspauth";
			// Takes the text between "var rtspport=" and ";" in the CGI reply, or -1 when it
			// cannot be read as a number.
			int iRtspPort = StringUtils.toint(
				StringUtils.getValueBetween(
					WebCamUtils.loadWebCamTextManual(
						strUrl, getUsername(), getPassword(), 15000), "var rtspport=", ";"), 
				-1);
			// A positive user override for RTSP replaces the reported port.
			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iPortOverride > 0)
				iRtspPort = iPortOverride;
			// With no known port, the stream path is built on the HTTP root with its port replaced
			// by the default.
			if (iRtspPort < 0) {
				strUrl = WebCamUtils.replaceDefaultPort(
						_strRealUrlRoot + String.format("/live/ch%1$d", iCamInstance), -1);
				strRtspUrl = convertHttpUrlToRtsp(
						strUrl, getUsername(), getPassword(), true, false);
			} else {
				Ptr<String> pIp = new Ptr<String>();
				WebCamUtils.getHostAndPortFromUrl(_strRealUrlRoot, -1, pIp, null, null);
				// The port is probed first. If it is unreachable, -9303 is recorded as the last
				// URL response, the port is stored in the host's _iMediaPort, and null is
				// returned.
				if (!WebCamUtils.canConnectToHostPort(
						pIp.get(), iRtspPort, false, WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST)) {
					WebCamUtils.getLastUrlResponse().set(null, -9303, null);
					HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
					hostInfo._iMediaPort = iRtspPort;
					strRtspUrl = null;
				} else {
					strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(
							_strRealUrlRoot + String.format("/live/ch%1$d", iCamInstance),
							iRtspPort);
					strRtspUrl = convertHttpUrlToRtsp(
							strUrl, getUsername(), getPassword(), true, false);
				}
			}
		}
		return strRtspUrl;
	}
}
