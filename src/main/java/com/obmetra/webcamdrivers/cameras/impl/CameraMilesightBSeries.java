/*
 * Drives one camera model by combining two streams: visible frames come from the inherited RTSP
 * stub, and background frames come from a second MJPEG stub that this object also serves as path
 * provider for. The RTSP address is found at run time by reading the camera's /var.js page, taking
 * the RTSP port from it, letting a user "RTSP" port override replace it, and choosing a stream
 * path from the camera instance number. Pan, zoom, focus and iris commands are HTTP requests to
 * /vb.htm with the URL-encoded credentials in the query string. A command counts as successful
 * when the reply text contains "OK".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.Map;

public class CameraMilesightBSeries extends CameraStubRtsp implements CameraStubMjpeg.PathProvider {
	public final static String CAMERA_MILESIGHT_B_CAMERA = "Milesight B Series Camera";
	
	/**
	 * Built in the constructor with the same provider, root URL and credentials; getBitmap uses it
	 * only when the view is not visible.
	 */
	CameraStubMjpeg _mjpegHandler;
	
	public CameraMilesightBSeries(CameraProviderInterface srcObj, String strUrlRoot, String strUsername, String strPassword) {
		super(srcObj, strUrlRoot, strUsername, strPassword);
		
		_iPacketsBeforeGivingUpOnVideo = 150;
		
		// Mjpeg
		_mjpegHandler = new CameraStubMjpeg(srcObj, strUrlRoot, strUsername, strPassword);
		// Registers this camera as the MJPEG handler's path provider.
		_mjpegHandler.setPathProvider(this);
	}

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return null;
	}

	static final String URL_PATH_MJPEGCIF = "/ipcam/mjpegcif.cgi";  // other streams
	static final String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi";		// first stream
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The instance string is 1-based, with 1 as the fallback given to toint. For example "1"
		// gives index 0 and the first-stream path, while "2" gives index 1 and keeps the mjpegcif
		// path.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl = m_strUrlRoot + URL_PATH_MJPEGCIF;
		
		switch (iCamInstance) {
		case 0:
			strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			break;
		}
		
		return strUrl;
	}

	/**
	 * Static so the URL can be worked out from plain settings. Returns null when no positive RTSP
	 * port can be read from the camera.
	 */
	public static String getRtspUrl(String strUrlRoot, String strUsername, String strPassword, String strCamInstance, int iDefaultStream, Map<String, String> portOverrides) {
		String strRtspUrl = null;
		
		// Takes the text between `ddnsrtspport = parseInt("` and the next quote in the page as the
		// port.
		String strText = WebCamUtils.loadWebCamTextManual(strUrlRoot + "/var.js", strUsername, strPassword, 15000);
		String strPort = StringUtils.getValueBetween(strText, "ddnsrtspport = parseInt(\"", "\"");
		int iRtspPort = StringUtils.toint(strPort, -1);
		
		// The "RTSP" override is read only after a port was found; if the override does not parse,
		// the discovered port is kept.
		if (iRtspPort > 0) {
			iRtspPort = StringUtils.toint(portOverrides.get("RTSP"), iRtspPort);
			
			String strRtspPath = "/sub";
			
			// Index 0 selects /main and index 2 selects /third; every other index, including 1,
			// keeps /sub. For example, instance "3" becomes index 2 and the /third path.
			int iCamInstance = StringUtils.toint(strCamInstance, iDefaultStream) - 1;
			switch (iCamInstance) {
			case 0:
				strRtspPath = "/main";
				break;
            case 2:
                strRtspPath = "/third";
                break;
			}
			
			// The port is applied to the HTTP form of the address, which is then converted to an
			// RTSP URL carrying the credentials.
			strRtspUrl = convertHttpUrlToRtsp(WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrlRoot + strRtspPath, iRtspPort), strUsername, strPassword, true, false);
		}
		
		return strRtspUrl;
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Passes 1 as the default stream, so an unset instance selects /main.
		String strRtspUrl = getRtspUrl(m_strUrlRoot, getUsername(), getPassword(), m_strCamInstance, 1, getPortOverrides());
		
		return strRtspUrl;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap b;
		
		// Visible views use the inherited RTSP path; the split is announced by
		// isBackgroundForegroundBitmapMethodsDifferent.
		if (bIsVisible) {
			b = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		} else {
			// background bitmaps come from the separate MJPEG handler
			b = _mjpegHandler.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return b;
	}
	
	
	/**
	 * Capability flags handed to the provider stub together with the category and model.
	 */
	static final int CAPABILITIES = 4377;
	
	/**
	 * Declares the model as a non-DVR camera with one port override. getPortOverrideName returns
	 * "RTSP" for any index, and that is the key getRtspUrl reads.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory;
		String _strModel;
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public int getPortOverrideCount() { return 1; }
		@Override
		public String getPortOverrideName(int iIndex) { return "RTSP"; }
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		String strUrl = null;
		
		// Each direction uses the same command with its own keyword. In the format string, %%
		// becomes a literal percent sign, and %1$s and %2$s insert the encoded username and
		// password.
		switch (dir) {
		case Left:
			strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=left%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case Right:
			strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=right%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case Up:
			strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=up%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case Down:
			strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=down%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		}
		
		boolean bRet = false;
		
		// Directions not handled by the switch leave the URL null and return false without a
		// request.
		if (strUrl != null) {
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = StringUtils.contains(strText, "OK");
		}
		
		return bRet;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		String strUrl = null;
		
		// The same stop command is sent whatever direction is released.
		strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=stop&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		
		boolean bRet = false;
		
		if (strUrl != null) {
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = StringUtils.contains(strText, "OK");
		}
		
		return bRet;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl = null;
		
		// IN maps to zoomin and OUT to zoomout; the reply is checked for "OK" the same way as for
		// pan.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=zoomin%%000.9450765401124954&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case OUT:
			strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=zoomout%%000.9450765401124954&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		}
		
		boolean bRet = false;
		
		if (strUrl != null) {
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = StringUtils.contains(strText, "OK");
		}
		
		return bRet;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl = null;
		
		boolean bRet = false;
		
		if (strUrl != null) {
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = StringUtils.contains(strText, "OK");
		}
		
		return bRet;
	}
	
    /**
     * The order sets button indexes: 0 and 1 are focus decrease and increase, and 2 and 3 are iris
     * decrease and increase.
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR,
    };
	
    @Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
        ExtraButtons.EXTRA_LABEL label = null;
        
        // Lookup of the index in g_extraLabels is delegated to the ExtraButtons helper.
        label = ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
        
        return label;
    }

    @Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
        String strUrl = null;
        
        // Decrease labels map to the "out" commands and increase labels to the "in" commands. Any
        // other label leaves the URL null, so the method returns false.
        switch (label) {
        case FOCUS_DECR:
            strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=focusout%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
            break;
        case FOCUS_INCR:
			strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=focusin%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
            break;
        case IRIS_DECR:
			strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=irisout%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
        case IRIS_INCR:
            strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=irisin%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
            break;
        }
        
        boolean bRet = false;
        
        if (strUrl != null) {
            String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRet = StringUtils.contains(strText, "OK");
        }
        
        return bRet;
    }

    @Override public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
        String strUrl = null;
        
        boolean bRet = false;
        
        if (strUrl != null) {
            String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRet = StringUtils.contains(strText, "OK");
        }
        
        return bRet;
    }
	/**
	 * True because getBitmap takes foreground frames from RTSP and background frames from the
	 * MJPEG handler.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
	    return true;
	}
}
