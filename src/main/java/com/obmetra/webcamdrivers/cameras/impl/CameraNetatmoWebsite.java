/*
 * Fetches still snapshots from Netatmo cloud cameras. It logs in to the OAuth token endpoint with
 * the user's credentials, reads the home data to find the chosen camera's vpn_url, and appends a
 * snapshot path. The token and URL live in a shared HostInfo entry keyed by host, camera instance
 * and username, and are reloaded after an hour. getJpegUrl drives the flow through getVpnUrl,
 * which calls resetPathsIfNeeded first so a stale entry is cleared before the double-checked
 * reload.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraNetatmoWebsite extends CameraStubMjpeg
{
	static final int CAPABILITIES = 17;
	
	public static final String CAMERA_NETATMO_WEBSITE = "netatmo camera";
	
	public CameraNetatmoWebsite(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		// The passed URL root is ignored. Every instance uses this fixed host; the HostInfo cache
		// is keyed by host, camera instance and username.
		super(provider, "my.netatmo.com", strUsername, strPassword);
		setHttpVersion("1.1");
	}

	void resetPaths(boolean bResetJpeg, boolean bResetMjpeg)
	{
		// Both the plain host key and the per-camera key are cleared before the parent reset runs.
		HostInfo.clear(m_strUrlRoot);
		HostInfo.clear(getCacheKey());
		super.resetPaths(bResetJpeg, bResetMjpeg);
	}	

	private String getCacheKey()
	{
		// For example, camera instance 2 for user bob gives my.netatmo.com|2|bob, so each account
		// and camera has its own cache entry.
		return m_strUrlRoot + "|" + m_strCamInstance + "|" + getUsernameUrlEncoded();
	}

	void resetPathsIfNeeded()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(getCacheKey(), this.getClass());
		synchronized (hostInfo)
		{
			// 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour.
			final long CACHE_TIMEOUT_MS = 1 * 60 * 60 * 1000;
			// Only a populated entry older than the timeout is reset; an entry that never got a
			// URL is left for getVpnUrl to fill.
			if (hostInfo._miscString != null && System.currentTimeMillis() - hostInfo._miscTime > CACHE_TIMEOUT_MS)
			{
				resetPaths(true, true);
			}
		}
	}

	String getVpnUrl()
	{
		resetPathsIfNeeded();
		
		HostInfo hostInfo = HostInfo.getHostInfo(getCacheKey(), this.getClass());
		
		final long CACHE_TIMEOUT_MS = 1 * 60 * 60 * 1000;
		// The condition is checked once without the lock and again inside it, so threads that
		// waited on the lock skip the login once another thread has filled the entry.
		if (hostInfo._miscString == null || System.currentTimeMillis() - hostInfo._miscTime > CACHE_TIMEOUT_MS)
		{
			synchronized (hostInfo)
			{
				if (hostInfo._miscString == null || System.currentTimeMillis() - hostInfo._miscTime > CACHE_TIMEOUT_MS)
				{
					String strUrl = "https://api.netatmo.com/oauth2/token";
					String strClientId = "YOUR_NETATMO_CLIENT_ID";
					String strClientSecret = EncodingUtils.decodeVar("_.-*iriKZzWgdeMmpMUTQiEh42AgVQDDkiCD8+HDMKOggqLi8AKwdfMy8jDQgPKhkgBw==");
					String strScope = EncodingUtils.urlEncode("read_camera access_camera");
					String strFormat = "grant_type=password&client_id=%1$s&client_secret=%2$s&username=%3$s&password=%4$s&scope=%5$s";
					// The credentials and the scope are URL-encoded, so spaces and symbols in them
					// do not break the form body.
					String strPost = String.format(strFormat, strClientId, strClientSecret, getUsernameUrlEncoded(), getPasswordUrlEncoded(), strScope);
					String strSource = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
					// Takes the text between the access_token key and the next quote; a reply
					// without that key returns null before anything is cached.
					String strAccessToken = StringUtils.getValueBetween(strSource, "\"access_token\":\"", "\"");
					if (strAccessToken == null)
					{
						return null;
					}					
					
					hostInfo._strSessionKey = strAccessToken;
					// The time is stamped as soon as the token arrives, so the hour counts from
					// login rather than from when the URL is found.
					hostInfo._miscTime = System.currentTimeMillis();
									

					{
						String strHomeDataUrl = String.format("https://my.netatmo.com/api/gethomedata?access_token=%1$s", hostInfo._strSessionKey);
						String strSource2 = WebCamUtils.loadWebCamTextManual(strHomeDataUrl, null, null, 15000);
						if (strSource2 == null)
						{
							return null;
						}
						
						// walk the vpn_url entries up to the selected camera instance
						int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
						// p carries the search position between calls, so each pass finds the next
						// vpn_url.
						Ptr<Integer> p = new Ptr<Integer>(0);
						for (int i = 0; i <= iCamInstance; i++)
						{
							String strMiscString = StringUtils.getValueBetween(strSource2, "\"vpn_url\":\"", "\"", p);
							if (i == iCamInstance && strMiscString != null)
							{
								strMiscString = strMiscString.replaceAll("\\\\", "");
								hostInfo._miscString = strMiscString;
							}
						}
					}
				}
			}
		}
		
		// If the requested instance was not found, _miscString keeps its earlier value, which may
		// be null.
		return hostInfo._miscString;
	}
	
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strSnapshotUrl = getVpnUrl();
		if (strSnapshotUrl == null) return null;
		
		String strJpegUrl;
		
		strJpegUrl = strSnapshotUrl + "/live/snapshot_720.jpg";

		return strJpegUrl;
	}
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		public boolean isDvr()
		{
			return false;
		}
		
		public String getComment()
		{
			return "Put my.netatmo.com in IP field. Must grant 3rd party app 'IP Cam Viewer' access to your camera in netatmo.";
		}
	}		
}
