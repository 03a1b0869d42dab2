/*
 * Drives a DoorBird intercom as an MJPEG camera. Video comes from a fixed CGI path under the root
 * URL. Door and light commands are authenticated GETs, and each counts as successful when its
 * reply text contains a RETURNCODE of "1". Extra buttons form two levels: the top level offers a
 * light-options entry, and asking for that entry's list yields the light-on button, whose key-down
 * sends the light request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraDoorBird extends CameraStubMjpeg
{
	public static final String CAMERA_DOORBIRD_B10X_D10X_D20X = "DoorBird B10X/D10X/D20X";
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES); }

		public String getComment() { return "Frames can be truncated due to camera dropping slow connection."; }
	}

	static final String URL_PATH_MJPEG = "/bha-api/video.cgi";
	static final int CAPABILITIES = 513;

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels
	= new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS };

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight
		= new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.LIGHT_ON };



	public CameraDoorBird(CameraProviderInterface provider,
			String strUrlRoot,
			String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/** Get video url. */
	@Override protected
	String
	getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Screen size and visibility are ignored; every call returns the same stream URL.
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

		@Override public boolean
		setRelay(int iRelay, boolean value)
		{
			boolean output = false;
			String strUrl = null;

			// Only true opens the door. False leaves the URL null, so no request is sent and false
			// is returned. The relay index is never read, so every index opens the same door.
			if (value)
			{
				strUrl = m_strUrlRoot + "/bha-api/open-door.cgi";
			} /* end if */

			if (strUrl != null)
			{
				String strTextManual = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
				// The success test is a plain substring match that depends on the exact spacing,
				// so a reply formatted without the space after the colon counts as a failure.
				output = StringUtils.contains(strTextManual, "\"RETURNCODE\": \"1\"");
			} /* end if */

			return output;
		} /* end setRelay */

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] output = null;

		// Calling equals on the constant label means a null label yields null instead of throwing.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output = g_extraLabelsLight; }

		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;

		switch (extra)
		{
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/bha-api/light-on.cgi";
				break;
			// Any label other than light-on sends nothing and returns false.
			default:
				break;
		} /* end switch() */

		if (strUrl != null)
		{
			String strTextManual = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
			output = StringUtils.contains(strTextManual, "\"RETURNCODE\": \"1\"");
		} /* end if */

		return output;
	}

}
