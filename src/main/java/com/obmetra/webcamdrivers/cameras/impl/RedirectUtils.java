package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.List;

/**
 * Hosts reached through a forwarding name (dynamic DNS with web redirect) answer with a 302 to
 * the device's real address.
 */
public class RedirectUtils
{
	//-------------------------------------------------
	/**
	 * Asks strUrlRoot once without following redirects. When the answer has an absolute Location,
	 * the scheme, host and port of the URL are replaced by the Location's, and the rest of the URL
	 * is kept; otherwise the URL comes back unchanged. Null when nothing answers.
	 */
	public static String getRealUrlRootForHttp302Redirect(String strUrlRoot)
	{
		List<Header> listHeaders;
		try
		{
			WebCamUtils.setAllowRedirect(false);
			listHeaders = WebCamUtils.getHeaders(strUrlRoot, null, null, null, null);
		}
		finally
		{
			WebCamUtils.setAllowRedirect(true);
		}
		if (listHeaders == null)
			return null;

		String strLocation = WebCamUtils.getHeaderValue(listHeaders, "Location");
		int iScheme = (strLocation == null) ? -1 : strLocation.indexOf("://");
		if (iScheme < 0)
			return strUrlRoot;

		int iEnd = strLocation.indexOf('/', iScheme + 3);
		String strRealRoot = (iEnd < 0) ? strLocation : strLocation.substring(0, iEnd);
		int iPath = strUrlRoot.indexOf('/', strUrlRoot.indexOf("://") + 3);
		return (iPath < 0) ? strRealRoot : strRealRoot + strUrlRoot.substring(iPath);
	}
}
