/*
 * Drives an RTSP camera model through its CGI interface: finds the RTSP port, builds the stream
 * URL, and sends pan, zoom, preset and light commands. Every command is a single GET sent with the
 * camera's credentials and a 15000 ms timeout. A command counts as successful when any response
 * text comes back. The RTSP port is stored in the per-host HostInfo, so the login query runs only
 * until a positive port has been stored. The nested provider exposes one port override named
 * "RTSP", which getRtspPort reads back through getPortOverrides().
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSipS05H33 extends CameraStubRtsp
{
	static final String TAG = CameraSipS05H33.class.getSimpleName();
	public static final String CAMERA_SIP_S05H33 = "SIP-S05H33";
	static final int CAPABILITIES = 37149;

	static final String URL_PATH_RTSP = "/0/0/%1$d";
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS };

	public CameraSipS05H33(CameraProviderInterface prov, String strUrl, String strUser, String strPassword) {
		super(prov, strUrl, strUser, strPassword);
	}
	
	/**
	 * Returns the stored media port if positive. Otherwise it parses rtspPort from the login
	 * listing, where the value ends at a carriage return, and returns -1 when that fails and no
	 * override is set.
	 */
	int getRtspPort()
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		int iPort = hi._iMediaPort;
		if (iPort <= 0)
		{
			String strUrl = m_strUrlRoot + "/cgi-bin/login.cgi?action=list&group=LOGIN";
			String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			String strPort = StringUtils.getValueBetween(strResp, "root.LOGIN.rtspPort=", "\r");
			iPort = StringUtils.toint(strPort, -1);
			// A positive "RTSP" override replaces the port parsed from the camera, but only while
			// nothing is stored yet.
			int iNewRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iNewRtspPort > 0)
				iPort = iNewRtspPort;
			// Only a positive port is stored, so a failed lookup is retried on the next call.
			if (iPort > 0)
				hi._iMediaPort = iPort;
		}
		return iPort;
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strRet = null;
		int iPort = getRtspPort();
		// Returns null when no port could be found, so callers get no URL.
		if (iPort < 0)
			return strRet;
		
		// The channel field is one-based while the path is zero-based. For example, "3" gives
		// stream 2, and an unparseable value falls back to 2, which gives stream 1.
		int iStream = StringUtils.toint(m_strCamInstance, 2);	// ids are 1 based.
		--iStream;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iStream);
		// The port is applied before the RTSP conversion, while the URL still has its http form.
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iPort);
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		// Action 11 recalls a preset, while setPreset uses action 10 with the same preset number
		// parameter.
		String strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=11&PTZCTRL.no=" + iPreset;
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strRet != null;
	}

	@Override
	public boolean setPreset(int presetNum)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=10&PTZCTRL.no=" + presetNum;
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strRet != null;
	}

	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		boolean bRet = false;
		String strUrl = null;
		// Directions other than the four cases leave strUrl null, so nothing is sent and false is
		// returned.
		switch (dir)
		{
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=4&PTZCTRL.speed=20";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=3&PTZCTRL.speed=20";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=5&PTZCTRL.speed=20";
				break;
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=2&PTZCTRL.speed=20";
				break;
		}
		if (strUrl != null)
		{
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strRet != null;
		}
		return bRet;
	}

	@Override
	public boolean panKeyUp(PanDirection dir)
	{
		// Action 0 stops any motion, so one stop command serves every direction and is also used
		// by zoomKeyUp.
		String strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=0";
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strRet != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bRet = false;
		String strUrl = null;
		// Action 13 zooms in and 14 zooms out. Any other value sends nothing and returns false.
		switch (dir)
		{
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=13";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=14";
				break;
		}
		if (strUrl != null)
		{
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strRet != null;
		}
		return bRet;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=0";
		String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strRet != null;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		// The only top-level extra button is the light options entry.
		ExtraButtons.EXTRA_LABEL lab = ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
		return lab;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strMainLabel)
	{
		ExtraButtons.EXTRA_LABEL[] list = null;
		// Only the light options label opens a submenu. Any other label, including null, returns
		// null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strMainLabel))
			list = ExtraButtons.g_extraLabelsLight;
		return list;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bRet = false;
		String strUrl = null;
		// Only LIGHT_ON (action 20) and LIGHT_OFF (action 19) send a command. Other labels return
		// false.
		switch (extra)
		{
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=20";
				break;
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=19";
				break;
		}
		if (strUrl != null)
		{
			String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = strResp != null;
		}
		return bRet;
	}

	/**
	 * Sets the capability flags to 37149 and declares a single port override, "RTSP", which
	 * matches the key read in getRtspPort.
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCat, String strDesc) {
			super(strCat, strDesc, CAPABILITIES);
		}
		
		@Override
		public String getComment() { return "Enter stream number in Ch.# field."; }
		@Override
		public boolean isDvr() { return false; }
		@Override
		public int getPortOverrideCount() { return 1; }
		@Override
		public String getPortOverrideName(int iIndex) { return "RTSP"; }
	}
}
