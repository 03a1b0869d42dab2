/*
 * Drives a family of pan-tilt-zoom network cameras on top of the DCS-5610 driver it extends.
 * getBitmap first returns any frame from the audio ffmpeg path. Otherwise, while the view is
 * visible, it keeps one MJPEG stream open across calls in _is and _s and reads one frame per call.
 * It falls back to single JPEG snapshots when that stream cannot be opened or yields nothing.
 * lostFocus closes the shared stream so the next visible call reconnects. Home, preset, pan, zoom
 * and extra-button actions each build one CGI URL and send it with a fixed timeout, ignoring the
 * reply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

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

public class CameraVivotekPz71x1 extends CameraDlinkDcs5610
{
	public static final String CAMERA_VIVOTEK_PZ71X1 = "Vivotek PZ-71x1";
	public static final String CAMERA_VIVOTEK_PZ7122 = "Vivotek PZ-7122";
	public static final String CAMERA_VIVOTEK_PZ81XX = "Vivotek PZ-81xx";
	public static final String CAMERA_VIVOTEK_SD7313 = "Vivotek SD-7313";
	public static final String CAMERA_VIVOTEK_PT8133 = "Vivotek PT8133";
	public static final String CAMERA_TOSHIBA_IK_WR14A = "Toshiba IK-WR14A";
	public static final String LEVEL1_FCS1040 = "LevelOne FCS-1040";
	
	/**
	 * %1$s takes the stream suffix, which is empty for stream 1; stream 2 gives /video2.mjpg.
	 */
	static final String URL_PATH_MJPEG = "/video%1$s.mjpg";
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
	    // Holds a single entry, pairing the IP8362 model with the PT8133 model string.
	    return(new CameraProviderInterface.CompatibleMakeModel[]
           {
		       new CameraProviderInterface.CompatibleMakeModel("Vivotek", "Vivotek IP8362", CAMERA_VIVOTEK_PT8133),
           });
	}

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            // Every provider gets the same fixed CAPABILITIES flags, whatever make and model it is
            // given.
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return("Enter stream number in the Ch.# field. RTSP required for audio. Lower resolution/fps if audio stutters.");
        }

        @Override
        public boolean isDvr()
        {
            return(false);
        }

        @Override
        public int getPortOverrideCount()
        {
            return(1);
        }

        @Override
        public String getPortOverrideName(int iIndex)
        {
            return("RTSP");
        }       
    }

    /**
     * Starts true and is set false once an MJPEG connection fails or a fresh one yields no frame;
     * nothing in this class sets it back, so later calls stay on snapshots.
     */
    boolean m_bUseMjpeg = true;
    /**
     * _is and _s are the open MJPEG stream and its socket response, kept between getBitmap calls;
     * both are null whenever no stream is open.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    
    static final int CAPABILITIES = 4895;

    public CameraVivotekPz71x1(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        // A frame from the audio ffmpeg path takes precedence over both video paths.
        Bitmap bitmap = getLastFrameFromAudioFfmpeg();
        if (bitmap != null)
            return(bitmap);
        
        // option 32 disables sending the resolution in the image url
        if (_bUseResolutionPostfix == null)
            _bUseResolutionPostfix = !isOptionSet(32L);
        
        // MJPEG is used only while visible and still enabled; otherwise each call fetches one
        // snapshot.
        if (bIsVisible && m_bUseMjpeg)
        {
            boolean bNewConn = false;
            if (_is == null)
            {
                bNewConn = true;
                // A channel that does not parse counts as 1, and stream 1 gets no suffix: channel
                // "3" gives /video3.mjpg, channel "" gives /video.mjpg.
                int iCamInstance = StringUtils.toint(getCamInstance(), 1);
                String strInstance = iCamInstance == 1 ? "" : (""+iCamInstance);
                String strPart = String.format(URL_PATH_MJPEG, strInstance);
                strPart += _bUseResolutionPostfix ? RESOLUTION_POSTFIX : "";
                // The postfix is appended before the second format, which fills width then height:
                // stream 1 at 640x480 gives /video.mjpg?resolution=640x480.
                String strUrl = m_strUrlRoot + String.format(strPart, iScreenWidth, iScreenHeight);
                
                try
                {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                    _is = _s.getInputStream();
                    
                    List<Header> headers = _s.getResponseHeadersMap();
                    // The frame end marker comes from the response headers, with END_MARKER as the
                    // default, and is kept for every frame read on this connection.
                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                }
                catch(Exception e)
                {
                    Log.d(TAG, "create mjpeg connection failed", e);
                    // Disables MJPEG for later calls; if no stream was obtained, this call returns
                    // null and the next one takes the snapshot branch.
                    m_bUseMjpeg = false;
                }
            }
            
            if (_is != null)                    
            {
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                try
                {
                    // Read failures are swallowed and leave bitmap null, which the check below
                    // handles.
                    bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                }
                catch(Exception e)
                {
                }
                
                // A missing frame or an interrupt closes the stream, so the next visible call
                // opens a new connection.
                if (bitmap == null || Thread.currentThread().isInterrupted())
                    lostFocus();
                
                // a fresh mjpeg connection that yields nothing falls back to single jpeg images
                if (bNewConn && bitmap == null)
                {
                    // With MJPEG now off, the recursive call takes the snapshot branch, so it
                    // recurses at most one level.
                    m_bUseMjpeg = false;
                    if (!Thread.currentThread().isInterrupted())
                        bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                }
            }
        }
        else
        {
            // Closes any stream left open by an earlier visible call before fetching a snapshot.
            lostFocus();
            String strPart = URL_PATH_IMAGE;
            strPart += _bUseResolutionPostfix ? RESOLUTION_POSTFIX : "";
            // With the postfix, 320x240 gives /cgi-bin/viewer/video.jpg?resolution=320x240;
            // without it, the path holds no format specifiers and passes through unchanged.
            String strUrl = m_strUrlRoot + String.format(strPart, iScreenWidth, iScreenHeight);
            
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }
        
        return(bitmap);
    }

    @Override
    public void lostFocus()
    {
        CloseUtils.close(_is);
        // Nulling each field right after closing it is what makes getBitmap treat the stream as
        // absent and reconnect.
        _is = null;
        
        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean gotoHomePosition()
    {
        String strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=home";
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        // The reply is not examined, so success is reported regardless of the camera's answer.
        return(true);
    }
    
    @Override
    public boolean gotoPreset(int iPreset)
    {
        // Presets are numbered from 1 into a 20-entry cache: preset 1 uses slot 0, and a number
        // outside 1 to 20 throws ArrayIndexOutOfBoundsException.
        String strPresetName = _presetNames[iPreset - 1];
        if (strPresetName == null)
        {
            // The name is fetched from the camera only when not cached; a null result is stored as
            // null, so the lookup is tried again on the next recall.
            strPresetName = _presetNames[iPreset - 1] = 
                    CameraUtils.getPresetName(m_strUrlRoot, getUsername(), getPassword(), 
                            CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET, iPreset);
        }
        
        if (strPresetName == null)
            strPresetName = Integer.toString(iPreset);
        
        String strEncodedName = Uri.encode(strPresetName);
        // The encoded name is sent both as presetname and as the recall value.
        String strUrl = m_strUrlRoot + "/cgi-bin/camctrl/recall.cgi?presetname=" + strEncodedName + "&recall=" + strEncodedName;
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return(true);
    }
    
    @Override
    public boolean panKeyDown(PanDirection pan)
    {
        boolean bResult = false;
        String strUrl = null;
        // Directions other than the four listed leave the URL null, and the method returns false
        // without a request.
        switch(pan)
        {
            case Left:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=left";
                break;

            case Right:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=right";
                break;

            case Up:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=up";
                break;

            case Down:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=down";
                break;
        }
        
        if (strUrl != null)
        {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bResult = true;
        }
        
        return(bResult);
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir)
    {
        boolean bResult = false;
        String strUrl = null;
        // Zoom values other than IN and OUT send nothing and return false.
        switch(dir)
        {
            case IN:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?zoom=tele";
                break;

            case OUT:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?zoom=wide";
                break;
        }
        
        if (strUrl != null)
        {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bResult = true;
        }
        
        return(bResult);
    }

    /**
     * Top-level extra buttons; PATROL_OPTIONS and LIGHT_OPTIONS open the submenus returned by
     * getExtraButtonList.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] 
            { 
                ExtraButtons.EXTRA_LABEL.FOCUS_DECR, 
                ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
                ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
                ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
                ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
            };

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] 
            { 
                ExtraButtons.EXTRA_LABEL.PAN_HORZ, 
                ExtraButtons.EXTRA_LABEL.PATROL, 
                ExtraButtons.EXTRA_LABEL.STOP,
            };

    @Override
    public com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
    {
        return(com.obmetra.webcamdrivers.cameras.ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex));
    }

    @Override
    public com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
    {
        ExtraButtons.EXTRA_LABEL[] result = null;
        // Labels are matched by their display string, and any other label yields null, meaning no
        // submenu.
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
            result = g_extraLabelsPatrol;
        else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
            result = ExtraButtons.g_extraLabelsLight;
        
        return(result);
    }

    @Override
    public boolean extraButtonKeyDown(com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL extra)
    {
        boolean bResult = false;
        String strUrl = null;
        switch(extra)
        {
            case FOCUS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?focus=near";
                break;

            case AUTO_FOCUS:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?focus=auto";
                break;

            case FOCUS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?focus=far";
                break;

            case LIGHT_OFF:
            case LIGHT_ON:
                // Both light buttons share one URL and differ only in the turn value.
                boolean bOn = extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON;
                strUrl = m_strUrlRoot + "/cgi-bin/wled/setwled.cgi?turn=" + (bOn ? "on" : "off");
                break;

            case PAN_HORZ:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?auto=pan";
                break;

            case PATROL:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?auto=patrol";
                break;

            case STOP:
                strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?auto=stop";
                break;
        }
        
        if (strUrl != null)
        {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bResult = true;
        }
        
        return(bResult);
    }
	
	/**
	 * Null until the first getBitmap call, which caches whether option 32 is clear.
	 */
	Boolean _bUseResolutionPostfix = null;
	/**
	 * Replaced on each new MJPEG connection and passed to every frame read.
	 */
	byte[] endMarker;
    /**
     * Formatted with width as argument 1 and height as argument 2.
     */
    static final String RESOLUTION_POSTFIX = "?resolution=%1$dx%2$d";
    /**
     * Preset names cached by preset number minus one; a null slot is looked up again on demand.
     */
    String[] _presetNames = new String[20];
}
