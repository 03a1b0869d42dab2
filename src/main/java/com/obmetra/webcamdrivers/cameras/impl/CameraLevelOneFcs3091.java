/*
 * Pulls video and audio through an AudioFfmpeg stream, with HTTP snapshot JPEGs as a fallback, and
 * offers four display-mode buttons. AudioFfmpeg calls back getRtspPlaybackUrl, which reads the
 * RTSP port from the camera's parameter CGI or a user override and builds the stream URL from the
 * Ch.# field. getBitmap prefers the last frame decoded by that stream. The mode buttons reuse the
 * shared sound labels renamed with mode names and send that name to fe.cgi, and discard clears the
 * names again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraLevelOneFcs3091 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback
{
	public static final String	CAMERA_LEVELONE_FCS0071 = "LevelOne FCS-0071";
	public static final String	CAMERA_AIRLIVE_FE200 = "AirLive FE-200";
	public static final String	CAMERA_PLANET_ICAHM830 = "Planet ICA-HM830";
	public static final String	CAMERA_LEVELONE_FCS3091 = "LevelOne FCS-3091";
	
	static final String URL_PATH_IMAGE = "/cgi-bin/admin/snapshot.cgi";
	static final String URL_PATH_IMAGE_MOBILE = "/tmp/snap.jpg";
	
	static final int		CAPABILITIES = 4113;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}

		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
		
		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}
		
		@Override
		public String getPortOverrideName( int iIndex)
		{
			return "RTSP";
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("OmniSec", "OmniSec CVYC-I261", CAMERA_AIRLIVE_FE200),
		};
	}
	
	/**
	 * Set once the admin snapshot URL returns no image; after that getBitmap uses /tmp/snap.jpg
	 * and never switches back.
	 */
	boolean _bUseMobile;

	public CameraLevelOneFcs3091(CameraProviderInterface camInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(camInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// A frame decoded by the running AudioFfmpeg stream wins, and HTTP snapshots are only the
		// fallback.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		if (output == null)
		{
			String strSubPath = _bUseMobile ? URL_PATH_IMAGE_MOBILE : URL_PATH_IMAGE;
			String strUrl = m_strUrlRoot + strSubPath;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			
			if ((!_bUseMobile) && output == null)
			{	
				_bUseMobile = true;

				// The retry runs once: _bUseMobile is now true, so the nested call cannot recurse
				// again.
				if (!Thread.currentThread().isInterrupted())
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		
		return output;
	}

	@Override
	public void discard()
	{
		// The labels are shared enum constants, so without this their mode-name overrides would
		// stay on the sound buttons other cameras show.
		if (_moreLabels != null)
		{
			for (ExtraButtons.EXTRA_LABEL l : _moreLabels)
				l.setDescriptionOverride(null);
			_moreLabels = null;
		}
		
		super.discard();
	}
	
	//
	// PlaybackUrlCallback
	//

	/** "http://192.168.0.103/cgi-bin/admin/param.cgi?actions=list&Network.RTSP.Port" */
	@Override
	public String getRtspPlaybackUrl()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/admin/param.cgi?actions=list&Network.RTSP.Port";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// The port is the text after "Port=" up to the next newline, and a missing or non-numeric
		// value leaves -1.
		strHtml = StringUtils.getValueBetween(strHtml, "Port=", "\n");

		int iRtspPort = StringUtils.toint(strHtml, -1);
		
		// Always check for user override with different port.
		int iOverridePort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		// Only a positive override counts, so an empty or zero entry keeps the port read from the
		// camera.
		if (iOverridePort > 0)
			iRtspPort = iOverridePort;
		
		// With no port from either source, null is returned to AudioFfmpeg.
		if (iRtspPort < 0)
			strUrl = null;
		else
		{
			String strStream = "/v01";
			if (!StringUtils.isEmpty(m_strCamInstance))
			{
				// Ch.# is the stream number, so "1" gives "/v01" and "3" gives "/v03". A non-numeric
				// value counts as 1, which gives "/v01". An empty field keeps "/v01".
				int iStreamNumber = StringUtils.toint(m_strCamInstance, 1);
				strStream = String.format("/v0%1$d", iStreamNumber);
			}
			// The port is applied to m_strUrlRoot plus the stream path, e.g. "/v01" for an empty
			// Ch.#, before the rewrite to RTSP with the username and password.
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + strStream, iRtspPort);
			strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}
		
		return strUrl;
	}
	
	@Override
	public AudioStub createAudio()
	{
		AudioFfmpeg audio = new AudioFfmpeg(this, getUsername(), getPassword());
		// Video retrieval is on, so the same stream also feeds the frames getBitmap reads.
		audio.setRetrieveVideo(true);
		return audio;
	}

	//
	// getExtraButton funcs
	//
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.MORE_OPTIONS,
	};
	
	/**
	 * Display modes sent to fe.cgi; entry i is paired with the i-th sound label in getMoreLabels.
	 */
	static final String[] g_modeLabels =
	{
		"original",
		"panorama",
		"quad_source",
		"triple",
	};

	ExtraButtons.EXTRA_LABEL[] _moreLabels;

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel( int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] list = null;
		// Only the MORE_OPTIONS button opens a list, and any other label gives null.
		if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
			list = getMoreLabels();

		return list;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bResult = false;
		String strUrl = null;
		
		switch (extra)
		{
		default:
			break;
		case SOUND1:
		case SOUND2:
		case SOUND3:
		case SOUND4:
			// getMoreLabels set these labels' description overrides to mode names, the second one
			// to "panorama", and that name is sent as cmd.
			String strMode = extra.getDescription(null, null);
			strUrl = m_strUrlRoot + "/cgi-bin/admin/fe.cgi?action=display_mode&cmd=" + strMode;
			break;
		}

		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Any non-null reply counts as success; the body is not checked.
			if (strHtml != null)
				bResult = true;
		}

		return bResult;
	}

	//
	// Internal
	//
	
	ExtraButtons.EXTRA_LABEL[] getMoreLabels()
	{
		// Built once; g_extraLabelsSounds must hold at least as many labels as g_modeLabels has
		// modes, four here.
		if (_moreLabels == null)
		{
			ExtraButtons.EXTRA_LABEL[] extras = ExtraButtons.g_extraLabelsSounds;
			_moreLabels = new ExtraButtons.EXTRA_LABEL[g_modeLabels.length];

			int iButton = 0;
			for (String strMode : g_modeLabels)
			{
				_moreLabels[iButton] = extras[iButton];
				_moreLabels[iButton].setDescriptionOverride(strMode);
				iButton++;
			}
		}
		
		return _moreLabels;
	}
}
