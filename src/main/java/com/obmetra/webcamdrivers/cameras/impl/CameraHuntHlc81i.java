/*
 * Drives an HTTP camera through its CGI paths. Frames come either from a long-lived MJPEG stream
 * or from single JPEG snapshots. Pan, zoom, focus, patrol, preset and relay commands go out as GET
 * requests whose replies are not checked. getBitmap tries six request variants in order until one
 * yields a bitmap, then keeps that variant in _iMethodType for all later calls. The open stream
 * and its input stream live in fields between calls; lostFocus closes them, and snapshot fetches
 * call it first.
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

public class CameraHuntHlc81i extends CameraInterface.Stub
{
	static final int CAPABILITIES = 21279;
	/**
	 * This path already carries a query string, so stream variants append with "&" while snapshot
	 * variants on URL_PATH_IMAGE start with "?".
	 */
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=0";
	static final String URL_PATH_IMAGE = "/GetImage.cgi";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
		public boolean isDvr()
		{
			return false;
		}
	}
	/**
	 * The provider's make/model is compared with CAMERA_ABUS_TVIP92600 in getBitmapInternal, which
	 * gives that model a default channel of 2.
	 */
	public static final String CAMERA_HUNT_HLC81I = "Hunt HLC-81i";
	public static final String HIQVIEW_HIQ6390 = "hiQview HIQ-B series";
	public static final String CAMERA_4XX = "Asoni 4xx Series";
	public static final String CAMERA_NOVUS_NVIP_TDN4401V = "NOVUS NVIP-TDN4401V";
	public static final String CAMERA_ABUS_TVIP92600 = "ABUS TVIP92600";
	public static final String CAMERA_TRENDNET_TVIP302 = "TRENDnet TV-IP302PI";
	public static final String CAMERA_INVID_VKS87 = "INVID VKS87";
	public static final String CAMERA_INVID_MK21 = "INVID MK21";
	public static final String CAMERA_YUDOR_YUC_H = "Yudor YUC-Hxxxx";
	public static final String CAMERA_LUPUS_LE970 = "Lupus LE970";
	public static final String CAMERA_HUNT_HLTS30 = "Hunt HLT-S30";
	public static final String CAMERA_HUNT_HLT87Z = "Hunt HLT-87Z";
	public static final String CAMERA_HUNT_HLV1CI = "Hunt HLV-1CI";
	
	/**
	 * The array order fixes which label each button index maps to, and extraButtonKeyDown sends a
	 * request for each of these labels.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] =
	{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};

	/**
	 * _is and endMarker are filled from _s when the stream opens, and frames are read from them on
	 * each stream call.
	 */
	InputStream _is;
	byte[] endMarker;
	/**
	 * -1 means no variant has produced a bitmap yet, so getBitmap still probes; once set, it is
	 * only ever replaced by another successful variant number.
	 */
	int _iMethodType = -1;
	WebCamUtils.CreateSocketResponse _s;

	/**
	 * Maps further makes and models onto the existing model names, so they reuse this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
		    new CameraProviderInterface.CompatibleMakeModel("Lupus", "Lupus LE Series", CAMERA_LUPUS_LE970),			
			new CameraProviderInterface.CompatibleMakeModel("Hunt HLC", "Hunt HLC 79AG", CAMERA_HUNT_HLC81I),			
			new CameraProviderInterface.CompatibleMakeModel("Viotech", "Viotech ATCP-VM501", CAMERA_HUNT_HLC81I),
			new CameraProviderInterface.CompatibleMakeModel("Wirepath", "Wirepath WPS-750-BUL-IP-WH", CAMERA_HUNT_HLC81I),
		};	
	}	
	
	public CameraHuntHlc81i(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(2, 4);
	}
	
	/**
	 * Picks a size from the screen width only. For example, 1024 gives 800x600, exactly 640 gives
	 * 640x480 because the first test is strict, and 320 or less gives 320x240.
	 */
	static String getSize(int iScreenWidth)
	{
		String strSize = "320x240";
		
		if (iScreenWidth > 640)
		{
			strSize = "800x600";
		}
		else if (iScreenWidth > 320)
		{
			strSize = "640x480";
		}
		
		return strSize;
	}
	
	// method types 0-2 are mjpeg streams, 3-5 are single jpeg snapshots
	public Bitmap getBitmapInternal(int iMethodType, int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		{		
			Bitmap bmp = null;
			
			if (iMethodType >= 3 && iMethodType <= 5)
			{
				// Closes any open MJPEG stream so that a snapshot fetch does not leave the stream
				// socket held.
				lostFocus();
				
				String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
				
				if (iMethodType == 3)
				{
					// The channel comes from m_strCamInstance, with -1 as the default when no
					// number is given.
					int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
					String strMakeModel = getProvider().getCameraMakeModel();
					
					if (CAMERA_ABUS_TVIP92600.equals(strMakeModel) && iCamInstance < 0)
						iCamInstance = 2;
					
					// With no channel, variant 3 yields null and getBitmap moves on to variant 4.
					if (iCamInstance < 0)
						return null;
					
					// Snapshots send the channel one lower than entered, so 2 becomes CH=1; stream
					// variant 0 sends the number unchanged.
					iCamInstance--;
					strUrl = strUrl + "?CH=" + iCamInstance;
				}
				else if (iMethodType == 4)
				{
					String strSize = getSize(iScreenWidth);
					strUrl = strUrl + "?Size=" + strSize;
				}
				
				// The scale-down factor depends on visibility and is passed to the decoder.
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				if (bmp != null)
				{
					_iMethodType = iMethodType;
				}
			
			}
			else
			{
				// A stream that is already open is reused, and the URL is built only when
				// connecting.
				if (_s == null)
				{
					String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
					
					if (iMethodType == 0)
					{
						int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
						String strMakeModel = getProvider().getCameraMakeModel();
						
						if (CAMERA_ABUS_TVIP92600.equals(strMakeModel) && iCamInstance < 0)
							iCamInstance = 2;
						
						if (iCamInstance < 0)
							return null;
						
						strUrl = strUrl + "&CH=" + iCamInstance;
					}
					else if (iMethodType == 1)
					{
						String strSize = getSize(iScreenWidth);
						strUrl = strUrl + "&Size=" + strSize;
					}
					
					try
					{
						// If the connection fails, the exception is logged and _s stays null, so
						// this call returns null and getBitmap can try the next variant.
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						
						_is = _s.getInputStream();
						
						List<Header> headers = _s.getResponseHeadersMap();		
						// The frame boundary is taken from the response headers, with the
						// inherited END_MARKER as the fallback.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
					catch (Exception e)
					{
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
				
				if (_s != null)
				{			
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try
					{
						// Read errors are swallowed and leave bmp null, which the next step treats
						// as a broken stream.
						bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					}
					catch (Exception e)
					{
						
					}
					
					// A failed read closes the stream so that the next call reconnects. On an
					// interrupted thread the frame is still returned, but the stream is closed.
					if (bmp == null)
					{
						lostFocus();
					}
					else if (Thread.currentThread().isInterrupted())
					{
						lostFocus();
					}
					
				}
				if (bmp != null)
				{
					_iMethodType = iMethodType;
				}
			}
			
			return bmp;
		}
	}


	/**
	 * When the view is not visible, probing starts at 3 and skips the stream variants. Probing
	 * stops at the first non-null bitmap or on thread cancellation. For example, a visible camera
	 * with no channel number fails 0, then tries 1 with a size parameter.
	 */
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		
		if (_iMethodType == -1)
		{
			int iStartMethod = 0;
			if (!bIsVisible)
			{
				iStartMethod = 3;
			}
			for (int i = iStartMethod; i <= 5 && bmp == null; i++)
			{
				if (WebCamUtils.isThreadCancelled())
					break;
				
				bmp = getBitmapInternal(i, iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		else
		{
			bmp = getBitmapInternal(_iMethodType, iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return bmp;
	}
	
	/**
	 * endMarker is not cleared here, but it is overwritten on the next connect.
	 */
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
	
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Home";
		// Returns true whatever the camera replies; the request times out after 15 seconds.
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15*1000);
		return true;
	}
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is appended directly, so preset 3 sends Dir=Point3.
		String strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Point" + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15*1000);
		return true;
	}
	
	public boolean panKeyDown(PanDirection pan)
	{
		boolean ret = false;
		String strUrl = null;
		
		switch (pan)
		{
		case Left:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Down";
			break;
		}
		
		// Directions other than the four listed send nothing and return false.
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15*1000);
			ret = true;
		}
		
		return ret;
	}
	
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean ret = false;
		String strUrl = null;
		
		switch (dir)
		{
		case IN:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=ZoomIn";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=ZoomOut";
			break;
		}
		
		// Zoom values other than IN and OUT send nothing and return false.
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15*1000);
			ret = true;
		}
		
		return ret;
	}

	
	public boolean setRelay(int iRelay, boolean value)
	{
		// true sends Out1STA=1 and false sends Out1STA=0.
		String strUrl = m_strUrlRoot + "/SetGPIO.cgi?Out1STA=" + (value ? "1" : "0");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15*1000);
		return true;
	}
	
	public AudioStub createAudio()
	{
		// Audio uses the same root URL and credentials as the video.
		return new AudioHunt(m_strUrlRoot, getUsername(), getPassword());
	}
	
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean ret = false;
		String strUrl = null;
		
		switch (extra)
		{
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusNear";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusFar";
			break;
		case AUTO_FOCUS:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusAUTO";
			break;
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PanStart";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PanStop";
			// STOP makes two requests: PanStop is sent here, then strUrl is reused for PatrolStop,
			// which the common path below sends.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PatrolStop";
			break;
		case PATROL:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PatrolStart";
			break;
		}
		
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			ret = true;
		}
		
		return ret;
	}
}
