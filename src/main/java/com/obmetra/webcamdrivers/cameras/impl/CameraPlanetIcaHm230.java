/*
 * Drives a family of HTTP cameras on top of CameraAxis. Each frame first comes from
 * getLastFrameFromAudioFfmpeg; if that gives none, a persistent MJPEG stream from /video.cgi is
 * read, and after one failed fresh connection the class fetches a single JPEG from /image.cgi on
 * every call instead. The model string, read once in the constructor, sets three flags: a pan
 * speed parameter, the audio class and its URLs, and whether small screens request 640x480 or
 * 320x240. getBitmap and lostFocus share the open stream and socket, and lostFocus closes both.
 * Pan, relay, IR-cut and autopan are single authenticated GET requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraPlanetIcaHm230 extends CameraAxis
{
	public static final String CAMERA_AIRLIVE_CU720PIR = "AirLive CU/CW-720";
	public static final String CAMERA_AIRLIVE_IP200 = "AirLive IP-200";
	public static final String CAMERA_PLANET_ICA_HM100 = "Planet ICA-HM100";
	public static final String CAMERA_PLANET_ICA_HM230 = "Planet ICA-HM230";
	public static final String CAMERA_PLANET_ICA_3350V = "Planet ICA-3350V/5350V";
	public static final String CAMERA_PLANET_ICA_108W = "Planet ICA-108W";
	public static final String CAMERA_AIRLIVE_WN2600HD = "AirLive WN/POE-2600HD";
	public static final String CAMERA_AIRLIVE_OD600HD = "AirLive OD-600HD";
	public static final String CAMERA_ALINK_IPC3 = "A-Link IPC3";
	public static final String CAMERA_TOPICA_788HMP = "Topica TOP-788HMP";
	public static final String CAMERA_ROSEWILL_RXS3323 = "Rosewill RXS-3323";
	public static final String CAMERA_SAVITMICRO_IP2000HW = "Savitmicro IP-2000HW";
	public static final String CAMERA_SAVITMICRO_VIJE = "Savitmicro VIJE Series";
	public static final String CAMERA_TPLINK_TL_SC3230 = "TP-Link TL-SC3230";
	public static final String CAMERA_AMTK_AM2231D = "A-MTK AMxxxx Series";
	
	/**
	 * Binds a category and model to the shared CAPABILITIES value; getComment returns setup advice
	 * for the user.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub 
	{
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }

		@Override
		public String getComment()
		{
			return "Select g726 audio codec in camera's settings. Audio can take some time to start. Lower resolution/framerate if audio/video/controls stutter.";
		}

	}
	
	/**
	 * Maps further make/model names onto model strings above, so those cameras get the same flags.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return  new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("AirLive", "AirLive OD-325HD", CAMERA_AIRLIVE_IP200),
			new CameraProviderInterface.CompatibleMakeModel("AirLive", "AirLive POE-100HD/200HD/250HD", CAMERA_AIRLIVE_IP200),
			new CameraProviderInterface.CompatibleMakeModel("aGear", "aGear PT2MW", CAMERA_AIRLIVE_IP200),
			new CameraProviderInterface.CompatibleMakeModel("Savitmicro", "Savitmicro IP-1300", CAMERA_SAVITMICRO_IP2000HW),
			new CameraProviderInterface.CompatibleMakeModel("aGear", "aGear PTWW264", CAMERA_AIRLIVE_IP200),
			new CameraProviderInterface.CompatibleMakeModel("Cadyce", "Cadyce CA-IP Camera", CAMERA_AIRLIVE_IP200),
		}; 
	}
	
	final static int CAPABILITIES = 54031;
	
	static final String RESOLUTION_POSTFIX_640 = "?resolution=640x480";
	static final String RESOLUTION_POSTFIX = "?resolution=320x240";
	static final String URL_PATH_MJPEG = "/video.cgi";
	static final String URL_PATH_IMAGE = "/image.cgi";
	static final byte[] END_MARKER = "--==".getBytes();
    
    boolean _bUsePtzSpeed;
    boolean _bJpeg640;

	/**
	 * Only exact model-string matches set flags. For example, "Planet ICA-3350V/5350V" gets RTSP
	 * audio and 640 JPEG but not the pan speed parameter.
	 */
	public CameraPlanetIcaHm230(CameraProviderInterface cam, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cam, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
		_bUsePtzSpeed = cam.getCameraMakeModel().equals(CAMERA_PLANET_ICA_HM230);
		
		String strMakeModel = cam.getCameraMakeModel();
		_bRtspAudio = CAMERA_SAVITMICRO_IP2000HW.equals(strMakeModel) ||
				      CAMERA_AIRLIVE_IP200.equals(strMakeModel)  || 
				      CAMERA_PLANET_ICA_108W.equals(strMakeModel) ||
				      CAMERA_AMTK_AM2231D.equals(strMakeModel) ||
					  CAMERA_PLANET_ICA_3350V.equals(strMakeModel);
		_bJpeg640 = CAMERA_AMTK_AM2231D.equals(strMakeModel) || 
				    CAMERA_AIRLIVE_CU720PIR.equals(strMakeModel) || 
				    CAMERA_PLANET_ICA_3350V.equals(strMakeModel);

	}

	/**
	 * Cleared after a fresh MJPEG connection yields no frame and never set back in this class, so
	 * from then on this instance always uses /image.cgi.
	 */
	boolean _bUseMjpeg = true;
	
	/**
	 * _is and _s are the open MJPEG stream and its socket response, and endMarker is the part
	 * boundary for reading it; a null _is means no open connection.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte endMarker[];
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		if (bitmap == null)
		{
                // Worked cases: with _bJpeg640 and width 800 no postfix is added, while width 480
                // asks for 640x480; without the flag, width 300 asks for 320x240 and width 400
                // adds nothing.
                final String strPostfix; 
                if (_bJpeg640)
                {
	        		if (iScreenWidth > 640) strPostfix = "";
	        		else strPostfix = RESOLUTION_POSTFIX_640;
	        	}
	        	else
                {
	        		if (iScreenWidth > 320) strPostfix = "";
	        		else strPostfix = RESOLUTION_POSTFIX;
	        	}
        		
			if (bIsVisible && _bUseMjpeg) 
			{
				// Captured before connecting, so the fallback below fires only when the connection
				// was opened in this same call, not when a long-lived stream later stops.
				final boolean firstConnection = _is == null;
	
				if (_is == null)
				{
					String strUrl = m_strUrlRoot +  URL_PATH_MJPEG + strPostfix;
					try
					{
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
	                    _is = _s.getInputStream();
	                    List<Header> headers = _s.getResponseHeadersMap();
	                    // The boundary is taken from the response headers, with END_MARKER passed
	                    // along with them.
	                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
					catch(Exception ex)
					{
						// On failure _is stays null, so bitmap stays null and the failure handling
						// below runs.
						Log.d(TAG, "create mjpeg connection failed", ex);
					}
				}
				
				if (_is != null)
				{
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);

					try
					{
						// Read errors are swallowed and leave bitmap null.
						bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					}
					catch(Exception ex) { }
				}
				
				// Closing here makes the next call reconnect. On the retry _bUseMjpeg is false, so
				// the reentered call takes the single-JPEG branch and recurses at most once.
				if (bitmap == null || Thread.currentThread().isInterrupted())
				{
					lostFocus();
					if (firstConnection && !Thread.currentThread().isInterrupted())
					{
						// mjpeg failed on a fresh connection, fall back to single jpeg requests
						_bUseMjpeg = false;
						//reenter
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
			else
			{
				// Closes any stream left open from MJPEG mode, for example when the view is not
				// visible.
				lostFocus();
				
				String strUrl = m_strUrlRoot + URL_PATH_IMAGE + strPostfix;
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Nulls both fields so the next visible getBitmap call opens a new connection.
	 */
	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}	

	
	/**
	 * Only the four listed directions send a request; any other returns false. The reply is not
	 * checked: true is returned as soon as a URL was built.
	 */
	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		boolean bHandled = false;
 
		String strUrl = null;
    	switch(dir)
    	{
			case Left: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left"; break;
			case Right: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right"; break;
			case Up: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up"; break;
			case Down: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down"; break;
			default: break;
		}
		
		if (strUrl != null)
		{
			if (_bUsePtzSpeed)
			{
				strUrl += "&speed=10";
			}
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			bHandled = true;
		}

		return bHandled;
	}
	

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// True sends "/" and false sends "\" for output 1; success means the request returned
		// non-null text.
		String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + (value?"/":"\\");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return text != null;
	}
	
	/**
	 * Built lazily once and shared by all instances: the base labels plus PAN_HORZ. Because the
	 * list is one longer than CameraAxis.g_extraLabels, toArray allocates a new array and the base
	 * array is left unchanged.
	 */
	static ExtraButtons.EXTRA_LABEL g_extraLabels[] = null;
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index)
	{
		if (g_extraLabels == null)
		{
			ArrayList<ExtraButtons.EXTRA_LABEL> list = new ArrayList<ExtraButtons.EXTRA_LABEL>();
		
			for (ExtraButtons.EXTRA_LABEL extra : CameraAxis.g_extraLabels)
			{
				list.add(extra);
			}
			
			list.add(ExtraButtons.EXTRA_LABEL.PAN_HORZ);
			g_extraLabels = list.toArray(CameraAxis.g_extraLabels);
		}
		
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bHandled = false;

		String strUrl = null;
		// For delegated labels strUrl stays null, so the base result is returned as is. For the
		// three own labels, handled means the request returned non-null text.
		switch(extra)
		{
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/config.cgi?action=update&ImageSource.I0.DayNight.IrCutFilter=no"; break;
		case LIGHT_ON: strUrl = m_strUrlRoot + "/config.cgi?action=update&ImageSource.I0.DayNight.IrCutFilter=yes"; break;
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?speed=10&autopan=on"; 
			break;

		default:
			 bHandled = super.extraButtonKeyDown(extra);
			 break;
		}
		
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bHandled = strHtml != null;
		}

		return bHandled;
	}
	
	
	boolean _bRtspAudio = false;
	
	@Override
	public AudioStub createAudio()
	{
		AudioStub stubReturn = null;
		
		// RTSP-audio models play from /h264/media.amp at VGA through AudioPlanetIcaHm230 with
		// video retrieval turned on; other models play single-part audio through AudioAxisSeries.
		// Both record to /audio/toserver.cgi.
		if (_bRtspAudio)
		{
            String strUrlPlayback = m_strUrlRoot +  "/h264/media.amp?resolution=vga";
            String strUrlRecord = m_strUrlRoot +  "/audio/toserver.cgi";
            
            AudioPlanetIcaHm230 audio = new AudioPlanetIcaHm230(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
            stubReturn = audio;

            audio.setRetrieveVideo(true);
		}
		else
		{
            String strUrlPlayback = m_strUrlRoot +  "/audio/fromserver.cgi?httptype=singlepart";
            String strUrlRecord = m_strUrlRoot +  "/audio/toserver.cgi";
			
			stubReturn = new AudioAxisSeries(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		}
		return stubReturn;
	}
}
