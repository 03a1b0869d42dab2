/*
 * Drives Axis network cameras through their HTTP CGI interface. When the RTSP make/model is
 * chosen, visible frames and audio come from the CameraStubRtsp path instead. Hidden views fetch
 * single JPEGs, while visible views read frames from an MJPEG stream that stays open between
 * calls. getBitmap tries resolution types until one yields an image, then reuses that type. The
 * open stream, its socket and its end marker are shared between getBitmapInternal and lostFocus,
 * and a new stream is opened only after lostFocus has cleared them. Each pan, zoom, preset, focus,
 * iris, backlight, trigger, relay and clip action sends one authenticated GET.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraAxis extends CameraStubRtsp
{
	public static final String CAMERA_AXIS_IP_CAM="Axis IP Camera";
	public static final String CAMERA_AXIS_WEB_CAM="Axis Web Cam";
	public static final String CAMERA_AXIS_RTSP_CAM="Axis RTSP Camera";
	
	/**
	 * Default capability mask given to the provider; the three-argument provider constructor
	 * replaces it.
	 */
	static final int CAPABILITIES=54031;
	
	/**
	 * Every entry maps to CAMERA_AXIS_IP_CAM, so these models use the HTTP frame and audio path,
	 * because _bUseRtsp is set only for CAMERA_AXIS_RTSP_CAM.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("Axis","Axis P1346",CAMERA_AXIS_IP_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Axis","Axis P3314",CAMERA_AXIS_IP_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Axis","Axis P3344",CAMERA_AXIS_IP_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Axis","Axis 212",CAMERA_AXIS_IP_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Axis","Axis P3344",CAMERA_AXIS_IP_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Axis","Axis M3106",CAMERA_AXIS_IP_CAM),
				};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strCategory)
		{
			super(strMake,strCategory,CAPABILITIES);
		}
		public CameraProvider(String strMake, String strCategory, int iCapabilitiesOverride)
		{
			super(strMake,strCategory,iCapabilitiesOverride);
		}
		public String getComment()
		{
			return
					"For audio, select the g726 32kbps audio codec in camera's settings " +
					"and password type to 'encrypted and unencrypted'.";
		}
	}
	
	static final String URL_PATH_IMAGE="/axis-cgi/jpg/image.cgi";
	static final String URL_PATH_MJPEG="/axis-cgi/mjpg/video.cgi";

	public CameraAxis(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cp,strUrlRoot, strUsername, strPassword);
		
		// Type 6 later replaces these initial values with (1,2) while building its URL.
		getScaleState().setInitialScaleDown(1,1);
	
		String strMakeModel=cp.getCameraMakeModel();
		// Only the RTSP make/model turns this on. Any other value keeps JPEG/MJPEG frames and
		// AudioAxisSeries audio.
		_bUseRtsp=CAMERA_AXIS_RTSP_CAM.equals(strMakeModel);
	}
	
	/**
	 * -1 means no working resolution type is known yet, which makes getBitmap try types 0 to 6.
	 * Each frame that arrives stores its type here.
	 */
	int _iResolutionType=-1;
	
	public void setBitOptions(long lBitOptions)
	{
		super.setBitOptions(lBitOptions);
		
		// Option bit 32 pins the type to 6, which requests the camera's own resolution with no
		// resolution parameter, so getBitmap never tries other types.
		if (isOptionSet(32L))
			_iResolutionType=6;
	}
	
	boolean _bUseRtsp;
	
	protected String getRtspUrl(int win_width,int win_height,boolean bIsVisible)
	{
		// The window size and visibility are not used; the address is always the root plus
		// media.amp, with the credentials passed to convertHttpUrlToRtsp.
		String url=m_strUrlRoot+"/axis-media/media.amp";
		String rtsp_url=CameraStubRtsp.convertHttpUrlToRtsp(url,getUsername(),getPassword(),false,true);
		return rtsp_url;
	}

	static final String RESOLUTION_PARAM="resolution=%1$dx%2$d";
	
	// returns null when the window is too small for the requested resolution type
	String getJpegMjpegUrl(String strPath, int iType, int in_win_width,int in_win_height,boolean bIsVisible)
	{
		String url=null;
		
		// Types 1 to 3 check only the window width, and 4 and 5 have no check. Any other value,
		// including 0, asks for the window's own size with DATE_CLOCK_PARAM at 3 fps. For a
		// 1024x768 window, type 1 returns null and type 3 gives root +
		// /axis-cgi/jpg/image.cgi?resolution=800x600. Type 0 gives the path plus
		// ?date=1&clock=1&resolution=1024x768&fps=3.
		switch (iType)
		{
		case 1:					
			if (in_win_width>=1280)
			{
				String param=String.format(RESOLUTION_PARAM,1280,720);
				url=String.format("%1$s?%2$s",strPath,param);
			}
			else
				return null;
			break;
		case 2:					
			if (in_win_width>=1280)
			{
				String param=String.format(RESOLUTION_PARAM,1280,1024);
				url=String.format("%1$s?%2$s",strPath,param);
			}
			else
				return null;
			break;
		case 3:					
			if (in_win_width>=800)
			{
				String param=String.format(RESOLUTION_PARAM,800,600);
				url=String.format("%1$s?%2$s",strPath,param);
			}
			else
				return null;
			break;
		case 6:
			// camera default resolution, scaled down
			getScaleState().setInitialScaleDown(1,2);
			url=strPath;
			break;
		case 4:					
			{
				String param=String.format(RESOLUTION_PARAM,640,360);
				url=String.format("%1$s?%2$s",strPath,param);
			}
			break;			
		case 5:					
			{
				String param=String.format(RESOLUTION_PARAM,640,480);
				url=String.format("%1$s?%2$s",strPath,param);
			}
			break;			
		default:
			{
				String param=String.format(RESOLUTION_PARAM,in_win_width,in_win_height);
				param=String.format("%1$s&%2$s&fps=3",DATE_CLOCK_PARAM,param);
				url=String.format("%1$s?%2$s",strPath,param);
			}
		}
		url=m_strUrlRoot+url;
		return url;
	}
	
	/**
	 * Used only by the default branch above; a static final constant may be declared after its use
	 * in the class.
	 */
	static final String DATE_CLOCK_PARAM="date=1&clock=1";
	
	/**
	 * State of the open MJPEG connection, set when the visible path connects and cleared by
	 * lostFocus; a non-null _is marks the stream as open.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame boundary that CameraUtils derives from the response headers and END_MARKER, reused for
	 * every frame read from _is.
	 */
	byte[] endMarker;
	
	public Bitmap getBitmapInternal(int iType, int win_width,int win_height,boolean bIsVisible)
	{
		Bitmap ret=null;

		// background uses single jpeg images, foreground uses the mjpeg stream
		if (!bIsVisible)
		{	
			lostFocus();		// close any open mjpeg stream
			
			String strPath=URL_PATH_IMAGE;
			String url=getJpegMjpegUrl(strPath,iType,win_width,win_height,bIsVisible);
			if (url==null)
				return null;
			
			// Read after getJpegMjpegUrl so that a type-6 change to the scale state applies to
			// this request.
			int iScaleDown=getScaleState().getScaleDown(bIsVisible);
			ret=WebCamUtils.loadWebCamBitmapManual(url,getUsername(),getPassword(),iScaleDown);
		}
		else
		{
			// The stream is connected only once. Later visible calls keep reading from it whatever
			// iType is passed, until lostFocus clears it.
			if (_is==null)
			{
				String strPath=URL_PATH_MJPEG;
				String url=getJpegMjpegUrl(strPath,iType,win_width,win_height,bIsVisible);
				if (url==null)
					return null;
		
				try
				{
					_s=WebCamUtils.createSocketResponse(url,getUsername(),getPassword(),null,WebCamUtils.READ_TIMEOUT,null,true);
					_is=_s.getInputStream();
					List<Header> headers=_s.getResponseHeadersMap();
					endMarker=CameraUtils.getEndMarkerFromHeaders(headers,END_MARKER);
				}
				catch (Exception e)
				{
					// If the connection itself fails, _is stays null, so this call returns null
					// and the next visible call tries to connect again.
					Log.d(TAG,"create mjpeg connection failed",e);
				}
			}

			if (_is!=null)
			{
				int iScaleDown=getScaleState().getScaleDown(bIsVisible);

				try
				{
					ret=WebCamUtils.readBitmapFromInputStreamMjpeg(
							_is,
							false,
							iScaleDown,
							endMarker,
							null,
							0);
				}
				catch (Exception e)
				{
				}
				
				// A failed read or an interrupted thread drops the connection, so the next visible
				// call opens a fresh one.
				if (ret==null || Thread.currentThread().isInterrupted())
					lostFocus();
			}
		}
		
		// Only a frame that actually arrived fixes the resolution type; failures leave the stored
		// type as it was.
		if (ret!=null)
			_iResolutionType=iType;
		return ret;
	}
	
	public Bitmap getBitmap(int iWinWidth, int iWinHeight, boolean bIsVisible)
	{
		Bitmap ret=null;
		// The RTSP path needs a visible view, the RTSP make/model and the native library together;
		// otherwise even the RTSP model uses the HTTP path.
		if (bIsVisible && _bUseRtsp && isNativeLoaded())
			ret=super.getBitmap(iWinWidth,iWinHeight,bIsVisible);
		else
		{
			if (_iResolutionType==-1)
			{
				// Types are tried in the order 0 (window size), then 1 to 6, stopping early if
				// WebCamUtils reports the thread cancelled. In a 1024x768 window, types 1 and 2
				// return null without any request.
				int i=0;
				
				// try each resolution type until one returns an image
				while (i<=6 && ret==null && !WebCamUtils.isThreadCancelled())
				{
					ret=getBitmapInternal(i,iWinWidth,iWinHeight,bIsVisible);
					i++;
				}	
			}
			else
			{
				ret=getBitmapInternal(_iResolutionType,iWinWidth,iWinHeight,bIsVisible);
			}
		}
		return ret;
	}

    public void lostFocus()
    {
    	// getBitmapInternal connects only while _is is null, so this must run before a new stream
    	// can be opened; the superclass then does its own cleanup.
    	CloseUtils.close(_is);
		_is=null;
		
		WebCamUtils.close(_s);
		_s=null;
		
		super.lostFocus();
    }
    
    public void discard()
    {
    	// The sound labels are shared EXTRA_LABEL enum constants whose descriptions were
    	// overridden with clip names. The overrides are cleared here so they do not stay on those
    	// constants after this camera is discarded.
    	if (_soundLabels!=null)
    	{
    		for (ExtraButtons.EXTRA_LABEL label : _soundLabels)
    			label.setDescriptionOverride(null);
    		_soundLabels=null;
    		
    		_soundIds=null;
    	}
    	
    	super.discard();
    }
    
	public boolean gotoHomePosition()
	{
		// The response and any failure are ignored, and true is returned after the request with
		// its 15-second timeout; gotoPreset and setPreset behave the same way.
		String url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?move=home";
		WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
		return true;
	}
	
	public boolean gotoPreset(int iPreset)
	{
		// The same iPreset number is sent to ptz.cgi here and to ptzconfig.cgi by setPreset.
		String url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?gotoserverpresetno="+iPreset;
		WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
		return true;
	}
	
	public boolean setPreset(int iPreset)
	{
		String url=m_strUrlRoot+"/axis-cgi/com/ptzconfig.cgi?setserverpresetno="+iPreset;
		WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
		return true;
	}
	
	public boolean panKeyDown(PanDirection control)
	{
		boolean ret=false;
		String url=null;
		// A direction without a case here leaves url null, so no request is sent and false is
		// returned.
		switch (control)
		{
			case Left:  url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?move=left";  break;
			case Right: url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?move=right"; break;
			case Up:    url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?move=up";    break;
			case Down:  url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?move=down";  break;
		}

		if (url!=null)
		{
			WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
			ret=true;
		}
		
		return ret;
	}
	
	public boolean zoomKeyDown(CameraInterface.ZOOM control)
	{
		boolean ret=false;
		String url=null;
		switch (control)
		{
			// Relative zoom steps of 1000 in either direction; any other ZOOM value returns false
			// without a request.
			case IN:   url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?rzoom=1000"; break;
			case OUT:  url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?rzoom=-1000"; break;
		}
		
		if (url!=null)
		{
			WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
			ret=true;
		}
		
		return ret;
	}
	
	public boolean setRelay(int iRelay, boolean value)
	{
		// value true sends action=1:/ and false sends action=1:\ (escaped in the Java literal).
		// Success requires status code 200 exactly.
		String url=m_strUrlRoot+"/axis-cgi/io/output.cgi?action=1:"+(value?"/":"\\");
		return WebCamUtils.getStatusCode(url,getUsername(),getPassword())==200;
	}
	
	public void recordAudioInitialize(AudioStub audioStub)
	{
	    String url=m_strUrlRoot+"/axis-cgi/audio/transmit.cgi";
	    // Stores the recorder in the inherited _recordPart, using the same transmit URL that
	    // createAudio passes for recording.
	    _recordPart=new AudioAxisSeries.RecordPart(url,getUsername(),getPassword(),audioStub);
	}
	
	public AudioStub createAudio()
	{
		AudioStub audio=null;
		
		String urlRecord=m_strUrlRoot+"/axis-cgi/audio/transmit.cgi";
	
		// The RTSP model takes the inherited audio. Otherwise playback reads receive.cgi as a
		// single-part stream and recording uses transmit.cgi.
		if (_bUseRtsp)
	        audio=super.createAudio(); 
		else
		{
			String urlPlayback=m_strUrlRoot+"/axis-cgi/audio/receive.cgi?httptype=singlepart";
		    audio=new AudioAxisSeries(urlPlayback,urlRecord,getUsername(),getPassword());
		}
	    
	    return audio;
	}
	
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// True because hidden views fetch single JPEGs while visible views read the MJPEG stream
		// or RTSP.
		return true;
	}
	
	//
	///////////////////////////////////////////////////////////////////////////////

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels={
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS,
		ExtraButtons.EXTRA_LABEL.SOUND_OPTIONS,
	};

    /**
     * Sub-list returned by getExtraButtonList for TRIGGER_OPTIONS; extraButtonKeyDown maps both
     * entries to virtual input 6.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsTrigger={
        ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
        ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
    };
    
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iId)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,iId);
	}

	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label)
	{
		ExtraButtons.EXTRA_LABEL[] extra_list=null;
		// Each options label opens its own sub-list. SOUND_OPTIONS fetches the camera's view page
		// on first use. Any other label, or a sound fetch that found no clips, yields null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label))
			extra_list=ExtraButtons.g_extraLabelsLight;
		else if (ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(label))
		    extra_list=g_extraLabelsTrigger;
        else if (ExtraButtons.EXTRA_LABEL.SOUND_OPTIONS.getLabel().equals(label))
            extra_list=getSoundLabels();
		
		return extra_list;
	}
	
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		boolean ret=false;
		String url=null;
		switch (label)
		{
		case FOCUS_DECR:
			url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?camera=1&rfocus=-2500";
			break;
		case FOCUS_INCR:
			url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?camera=1&rfocus=2500";
			break;
		case AUTO_FOCUS:
			url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?camera=1&autofocus=on";
			break;
		case IRIS_DECR:
			url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?camera=1&riris=-250";
			break;
		case IRIS_INCR:
			url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?camera=1&riris=250";
			break;
		case AUTO_IRIS:
			url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?camera=1&autoiris=on";
			break;
		case LIGHT_ON:	
			url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?backlight=on";
			break;
		case LIGHT_OFF:
			url=m_strUrlRoot+"/axis-cgi/com/ptz.cgi?backlight=off";
			break;
        case TRIGGER_OFF:
            url=m_strUrlRoot+"/axis-cgi/io/virtualinput.cgi?action=6:\\";
            break;
        case TRIGGER_ON:
            url=m_strUrlRoot+"/axis-cgi/io/virtualinput.cgi?action=6:/";
            break;
        case SOUND1:
        case SOUND2:
        case SOUND3:
        case SOUND4:
        case SOUND5:
        case SOUND6:
        case SOUND7:
        case SOUND8:
        case SOUND9:
            {
                // Example: a label whose text after its first character reads 3 gives index 2, and
                // so the clip id stored at _soundIds[2]. Text that is not a number falls back to
                // 1, index 0.
                String strLabel=label.getLabel();
                int iSoundIndex=StringUtils.toint(strLabel.substring(1),1)-1;      // skip the first character, then make zero-based
                // Null when the sound list has not been loaded or is shorter than the index, which
                // makes this method return false without a request.
                url=getSoundUrl(iSoundIndex);
            }
        	break;
		}
		
		if (url!=null)
		{
			WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
			ret=true;
		}
		
		return ret;
	}
	
    /**
     * Parallel arrays built by getSoundLabels. _soundLabels[m] is a SOUND constant described with
     * a clip name, and _soundIds[m] is that clip's id for playclip.cgi.
     */
    ExtraButtons.EXTRA_LABEL[] _soundLabels;
    int[] _soundIds;
    
    // reads the media clip names from the camera's view page
    ExtraButtons.EXTRA_LABEL[] getSoundLabels()
    {
        // Only a successful parse is cached. If the page cannot be loaded or yields no clips,
        // _soundLabels stays null and the next call fetches the page again.
        if (_soundLabels==null)
        {
            String url=m_strUrlRoot+"/view/view.shtml";
            String html=WebCamUtils.loadWebCamTextManual(url,getUsername(),getPassword(),15000);
            if (html!=null)
            {
                int i,j,k,m;
                
                i=StringUtils.indexOf(html,"root_MediaClip_MaxGroups",0,true);
                // The page is parsed only if the MaxGroups key is found past its very first
                // character.
                if (i>0)
                {
                    HashMap<Integer,String> map_sounds=new HashMap<Integer,String>();

                    while (true)
                    {
                        i=StringUtils.indexOf(html,"root_MediaClip_M",i,true);
                        if (i>=0)
                        {
                            // The clip id is the text from the position the search returns up to
                            // the next underscore; text that is not a number gives a null key.
                            j=html.indexOf("_",i);
                            String strId=html.substring(i,j);
                            Integer iId=StringUtils.toInteger(strId,null);
                            
                            // The clip name runs from the position the =" search returns up to the
                            // next quote. If the id text is 3 and the quoted value Bell, the map
                            // gets 3 to Bell and that button later requests playclip.cgi?clip=3.
                            i=StringUtils.indexOf(html,"=\"",j,true);
                            k=html.indexOf("\"",i);
                            String strName=html.substring(i,k);
                            map_sounds.put(iId,strName);

                            // Resuming at the _Type key after this value moves past the current
                            // entry before the next search.
                            i=html.indexOf("_Type",k);
                            
                            // Parsing stops once 10 clips are collected or no further match is
                            // found; either way control falls through to build the arrays and
                            // break out.
                            if (map_sounds.size()<8+2)
                                continue;
                        }
                        
                        if (map_sounds.size()>0)
                        {
                            ExtraButtons.EXTRA_LABEL[] extras=ExtraButtons.g_extraLabelsSounds;

                            _soundLabels=new ExtraButtons.EXTRA_LABEL[map_sounds.size()];
                            _soundIds=new int[map_sounds.size()];
                            m=0;
                            // HashMap iteration order, not page order, decides which SOUND button
                            // gets which clip; filling both arrays at index m keeps each name
                            // paired with its id.
                            for (Map.Entry<Integer,String> pair : map_sounds.entrySet())
                            {
                                _soundLabels[m]=extras[m];
                                _soundLabels[m].setDescriptionOverride(pair.getValue());
                                _soundIds[m]=pair.getKey();
                                m++;
                            }
                        }
                        break;
                    }
                }   
            }
        }
        return _soundLabels;
    }
    
    String getSoundUrl(int i)
    {
        String url=null;
        // Index i is a position in _soundLabels, not a clip id.
        if (_soundIds!=null && i<_soundIds.length)
        {
            int iId=_soundIds[i];
            url=m_strUrlRoot+"/axis-cgi/playclip.cgi?clip="+iId;
        }
        return url;
    }
}
