/*
 * Builds the RTSP stream URL for the camera. It probes the host and port taken from the root URL,
 * and when that port accepts a connection it appends a fixed low-resolution stream path and
 * converts the result to an RTSP URL carrying the credentials. The nested provider supplies the
 * port label, the default port 80 and the setup hint, and hands the capability flags to the base
 * provider.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVideoIQCrd208 extends CameraStubRtsp
{
	public static final String CAMERA_VIDEOIQ_CRD208 = "VideoIQ CRD208";
	public static final String CAMERA_VIDEOIQ_ICVR_RTSP = "VideoIQ iCVR RTSP";

	final static int CAPABILITIES = 4097;

	public CameraVideoIQCrd208(
			final CameraProviderInterface provider,
			final String strUrlRoot,
			final String strUsername,
			final String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	static final String TAG = CameraVideoIQCrd208.class.getSimpleName();

	final static String URL_PATH_RTSP = "/lowQ.sdp";
	@Override
	protected String getRtspUrl(
			int iScreenWidth,
			int iScreenHeight,
			final boolean bIsVisible)
	{
		String strRet = null;

		final Ptr<String> pHost = new Ptr<String>();
		final Ptr<Integer> pPort = new Ptr<Integer>();
		final Ptr<Boolean> pSsl = new Ptr<Boolean>();

		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, pPort, pSsl);

		// probe the HTTP/RTSP port
		final NetworkUtils.TcpPortProbeInfo tcpProbeInfo = new NetworkUtils.TcpPortProbeInfo(
				pHost.get(),
				pSsl.get());

		final NetworkUtils.TcpProtocolProbeInfo result = tcpProbeInfo.tcpProbePort(pPort.get());
		// A null or unreachable probe leaves strRet null, so no stream URL is returned.
		if(result != null && result.canConnect())
		{
			// The two boolean arguments below are always opposite, and they are chosen by whether
			// the probe found HTTP on the port.
			final boolean isRtspOverHttp = result.isHttp();

			// try low res
			String strUrl = m_strUrlRoot + URL_PATH_RTSP;

			// The fixed path is appended to the root URL before conversion, so any path already in
			// the root URL stays in front of it.
			strRet = convertHttpUrlToRtsp(strUrl, 
					getUsername(), 
					getPassword(),
					!isRtspOverHttp,
					isRtspOverHttp);
		}
		return strRet;
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(final String strCategory, final String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getPortLabel()
		{
			return "HTTP/RTSP Port";
		}

		@Override
		public int getDefaultPort()
		{
			return 80;
		}

		@Override
		public String getComment()
		{
			return "Enable low resolution RTSP over HTTP in camera settings.";
		}
	}
}
