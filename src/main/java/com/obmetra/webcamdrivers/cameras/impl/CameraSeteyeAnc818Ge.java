/*
 * Drives a network camera over HTTP: it fetches frames from a long-lived MJPEG stream or as single
 * snapshots, and it sends pan/tilt, preset, patrol and LED commands. getBitmap keeps the stream
 * connection in _s and _is between calls. lostFocus closes and clears both whenever a read fails,
 * the thread is interrupted or the streaming branch is not taken. If the first read on a new
 * stream yields nothing, MJPEG is turned off and the method recurses once to load a snapshot. Each
 * control command counts as successful when the camera returns any response text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraSeteyeAnc818Ge extends CameraInterface.Stub
{
    public static final String CAMERA_SETEYE = "Seteye ANC818GE";
    public static final String CAMERA_TCLINK_ANC818GER = "TCLINK ANC-818GER";
    /**
     * Capability flags handed to every provider created for this camera class.
     */
    static final int CAPABILITIES = 15;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    
    static final String URL_PATH_IMAGE = "/shot.asp";
    static final String URL_PATH_MJPEG = "/getimage?video=1&audio=0";
    /**
     * Starts true and is cleared when the stream cannot be opened or a new connection yields no
     * first frame; nothing in this class sets it back, so later frames come from snapshots.
     */
    boolean m_bUseMjpeg = true;
    /**
     * Open stream connection and its input stream; both are null when no stream is open.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    
    public CameraSeteyeAnc818Ge(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        Bitmap bitmapOut = null;
        
        if (bIsVisible && m_bUseMjpeg && !isOptionSet(32L))
        {
            // Captured before opening so a failure on the very first frame can be told apart from
            // an established stream that later drops.
            final boolean bNewConn = (_s == null);

            if (_s == null)
            {
                String strUrl = m_strUrlRoot + URL_PATH_MJPEG;

                try
                {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                    _is = _s.getInputStream();
                }
                catch (Exception e)
                {
                    Log.d(TAG, "create mjpeg connection failed", e);
                    // _s stays null, so the read block below is skipped and this call returns
                    // null; later calls take the snapshot branch.
                    m_bUseMjpeg = false;
                }
            }

            if (_s != null)
            {
                final int iScaleDown = getScaleState().getScaleDown(bIsVisible);

                try
                {
                    // Reads bytes up to the JPEG end marker and decodes one frame; exceptions are
                    // swallowed and leave bitmapOut null, which the checks below handle.
                    bitmapOut = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, END_MARKER,
                            null, -1/* capBitmapSize */);
                }
                catch (Exception e)
                {
                }

                // Closing here makes the next visible call open a fresh stream instead of reading
                // from a broken one.
                if (bitmapOut == null || Thread.currentThread().isInterrupted())
                {
                    // disconnect
                    lostFocus();
                }

                // Example: a new connection returns null, so lostFocus has already closed it, the
                // flag is cleared, and the recursive call takes the snapshot branch; it recurses
                // only once because m_bUseMjpeg is now false.
                if (bNewConn && bitmapOut == null)
                    // just in case mjpeg not supported here
                {
                    m_bUseMjpeg = false;

                    if (!Thread.currentThread().isInterrupted())
                        bitmapOut = getBitmap(iScreenWidth,iScreenHeight, bIsVisible);
                }
            }
        }
        else
        {
            // Releases any open stream, for instance when the view is hidden, so it is not held
            // open while snapshots are loaded.
            lostFocus();
            
            final String strUrl = m_strUrlRoot + URL_PATH_IMAGE; 
            final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            
            bitmapOut = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }
        
        return bitmapOut;
    }

    @Override
    public void lostFocus()
    {
        // Both fields are nulled so getBitmap treats the next streaming call as a new connection.
        CloseUtils.close(_is);
        _is = null;
        
        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean gotoHomePosition()
    {
        String strHtml;
        
        // Success only means some text came back; the response content is not checked.
        final String strUrl = m_strUrlRoot+"/"+"pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-4&direction=home&end";

        strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

        return (strHtml != null);
    }
    
    @Override
    public boolean gotoPreset(int iPreset)
    {
        String strHtml;
        
        // The preset number is put into the URL as given, with no range check.
        final String strUrl = m_strUrlRoot+"/"+"preset.cgi?Tools.asp&action=ipcam_mv&preset="+iPreset+"&end";

        strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

        return (strHtml != null);
    }

    @Override
    public boolean panKeyDown(final PanDirection pan)
    {
        boolean bOk = false;

        String strUrl = null;
        
        // Vertical moves use speed -1 and horizontal ones -5; any other direction leaves strUrl
        // null, so no request is sent and false is returned.
        switch(pan)
        {
            case Left:
                strUrl = m_strUrlRoot+"/"+"pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-5&direction=left&end";
                break;

            case Right:
                strUrl = m_strUrlRoot+"/"+"pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-5&direction=right&end";
                break;

            case Up:
                strUrl = m_strUrlRoot+"/"+"pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-1&direction=up&end";
                break;

            case Down:
                strUrl = m_strUrlRoot+"/"+"pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-1&direction=down&end";
                break;
                
                
            default:
                break;
        }
        
        if (strUrl != null)
        {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
            
            bOk = (strHtml != null);
        }

        return bOk;
    }// end panKeyDown
    
    /**
     * JPEG end-of-image bytes that mark where each frame ends in the MJPEG stream.
     */
    final static byte[] END_MARKER = { (byte) 0xFF, (byte) 0xD9 };


    /**
     * Array order sets the label returned for each button index.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
        ExtraButtons.EXTRA_LABEL.PAN_HORZ, 
        ExtraButtons.EXTRA_LABEL.PATROL, 
        ExtraButtons.EXTRA_LABEL.STOP, 
        ExtraButtons.EXTRA_LABEL.DAY_MODE,
        ExtraButtons.EXTRA_LABEL.NIGHT_MODE
    };
    
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }// end getExtraButtonLabel

    
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
    {
        boolean bOk = false;

        String strUrl = null;
        String strPost = null;
        
        // Only the day and night modes set a POST body; the pan, patrol and stop commands are sent
        // as plain requests.
        switch(extra)
        {
            case DAY_MODE:
            case NIGHT_MODE:
                strUrl = m_strUrlRoot+"/"+"apply.cgi-webcam";
                // led off for day mode, on for night mode
                strPost = "led=" + ((extra == ExtraButtons.EXTRA_LABEL.DAY_MODE) ? 0:1);
                break;
                
                
            case PAN_HORZ:
                strUrl = m_strUrlRoot+"/"+"pantilt.cgi?Tools.asp&action=ipcam_mv&direction=pan&end";
                break;
                
            case PATROL:
                strUrl = m_strUrlRoot+"/"+"pantilt.cgi?Tools.asp&action=ipcam_mv&direction=patrol&end";
                break;
            
            case STOP:
                strUrl = m_strUrlRoot+"/"+"pantilt.cgi?Tools.asp&action=ipcam_mv&direction=stop&end";
                break;

                
            // Labels not in g_extraLabels send nothing and report false.
            default:
                break;
        }
        
        if (strUrl != null)
        {
            String strHtml;
            
            // strPost is non-null only for DAY_MODE and NIGHT_MODE, giving a body of led=0 or
            // led=1.
            if (strPost != null)
            {
                strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), null,
                    15000, strPost);
                bOk = (strHtml != null);
            }
            else
            {
                strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
                bOk = (strHtml != null);
            }
        }

        return bOk;
    }// end extraButtonKeyDown
}
