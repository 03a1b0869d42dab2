package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;

/**
 * RTSP tunnelled over HTTP(S): a GET connection carries the RTSP answers and the interleaved RTP,
 * a POST connection with the same x-sessioncookie carries the requests, each base64-encoded.
 * The session itself is the one of CameraStubRtspManualOverTcp; devices change the request
 * paths through the getRtsp...Path hooks.
 */
public class CameraStubRtspManualOverHttp extends CameraStubRtspManualOverTcp
{
	public static final String CAMERA_GENERIC_RTSP_HTTPS = " Generic RTSP over HTTPS";

	/**
	 * The POST leg.
	 */
	Socket _sControl;
	/**
	 * The URL from getRtspHttpUrl: the tunnel's host, port and path.
	 */
	String _strRtspHttpUrl;
	/**
	 * Whether the tunnel requests carry a Host header.
	 */
	boolean _bSendHost = true;

	public CameraStubRtspManualOverHttp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------
	/**
	 * http(s) or rtsp(s) URL to rtsp(s) with the HTTP port written out (80 or 443 when it has
	 * none), so the tunnel goes to the web port.
	 */
	public static String convertHttpUrlToRtspHttp(String strUrl)
	{
		return WebCamUtils.replaceDefaultPort(strUrl.replaceFirst("^rtsp", "http"), -1).replaceFirst("^http", "rtsp");
	}

	//-------------------------------------------------
	public void setSkipPFrames(int iSkipPFrames)
	{
		_iSkipPFrames = iSkipPFrames;
	}

	//-------------------------------------------------
	protected String getRtspHttpUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return convertHttpUrlToRtspHttp(getUrlRoot());
	}

	//-------------------------------------------------
	protected String getRtspOptionsPath(String strRtspHttpUrl)
	{
		return strRtspHttpUrl;
	}

	//-------------------------------------------------
	protected String getRtspDescribePath(String strRtspHttpUrl)
	{
		return getRtspOptionsPath(strRtspHttpUrl);
	}

	//-------------------------------------------------
	/**
	 * bUseFullNameAsBaseForTrackId: the track is relative to the URL itself (there is no
	 * Content-Base); else to strContentBase.
	 */
	protected String getRtspSetupPath(String strRtspHttpUrl, boolean bUseFullNameAsBaseForTrackId, String strContentBase, String strTrackId)
	{
		return joinControl(bUseFullNameAsBaseForTrackId ? getRtspOptionsPath(strRtspHttpUrl) : strContentBase, strTrackId);
	}

	//-------------------------------------------------
	protected String getRtspPlayPath(String strRtspHttpUrl, boolean bFullRtspUrl, String strContentBase)
	{
		return bFullRtspUrl ? getRtspOptionsPath(strRtspHttpUrl) : strContentBase;
	}

	//-------------------------------------------------
	@Override
	String getOptionsUrl()
	{
		return getRtspOptionsPath(_strRtspHttpUrl);
	}

	//-------------------------------------------------
	@Override
	String getDescribeUrl()
	{
		return getRtspDescribePath(_strRtspHttpUrl);
	}

	//-------------------------------------------------
	@Override
	String getSetupUrl(String strControl)
	{
		return getRtspSetupPath(_strRtspHttpUrl, _strContentBase == null, _strContentBase, strControl);
	}

	//-------------------------------------------------
	@Override
	String getPlayUrl()
	{
		return getRtspPlayPath(_strRtspHttpUrl, _strContentBase == null, _strContentBase);
	}

	//-------------------------------------------------
	/**
	 * Opens the GET leg (which must answer 200) and then the POST leg.
	 */
	@Override
	boolean openTransport(int iWidth, int iHeight, boolean bIsVisible) throws IOException
	{
		_strRtspHttpUrl = getRtspHttpUrl(iWidth, iHeight, bIsVisible);
		if (_strRtspHttpUrl == null)
			return false;
		_strRtspUrl = getRtspOptionsPath(_strRtspHttpUrl);
		String strCookie = Long.toHexString(System.nanoTime());
		_sData = openTunnelLeg("GET", strCookie);
		if (WebCamUtils.readStatusCode(_sData.getInputStream()) != 200)
			return false;
		WebCamUtils.readResponseHeaders(_sData.getInputStream());
		_sControl = openTunnelLeg("POST", strCookie);
		return true;
	}

	//-------------------------------------------------
	Socket openTunnelLeg(String strMethod, String strCookie) throws IOException
	{
		Socket s = openSocket(_strRtspHttpUrl, true);
		URL url = new URL(_strRtspHttpUrl.replaceFirst("^rtsp", "http"));
		StringBuilder sb = new StringBuilder(strMethod).append(' ').append(url.getFile()).append(" HTTP/1.0\r\n");
		if (_bSendHost)
			sb.append("Host: ").append(url.getAuthority()).append("\r\n");
		sb.append("x-sessioncookie: ").append(strCookie).append("\r\n");
		sb.append("Accept: application/x-rtsp-tunnelled\r\nPragma: no-cache\r\nCache-Control: no-cache\r\n");
		String strAuth = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
		if (strAuth != null)
			sb.append("Authorization: Basic ").append(strAuth).append("\r\n");
		if ("POST".equals(strMethod))
			sb.append("Content-Type: application/x-rtsp-tunnelled\r\nContent-Length: 32767\r\nExpires: Sun, 9 Jan 1972 00:00:00 GMT\r\n");
		sb.append("\r\n");
		s.getOutputStream().write(sb.toString().getBytes());
		return s;
	}

	//-------------------------------------------------
	@Override
	void writeRtsp(String strRequest) throws IOException
	{
		_sControl.getOutputStream().write(EncodingUtils.base64Encode(strRequest.getBytes()).getBytes());
	}

	//-------------------------------------------------
	@Override
	void closeRtsp()
	{
		super.closeRtsp();
		CloseUtils.close(_sControl);
		_sControl = null;
	}

	//-------------------------------------------------
	@Override
	protected void sendKeepAlive()
	{
		sendKeepAlive(_strRtspHttpUrl);
	}

	//-------------------------------------------------
	/**
	 * GET_PARAMETER on the session; a failure is left for the stream to show.
	 */
	protected void sendKeepAlive(String strRtspUrlBase)
	{
		try
		{
			sendRtspRequest("GET_PARAMETER", getRtspOptionsPath(strRtspUrlBase), null, null);
		}
		catch (Exception e)
		{
		}
	}

	public static class CameraProvider extends CameraStubRtspManualOverTcp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}

		@Override
		public String getComment()
		{
			return "Enter the full RTSP over HTTP(S) URL (eg. https://x.com:443/media.sdp).";
		}
	}
}
