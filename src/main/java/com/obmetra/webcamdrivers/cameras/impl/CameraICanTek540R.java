package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraICanTek540R extends CameraStubRtsp {

	public static final String CAMERA_ICANTEK_ICANSERVER540R = "ICanTek iCanServer540R";

	static final String TAG = CameraICanTek540R.class.getSimpleName();

	static final int CAPABILITIES = 4625;

	static final String URL_PATH_RTSP = "/Ch%1$s";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() { return(1); };
		@Override
		public String getPortOverrideName(int iIndex) { return("RTSP"); };
	}

	public CameraICanTek540R(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Builds the RTSP URL once per host and caches it in hostInfo._miscString, tagged with the
	 * channel and RTSP port override it was built for. If the root page
	 * cannot be read or no port is found, nothing is cached, null is returned and the next call
	 * tries again.
	 */
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String output = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		String strCacheKey = getCamInstance() + "|" + getPortOverrides().get("RTSP") + "|";
		// Lock here not just to avoid re-building, but to avoid similar tests to happen simultaneously.
		synchronized(hostInfo) {
			if(hostInfo._miscString != null && hostInfo._miscString.startsWith(strCacheKey)) {
				output = hostInfo._miscString.substring(strCacheKey.length());
			} else {
		    // The RTSP port is read from the camera's root page.
		    String strUrl = m_strUrlRoot + "/";
		    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		    if(strHtml != null) {
		    	int iRtspPort = StringUtils.toint(
					    StringUtils.getValueBetween(strHtml, "\"RtspPort\" VALUE=\"", "\""), -1);

		    	// A configured RTSP port override replaces the port parsed from the page; the
		    	// parsed port is the fallback.
		    	iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), iRtspPort);

		    	if(iRtspPort >= 0) {
		    		String strCamUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
		    		String strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iRtspPort);
		    		// The probe only picks the flags passed to convertHttpUrlToRtsp; the URL is
		    		// cached either way.
		    		if(WebCamUtils.canConnectToUrl(strRtspUrl, iRtspPort, WebCamUtils.TEST_CAMERA_TYPE.SEND_JUNK_URL_REQUEST)) {
		    			strCamUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strCamUrl, iRtspPort);
		    			output = convertHttpUrlToRtsp(strCamUrl, getUsername(), getPassword(), true, false);
		    		} else {
		    			// Make best guess.
		    			output = convertHttpUrlToRtsp(strCamUrl, getUsername(), getPassword(), false, true);
		    		}
		    		hostInfo._miscString = (output != null) ? strCacheKey + output : null;
		    	}
		    }
		  }
		}

		return(output);
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		String strUrl = m_strUrlRoot + "/ext_device.htm";
		// Relay numbers start at 1 but device names start at 00: camera 1, relay 2, on gives "Ch1
		// extDevice01-01 on". Any non-null reply counts as success.
		String strPost = String.format("Ch%1$s extDevice01-0%2$d %3$s", getCamInstance(), iRelay - 1, value ? "on" : "off");
		String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		return(strHtml != null);
	}

}
