/*
 * Driver for a family of network cameras, talking to them over HTTP with the camera's credentials.
 * It builds still-image and MJPEG stream URLs at 320 or 640 resolution and drops a gray first
 * frame from a newly opened stream. Pan, tilt, zoom, preset, relay and extra-button commands are
 * sent as text requests with a 15000 ms timeout. _iPtzType, fixed in the constructor from the
 * provider's make/model, chooses which pan/tilt URL scheme panKeyDown and panKeyUp use.
 * createAudio opens a separate audio stream on the same channel.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPanasonicWvNp240 extends CameraStubMjpeg
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		/**
		 * Lets a caller give its own capability flags; the two-argument form uses the class
		 * default CAPABILITIES.
		 */
		public CameraProvider(String strCategory, String strModel, int iCapabilities)
		{
			super(strCategory, strModel, iCapabilities);
		}
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		/**
		 * Shown to the user alongside the model, because audio decoding depends on this
		 * camera-side setting.
		 */
		@Override
		public String getComment()
		{
			return "For audio, select 32kbps g726 audio in the camera settings.";
		}
	}

	/**
	 * Model identifiers; of these, only CAMERA_WV_NS324 is compared in this file, to pick the
	 * pan/tilt scheme.
	 */
	public final static String CAMERA_WV_NP240 = "Panasonic WV-NP240";
	public final static String CAMERA_WV_NP244 = "Panasonic WV-NP244";
	public final static String CAMERA_WV_NS324 = "Panasonic WV-NS324";
	public final static String CAMERA_WV_NW484 = "Panasonic WV_NW484";
	public final static String CAMERA_WV_NM100 = "Panasonic WV-NM100";
	public final static String CAMERA_WV_NP1000 = "Panasonic WV-NP1000";
	public final static String CAMERA_WV_NP1004 = "Panasonic WV-NP1004";
	
	/**
	 * %1$s is filled with the channel from getCamInstance, and the caller appends the resolution
	 * digits after "resolution=".
	 */
	final static String URL_PATH_IMAGE = "/cgi-bin/camera?ch=%1$s&resolution=";
	
	final static String URL_PATH_MJPEG = "/cgi-bin/jpeg?connect=start&vmdinfo=none&UID=9&ch=%1$s&resolution=";

	final static int CAPABILITIES = 21263;

	/**
	 * Labels in button order, looked up by index in getExtraButtonLabel and handled in
	 * extraButtonKeyDown.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.PAN_HORZ,
			ExtraButtons.EXTRA_LABEL.PATROL,
			};

	
	/**
	 * 1 selects the directctrl PAN/TILT scheme, 0 the camctrl pan/tilt scheme; set once in the
	 * constructor.
	 */
	int _iPtzType;
	public CameraPanasonicWvNp240(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// the NS324 uses direct pan/tilt control, the other models use camctrl
		String strMakeModel = provider.getCameraMakeModel();
		_iPtzType = CAMERA_WV_NS324.equals(strMakeModel) ? 1 : 0;
		
		setHttpVersion("1.1");
	}

	boolean m_bUseMjpeg = true;
	/**
	 * Every URL in this class uses this value as the ch parameter, so all commands target channel
	 * 1.
	 */
	@Override
	public String getCamInstance()
	{
		return "1";
	}
	
	/**
	 * Resolution follows the screen width: width 800 gives "640", while width 320 or less gives
	 * "320".
	 */
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance()) + (iScreenWidth>320?"640":"320");
	}
	
	/**
	 * Unlike getJpegUrl, the stream resolution depends only on visibility: a visible view gets
	 * 640, a hidden one 320.
	 */
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance()) + (bIsVisible ? "640" : "320");
	}

	/**
	 * _is being null before the super call means this call opens the stream, so only the first
	 * frame of a new stream is tested, and a gray one is returned as null.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// a gray first frame of a freshly opened stream is discarded
		boolean bOpenStreamNow = (_is == null);
		Bitmap output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		if (bOpenStreamNow && output != null)
		{
			if (CameraPanasonicBlKxSeries.isGray(output))
				output = null;
		}
		return output;
	}
	
	/**
	 * Returns true without checking whether the request got a response.
	 */
	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=0", getCamInstance());
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=", getCamInstance()) + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	/**
	 * Returns true whenever a URL was built, whether or not the camera answered; a direction the
	 * switch does not handle leaves strUrl null and returns false.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bPerformedAction = false;
		String strUrl = null;

		// camctrl takes a single step per key press, with negative tilt meaning up and negative
		// pan meaning left.
		if (_iPtzType == 0)
		{
			switch (pan)
			{
			case Up: strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&tilt=-1", getCamInstance()); break;
			case Down: strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&tilt=1", getCamInstance()); break;
			case Left: strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=-1", getCamInstance()); break;
			case Right: strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=1", getCamInstance()); break;
			}
		}
		else
		{
			// directctrl starts continuous motion at speed 8, which panKeyUp stops by sending
			// PAN=0&TILT=0.
			if (_iPtzType == 1) {
				switch (pan)
				{
				case Up: strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=0&TILT=-8"; break;
				case Down: strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=0&TILT=8"; break;
				case Left: strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=-8&TILT=0"; break;
				case Right: strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=8&TILT=0"; break;
				}
			}
		}
		if (strUrl != null)
		{
			bPerformedAction = true;
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		return bPerformedAction;
	}
	
	/**
	 * Only the directctrl scheme needs a stop request; for type 0 nothing is sent and false is
	 * returned.
	 */
	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		boolean bPerformedAction = false;
		String strUrl = null;

		if (_iPtzType == 1)
		{
			strUrl = m_strUrlRoot + "/cgi-bin/directctrl?UID=208&PAN=0&TILT=0";
		}
		
		if (strUrl != null)
		{
			bPerformedAction = true;
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		return bPerformedAction;
	}

	/**
	 * Here success needs a non-null response text, unlike the pan commands.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bPerformedAction = false;
		String strUrl = null;
		switch (dir)
		{
			case IN: strUrl = m_strUrlRoot + String.format("/cgi-bin/directctrl?ch=%1$s&zoom=2", getCamInstance()); break;
			case OUT: strUrl = m_strUrlRoot + String.format("/cgi-bin/directctrl?ch=%1$s&zoom=-2", getCamInstance()); break;
		}	
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
				bPerformedAction = true;
		}
		return bPerformedAction;
	}
	

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/auxoutput?ch=%1$s&aux=", getCamInstance()) + (value ? "0" : "1");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}	
	
	/**
	 * Labels not handled by the switch send nothing and return false.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;
		switch (extra)
		{
			case PAN_HORZ: strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&pan=scan", getCamInstance()); break;
			case PATROL: strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?ch=%1$s&preset=scan", getCamInstance()); break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
				output = true;
		}
		return output;
	}

	/**
	 * Each call builds a new audio object on the same channel and credentials as the video.
	 */
	@Override
	public AudioStub createAudio()
	{
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/audio?connect=start&protocol=http&ch=%1$s", getCamInstance());
		AudioStub output = new AudioPanasonicWvNpSeries(strUrl, getUsername(), getPassword(), 0);
		return output;
	}
}
