/*
 * Builds still-image URLs for Dropcam cameras, picking the camera UUID in one of two ways. With no
 * username, it reads the public camera page named by the channel field to get the real UUID and
 * the image host. With a username, it logs in by form POST and keeps the returned cookie as
 * request headers for an hour. It then maps a short channel value to a camera in the account's
 * list. The headers and login time are shared state cleared by resetPaths, and resetPathsIfNeeded
 * runs before the login check so an expired session is replaced before use.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraDropcamWebsite extends CameraStubMjpeg
{
	public static final String CAMERA_DROPCAM_WEBSITE = "Dropcam Webcam";
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES); }

		public String getComment() {
			return "Put www.dropcam.com in IP field. For public cam, put public cam name in Ch.# field. For private cam, enter user/pass and camera's UUID in Ch.# field. UUID is the 32 chars after '...dropcam.com/watch/'."; }

		public boolean
		isDvr()
		{
			return false;
		} /* end isDvr() */
	}

	static final int CAPABILITIES = 17;

	/**
	 * Time of the last successful login in epoch milliseconds, or 0 after a reset.
	 */
	long _loginMillis;

	public CameraDropcamWebsite(CameraProviderInterface provider,
		String strUrlRoot,
		String strUsername, String strPassword)
	{
		// The supplied root URL is discarded; image requests always go to this fixed API host.
		super(provider, "https://nexusapi.dropcam.com", strUsername, strPassword);
		setHttpVersion("1.1");
	}

	@Override
	void resetPaths(boolean bResetJpeg, boolean bResetMjpeg)
	{
		// Clearing the cookie headers forces the next authenticated getJpegUrl to log in again.
		_headers = null;
		_loginMillis = 0;
		super.resetPaths(bResetJpeg, bResetMjpeg);
	}

	void resetPathsIfNeeded()
	{
		// Log in again once the session is older than an hour.
		if (_headers != null
			&& (System.currentTimeMillis() - _loginMillis) > (3600*1000))
		{
			// Calls the overridden resetPaths, which clears the headers and login time along with
			// both paths.
			resetPaths(true, true);
		} /* end if */
	} /* end resetPathIfNeeded() */

	/** Get image url: public cam page lookup without user, login and cam list with user. */
	@Override protected
	String
	getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl;
		// The channel text is the fallback UUID whenever no lookup replaces it.
		String strUuid = m_strCamInstance;
		if (StringUtils.isEmpty(getUsername()))
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(
				"https://www.dropcam.com/p/"+m_strCamInstance, null, null, 15000);
			if (!StringUtils.contains(strHtml, "Dropcam not found"))
			{
				String strUuidReal = StringUtils.getValueBetween(strHtml, "uuid=", "\"");
				if (strUuidReal != null)
				{
					// Cuts the UUID at its first '&', so "abc&x=1" becomes "abc". An '&' at index
					// 0 is left in place.
					int iStart = strUuidReal.indexOf("&");
					if (iStart > 0) {
						strUuidReal = strUuidReal.substring(0, iStart); } /* end if */
					strUuid = strUuidReal;
				} /* end if */
			} /* end if */
			String strImageUrl = StringUtils.getValueBetween(strHtml, "itemprop=\"image\" content=\"", "\"");
			// The host is the image URL's text up to "/get_image". If the page has no such image,
			// the root URL is used instead.
			String strHost = StringUtils.getValueBetween(strImageUrl, null, "/get_image");
			if (strHost == null) {
				strHost = m_strUrlRoot; } /* end if */
			strUrl = strHost
				+ String.format("/get_image?width=%1$d&uuid=%2$s",
					iScreenWidth, strUuid);
		}
		else
		{
			resetPathsIfNeeded();
			if (_headers == null)
			{
				strUrl = "https://www.dropcam.com/api/v1/login.login";
				String strPost = String.format("username=%1$s&password=%2$s",
					getUsernameUrlEncoded(), getPasswordUrlEncoded());
				ArrayList<Header> responseHeaders = new ArrayList<Header>();
				String strHtml = WebCamUtils.postWebCamTextManual(strUrl,
					null, null, null, 15000, strPost, responseHeaders);
				// Session cookie from the login response.
				String strCookie = WebCamUtils.getCookie(responseHeaders);
				// Login fails when no cookie comes back or the body holds ": 400,". In the 400
				// case the last response is recorded as status 401, and returning null gives no
				// image URL.
				if (strCookie == null
					|| StringUtils.contains(strHtml, ": 400,"))
				{
					if (StringUtils.contains(strHtml, ": 400,")) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null); }
					return null;
				} /* end if */
				ArrayList<Header> headers = new ArrayList<Header>();
				headers.add(new Header("Cookie", strCookie));
				_headers = headers;
				_loginMillis = System.currentTimeMillis();
			} /* end if */
			// A short Ch.# is a 1-based index into the account's camera list.
			if (_headers != null
				&& (m_strCamInstance == null || m_strCamInstance.length() < 10))
			{
				// For example, a channel of "2" gives index 1, so the loop reads two UUIDs and
				// keeps the second. Otherwise the toint default of 1 gives index 0.
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
				String strUuidReal = null;
				strUrl = "https://www.dropcam.com/cameras/list";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					null, null, _headers, 15000);
				// pStart carries the search position between calls so each pass finds the next
				// UUID. A negative value means there are no more matches, and the loop then stops
				// with the channel text still as the UUID.
				Ptr<Integer> pStart = new Ptr<Integer>(Integer.valueOf(0));
				for (int i=0; i<=iCamInstance; i++)
				{
					String strValue = StringUtils.getValueBetween(strHtml, "/get_image?uuid=", "\"", pStart);
					if (pStart.get().intValue() < 0) {
						break; } /* end if */
					// Keeps only the text before the first backslash.
					if (StringUtils.contains(strValue, "\\")) {
						strValue = StringUtils.getValueBetween(strValue, null, "\\"); } /* end if */
					if (i==iCamInstance) {
						strUuidReal = strValue; } /* end if */
				} /* end for */
				if (strUuidReal != null) {
					strUuid = strUuidReal; } /* end if */
			} /* end if */
			// Only the width is passed; the screen height does not affect the request.
			strUrl = m_strUrlRoot
				+ String.format("/get_image?width=%1$d&uuid=%2$s",
					iScreenWidth, strUuid);
		} /* end if */
		return strUrl;
	} /* end getJpegUrl() */
}
