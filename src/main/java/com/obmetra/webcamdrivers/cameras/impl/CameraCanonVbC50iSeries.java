/*
 * Drives a pan/tilt/zoom HTTP camera through its /-wvhttp-01-/ requests. getBitmap takes one of
 * three routes: the superclass RTSP path when _bUseFfmpeg is set and the view is visible, an MJPEG
 * connection kept open across calls while visible, or single snapshots. If the first frame of a
 * new MJPEG connection fails, MJPEG is switched off for good and snapshots are used. Pan, tilt and
 * zoom first read the zoom limits from GetCameraInfo. Presets are parsed from GetPresetList on
 * first use and cached.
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
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraCanonVbC50iSeries extends CameraStubRtsp
{
	final static int CAPABILITIES = 21263;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
	
		public CameraProvider(final String strCategory,final String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public final static String CAMERA_MAKE_MODEL = "Canon VB-C50i/C50iR Series";
	public final static String CAMERA_CANON_VB_C10 = "Canon VB-C10";

	/**
	 * %1$d and %2$d are width and height; 640 by 480 gives image_size=640x480.
	 */
	static final String URL_PATH_IMAGE = "/-wvhttp-01-/GetOneShot?image_size=%1$dx%2$d";
	static final String URL_PATH_IMAGE2 = "/-wvhttp-01-/image.cgi";
	/**
	 * The same one-shot request with frame_count=0, opened once and read frame by frame as MJPEG.
	 */
	static final String URL_PATH_MJPEG = "/-wvhttp-01-/GetOneShot?image_size=%1$dx%2$d&frame_count=0";
	
	/**
	 * The open MJPEG connection, its stream and its frame end marker persist between getBitmap
	 * calls; they are null when no stream is open.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	/**
	 * Stays -1 until a snapshot URL succeeds; afterwards only that type (0 sized, 1 image.cgi) is
	 * requested.
	 */
	int _iSnapType = -1;
	
	public CameraCanonVbC50iSeries(CameraProviderInterface cameraProvider, final String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
		m_bUseMjpeg = true;
		
		// Step sizes sent in pan, tilt and zoom commands; pan and tilt steps are scaled by
		// getPanTiltMultiplier.
		_iPanOffset = 500;
		_iTiltOffset = 400;
		_zoomOffset = 400;
	}
	
	/**
	 * Type 0 uses the sized GetOneShot URL and type 1 uses image.cgi; any other type returns null
	 * without a request.
	 */
	Bitmap getSnapshot(int iType, int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		String strUrl = null;
		
		switch(iType)
		{
		case 0:
			strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
			break;
		case 1:
			strUrl = m_strUrlRoot + URL_PATH_IMAGE2;
			break;
		}
		if (strUrl!=null)
		{
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			if (bmp!=null)
			{
				_iSnapType = iType;
			}
		}
		return bmp;		
	}

	boolean m_bUseMjpeg;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		if (_bUseFfmpeg && bIsVisible)
		{
			bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else
		{
			if (bIsVisible && m_bUseMjpeg)
			{
				boolean bNewConn = false;
				
				// A connection is opened only when none exists; if opening it throws, MJPEG is
				// disabled for this instance.
				if (_s==null)
				{
					bNewConn = true;
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, iScreenWidth, iScreenHeight);
					try
					{
						 _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
					}
					catch(Exception e)
					{
						Log.d(TAG, "create mjpeg connection failed", e);
						m_bUseMjpeg = false;
					}
				}
				
				if (_s!=null)
				{
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try
					{
						bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					}
					catch(Exception e)
					{
					}
					
					// Dropping the connection on a missing frame or interruption makes the next
					// call reconnect.
					if (bmp==null || Thread.currentThread().isInterrupted())
					{
						lostFocus();
					}

					
					// If the first frame of a fresh connection fails, the recursive call goes down
					// the snapshot branch because m_bUseMjpeg is now false, so it recurses only
					// once.
					if (bNewConn && bmp==null)
					{
						m_bUseMjpeg = false;
						if (!Thread.currentThread().isInterrupted())
						{
							bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
						}
					}
				}
			}
			else
			{
				// Snapshot mode closes any leftover MJPEG connection.
				lostFocus();
				
				if (_iSnapType == -1)
				{
					// Types 0 then 1 are tried until one returns a bitmap; a success fixes
					// _iSnapType.
					for(int i=0;i<2 && bmp==null;i++)
					{
						bmp = getSnapshot(i, iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
				else
				{
					bmp = getSnapshot(_iSnapType, iScreenWidth, iScreenHeight, bIsVisible);
				}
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
		
		super.lostFocus();
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		// Pan and tilt return to 0 and zoom goes to the fixed value 6000.
		String strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?pan=0&tilt=0&zoom=" + 6000;
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return strText!=null;
	}

	
	/**
	 * One pan/tilt/zoom query string per 1-based preset, or null for a section that couldn't be
	 * found.
	 */
	String[] _arrPresets;
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		boolean bRet = false;
		
		if (_arrPresets==null)
		{
			String strUrl = m_strUrlRoot + "/-wvhttp-01-/GetPresetList";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			// A missing count parses as -1 and returns false, leaving the cache null so the next
			// call fetches the list again.
			int iPositions = StringUtils.toint(StringUtils.getValueBetween(strHtml,"number_of_camera_positions=", "\n"), -1);
			if (iPositions >= 0)
			{
				// every listed position takes up part of the response text
				iPositions = Math.min(iPositions, strHtml.length());
				_arrPresets = new String[iPositions];
							
				for(int i=0;i<iPositions;i++)
				{
					String strStart = "position_" + (i+1);
					// Each section runs from "position_N" to the next "position_", and the last
					// runs to the end; "pan=100\ntilt=50\n" becomes "pan=100&tilt=50".
					String strPart = StringUtils.getValueBetween(strHtml, strStart, (i+1)!=iPositions ? "position_" : null);
					if (strPart!=null)
					{
						String strPan = StringUtils.getValueBetween(strPart, "pan=", "\n");
						String strTilt = StringUtils.getValueBetween(strPart, "tilt=", "\n");
						String strZoom = StringUtils.getValueBetween(strPart, "zoom=", "\n");
						
						StringBuilder bufSetting = new StringBuilder();
						if (strPan!=null)
						{
							StringUtils.appendWithSeparator(bufSetting, "&", "pan=" + strPan);
						}
						if (strTilt!=null)
						{
							StringUtils.appendWithSeparator(bufSetting, "&", "tilt=" + strTilt);
						}
						if (strZoom!=null)
						{
							StringUtils.appendWithSeparator(bufSetting, "&", "zoom=" + strZoom);
						}
						_arrPresets[i] = bufSetting.toString();
					}
				}
			}
			else
			{
				return false;
			}
		}
		
		if (iPreset <= _arrPresets.length)
		{
			// Presets are 1-based, so preset 1 reads index 0.
			String strSetting = _arrPresets[iPreset-1];
			if (strSetting!=null)
			{
				String strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?" + strSetting;
				String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				bRet = strText!=null;			
			}
		}
		return bRet;
	}
	
	boolean _bUseFfmpeg;
	
	int _iPanOffset;
	int _iTiltOffset;
	
	// scales pan/tilt steps by the current zoom position within the camera's zoom limits
	float getPanTiltMultiplier()
	{
		float fRet = 1f;
		
		String strUrl = m_strUrlRoot + "/-wvhttp-01-/GetCameraInfo";
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		_iZoomLow = StringUtils.toint(StringUtils.getValueBetween(strText,"zoom_tele_limit=", "\n"),-1);
		_iZoomHigh = StringUtils.toint(StringUtils.getValueBetween(strText,"zoom_wide_limit=", "\n"),-1);
		_iZoomCurr = StringUtils.toint(StringUtils.getValueBetween(strText,"zoom_current_value=", "\n"),-1);
		
		if (_iZoomLow > 0 && _iZoomHigh > 0 && _iZoomCurr > 0)
		{
			// Low 1000, high 5000, current 3000 gives 2000/4000 = 0.5, so a pan step of 500
			// becomes 250; the floor of 0.05 keeps a step of at least 25. Missing or non-positive
			// values leave the multiplier at 1.
			fRet = Math.max((float)(_iZoomCurr-_iZoomLow) / (float)(_iZoomHigh-_iZoomLow), .05f);
		}
		
		return fRet;
	}
	
	/**
	 * Zoom limits and position stored by getPanTiltMultiplier for zoomKeyDown; -1 until read or
	 * when absent.
	 */
	int _iZoomLow = -1;
	int _iZoomHigh = -1;
	int _iZoomCurr = -1;

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bRet = false;

		float fZoomMultiplier = getPanTiltMultiplier();
		String strUrl = null;
		
		switch(pan)
		{
		case Left:
			// Left and Down send a negative (d-) step and Right and Up a positive (d+) one, each
			// truncated to an int.
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?pan=d-" + (int)(_iPanOffset * fZoomMultiplier);
			break;
		case Right:
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?pan=d+" + (int)(_iPanOffset * fZoomMultiplier);
			break;
		case Up:
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?tilt=d+" + (int)(_iTiltOffset * fZoomMultiplier);
			break;
		case Down:
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?tilt=d-" + (int)(_iTiltOffset * fZoomMultiplier);
			break;
		}
		if (strUrl!=null)
		{
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			bRet = strText!=null;
		}
		return bRet;
	}

	int _zoomOffset;
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bRet = false;
		
		// refreshes the zoom limits and current zoom position
		getPanTiltMultiplier();
		String strUrl = null;
		
		switch(dir)
		{
		case IN:
		{
			int doOffset = _zoomOffset;
			// IN is clamped to stop at the low limit: current 1200, low 1000, step 400 gives
			// d-200; a current value already below the limit returns false.
			if ((_iZoomCurr - doOffset) < _iZoomLow)
			{
				doOffset = _iZoomCurr - _iZoomLow;
				if (doOffset<0)
				{
					return false;
				}
			}
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?zoom=d-" + doOffset;
			break;
		}
		case OUT:		
		{
			int doOffset = _zoomOffset;
			if ((_iZoomCurr + doOffset) > _iZoomHigh)
			{
				// OUT is clamped at the high limit: current 4800, high 5000 gives d+200.
				doOffset = _iZoomHigh - _iZoomCurr;
				if (doOffset<0)
				{
					return false;
				}
			}
			
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?zoom=d+" + doOffset;
			break;
		}
		}
		if (strUrl!=null)
		{
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			bRet = strText!=null;
		}
		return bRet;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// Relay state goes to the camera as b=ON or b=OFF, and any text reply counts as success.
		String strUrl = m_strUrlRoot + "/-wvhttp-01-/still.jpg?b=" + (value ? "ON" : "OFF");
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return strText!=null;
	}

	@Override
	public AudioStub createAudio()
	{
		String strUrlPlayback = m_strUrlRoot + "/-wvaudio-01-/send?t=win-n-300";
		String strUrlRecord = m_strUrlRoot + "/-wvaudio-01-/recv?t=win-a-300&l=100";
		// The playback object uses the send URL, and the record part, on the recv URL, is attached
		// to it as its delegate.
		AudioCanonVbc60 ret = new AudioCanonVbc60(strUrlPlayback,getUsername(),getPassword());
		AudioCanonVbc60.RecordPart recpart = new AudioCanonVbc60.RecordPart(ret, strUrlRecord, getUsername(),getPassword());
		ret.setRecordOnlyDelegate(recpart);
		return ret;
	}
}
