/*
 * Drives a networked video server over HTTP CGI URLs built from m_strUrlRoot and getCamInstance().
 * getBitmap prefers one long-lived MJPEG stream, held in inputStream and response, opened on the
 * first visible call and closed by lostFocus; if opening fails or a fresh stream yields no frame,
 * it switches to fetching single JPEG images for the rest of the object's life. Pan, zoom, preset,
 * relay, focus and patrol actions each send one ptz.cgi or param.cgi request and report success
 * when the text reply is non-null. Brightness, contrast and saturation are read once by
 * updateCustomState, then stepped by 10 within 10 to 90 and written back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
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

public class CameraAlinkingSx071VideoServer extends CameraInterface.Stub {
    /**
     * Registers this driver class with its category, model and the shared CAPABILITIES value, so
     * every provider of this class reports the same capabilities.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
    public final static String CAMERA_S2071_4071 = "Alinking S2071/4071 Video Server";
    final static int CAPABILITIES = 799;
    /**
     * The %1$s placeholder receives getCamInstance(), so one server can serve several camera
     * inputs from the same root URL.
     */
    final static String URL_PATH_IMAGE = "/image.cgi?camera=%1$s";
    final static String URL_PATH_MJPEG = "/image.cgi?type=motion&camera=%1$s";
    /**
     * Fallback marker handed to CameraUtils.getEndMarkerFromHeaders along with the response
     * headers of a new stream.
     */
    final static byte[] END_MARKER = "--mj".getBytes();
    /**
     * Stream state: a non-null inputStream means an open MJPEG connection, and lostFocus clears it
     * together with response.
     */
    InputStream inputStream;
    WebCamUtils.CreateSocketResponse response;
    byte[] endMarker;
    /**
     * Set only in the constructor; once cleared after a stream failure, nothing in this class sets
     * it again.
     */
    boolean m_bUseMjpeg;
    /**
     * -1 marks values not yet read from the server; updateCustomState tests only the contrast
     * field to decide whether to load all three.
     */
    int m_iContrast = -1;
    int m_iBrightness = -1;
    int m_iSaturation = -1;
    
    public CameraAlinkingSx071VideoServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(2, 2);
        m_bUseMjpeg = true;
    }
    
    @Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap tmp = null;
        if (bIsVisible && m_bUseMjpeg) {
            boolean bNewConn = false;
            // The stream is opened lazily, so bNewConn records whether this call opened it, which
            // decides the fallback below.
            if (inputStream == null) {
                bNewConn = true; 
                String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
                try {
                    response = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                    inputStream = response.getInputStream();
                    List<Header> headers = response.getResponseHeadersMap();
                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                } catch (Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                    // If the request itself failed, inputStream stays null, so this call returns
                    // null and later calls take the single-image branch.
                    m_bUseMjpeg = false;    
                }
            }
            if (inputStream != null) {
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    
                try {
                    // Reads the next frame from the open stream, delimited by endMarker and
                    // downscaled by iScaleDown.
                    tmp = WebCamUtils.readBitmapFromInputStreamMjpeg(inputStream, false, iScaleDown, endMarker, null, 0);
                } catch (Exception e) { Log.d(TAG, "read mjpeg frame failed", e); }
                // Dropping the connection on a missing frame or an interrupt makes the next call
                // open a fresh stream instead of reading a broken one.
                if (tmp == null || Thread.currentThread().isInterrupted()) {
                    lostFocus();
                }
                // a fresh mjpeg connection that yields no frame falls back to single images
                if (bNewConn && tmp == null) {
                    m_bUseMjpeg = false;
                    if (!Thread.currentThread().isInterrupted()) {
                        // The recursion goes only one level deep: m_bUseMjpeg is now false, so the
                        // nested call takes the single-image branch.
                        tmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                    }
                }
            }
        }
        else {
            // Closes any stream left open from visible MJPEG mode before a single-image request,
            // such as when bIsVisible turns false.
            lostFocus();
            
            String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            tmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
    
        }
        
        return tmp;
    }

    @Override
    public void lostFocus() {
        // Both the stream and the response are closed and nulled, so the null check in getBitmap
        // reopens a connection next time.
        CloseUtils.close(this.inputStream);
        this.inputStream = null;
        WebCamUtils.close(response);
        this.response = null;
    }

    @Override public boolean gotoHomePosition() {
        boolean bRet = false;
        String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=home";

        // Success means only that some text came back within the 15000 timeout; the reply body is
        // not inspected.
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        if (strHtml != null) {
            bRet = true;
        }
        return bRet;
    }

    @Override public boolean gotoPreset(int iPreset) {
        boolean bRet = false;
        // Presets arrive numbered from 1 but the server numbers them from 0, so iPreset 3 sends
        // gotoserverpresetno=2.
        String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&gotoserverpresetno=" + (iPreset - 1);

        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        if (strHtml != null) {
            bRet = true;
        }
        return bRet;
    }
    
    @Override public boolean panKeyDown(PanDirection pan) {
        boolean bRet = false;
        
        String strUrl = null;
        // Any direction without a case leaves strUrl null, so no request is sent and false is
        // returned.
        switch(pan) {
            case Left:
                strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=left";
                break;
            case Right:
                strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=right";
                break;
            case Up:
                strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=up";
                break;
            case Down:
                strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&move=down";
                break;
        }
        
        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strHtml != null) {
                bRet = true;
            }
        }
        return bRet;
    }

    @Override public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean bRet = false;
        
        String strUrl = null;
        switch(dir) {
            case IN:
                // Relative zoom steps of 10 in either direction; no zoom position is kept here.
                strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rzoom=10";
                break;
            case OUT:
                strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rzoom=-10";
                break;
        }
        
        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strHtml != null) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Position in this array is the button index passed to getExtraButtonLabel.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
        ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, 
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
        ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
        ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
        ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
        ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
        ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
        ExtraButtons.EXTRA_LABEL.SATURATION_INCR
    };
    /**
     * Submenu shown under the PATROL_OPTIONS button.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
        ExtraButtons.EXTRA_LABEL.PATROL, 
        ExtraButtons.EXTRA_LABEL.STOP
    };

    @Override public boolean setRelay(int iRelay, boolean value) {
        boolean bRet = false;
        
        // Only value changes the request, between aux=on and aux=off; auxchannel is always 1 and
        // iRelay is not used.
        String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&aux=" + (value ? "on" : "off") + "&auxchannel=1";

        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        if (strHtml != null) {
            bRet = true;
        }

        return bRet;
    }

    @Override public 
            ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    @Override public 
            ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        ExtraButtons.EXTRA_LABEL[] arr = null;
        // Only the PATROL_OPTIONS label has a submenu; every other label gives null.
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
            arr = g_extraLabelsPatrol;
        }
        return arr;
    }

    // returns the quoted value following key="..." in the config text
    public static String getConfigValue(String strConfig, String strKey) {
        // Example: strConfig containing Contrast="60" with key Contrast finds Contrast=", starts
        // after the quote and stops at the next quote, giving 60. Only the first occurrence
        // counts; with no closing quote the rest of the text is returned, and an absent key gives
        // null.
        String strValue = null;
        String strFind = strKey + "=\"";
        int iStart = strConfig.indexOf(strFind);
        if (iStart >= 0) {
            iStart += strFind.length();
            int iEnd = strConfig.indexOf('"', iStart);
            strValue = iEnd < 0 ? strConfig.substring(iStart) : strConfig.substring(iStart, iEnd);
        }
        return strValue;
    }

    /**
     * Loads all three image values with one list request and afterwards returns true without a
     * network call; a value the reply lacks becomes 50, the fallback passed to StringUtils.toint.
     */
    public boolean updateCustomState() {

        if (m_iContrast == -1) {
            String strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() + "&action=list&group=ImageSource.I0.Sensor.*";

            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strHtml != null) {
                
                String strValue = getConfigValue(strHtml, "Brightness");
                m_iBrightness = StringUtils.toint(strValue, 50);
                m_iContrast = StringUtils.toint(getConfigValue(strHtml, "Contrast"), 50);
                m_iSaturation = StringUtils.toint(getConfigValue(strHtml, "Saturation"), 50);
            }
            
            // A failed request leaves contrast at -1, so callers send no update and the next
            // button press tries the read again.
            if (m_iContrast == -1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        boolean bRet = false;
        
        String strUrl = null;
        switch(extra) {
            case  BRIGHTNESS_DECR: 
                if (updateCustomState()) {
                    // Steps down by 10 but not below 10: 50 becomes 40, and 15 or 10 both become
                    // 10.
                    m_iBrightness = Math.max(10, m_iBrightness - 10);
                    strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() 
                            + "&action=update&ImageSource.I0."
                            + "Sensor.Brightness=" + m_iBrightness;
                }
                break;
            case  BRIGHTNESS_INCR:
                if (updateCustomState()) {
                    // Steps up by 10 but not above 90: 50 becomes 60, and 85 becomes 90.
                    m_iBrightness = Math.min(90, m_iBrightness + 10);
                    strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() 
                          + "&action=update&ImageSource.I0."
                          + "Sensor.Brightness=" + m_iBrightness;
                }
                break;
            case  CONTRAST_DECR:
                if (updateCustomState()) {
                    // The cached value changes before the update is sent, so a failed request
                    // still leaves the cache one step ahead of the server.
                    m_iContrast = Math.max(10, m_iContrast - 10);
                    strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() 
                          + "&action=update&ImageSource.I0."
                          + "Sensor.Contrast=" + m_iContrast;
                }
                break;
            case  CONTRAST_INCR:
                if (updateCustomState()) {
                    m_iContrast = Math.min(90, m_iContrast + 10);
                    strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() 
                          + "&action=update&ImageSource.I0."
                          + "Sensor.Contrast=" + m_iContrast;
                }
                break;
            case  SATURATION_DECR:
                if (updateCustomState()) {
                    m_iSaturation = Math.max(10, m_iSaturation - 10);
                    strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() 
                          + "&action=update&ImageSource.I0."
                          + "Sensor.Saturation=" + m_iSaturation;
                }
                break;
            case  SATURATION_INCR:
                if (updateCustomState()) {
                    m_iSaturation = Math.min(90, m_iSaturation + 10);
                    strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() 
                          + "&action=update&ImageSource.I0."
                          + "Sensor.Saturation=" + m_iSaturation;
                }
                break;
            case FOCUS_DECR: 
                // Focus moves relatively by 10 and, unlike the image settings, needs no prior
                // state read.
                strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rfocus=-10";
                break;
            case FOCUS_INCR:
                strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance() + "&rfocus=10";
                break;
            case PATROL:
                // PATROL and STOP send the same tour settings and differ only in Active=yes versus
                // Active=no.
                strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() 
                      + "&action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=yes&PTZ.Tour.T0.Speed=14";
                break;
            case STOP:
                strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance() 
                      + "&action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=no&PTZ.Tour.T0.Speed=14";
                break;
        }
        
        // strUrl stays null for PATROL_OPTIONS, for labels without a case, and when
        // updateCustomState failed, so those return false without a request.
        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strHtml != null) {
                bRet = true;
            }
        }
        return bRet;
    }

}
