/*
 * Drives a camera whose CGI endpoints need a cookie session. login() sends the URL-encoded
 * credentials to auth.cgi and keeps the returned cookie in a HostInfo shared by all instances of
 * this class for the same URL root. It also builds the Cookie header list that the preset, pan,
 * zoom, relay and RTSP-port requests send. A session older than fifteen minutes is reset by
 * resetPathsIfNeeded() before the next login check, and logout() ends the session on the device
 * and closes the shared HostInfo. The RTSP URL uses the port the device reports or the "RTSP" port
 * override declared by the nested provider.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraVisionhitechVn6 extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	public static final String CAMERA_VISIONHITECH_VN6 = "Visionhitech VN6 Series";
	/**
	 * Capability flags handed to the provider base class in CameraProvider's constructor.
	 */
	static final	int		CAPABILITIES =	37645;
	static final String URL_PATH_IMAGE = "/cgi-bin/video.cgi?camera=1&mode=1";

	static final String URL_PATH_MJPEG = "/cgi-bin/video.cgi?camera=1";
	// http://192.168.4.187/cgi-bin/video.cgi?camera=1

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------

	public CameraVisionhitechVn6(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Clears the shared host entry and the ffmpeg audio paths before the base reset; dropping
	 * _headers keeps login() from falling back to the cookie list of the cleared session.
	 */
	@Override
	void resetPaths(boolean bResetJpeg, boolean bResetMjpeg)
	{
		HostInfo.clear(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		_headers = null;
		super.resetPaths(bResetJpeg, bResetMjpeg);
	}

	void resetPathsIfNeeded()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			// _miscTime is the login time stored by login(), so a session key older than 15 * 60 *
			// 1000 ms (fifteen minutes) triggers resetPaths(true, true).
			if (hostInfo._strSessionKey != null && System.currentTimeMillis() - hostInfo._miscTime > (15 * 60 * 1000))
			{
				resetPaths(true, true);
			}
		}
	}

	/**
	 * Returns true when a cookie header list is available, logging in first if the shared HostInfo
	 * holds no session key. The check and the login run under the HostInfo lock, so concurrent
	 * callers for the same root perform one login, and later instances just copy the shared header
	 * list.
	 */
	boolean login()
	{
		resetPathsIfNeeded();
		// Looked up again after resetPathsIfNeeded, which may have cleared the host entry.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			if (hostInfo._strSessionKey == null)
			{
				String strUrl = m_strUrlRoot + String.format("/cgi-bin/auth.cgi?mode=login&id=%1$s&pass=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
				ArrayList<Header> responseHeaders = new ArrayList<Header>();
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, null, 15000, responseHeaders);
				String strCookie = WebCamUtils.getCookie(responseHeaders);
				// Success needs a response containing "OK" and a cookie in the response headers; a
				// null body, other text or no cookie all fail.
				if (strHtml == null || !strHtml.contains("OK") || strCookie == null)
				{
					if (strHtml != null && strHtml.contains("Mismatch"))
					{
						// A "Mismatch" reply is recorded as status 401 in the last URL response.
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
					return false;
				}
				hostInfo._strSessionKey = strCookie;
				hostInfo._miscTime = System.currentTimeMillis();
				_headers = new ArrayList<Header>();
				_headers.add(new Header("Cookie", strCookie));
				// Stored on the shared HostInfo so other instances for this root reuse the same
				// cookie through the else branch below.
				hostInfo._headers = _headers;
			}
			else if (_headers == null)
			{
				_headers = hostInfo._headers;
			}
			return _headers != null;
		}
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = null;
		// The JPEG URL, like the MJPEG one, is returned only after a successful login; otherwise
		// null.
		if (login())
		{
			strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		}
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = null;
		if (login())
		{
			strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		}
		return strUrl;
	}

	@Override
	public void logout()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			// Only a session with headers is logged out; the thread-cancel override is reset in
			// finally even if the request throws.
			if (hostInfo._headers != null)
			{
				try
				{
					WebCamUtils.setIgnoreThreadCancelled(true);
					String strUrl = m_strUrlRoot + "/cgi-bin/auth.cgi?mode=logout";
					WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
				}
				finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				hostInfo.close();
				_headers = null;
			}
		}
		// Runs outside the lock and whether or not a session existed.
		super.logout();
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?gotoserverpresetno=" + iPreset;
		// Preset commands send the cookie header list from login() and count any returned body as
		// success.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
		return strHtml != null;
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?setserverpresetno=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
		return strHtml != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bSuccess = false;
		String strUrl = null;
		// Any direction other than Left, Right, Up or Down leaves strUrl null, so no request is
		// sent and false is returned.
		switch (pan)
		{
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=left&speed=2";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=right&speed=2";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=up&speed=2";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=down&speed=2";
				break;
		}
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
			bSuccess = strHtml != null;
		}
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// One stop command ends movement whatever direction is passed.
		String strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=stop&speed=2";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
		return strHtml != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bSuccess = false;
		String strUrl = null;
		// Any direction other than IN or OUT sends nothing and returns false.
		switch (dir)
		{
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=zoomtele&speed=1";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=zoomwide&speed=1";
				break;
		}
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
			bSuccess = strHtml != null;
		}
		return bSuccess;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		// Zoom stop sends the same stop command as panKeyUp, with speed 2.
		String strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=write&cmd=stop&speed=2";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
		return strHtml != null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn)
	{
		// bOn selects between the "/" and "\\" suffixes of the action parameter.
		String strUrl = m_strUrlRoot + "/cgi-bin/output.cgi?action=1:" + (bOn ? "/" : "\\");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
		return strHtml != null;
	}

	@Override
	public String getRtspPlaybackUrl()
	{
		// http://192.168.4.189/cgi-bin/param.cgi?action=list&group=Network.RTSP.Port
		String strUrl = m_strUrlRoot + "/cgi-bin/param.cgi?action=list&group=Network.RTSP.Port";
		// The port query sends both the basic credentials and the cookie header list.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
		// Example: a body containing "Port=554\n" yields "554", which is trimmed and parsed to
		// 554; if the text is missing the port becomes -1.
		String strPort = StringUtils.getValueBetween(strHtml, "Port=", "\n");
		int iRtspPort = StringUtils.toint(strPort != null ? strPort.trim() : null, -1);
		// An "RTSP" port override replaces the reported port when it parses; otherwise the
		// reported value is kept.
		iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), iRtspPort);
		// A port of zero or below, which is what an absent value with no override gives, means no
		// RTSP URL.
		if (iRtspPort <= 0)
		{
			strUrl = null;
		}
		else
		{
			// rtsp://192.168.4.189/h264
			strUrl = m_strUrlRoot + "/h264";
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
			strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}
		return strUrl;
	}

	@Override
	public AudioStub createAudio()
	{
		// Passes this camera as the playback-URL callback and asks the ffmpeg audio to retrieve
		// video as well.
		AudioFfmpeg audio = new AudioFfmpeg(this, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		return audio;
	}

	// ------------------------------------------------------------------------
	// Static Public Classes
	// ------------------------------------------------------------------------

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount()
		{
			// A single override, named "RTSP" for any index, which getRtspPlaybackUrl reads
			// through getPortOverrides().
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex)
		{
			return "RTSP";
		}
	}
}
