/*
 * Builds an HLS playlist URL for a live channel on a public streaming service, taking the channel
 * from m_strCamInstance as either a numeric id or a channel name. A name is resolved to its id by
 * fetching the channel's mobile page and taking the number out of its embed link. The URL root is
 * never used.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUStream
		extends CameraStubRtsp {
	public static final String CAMERA_USTREAM = "Ustream";
	final static int CAPABILITIES = 4113;
	/**
	 * %1$d takes the numeric channel id, so id 9408562 gives
	 * .../uhls/9408562/streams/live/iphone/playlist.m3u8.
	 */
	final static String URL_PATH_VIDEO = "http://iphone-streaming.ustream.tv/uhls/%1$d/streams/live/iphone/playlist.m3u8";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
			return "Enter ustream.tv in IP field. Enter Channel Name (ex. 'live-iss-stream') or Channel ID (ex. '9408562') in Ch.# field.";
		}
	}

	public CameraUStream(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strFullUrl = null;
		
		int iChannelId = -1;
		// A non-numeric instance keeps -1, and so does a negative number, so both go to the name
		// lookup.
		iChannelId = StringUtils.toint(m_strCamInstance, iChannelId);
		if (iChannelId < 0) {
			// channel name given: look up the numeric channel id from the channel page
			String strChannelUrl = "http://m.ustream.tv/channel/" + m_strCamInstance;
			String strChannelUrlResponse = WebCamUtils.loadWebCamTextManual(strChannelUrl, null, null, 15000);
			// The id is the text between the embed link prefix and the next "?" in the page.
			String strChannelId = StringUtils.getValueBetween(strChannelUrlResponse, "http://www.ustream.tv/embed/", "?");
			iChannelId = StringUtils.toint(strChannelId, iChannelId);
			// When the page has no parseable id, null is returned and no URL is built.
			if (iChannelId < 0) {
				return strFullUrl;
			}
		}

		strFullUrl = String.format(URL_PATH_VIDEO, iChannelId);
		return strFullUrl;
	}
}
