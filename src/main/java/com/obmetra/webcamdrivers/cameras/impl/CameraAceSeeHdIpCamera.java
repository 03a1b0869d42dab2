/*
 * Adapts the ACESEE NVR driver to a single camera: it finds the RTSP port and picks the stream
 * channel from the camera instance number.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraAceSeeHdIpCamera extends CameraAceSeeNvr
{
	public static final String CAMERA_ACESEE_HD_IP = "ACESEE HD-IP Camera"; 

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }
		public boolean isDvr() { return false; }	
	}	

	final static int CAPABILITIES = 4113;
	
	public CameraAceSeeHdIpCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super (provider, strUrlRoot, strUsername, strPassword);
	}
	
	// use rtsp port in ini
	@Override
	int getRtspPort() {
		// The port is cached in this host's HostInfo._iMediaPort, so ini.htm is only fetched while
		// no positive port has been stored. For example, text containing ">rtspport=554<" yields
		// 554 and caches it; a missing value yields -1, nothing is cached, and the next call
		// fetches again.
		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		int iRtspPort = hostInfo._iMediaPort;
		if (iRtspPort <= 0) {
			String strUrl = m_strUrlRoot + "/ini.htm";
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			String port = StringUtils.getValueBetween(text, ">rtspport=", "<");
			iRtspPort = StringUtils.toint(port, -1);
			if (iRtspPort > 0) hostInfo._iMediaPort = iRtspPort;
		}
		
		return iRtspPort;
	}
	
	@Override
	String getRtspChannelStreamPart() {
		// An unparseable or missing instance counts as 2, so the channel is the instance minus
		// one: "3" gives "2" and a missing value gives "1".
		final int iCamInstance = StringUtils.toint(m_strCamInstance, 2) -1;
		String strPath = iCamInstance + "";
		return strPath;
	}
}
