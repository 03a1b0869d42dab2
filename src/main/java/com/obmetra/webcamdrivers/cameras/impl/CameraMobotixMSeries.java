/*
 * Fetches frames from a network camera over HTTP, either from a kept-open MJPEG stream or as
 * single JPEG snapshots, and sends control requests for extra buttons. getBitmap calls
 * getBitmapInternal, which picks the stream path from m_bUseMjpeg (set in setBitOptions) and
 * visibility, and keeps the stream open in _socketResponse between calls until lostFocus closes
 * it. While streaming, the camera's quickcontrol size is read, saved and replaced with the screen
 * size, and lostFocus writes the saved value back. Stream failures fall back to snapshots, and
 * failed sized snapshots fall back to the unsized URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

import java.io.InputStream;
import java.util.List;

public class CameraMobotixMSeries extends CameraInterface.Stub
{
	public static final String CAMERA_MOBOTIX_M_SERIES = "Mobotix M Series";
	public static final String CAMERA_MOBOTIX_Q_SERIES = "Mobotix Q Series";
	public static final String CAMERA_MOBOTIX_D12 = "Mobotix D12";
	
	/**
	 * Passes the class-wide CAPABILITIES value to the base provider and reports the model as not a
	 * DVR.
	 */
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
			return "Experimental audio: will stutter on slow network. For split image cameras, enter 1 or 2 in Ch.# field.";
		}
	}
	
	public CameraMobotixMSeries(CameraProviderInterface cameraMetaData, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraMetaData, strUrlRoot, strUsername, strPassword);
		// Only for the Q series model, getBitmapInternal enlarges small screen sizes before
		// requesting images.
		_bIncreaseImageSize = CAMERA_MOBOTIX_Q_SERIES.equals(cameraMetaData.getCameraMakeModel());
		// The sized snapshot URL is tried only when a username is given, and it is switched off
		// after its first failed request.
		_bUseJpegImageSize = !StringUtils.isEmpty(strUsername);
		_bSideBySideImage = CAMERA_MOBOTIX_D12.equals(cameraMetaData.getCameraMakeModel());
	}
	
	@Override
	public void setBitOptions(long jiBitFlags)
	{
		super.setBitOptions(jiBitFlags);

		// Streaming needs a username and option bit 32 clear; the field starts false, so MJPEG
		// stays off until this runs.
		m_bUseMjpeg = !StringUtils.isEmpty(getUsername()) && !isOptionSet(32L);
	}
	
	public Bitmap getBitmapInternal(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpNew = null;
		
		
		// Example: width 700 becomes 800x600 and width 400 becomes 600x480, while widths below 320
		// or from 800 up are left as they are.
		if(_bIncreaseImageSize)
		{
			if(iScreenWidth >= 640 && iScreenWidth < 800)
			{
				iScreenWidth = 800;
				iScreenHeight = 600;
			}
			else if(iScreenWidth >= 320 && iScreenWidth < 640)
			{
				iScreenWidth = 600;
				iScreenHeight = 480;
			}
		}
		
		if(bIsVisible && m_bUseMjpeg)
		{
			// The size is read once per streaming session; if the read returns null nothing is
			// set, and the next call tries again. The class-wide lock keeps two instances from
			// interleaving their read, set and restore requests.
			if(_strSavedSize == null)
			{
				// remember the camera's stream size, then set it to the screen size; restored in lostFocus()
				synchronized (CameraMobotixMSeries.class)
				{
					String strUrl = m_strUrlRoot+"/control/control?read&section=quickcontrol&size";
					_strSavedSize = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					if(_strSavedSize != null)
					{
						_strSavedSize = _strSavedSize.trim();
						
						strUrl = m_strUrlRoot+String.format("/control/control?set&section=quickcontrol&size=%1$dx%2$d",
							  iScreenWidth, iScreenHeight);
						WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					}
				}
			}
			
			// Records whether this call opened the connection, so a first read that fails can
			// trigger the snapshot fallback below.
			boolean bNewConn = (_socketResponse == null);
			
			if(_socketResponse == null)
			{
				try
				{
					String strUrl = m_strUrlRoot+URL_PATH_MJPEG;
					_socketResponse = WebCamUtils
							.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);

					List<Header> listHeaders = _socketResponse.getResponseHeadersMap();
					// Uses the end marker from the response headers, falling back to END_MARKER.
					endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER);

				}
				catch(Exception ex)
				{
					Log.d(TAG, "create mjpeg connection failed", ex);
					
					// Clears the half-built connection and restores any saved stream size.
					lostFocus();
				}
			}

			if(_socketResponse != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try
				{
					InputStream is = _socketResponse.getInputStream();
					bmpNew =  WebCamUtils.readBitmapFromInputStreamMjpeg(
							is,
							false, iScaleDown, endMarker, null, 0);
				}
				catch(Exception ex)
				{
					
				}
				// Closing after a failed read or an interrupt makes the next call open a fresh
				// connection.
				if(!bIsVisible || bmpNew == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}
			// A new connection that yields no frame turns MJPEG off for this instance. The
			// recursive call then takes the snapshot branch, so it cannot recurse again through
			// this path.
			if(bNewConn && bmpNew == null)
			{
				m_bUseMjpeg = false;
				if(!Thread.currentThread().isInterrupted())
				{
					lostFocus();
					// try again with single images
					bmpNew = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		else
		{
			// The snapshot path first closes any open stream and restores the camera's saved size.
			lostFocus();
			String strUrl;
			if(!_bUseJpegImageSize)
				strUrl = m_strUrlRoot+URL_PATH_IMAGE;
			else
				strUrl = m_strUrlRoot+String.format(URL_PATH_IMAGE_SIZE, iScreenWidth, iScreenHeight);
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmpNew = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			// Retries once, unsized; recursion stops because the flag is now false.
			if(bmpNew == null && _bUseJpegImageSize && !Thread.currentThread().isInterrupted())
			{
				// Retry without the size parameter
				_bUseJpegImageSize = false;
				bmpNew = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
			
		return bmpNew;
	}
	 

	  @Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpNew = getBitmapInternal(iScreenWidth, iScreenHeight, bIsVisible);
		
		// split image cameras: keep the left half for channel 1, the right half for channel 2
		if(bmpNew != null && _bSideBySideImage && !StringUtils.isEmpty(m_strCamInstance))
		{
			// Any channel other than 2, including text that fails to parse (default 1), keeps the
			// left half. Example: for a 1280-wide frame, channel 2 crops from x=640 with width
			// 640.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
			Bitmap bmpNewNew = bmpNew;
			try
			{
				bmpNew = Bitmap.createBitmap(bmpNewNew, iCamInstance == 2 ? bmpNewNew.getWidth()/2 : 0, 0, bmpNewNew.getWidth()/2, bmpNewNew.getHeight());
				// The full frame is recycled only after the crop succeeds; on OutOfMemoryError the
				// uncropped frame is returned.
				bmpNewNew.recycle();
			}
			catch(OutOfMemoryError ex)
			{
				LastBitmapCache.clearCache();
				System.gc();
				
				Log.e(getClass().getSimpleName(), "OutOfMemoryError", ex);
			}
			
		}
		
		return bmpNew;
	}
	
	@Override
	public void lostFocus()
	{
		// The stream is closed before the size is restored, so the camera is not streaming when
		// the size changes back.
		WebCamUtils.close(_socketResponse);
		_socketResponse = null;
		
		if(_strSavedSize != null)
		{
			synchronized (CameraMobotixMSeries.class)
			{
				try
				{
					// Lets the restore request run even if the thread was cancelled. The finally
					// block resets the flag and clears the saved size even if the request throws,
					// so the restore is attempted only once.
					WebCamUtils.setIgnoreThreadCancelled(true);
					String strUrl = m_strUrlRoot+String.format("/control/control?set&section=quickcontrol&%1$s",
							_strSavedSize);
					
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				}
				finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
					_strSavedSize = null;
				}
			}
		}

	}

	@Override
	public AudioStub createAudio()
	{
		AudioStub output = new AudioMobotix(m_strUrlRoot, getUsername(), getPassword());
		return output;
	}
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iButtonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		EXTRA_LABEL[] extraLabels = null;
		// Any other label yields null.
		if(EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			extraLabels = ExtraButtons.g_extraLabelsLight; 
		else if(EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel))
			extraLabels = ExtraButtons.g_extraLabelsTriggers; 
		
		return extraLabels;
	}

	@Override
	 public boolean extraButtonKeyDown(EXTRA_LABEL extra)
	 {
		 boolean bResult = false;
		 
		 String strUrl = null;
		 switch(extra)
		 {
		 case LIGHT_ON:
		 case LIGHT_OFF:
				// Example: LIGHT_ON produces an action value ending in "irledson".
				strUrl = m_strUrlRoot+"/control/rcontrol?action=customfunction&action=irleds"+(extra==EXTRA_LABEL.LIGHT_ON ? "on" : "off");
				break;
				
		 case TRIGGER_ON:
		 case TRIGGER_OFF:
				// Both trigger pairs send the same request with time=5 and differ only in their
				// outmask value.
				strUrl = m_strUrlRoot+String.format("/control/rcontrol?action=sigout%1$s&time=5&outmask=0x1",
						(extra==EXTRA_LABEL.TRIGGER_ON ? "high" : "low"));
				break;

		 case TRIGGER2_ON:
		 case TRIGGER2_OFF:
				strUrl = m_strUrlRoot+String.format("/control/rcontrol?action=sigout%1$s&time=5&outmask=0x2",
						(extra==EXTRA_LABEL.TRIGGER2_ON ? "high" : "low"));
				break;

		case MODE_INCR:
			{
				// The first press only reads the current mode and sends no set request. It returns
				// true only when the trimmed reply text after the position that
				// StringUtils.indexOf finds matches an entry of g_displayModes.
				if(_iDisplayMode < 0)
				{
					// first press only reads the camera's current display mode
					String strUrlSet = m_strUrlRoot+"/control/control?read&section=quickcontrol&display_mode";
					
					String strHtml = "";

					strHtml = WebCamUtils.loadWebCamTextManual(strUrlSet, getUsername(), getPassword(), 15000);

					bResult = false;
					if(strHtml != null)
					{
						int iStart = StringUtils.indexOf(strHtml, "=", 0, true);
						if(iStart > 0)
						{
							String strCurr = strHtml.substring(iStart).trim();
							for(int i = 0; i < g_displayModes.length; i++)
							{
								if(g_displayModes[i].equals(strCurr))
								{
									_iDisplayMode = i;
									bResult = true;
									break;
								}
							}
						}
					}
				}
				else
				{
					// Cycles through the modes: from index 5 ("pano_dbl") it wraps to 0
					// ("simple").
					_iDisplayMode = (_iDisplayMode+1)%g_displayModes.length;
					strUrl = m_strUrlRoot+"/control/control?set&section=quickcontrol&display_mode="+g_displayModes[_iDisplayMode];
				}
			}
			break;
			
		case MODE_DEFAULT:
			// Sends nothing; it only forgets the known mode, so the next MODE_INCR reads it from
			// the camera again.
			_iDisplayMode = -1;
			bResult = true;
			break;
			
		default:
			break;
			
		 }
		 
		 // For URL-based buttons, the result only says whether the request returned any text.
		 if(strUrl != null)
		 {
			String strHtml = "";
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strHtml != null)
				bResult = true;
			else
				bResult = false;
		 }
		 
		 return bResult;
	}
	 
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}
	
	static final String URL_PATH_IMAGE = "/record/current.jpg?sync=-99";
	static final String URL_PATH_IMAGE_SIZE = "/cgi-bin/image.jpg?size=%1$dx%2$d";
	static final String URL_PATH_MJPEG = "/cgi-bin/faststream.jpg?stream=full&needlength&fps=3.0";
	
	/**
	 * Starts false and is set only by setBitOptions; it is cleared for good after a new stream
	 * yields no frame.
	 */
	boolean m_bUseMjpeg;
	byte[] endMarker;
	/**
	 * Holds the open MJPEG connection between calls; null means no stream is open.
	 */
	WebCamUtils.CreateSocketResponse _socketResponse;
	/**
	 * A non-null value means the camera's stream size was changed and lostFocus must restore it.
	 */
	String _strSavedSize;

	/**
	 * An index into g_displayModes, with -1 meaning the current mode is not known.
	 */
	int _iDisplayMode = -1;
	boolean _bIncreaseImageSize;
	boolean _bUseJpegImageSize;
	boolean _bSideBySideImage;
	
	/**
	 * The array order sets the order in which MODE_INCR cycles.
	 */
	static final String[] g_displayModes = new String[] {
		"simple",
		"lenscorr_l11",
		"surround",
		"panorama",
		"pano_focus",
		"pano_dbl",
	};

	/**
	 * Labels are looked up by button index in getExtraButtonLabel; the two options entries open
	 * the sub-lists in getExtraButtonList.
	 */
	static final EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] {
		EXTRA_LABEL.MODE_INCR,
		EXTRA_LABEL.MODE_DEFAULT,
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.TRIGGER_OPTIONS
	};

	static final int CAPABILITIES = 20497;
}
