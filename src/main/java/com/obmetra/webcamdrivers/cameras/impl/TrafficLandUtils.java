package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

/**
 * The traffic-camera site's image links need a current public token. Only used when a user
 * enters one of that site's camera URLs.
 */
public class TrafficLandUtils
{
	// the site's public page of one camera, whose image link carries the token
	static final String URL_CAMERA_PAGE = "http://www.trafficland.com/city/camera/%1$d";

	//-------------------------------------------------
	/**
	 * The current token, read from the camera's page; the caller puts it after "&pubtoken=".
	 * Null on failure.
	 */
	public static String getPubToken(int camId)
	{
		String strPage = WebCamUtils.loadWebCamTextManual(String.format(URL_CAMERA_PAGE, camId), null, null, WebCamUtils.READ_TIMEOUT);
		String strToken = StringUtils.getValueBetween(strPage, "pubtoken=", "&");
		if (StringUtils.isEmpty(strToken) || strToken.contains("\"") || strToken.contains("'"))
			return null;
		return strToken;
	}
}
