/*
 * Drives a networked video server over HTTP: it pulls frames from a persistent MJPEG stream or
 * single JPEG snapshots, and sends camera control, preset, patrol and relay commands as GET
 * requests to CGI paths. getBitmap first takes any frame from getLastFrameFromAudioFfmpeg, then
 * reads the MJPEG stream kept open in _is and _s across calls, and otherwise loads a snapshot.
 * lostFocus closes that shared stream, and getBitmap calls it after any failed read, so the next
 * call reconnects. setCamInstance keeps the instance string one-based and derives the zero-based
 * channel _iCamInstance; command URLs use both. The nested provider declares one RTSP port
 * override, which getRtspPlaybackUrl reads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraVivotekVs8401 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback
{
	static final String TAG = CameraVivotekVs8401.class.getSimpleName();
	/**
	 * Channel is the zero-based index; for example, instance "2" at 640x480 gives
	 * channel=1&resolution=640x480.
	 */
	static final String	URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?channel=%1$d&resolution=%2$dx%3$d";
	/**
	 * The suffix is empty for instance 1 and the number otherwise, giving "/video.mjpg" or
	 * "/video2.mjpg".
	 */
	static final String	URL_PATH_MJPEG = "/video%1$s.mjpg";
	public static final String CAMERA_VIVOTEK_VS8401 = "Vivotek VS8401 Video Server";
	public static final String CAMERA_VIVOTEK_VS8102 = "Vivotek VS8102 Video Server";
	static final int CAPABILITIES = 4895;
	/**
	 * PATROL_OPTIONS opens the submenu that getExtraButtonList returns as g_extraLabelsPatrol.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { 
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, 
			ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS 
	};
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = { 
		ExtraButtons.EXTRA_LABEL.PAN_HORZ, 
		ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP 
	};
	/**
	 * Set once a snapshot fails or is slow; nothing in this class clears it, so later snapshots
	 * stay at 320x240.
	 */
	boolean					m_bLowerResolution = false;
	int						_iCamInstance;
	/**
	 * Cleared when a freshly opened MJPEG connection yields no frame; after that, every call takes
	 * the snapshot path.
	 */
	boolean					m_bUseMjpeg = true;
	InputStream				_is;
	/**
	 * Frame boundary taken from the response headers; the MJPEG reader needs it to split frames.
	 */
	byte[]					endMarker;
	WebCamUtils.CreateSocketResponse _s;
	
	public CameraVivotekVs8401(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	@Override public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		// With 1 as the fallback, "2" gives channel 1 and an unparsable string gives channel 0.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap	bmpOutput = null;

		if ((bmpOutput = getLastFrameFromAudioFfmpeg()) != null)
		{
			// Output is from _audio - nothing additional to do
		}
		else
		if (bIsVisible && m_bUseMjpeg && !StringUtils.isEmpty(m_strCamInstance))
		{
			// Only a failure on a connection opened in this call disables MJPEG; a failure on an
			// existing stream just forces a reconnect on the next call.
			boolean bNewConn = _is == null ? true : false;

			try
			{
				if (_is == null)
				{
					int iCamInstance = StringUtils.toint(getCamInstance(), 1);
					String strInstanceSuffix = iCamInstance == 1 ? "" : "" + iCamInstance;
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strInstanceSuffix);
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				if (_is != null)
				{
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				    bmpOutput = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "failed to get frame", e);
			}
			finally
			{
				// If we got no frame or we got an interrupt, doesn't hurt to just terminate the connection.
				if (bmpOutput == null || Thread.currentThread().isInterrupted())
				{
					lostFocus();
				}
				if (bNewConn && bmpOutput == null)
				{
					// Something wrong, fall back to image
					m_bUseMjpeg = false;
					// This returns from inside finally. The recursion goes at most one level deep,
					// because m_bUseMjpeg is now false and selects the snapshot branch.
					if (!Thread.currentThread().isInterrupted())
					{
						return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		else
		{
			// Closes any stream left open, for example when the view was hidden while streaming.
			lostFocus();
			// A visible full-resolution request wider than 640 is capped, so 1280x720 becomes
			// 640x480; smaller sizes pass through unchanged.
			if (bIsVisible && !m_bLowerResolution)
			{
				// Full res, capped at 640x480
				if (iScreenWidth > 640)
				{
					iScreenWidth = 640;
					iScreenHeight = 480;
				}
			}
			else
			{
				// Fallback
				iScreenWidth = 320;
				iScreenHeight = 240;
				getScaleState().setInitialScaleDown(1, 1);
			}
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iCamInstance, iScreenWidth, iScreenHeight);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	
			long lStart = System.currentTimeMillis();
			bmpOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			long lDuration = System.currentTimeMillis() - lStart;
			// For example, a 640-wide frame that takes 6000 ms is still returned, but the next
			// call drops to 320x240. Requests 320 wide or smaller never trigger this.
			if (iScreenWidth > 320 && !m_bLowerResolution && (bmpOutput == null || lDuration > 5000))
			{
				m_bLowerResolution = true;
				// If failed completely, try at the lower resolution
				if (bmpOutput == null && !Thread.currentThread().isInterrupted())
				{
					// The retry ends because m_bLowerResolution, now true, selects the 320x240
					// fallback branch.
					return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}

		return(bmpOutput);
	}
	@Override public void lostFocus()
	{
		// Both fields must be null afterwards, because getBitmap reconnects only when _is is null.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override public boolean gotoHomePosition()
	{
		// Control commands pass both the zero-based channel and the one-based instance string as
		// camid.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=home", 
				_iCamInstance, getCamInstance());
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
				15000);
		return(true);
	}
	@Override public boolean gotoPreset(int iPreset)
	{
		// Callers number presets from 1 and the device index starts at 0, so preset 1 sends
		// index=0.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl/recall.cgi?channel=%1$d&index=%2$d", 
				_iCamInstance, (iPreset - 1));
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
				15000);
		return(true);
	}
	/**
	 * Returns true once a request is sent, whatever the response. Directions not listed send
	 * nothing and return false.
	 */
	@Override public boolean panKeyDown(PanDirection direction)
	{
		boolean	bHandled = false;
		String	strUrl = null;

		switch (direction)
		{
			case Left: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=left", _iCamInstance, getCamInstance()); break;
			case Right: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=right", _iCamInstance, getCamInstance()); break;
			case Up: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=up", _iCamInstance, getCamInstance()); break;
			case Down: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=down", _iCamInstance, getCamInstance()); break;
		}
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
					15000);
			bHandled = true;
		}
		
		return(bHandled);
	}
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean	bHandled = false;
		String	strUrl = null;

		switch (dir)
		{
			// Zoom in maps to tele and zoom out to wide.
			case IN: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&zoom=tele", _iCamInstance, getCamInstance()); break;
			case OUT: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&zoom=wide", _iCamInstance, getCamInstance()); break;
		}
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
					15000);
			bHandled = true;
		}
		
		return(bHandled);
	}
	@Override public boolean setRelay(int iRelay, boolean bLow)
	{
		String strUrl;
		// The VS8102 addresses outputs by zero-based channel and other models by the instance
		// string, so instance "1" gives do0 and do1 respectively. bLow true sends 1.
		if (CAMERA_VIVOTEK_VS8102.equals(this.getProvider().getCameraMakeModel()))
		{
			strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do" + _iCamInstance + "=" + (bLow ? "1" : "0");
		}
		else
		{
			strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do" + getCamInstance() + "=" + (bLow ? "1" : "0");
		}
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success means only that some response text came back.
		return(strHtml != null);
	}
	@Override public String getRtspPlaybackUrl()
	{
		String	strUrlOutput = null;

		String strUrl = m_strUrlRoot + "/cgi-bin/viewer/getparam.cgi";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null)
		{
			// The port is the text between rtsp_port=' and the next quote. It falls back to 554 if
			// unparsable, and a configured RTSP override replaces it.
			int	i = StringUtils.indexOf(strHtml, "rtsp_port='", 0, true);
			if (i > 0)
			{
				int	j = strHtml.indexOf("'", i);
				String strRtspPort = strHtml.substring(i, j);
				int	iRtspPort = StringUtils.toint(strRtspPort, 554);
				iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), iRtspPort);
				String strCamInstance = StringUtils.toString(m_strCamInstance, "");
				// Unlike the MJPEG path, every non-empty instance gets a suffix: "1" gives
				// "/live1.sdp" and an empty instance gives "/live.sdp".
				strUrlOutput = m_strUrlRoot + String.format("/live%1$s.sdp", strCamInstance);
				strUrlOutput = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrlOutput, iRtspPort);
				strUrlOutput = CameraStubRtsp.convertHttpUrlToRtsp(strUrlOutput, getUsername(), getPassword(), true, false);
			}
		}
		return(strUrlOutput);
	}
	@Override public AudioStub createAudio()
	{
		// Passes this camera, which implements the playback URL callback, together with the
		// credentials.
		AudioStub output = new AudioFfmpeg(this, getUsername(), getPassword());
		return(output);
	}
	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton)
	{
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton));
	}
	@Override public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Returns null for every label except PATROL_OPTIONS.
		ExtraButtons.EXTRA_LABEL[] extraLabels = null;
		
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
		{
			extraLabels = g_extraLabelsPatrol;
		}

		return(extraLabels);
	}

	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean	bHandled = false;
		String	strUrl = null;

		switch (extra)
		{
			case FOCUS_DECR: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&focus=near", _iCamInstance, getCamInstance()); break;
			case FOCUS_INCR: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&focus=far", _iCamInstance, getCamInstance()); break;
			case AUTO_FOCUS: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&focus=auto", _iCamInstance, getCamInstance()); break;

			// Auto pan, patrol and stop address only the channel, with no camid.
			case PAN_HORZ: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&auto=pan", _iCamInstance); break;
			case PATROL: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&auto=patrol", _iCamInstance); break;
			case STOP: strUrl =  m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&auto=stop", _iCamInstance); break;
		}
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
					15000);
			bHandled = true;
		}

		return(bHandled);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strMakeModel)
		{
			super(strCategory, strMakeModel, CAPABILITIES);
		}
		/**
		 * Declares a single override whose name, "RTSP", is the key that getRtspPlaybackUrl looks
		 * up.
		 */
		@Override public int getPortOverrideCount() { return(1); }
		@Override public String getPortOverrideName(int iIndex)
		{
			return("RTSP");
		}
		@Override public String getComment() { return("For audio, RTSP port needs to be accessible."); }
	}
}
