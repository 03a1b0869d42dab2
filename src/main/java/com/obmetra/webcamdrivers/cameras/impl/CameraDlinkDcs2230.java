/*
 * Driver for a network camera that fetches video over HTTP, picks an audio transport, and sends
 * settings requests to the camera's /vb.htm page. getBitmap first uses any frame from
 * getLastFrameFromAudioFfmpeg. Otherwise it reads from a persistent MJPEG stream, or loads single
 * snapshots once MJPEG has failed or the view is hidden. The open stream (_is, _s, endMarker)
 * persists across getBitmap calls until lostFocus closes it. The audio transport choice is probed
 * once and cached in _bUseRtsp.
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

import java.io.InputStream;
import java.util.List;

//http://192.168.1.10/dms?nowprofileid=0
//http://192.168.1.33/ipcam/stream.cgi?nowprofileid=0
//http://192.168.1.10/ipcam/audio.cgi
//http://192.168.1.10/live0.sdp

public class CameraDlinkDcs2230 extends CameraInterface.Stub
{
	/**
	 * %1$d takes the number parsed from m_strCamInstance, e.g. 1 gives "/dms?nowprofileid=1".
	 */
	static final String URL_PATH_IMAGE = "/dms?nowprofileid=%1$d";
	static final String URL_PATH_MJPEG = "/ipcam/stream.cgi?nowprofileid=%1$d";
	/**
	 * -1 means not yet probed, 0 means HTTP audio and 1 means RTSP; the probe runs only on the
	 * first createAudio call.
	 */
	int _bUseRtsp = -1;
    /**
     * Only the constructor sets this true, so once a connection or first-frame failure clears it,
     * this instance keeps using snapshots.
     */
    boolean m_bUseMjpeg;

	static final int CAPABILITIES = 21009;
	
	public static final String CAMERA_DLINK_DCS_2230 = "DLink DCS-2230";
	public static final String CAMERA_DLINK_2330 = "DLink DCS-2330";
	public static final String CAMERA_DLINK_DCS2103 = "DLink DCS-2103";
	public static final String CAMERA_DLINK_DCS2130 = "DLink DCS-2130/2210";
	public static final String CAMERA_DLINK_DCS_2132_2332 = "DLink DCS-2132/2332";
	public static final String CAMERA_ENEO_GXD_1710M = "eneo GXD-1710M/IR";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{ 
	    	super(strCategory, strModel, CAPABILITIES);
	    }
		
		@Override
		public String getComment() 
		{
			return "Lower resolution/fps if audio stutters. Enter stream number in Ch.# field.";
		}
		
		@Override
		public boolean isDvr() 
		{
			return false;
		}
	}

	
	/**
	 * Stream state shared between getBitmap calls; lostFocus closes and nulls _is and _s so the
	 * next visible call reconnects.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame boundary derived by CameraUtils from the stream's response headers and passed to every
	 * frame read.
	 */
	byte []endMarker;
	
	public CameraDlinkDcs2230(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
		m_bUseMjpeg = true;
	}

	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
	{
		// A frame from the audio path takes priority, and no video request is made while one is
		// available.
		Bitmap bmp = getLastFrameFromAudioFfmpeg();
		if(bmp==null)
		{
			// Only a visible view streams MJPEG; otherwise the else branch loads one snapshot.
			if(bIsVisible && m_bUseMjpeg)
			{
				boolean bNewConn = false;
				if(_is==null)
				{
					bNewConn = true;
					int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, iCamInstance);
					try
					{
						// If this throws, m_bUseMjpeg is cleared and _is stays null, so this call
						// returns null and later calls load snapshots.
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
					catch(Exception e)
					{
						Log.d(TAG, "create mjpeg connection failed", e);
						m_bUseMjpeg = false;
					}
				}
				if(_is!=null)
				{
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
					try
					{
						// A read exception is swallowed, leaving bmp null so it is handled as a
						// failed frame below.
						bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker,null,0);
					}
					catch(Exception e)
					{
					}
		
					// A failed read or an interrupt closes the stream, so the next call opens a
					// fresh connection.
					if(bmp==null || Thread.currentThread().isInterrupted())
					{
						lostFocus();
					}
		
					// first frame of a new mjpeg connection failed, fall back to single images
					if(bNewConn && bmp == null)
					{
						m_bUseMjpeg = false;
						if(!Thread.currentThread().isInterrupted())
						{
							// With m_bUseMjpeg now false, this recursive call takes the snapshot
							// branch, so it recurses only one level.
							bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
						}
					}
				}
			}
			else
			{
				// Closes any stream left from MJPEG mode before the one-shot load.
				lostFocus();
				int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iCamInstance);
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		}
		return bmp;
	}

	@Override
	public void lostFocus() 
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean setRelay(int iNum, boolean bOn)
	{
		String strUrl = m_strUrlRoot + "/vb.htm?language=ie&giooutalwayson=1:" + (bOn?1:0);
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success means only that some response text came back; the content is not checked.
		return strResult!=null;
	}

	@Override
	public AudioStub createAudio()
	{
		AudioStub audio;
		
		if(_bUseRtsp<0)
		{
			_bUseRtsp = 0;
			//check if this firmware has http based audio
			String strUrl = m_strUrlRoot + "/ipcam/audio.cgi";
			// A non-200 status from the HTTP audio endpoint, or option 32 being set, selects RTSP.
			if(WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword())!=200 || isOptionSet(32L))
			{
				_bUseRtsp = 1;
			}
		}
		
		if(_bUseRtsp == 1)
		{
			int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
			// E.g. instance 0 gives "/live0.sdp".
			String streamUrl = m_strUrlRoot + String.format("/live%1$d.sdp", iCamInstance);
						
			// An https root uses the HTTPS RTSP client and any other root uses the ffmpeg one.
			if(StringUtils.startsWith(m_strUrlRoot, "https:"))
			{
				audio = new AudioRtspHttps(streamUrl, getUsername(), getPassword());
			}
			else
			{
				audio = new AudioRtspFfmpeg(streamUrl, getUsername(), getPassword());
			}
		}
		else
		{
			String strUrlRecord = m_strUrlRoot + "/ipcam/speakstream.cgi";
			audio = new AudioDlinkDcs6815(m_strUrlRoot, "/ipcam/audio.cgi", strUrlRecord, getUsername(), getPassword());
		}

		return audio;
	}
	
	/**
	 * Top-level buttons; getExtraButtonList maps each label to its submenu.
	 */
	static final ExtraButtons.EXTRA_LABEL []g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, 
		ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS, 
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS
		};
	static final ExtraButtons.EXTRA_LABEL []g_extraLabelsAcMode = {
		ExtraButtons.EXTRA_LABEL.MODE_DEFAULT, 
		ExtraButtons.EXTRA_LABEL.DAY_MODE, 
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE 
		};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int ibutton)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, ibutton);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL []getExtraButtonList(String strExtraButtonLabel)
	{
		ExtraButtons.EXTRA_LABEL []list = null;
		if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strExtraButtonLabel))
		{
			list = ExtraButtons.g_extraLabelsLight;
		}
		else if(ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strExtraButtonLabel))
		{
			list = g_extraLabelsAcMode;
		}
		else if(ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strExtraButtonLabel))
		{
			list = ExtraButtons.g_extraLabelsMotion;
		}
		return list;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL button)
	{
		boolean bResult = false;
		String strUrl = null;

		switch(button)
		{
		case LIGHT_ON:
		case LIGHT_OFF:
			// E.g. LIGHT_ON sends irledmode=1 and LIGHT_OFF sends irledmode=0.
			strUrl = m_strUrlRoot + "/vb.htm?irledmode=" + (button==ExtraButtons.EXTRA_LABEL.LIGHT_ON?1:0);
			break;
			
		case MODE_DEFAULT:
			// Resets day/night control to mode 0 together with IR mode 2.
			strUrl = m_strUrlRoot + "/vb.htm?dncontrolmode=0&irledmode=2";
			break;
		case DAY_MODE:
			strUrl = m_strUrlRoot + "/vb.htm?dncontrolmode=1";
			break;
		case NIGHT_MODE:
			strUrl = m_strUrlRoot + "/vb.htm?dncontrolmode=2";
			break;

		case MOTION_ON:
		case MOTION_OFF:
			{
				boolean bEnabled = button==ExtraButtons.EXTRA_LABEL.MOTION_ON;
				// Motion and PIR detection are always set to the same value, e.g. MOTION_ON gives
				// motionenable=1&pirenable=1.
				strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&motionenable=%1$d&pirenable=%2$d", bEnabled?1:0, bEnabled?1:0);
			}
			break;
		}

		// Labels not handled by the switch leave strUrl null, so no request is sent and false is
		// returned.
		if(strUrl!=null)
		{
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = strResponse != null;
		}
		return bResult;
	}
}
