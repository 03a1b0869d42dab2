/*
 * Drives a family of network cameras by building CGI URLs on m_strUrlRoot: still and MJPEG image
 * URLs for the inherited streaming base, PTZ preset moves, serial-port writes for pan and zoom,
 * and IR-light settings through extra buttons. Each command method sends one request through
 * WebCamUtils.loadWebCamTextManual with the stored credentials and a 15000 ms timeout, and reports
 * success when a non-null text comes back. Extra buttons work in two levels: the single
 * LIGHT_OPTIONS label opens, through getExtraButtonList, the off/on/auto list, whose presses
 * extraButtonKeyDown handles. Audio is read from an RTSP path on the same root.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvTechAvSeries	extends CameraStubMjpeg
{
	/**
	 * Capability value handed unchanged to the provider stub by CameraProvider.
	 */
	static final int CAPABILITIES = 4367;
	
	static final String URL_PATH_MJPEG = "/cgi-bin/guest/Video.cgi?media=MJPEG";
	static final String URL_PATH_IMAGE = "/cgi-bin/guest/Video.cgi?media=JPEG";
	static final String URL_PATH_VIDEO = "/live/h264_ulaw";

	/**
	 * Positional placeholder appended to the JPEG and MJPEG paths; a size of "VGA" gives
	 * "&resolution=VGA".
	 */
	static final String RESOLUTION_POSTFIX = "&resolution=%1$s";
	
	/**
	 * Registers a category and model name together with this class's CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
  		public CameraProvider(String strCategory, String strModel)
  		{
  			super(strCategory, strModel, CAPABILITIES);
  		}
	}
	
	public CameraAvTechAvSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword )
	{
		super( provider, strUrlRoot, strUsername, strPassword);
	}

	public static final String CAMERA_AVTECH_322 = "AVTECH AVx 322";
	public static final String CAMERA_AVTECH_252 = "AVTECH AVx 252";
	public static final String CAMERA_AVTECH_AVN812 = "AVTECH AVN812";
	public static final String CAMERA_ALLNET_2297 = "Allnet ALL2297";
	public static final String CAMERA_LOGILINK_WC0016 = "Logilink WC0016";
	public static final String CAMERA_DIGITUS_DN16055 = "Digitus DN-16055";

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Screen width and height are ignored and only visibility picks the size: visible gives
		// root + "/cgi-bin/guest/Video.cgi?media=JPEG&resolution=VGA", hidden gives the same URL
		// ending in "resolution=CIF".
		String strSize = bIsVisible ? "VGA": "CIF";
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE + String.format(RESOLUTION_POSTFIX, strSize);
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Same visibility rule as getJpegUrl, applied to the MJPEG path.
		String strSize = bIsVisible ? "VGA": "CIF";
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG + String.format(RESOLUTION_POSTFIX, strSize);
		return strUrl;
	}

	@Override
	public boolean gotoHomePosition()
	{
		// Home is preset 0, so this sends the same request as gotoPreset(0).
		String strUrl = m_strUrlRoot + "/cgi-bin/user/PTZ.cgi?action=goto&preset_no=0";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);
		// Success only means some response text came back; its content is not checked.
		boolean output = strHtml != null;
		return output;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is appended as given, with no range check.
		String strUrl = m_strUrlRoot + "/cgi-bin/user/PTZ.cgi?action=goto&preset_no=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);
		boolean output = strHtml != null;
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;
		// Each direction maps to a fixed payload written to serial channel 1; a direction with no
		// case leaves strUrl null, so no request is sent and false is returned.
		switch ( pan )
		{
		case Up: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20EF%20FF%2045%2000%2023";
		break;
		case Down: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20DF%20FF%2035%2000%2023";
		break;
		case Left: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20BF%20FF%2015%2000%2023";
		break;
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%207F%20FF%20D5%2000%2023";
		break;
		}
		
		if ( strUrl != null )
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);
			output = strHtml != null;
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		String strUrl = null;
		// Same pattern as panKeyDown: IN and OUT each write a fixed serial payload, and any other
		// value sends nothing and returns false.
		switch ( dir )
		{
		case IN: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20FE%20FF%2054%2000%2023";
		break;
		case OUT: strUrl = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20FD%20FF%2053%2000%2023";
		break;
		}
		
		if ( strUrl != null )
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);
			output = strHtml != null;
		}
		return output;
	}

	@Override
	public AudioStub createAudio()
	{
		// Audio is taken from the h264_ulaw live path under the same root as the images.
		String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
		AudioRtspFfmpeg output = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		// Video retrieval on the audio source is switched on unless option bit 32 is set.
		if ( !isOptionSet(32L) )
			output.setRetrieveVideo(true);
	    return output;
	}

	/**
	 * Top-level extra button list; getExtraButtonLabel resolves indexes against it through
	 * ExtraButtons.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		};

	/**
	 * Sub-list returned when the LIGHT_OPTIONS label is opened.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = {
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
		};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] output = null;
		// Labels are compared by text; any other label, null included, yields null.
		if ( ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel) )
			output = g_extraLabelsLight;
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;
		// Each light choice sets Camera.General.IRControl.Value: off writes 2, on writes 1 and
		// auto writes 0; any other label sends nothing and returns false.
		switch ( extra )
		{
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/cgi-bin/user/Config.cgi?action=set&Camera.General.IRControl.Value=2";
		break;
		case LIGHT_ON: strUrl = m_strUrlRoot + "/cgi-bin/user/Config.cgi?action=set&Camera.General.IRControl.Value=1";
		break;
		case LIGHT_AUTO: strUrl = m_strUrlRoot + "/cgi-bin/user/Config.cgi?action=set&Camera.General.IRControl.Value=0";
		break;
		}
		
		if ( strUrl != null )
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),getPassword(),15000);
			output = strHtml != null;
		}
		return output;
	}

}
