/*
 * Builds the RTSP stream URL for one channel of the camera. It probes the host and port taken from
 * the root URL, and when that port accepts a connection it appends a low-resolution stream path
 * numbered by the configured camera instance. That URL is converted to RTSP with the credentials.
 * The nested provider supplies the port label, the default port 80 and the setup hint, and passes
 * the capability flags on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVideoIQRialtoI4 extends CameraStubRtsp
{
	public static final String CAMERA_VIDEOIQ_RIALTO_I4 = "VideoIQ Rialto I4";

	final static int CAPABILITIES = 4113;

	public CameraVideoIQRialtoI4(
			final CameraProviderInterface provider,
			final String strUrlRoot,
			final String strUsername,
			final String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	static final String TAG = CameraVideoIQRialtoI4.class.getSimpleName();

	/**
	 * %1$d receives the zero-based channel number computed in getRtspUrl.
	 */
	final static String URL_PATH_RTSP = "/lowQ%1$d.sdp";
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
			// The two boolean arguments to the conversion are always opposite, and they are chosen
			// by whether the probe saw HTTP.
			final boolean isRtspOverHttp = result.isHttp();

			// try low res
			final int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);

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
