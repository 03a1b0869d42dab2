/*
 * Builds the RTSP address for one camera model by appending a fixed stream path to the root URL,
 * filling in port 80 where the URL carries no port, then turning the result into an RTSP URL that
 * carries the username and password. The nested provider registers the model with capability flags
 * 1.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraShixin109HRtspOld extends CameraStubRtsp
{
	public final static String CAMERA_SHIXIN_IP109H_RTSP = "Shixin IP-109H RTSP";
	static final int CAPABILITIES = 1;
	static final String URL_PATH_RTSP = "/0/video0";

	public CameraShixin109HRtspOld(CameraProviderInterface prov, String strUrl, String strUser, String strPassword) {
		super(prov, strUrl, strUser, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The path is joined to the root before the port is filled in, so port handling sees the
		// full address.
		String strUrl = WebCamUtils.replaceDefaultPort(m_strUrlRoot + URL_PATH_RTSP, 80);
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}

	@Override
	public boolean needsPossibleDeinterlace() { return true; }

	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCat, String strDesc) {
			super(strCat, strDesc, CAPABILITIES);
		}
	}
}
