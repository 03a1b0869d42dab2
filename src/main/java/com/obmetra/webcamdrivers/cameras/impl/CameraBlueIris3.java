package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Blue Iris 3 server: the session of its JSON interface (POST /json), kept in the HostInfo of the
 * URL root and class with its cookie header, and the camera of this instance ("cam" + Ch.#, the
 * short name the server's video paths use). The subclass reads the picture.
 */
public abstract class CameraBlueIris3 extends CameraInterface.Stub
{
	static final String TAG = CameraBlueIris3.class.getSimpleName();
	static final int CAPABILITIES = 17;
	static final String URL_PATH_JSON = "/json";

	String _strCamName;

	//-------------------------------------------------
	public CameraBlueIris3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------
	/** The answer of one JSON command, null when the server gives none. */
	JSONObject postJson(HostInfo hostInfo, JSONObject jsonCmd)
	{
		String strAnswer = WebCamUtils.postWebCamTextManual(m_strUrlRoot + URL_PATH_JSON, null, null, hostInfo._headers, WebCamUtils.READ_TIMEOUT, jsonCmd.toString());
		try
		{
			return (strAnswer == null) ? null : new JSONObject(strAnswer);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	//-------------------------------------------------
	/**
	 * The session, logging in when there is none: the server's first answer gives the session, the
	 * second login sends MD5("user:session:password") as the response. Null when refused.
	 */
	String getSessionId()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			try
			{
				if (hostInfo._strSessionKey == null)
				{
					JSONObject json = postJson(hostInfo, new JSONObject().put("cmd", "login"));
					String strSession = (json == null) ? null : json.optString("session", null);
					if (strSession == null)
						return null;
					String strResponse = EncodingUtils.md5Encode(getUsername() + ":" + strSession + ":" + getPassword());
					json = postJson(hostInfo, new JSONObject().put("cmd", "login").put("session", strSession).put("response", strResponse));
					if (json == null || !"success".equals(json.optString("result")))
					{
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
						return null;
					}
					hostInfo._headers = new ArrayList<Header>();
					hostInfo._headers.add(new Header("Cookie", "session=" + strSession));
					hostInfo._strSessionKey = strSession;
				}
			}
			catch (JSONException e)
			{
			}
			return hostInfo._strSessionKey;
		}
	}

	//-------------------------------------------------
	/** The display name of this instance's camera from the server's camera list, null when it has none. */
	String getCamName()
	{
		if (_strCamName == null)
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			try
			{
				JSONObject json = postJson(hostInfo, new JSONObject().put("cmd", "camlist").put("session", hostInfo._strSessionKey));
				JSONArray jsonCams = (json == null) ? null : json.optJSONArray("data");
				for (int i = 0; jsonCams != null && i < jsonCams.length(); i++)
				{
					JSONObject jsonCam = jsonCams.getJSONObject(i);
					if (("cam" + getCamInstance()).equalsIgnoreCase(jsonCam.optString("optionValue")))
						_strCamName = jsonCam.optString("optionDisplay");
				}
			}
			catch (JSONException e)
			{
			}
		}
		return _strCamName;
	}

	//-------------------------------------------------
	/** Ends the server session, so the next picture logs in again. */
	@Override
	public void logout()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			if (hostInfo._strSessionKey != null)
			{
				try
				{
					postJson(hostInfo, new JSONObject().put("cmd", "logout").put("session", hostInfo._strSessionKey));
				}
				catch (JSONException e)
				{
				}
			}
			hostInfo._strSessionKey = null;
			hostInfo._headers = null;
		}
		_strCamName = null;
		super.logout();
	}

	//-------------------------------------------------
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		//-------------------------------------------------
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
