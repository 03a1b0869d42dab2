/*
 * Drives a DVR camera over HTTP: a nested provider registers the model with a fixed capability
 * value, snapshots are fetched as JPEG from a per-channel path, and pan, zoom, focus and preset
 * actions each send a GET to cam_ctrl.htm. setCamInstance must run before snapshots so
 * _iCamInstance holds the zero-based channel, while control URLs insert the instance string kept
 * by the base class. Each control method reports success only when the text load returns non-null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVponDvr extends CameraInterface.Stub {
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
	
	static final int		CAPABILITIES		= 287;

    public static final String  CAMERA_VPON_DVR     = "VPON DVR";
	
	static final String URL_PATH_JPEG = "/snapshot%1$d.jpg";
	static final String URL_PATH_JPEG_SMALL = "/snapshot_hq%1$d.jpg";
    
    /**
     * Only these two labels are offered as extra buttons; extraButtonKeyDown maps them to the near
     * and far focus commands.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
    	ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR};
    
    // zero-based camera index used in snapshot paths
    int _iCamInstance;

    public CameraVponDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        // Turns the one-based instance string into the zero-based index used in snapshot paths, so
        // "2" gives 1; the 1 passed to toint as fallback yields index 0.
        _iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }
    
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screens at least 320 wide use /snapshot%1$d.jpg, narrower ones /snapshot_hq%1$d.jpg.
		String strPath = (iScreenWidth >= 320) ? URL_PATH_JPEG : URL_PATH_JPEG_SMALL;
		// Both patterns hold only %1$d, so String.format ignores the width and height arguments;
		// with _iCamInstance 1 the path is /snapshot1.jpg.
		String strUrl = m_strUrlRoot + String.format(strPath, _iCamInstance, iScreenWidth, iScreenHeight);
		// The scale state picks a downscale factor from visibility, which the loader applies when
		// decoding the image.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}

    @Override
    public boolean gotoHomePosition() {
        // Home is preset 0; Video_Source takes the raw instance string, not the zero-based index,
        // so instance "2" sends Video_Source=2 while snapshots use snapshot1.
        String strUrl = m_strUrlRoot + 
            String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_preset_0_call=1", getCamInstance());
        String html = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return (html != null);
    }
 
    @Override
    public boolean gotoPreset(int iPreset) {
        // iPreset is inserted unchecked, so preset 3 yields camctrl_preset_3_call=1.
        String strUrl = m_strUrlRoot + 
            String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_preset_%2$d_call=1", 
                getCamInstance(), iPreset);
        String html = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return (html != null);
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean output = false;
        String strUrl = null;
        // Each direction sets one camctrl flag; any other PanDirection value leaves strUrl null.
        switch (pan) {
        case Left:
            strUrl = m_strUrlRoot + 
                String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_left=1", getCamInstance());
            break;

        case Right:
            strUrl = m_strUrlRoot + 
                String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_right=1", getCamInstance());
            break;

        case Up:
            strUrl = m_strUrlRoot + 
                String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_up=1", getCamInstance());
            break;

        case Down:
            strUrl = m_strUrlRoot + 
                String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_down=1", getCamInstance());
            break;
        }
        // With no URL no request is sent and false is returned; otherwise success means the
        // response text was non-null.
        if (strUrl != null) {
            String html = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = (html != null);
        }
        return output;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean output = false;
        String strUrl = null;
        switch (dir) {
        case IN:
            strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_zoomin=1", 
                getCamInstance());
            break;
        case OUT:
            strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_zoomout=1", 
                getCamInstance());
            break;
        }

        // As in panKeyDown, a ZOOM value with no case returns false without a request.
        if (strUrl != null) {
            String html = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = (html != null);
        }
        return output;
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
    	// Resolves buttonIndex against g_extraLabels through the shared ExtraButtons helper.
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }
    
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        boolean output = false;
        String strUrl = null;
        // FOCUS_DECR sends camctrl_fnear and FOCUS_INCR sends camctrl_ffar; other labels leave
        // strUrl null and return false.
        switch (extra) {
        case FOCUS_DECR:
            strUrl = m_strUrlRoot + 
                String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_fnear=1", getCamInstance());
            break;
        case FOCUS_INCR:
            strUrl = m_strUrlRoot + 
                String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_ffar=1", getCamInstance());
            break;
        }

        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
                    15000);
            output = (strHtml != null);
        }
        return output;
    }
}
