package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RTSP from Dahua devices whose URL may name either the web port or the RTSP port. A web port is
 * found by an RPC2 login; it then tells the RTSP port and carries PTZ and relay commands.
 */
public class CameraDahuaDvrRtsp extends CameraStubRtsp
{
	static final String TAG = CameraDahuaDvrRtsp.class.getSimpleName();

	/**
	 * The web service URL (null when the URL names the RTSP port) and the URL, as http with the
	 * RTSP port, the stream is built on.
	 */
	String _strUrlWeb, _strUrlRtsp;
	/**
	 * RTSP goes to the web port itself (no RTSP port is asked for).
	 */
	boolean _bRtspOverTcpUsingHttpPort;
	ArrayList<Header> _headers;

	public CameraDahuaDvrRtsp(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------
	/**
	 * Resolves the web and RTSP URLs once, as CameraDahuaDvr does for its TCP port: the port type
	 * is cached per host in hostInfo._miscData (-1 unknown, 0 RTSP only, 1 web service). False on a
	 * refused login (401) or a known web service that no longer logs in.
	 */
	boolean getPortInfo()
	{
		boolean bOk = true;
		if (_strUrlWeb == null && _strUrlRtsp == null)
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized (hostInfo)
			{
				int iPortType = (hostInfo._miscData instanceof Integer) ? (Integer) hostInfo._miscData : -1;
				_headers = (iPortType == 0) ? null : WebService30Helper.postLogin(m_strUrlRoot, getUsername(), getPassword());
				if (_headers != null)
				{
					_strUrlWeb = m_strUrlRoot;
					int iRtspPort = _bRtspOverTcpUsingHttpPort ? -1 : WebService30Helper.postGetRtspPort(_strUrlWeb, _headers);
					_strUrlRtsp = (iRtspPort > 0) ? WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iRtspPort) : m_strUrlRoot;
					hostInfo._miscData = 1;
				}
				else if (iPortType == 1 || (iPortType == -1 && WebCamUtils.getLastUrlResponse().getStatusCode() == 401))
				{
					bOk = false;
					hostInfo._miscData = 1;
				}
				else
				{
					_strUrlRtsp = m_strUrlRoot;
					hostInfo._miscData = 0;
				}
			}
		}
		return bOk;
	}

	//-------------------------------------------------
	/**
	 * The 0-based channel from the Ch.# field (default 1).
	 */
	int getChannelIndex()
	{
		return StringUtils.toint(m_strCamInstance, 1) - 1;
	}

	//-------------------------------------------------
	@Override
	public void logout()
	{
		if (_headers != null && _strUrlWeb != null)
		{
			try
			{
				WebCamUtils.setIgnoreThreadCancelled(true);
				WebService30Helper.postLogout(_strUrlWeb, _headers);
			}
			finally
			{
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
		}
		_headers = null;
		_strUrlWeb = null;
		_strUrlRtsp = null;
		super.logout();
	}

	//-------------------------------------------------
	/**
	 * PTZ and relays need the web service; a failed command logs out so the next one logs in again.
	 */
	boolean checkResult(boolean bOk)
	{
		if (!bOk)
			logout();
		return bOk;
	}

	//-------------------------------------------------
	boolean hasWeb()
	{
		return getPortInfo() && _strUrlWeb != null && _headers != null;
	}

	//-------------------------------------------------
	@Override
	public boolean gotoPreset(int iPreset)
	{
		return hasWeb() && checkResult(WebService30Helper.gotoPreset(_strUrlWeb, _headers, WebService30Helper.PTZ_START, getChannelIndex(), iPreset));
	}

	//-------------------------------------------------
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		return hasWeb() && checkResult(WebService30Helper.panKey(_strUrlWeb, _headers, WebService30Helper.PTZ_START, getChannelIndex(), pan, 3));
	}

	//-------------------------------------------------
	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		return hasWeb() && checkResult(WebService30Helper.panKey(_strUrlWeb, _headers, WebService30Helper.PTZ_STOP, getChannelIndex(), pan, 3));
	}

	//-------------------------------------------------
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		return hasWeb() && checkResult(WebService30Helper.zoomKey(_strUrlWeb, _headers, WebService30Helper.PTZ_START, getChannelIndex(), dir, 1));
	}

	//-------------------------------------------------
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		return hasWeb() && checkResult(WebService30Helper.zoomKey(_strUrlWeb, _headers, WebService30Helper.PTZ_STOP, getChannelIndex(), dir, 1));
	}

	//-------------------------------------------------
	@Override
	public boolean setRelay(int iRelay, boolean bOn)
	{
		return hasWeb() && checkResult(WebService30Helper.setRelay(_strUrlWeb, _headers, WebService30Helper.RELAY, iRelay, bOn));
	}

	/**
	 * The JSON-RPC web service of Dahua devices (the "Web3.0" client): a two-step global.login at
	 * /RPC2_Login gives a session, which every later call to /RPC2 carries in its JSON and as the
	 * DhWebClientSessionID cookie. The login's headers list holds that cookie.
	 */
	public static class WebService30Helper
	{
		static final int TIMEOUT = 15000;
		static final String COOKIE = "DhWebClientSessionID=";
		/**
		 * Formats of the callers: %1$s session, %2$d channel, %3$s code, %4$d arg1; relay: %1$d
		 * mode, %2$s session.
		 */
		static final String PTZ_START = "{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}";
		static final String PTZ_STOP = "{\"method\" : \"ptz.stop\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 34}";
		static final String RELAY = "{\"method\" : \"configManager.setConfig\", \"params\":{\"name\":\"AlarmOut\",\"table\":[{\"Mode\":%1$d,\"Name\":\"Noname\"}],\"options\":\"\"}, \"session\" : %2$s, \"id\" : 44}";
		static final String LOGIN = "{\"method\":\"global.login\",\"params\":{\"userName\":\"%1$s\",\"password\":\"%2$s\",\"clientType\":\"Web3.0\",\"loginType\":\"Direct\"%3$s},\"id\":%4$d%5$s}";

		//-------------------------------------------------
		/**
		 * Logs in at /RPC2_Login; the headers of the session, or null (the last URL response then
		 * tells a 401 apart from no web service).
		 */
		public static ArrayList<Header> postLogin(String strUrlRoot, String strUsername, String strPassword)
		{
			return login(strUrlRoot + "/RPC2_Login", strUsername, strPassword);
		}

		//-------------------------------------------------
		/**
		 * The same login at /RPC2, where older firmware takes it.
		 */
		public static ArrayList<Header> postLogin2(String strUrlRoot, String strUsername, String strPassword)
		{
			return login(strUrlRoot + "/RPC2", strUsername, strPassword);
		}

		//-------------------------------------------------
		/**
		 * The credentials also answer an HTTP challenge, where a device asks one.
		 * Step one asks for the challenge (realm, random, session); step two answers it with
		 * MD5(user:random:MD5(user:realm:password)) in upper-case hex ("Default" encryption), or
		 * the plain password when no realm is given.
		 */
		static ArrayList<Header> login(String strUrl, String strUsername, String strPassword)
		{
			String strUser = StringUtils.toString(strUsername);
			String strPass = StringUtils.toString(strPassword);
			List<Header> headers = jsonHeaders(null);
			String strJson = WebCamUtils.postWebCamTextManual(strUrl, strUsername, strPassword, headers, TIMEOUT,
					String.format(LOGIN, jsonEscape(strUser), "", "", 1, ""));
			String strSession = getJsonValue(strJson, "session");
			if (strSession == null)
				return null;
			if (!isResultTrue(strJson))
			{
				String strRealm = getJsonValue(strJson, "realm");
				String strRandom = getJsonValue(strJson, "random");
				String strHash = strPass;
				if (strRealm != null && strRandom != null)
				{
					String strHa1 = EncodingUtils.md5EncodeHex(strUser + ":" + unquote(strRealm) + ":" + strPass).toUpperCase();
					strHash = EncodingUtils.md5EncodeHex(strUser + ":" + unquote(strRandom) + ":" + strHa1).toUpperCase();
				}
				strJson = WebCamUtils.postWebCamTextManual(strUrl, strUsername, strPassword, headers, TIMEOUT,
						String.format(LOGIN, jsonEscape(strUser), jsonEscape(strHash), ",\"authorityType\":\"Default\",\"passwordType\":\"Default\"", 2, ",\"session\":" + strSession));
				if (!isResultTrue(strJson))
				{
					// a refused login counts as refused credentials
					if (strJson != null)
						WebCamUtils.getLastUrlResponse().set(strUrl, 401, null);
					return null;
				}
				strSession = StringUtils.toString(getJsonValue(strJson, "session"), strSession);
			}
			ArrayList<Header> output = new ArrayList<Header>();
			output.add(new Header("Cookie", COOKIE + unquote(strSession)));
			return output;
		}

		//-------------------------------------------------
		public static boolean postLogout(String strUrlRoot, List<Header> headers)
		{
			return isResultTrue(postRpc2(strUrlRoot, headers,
					String.format("{\"method\":\"global.logout\",\"params\":null,\"session\":%1$s,\"id\":3}", getSessionId(headers))));
		}

		//-------------------------------------------------
		/**
		 * The session as a JSON value for the calls' "session" field: a number as it is, else quoted.
		 */
		public static String getSessionId(List<Header> headers)
		{
			String strSession = StringUtils.getValueBetween(WebCamUtils.getHeaderValue(headers, "Cookie"), COOKIE, null);
			if (strSession == null || strSession.matches("\\d+"))
				return strSession;
			return "\"" + jsonEscape(strSession) + "\"";
		}

		//-------------------------------------------------
		/**
		 * POSTs one JSON call to /RPC2 with the session's headers; the reply, or null.
		 */
		public static String postRpc2(String strUrlRoot, List<Header> headers, String strPost)
		{
			return WebCamUtils.postWebCamTextManual(strUrlRoot + "/RPC2", null, null, jsonHeaders(headers), TIMEOUT, strPost);
		}

		//-------------------------------------------------
		/**
		 * The TCP (media) port of the "Network" configuration, or -1.
		 */
		public static int postGetTcpPort(String strUrlRoot, List<Header> headers)
		{
			return getConfigPort(strUrlRoot, headers, "Network", "TCPPort");
		}

		//-------------------------------------------------
		/**
		 * The port of the "RTSP" configuration, or -1.
		 */
		public static int postGetRtspPort(String strUrlRoot, List<Header> headers)
		{
			return getConfigPort(strUrlRoot, headers, "RTSP", "Port");
		}

		//-------------------------------------------------
		static int getConfigPort(String strUrlRoot, List<Header> headers, String strName, String strKey)
		{
			String strJson = postRpc2(strUrlRoot, headers, String.format(
					"{\"method\":\"configManager.getConfig\",\"params\":{\"name\":\"%1$s\"},\"session\":%2$s,\"id\":40}", strName, getSessionId(headers)));
			return isResultTrue(strJson) ? StringUtils.toint(getJsonValue(strJson, strKey), -1) : -1;
		}

		//-------------------------------------------------
		public static boolean gotoPreset(String strUrlRoot, List<Header> headers, String strFormat, int iChannel, int iPreset)
		{
			return postPtz(strUrlRoot, headers, strFormat, iChannel, "GotoPreset", iPreset);
		}

		//-------------------------------------------------
		public static boolean panKey(String strUrlRoot, List<Header> headers, String strFormat, int iChannel, PanDirection pan, int iSpeed)
		{
			return postPtz(strUrlRoot, headers, strFormat, iChannel, pan.name(), iSpeed);
		}

		//-------------------------------------------------
		public static boolean zoomKey(String strUrlRoot, List<Header> headers, String strFormat, int iChannel, CameraInterface.ZOOM dir, int iSpeed)
		{
			return postPtz(strUrlRoot, headers, strFormat, iChannel, (dir == CameraInterface.ZOOM.IN) ? "ZoomTele" : "ZoomWide", iSpeed);
		}

		//-------------------------------------------------
		static boolean postPtz(String strUrlRoot, List<Header> headers, String strFormat, int iChannel, String strCode, int iArg1)
		{
			return isResultTrue(postRpc2(strUrlRoot, headers, String.format(strFormat, getSessionId(headers), iChannel, strCode, iArg1)));
		}

		//-------------------------------------------------
		/**
		 * The format's table holds the one alarm output; mode 1 closes it, 0 leaves it to the device.
		 */
		public static boolean setRelay(String strUrlRoot, List<Header> headers, String strFormat, int iRelay, boolean bOn)
		{
			return isResultTrue(postRpc2(strUrlRoot, headers, String.format(strFormat, bOn ? 1 : 0, getSessionId(headers))));
		}

		//-------------------------------------------------
		static List<Header> jsonHeaders(List<Header> headers)
		{
			List<Header> output = new ArrayList<Header>();
			if (headers != null)
				output.addAll(headers);
			output.add(new Header("Content-Type", "application/json"));
			return output;
		}

		//-------------------------------------------------
		static boolean isResultTrue(String strJson)
		{
			return "true".equals(getJsonValue(strJson, "result"));
		}

		//-------------------------------------------------
		/**
		 * The first value of "strKey" in the reply, as written (a string keeps its quotes), or null.
		 */
		static String getJsonValue(String strJson, String strKey)
		{
			if (strJson == null)
				return null;
			Matcher m = Pattern.compile("\"" + strKey + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\]\\s]+)").matcher(strJson);
			return m.find() ? m.group(1) : null;
		}

		//-------------------------------------------------
		static String unquote(String strValue)
		{
			return (strValue.length() >= 2 && strValue.startsWith("\"")) ? strValue.substring(1, strValue.length() - 1) : strValue;
		}

		//-------------------------------------------------
		static String jsonEscape(String strValue)
		{
			return strValue.replace("\\", "\\\\").replace("\"", "\\\"");
		}
	}
}
