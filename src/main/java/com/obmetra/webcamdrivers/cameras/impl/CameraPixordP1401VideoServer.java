/*
 * Gets frames from a video server either over RTSP through the parent class or through a fallback
 * Pixord server-series driver. It also sends pan, tilt, zoom and preset commands as hex bytes
 * through a serial.cgi endpoint. The first getBitmap call tries method 0 and then method 1, and
 * remembers whichever first returns a frame; later calls use only that method. The RTSP port is
 * scraped from the server's var.htm page and cached in _iRtspPort, and a parseable "RTSP" port
 * override replaces it. lostFocus discards the fallback driver so that it is rebuilt on its next
 * use.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPixordP1401VideoServer extends CameraStubRtsp {


	public static final String CAMERA_PIXORD_P1401                      = "Pixord P-1401 Video Server";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strManufacturer, String strModel) {
			super(strManufacturer, strModel, CAPABILITIES);
		}
		
		/**
		 * Exposes a single port override named "RTSP", which getRtspUrl reads back.
		 */
		@Override public int getPortOverrideCount() {
	    	return 1;
	    }
	    @Override public String getPortOverrideName(int iIndex) {
	    	return "RTSP";
	    }
	}
	
	static final String 
		TAG                  = CameraPixordP1401VideoServer.class.getSimpleName()
	;
	
	static final String     URL_PATH_RTSP         = "/track%1$d";
	
	static final int        CAPABILITIES  = 4381;
	
	/**
	 * Negative means unknown, and getRtspUrl repeats the var.htm lookup on each call while it
	 * stays negative.
	 */
	int _iRtspPort = -1;
    /**
     * Stays -1 until a method returns a bitmap, then holds 0 (the parent's RTSP) or 1 (the
     * fallback driver).
     */
    int _iBitmapMethod = -1;
    /**
     * Created on demand by method 1 and cleared in lostFocus.
     */
    CameraInterface _backupDriver;
    
	public CameraPixordP1401VideoServer(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if(_iRtspPort < 0) {
			/*
			 * get rtsp port from their page
			 */
			String strUrl = m_strUrlRoot + "/var.htm";
			String strPage =  WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Takes the text between the manual_rtspport value marker and the next quote; a
			// missing page, a missing marker or a non-numeric value gives -1.
			_iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strPage, "manual_rtspport\" value='", "'"), -1);
		}
		
		// The instance is 1-based and the track index is 0-based: "2" gives /track1, and an
		// unparsable instance defaults to 1, which gives /track0.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance); 
		
        // A parseable override replaces the scraped port and is written back to the cache, so if
        // it is non-negative, later calls skip the var.htm lookup.
        _iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), _iRtspPort);
    	// With no positive port, the URL keeps whatever port the root URL carries.
    	if(_iRtspPort > 0)
    		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, _iRtspPort);
		
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
	
	/**
	 * On failure, each method calls lostFocus and logout on its own source so the next attempt
	 * starts fresh; a success records the method. Any value other than 0 or 1 returns null.
	 */
	public Bitmap getBitmapMethod(int iBitmapMethod, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		switch(iBitmapMethod) {
		case 0://CameraStubRtsp
			bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	    	if(bitmap == null) {
	    		super.lostFocus();
	    		super.logout();
	    	}
	    	break;
		case 1://CameraPixordServerSeries
	    	if(_backupDriver == null) {
	    		// Looks up the fallback's provider by its registered name so the backup driver has
	    		// its provider settings.
	    		CameraProviderInterface cameraProvider = CameraFactory.getSingleton().getProvider("Pixord 4000 Server Series");
	    		_backupDriver = new CameraPixordServerSeries(cameraProvider, m_strUrlRoot, getUsername(), getPassword());
	    	}
	    	bitmap = _backupDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	    	if(bitmap == null) {
	    		_backupDriver.lostFocus();
	    		_backupDriver.logout();
	    	}
	    	break;
		}
		
		if(bitmap != null)
			_iBitmapMethod = iBitmapMethod;
		
		return bitmap;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
		if(_iBitmapMethod == -1) {
			// Stops at the first non-null bitmap; if both methods fail, _iBitmapMethod stays -1
			// and the next call probes again.
			for(int iBitmapMethod = 0; iBitmapMethod <= 1 && bitmap == null; iBitmapMethod++)
				bitmap = getBitmapMethod(iBitmapMethod, iScreenWidth, iScreenHeight, bIsVisible);
		} else {
			// Once a method has worked, it is the only one used on every later call.
			bitmap = getBitmapMethod(_iBitmapMethod, iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return bitmap;
	}
	
	@Override
    public void lostFocus() {
    	// Logs out of the fallback and sets it to null, so the next method-1 call builds a new
    	// one.
    	if(_backupDriver != null) {
    		_backupDriver.lostFocus();
    		_backupDriver.logout();
    		_backupDriver = null;
    	}
    	    	
    	super.lostFocus();
    }
	
    /**
     *  You can use the Video Server to move the camera with the preset positions.
     */
    @Override
	public boolean gotoPreset(int iPreset) {
    	// The preset is written as one hex byte, e.g. 3 becomes "03".
    	StringBuilder bufPreset = new StringBuilder();
    	HexUtils.appendHex(bufPreset, (byte)iPreset);
    	String strPreset = bufPreset.toString();
    	
    	StringBuilder buf = new StringBuilder();
    	// Second byte is 9 + preset - 1; for example, preset 3 gives 11, written as "0B".
    	HexUtils.appendHex(buf, (byte)(9 + iPreset - 1));
    	
    	// For preset 3 the write value becomes FF0100070003 followed by 0B.
    	String strUrl = m_strUrlRoot + String.format("/serial.cgi?action=apply&port=2&write=FF01000700%1$s%2$s&time=7", strPreset, buf.toString());
    	String strPage = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    	// Success means only that a page came back, not that the device moved.
    	return strPage != null;
    }
         
    @Override
	public boolean panKeyDown(PanDirection pan) {
    	String strUrl = null;
    	// A direction with no case here leaves strUrl null, so the method returns false.
    	switch(pan) {
    	case Left:
    		strUrl = m_strUrlRoot + "/serial.cgi?action=apply&port=2&write=FF010004140019&time=25";
    		break;
    	case Right:
    		strUrl = m_strUrlRoot + "/serial.cgi?action=apply&port=2&write=FF010002140017&time=29";
    		break;
    	case Up:
    		strUrl = m_strUrlRoot + "/serial.cgi?action=apply&port=2&write=FF01000800141D&time=33";
    		break;
    	case Down:
    		strUrl = m_strUrlRoot + "/serial.cgi?action=apply&port=2&write=FF010010001425&time=37";
    		break;
    	}
    	
    	if(strUrl != null) {
    		String strPage = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        		
    		return (strPage != null);
    	} else {
			return false;
    	}
    }
    
    @Override
	public boolean panKeyUp(PanDirection pan) {
		// The same command is sent for every direction, and zoomKeyUp sends it too.
		String strUrl = m_strUrlRoot + "/serial.cgi?action=apply&port=2&write=FF010000000001&time=39";
		String strPage = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strPage != null;
    }

	/** 
	 * You can use the Video Server to control the zoom operation. 	
	 */
    @Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
    	String strUrl = null;
    	
    	// A zoom value with no case leaves strUrl null, so the method returns false.
    	switch(zoom) {
    	case IN:
			strUrl = m_strUrlRoot + "/serial.cgi?action=apply&port=2&write=FF010020000021&time=137";    	
			break;
    	case OUT:
			strUrl = m_strUrlRoot + "/serial.cgi?action=apply&port=2&write=FF010040000041&time=141";
			break;
    	}
    	
    	if(strUrl != null) {
			String strPage = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return (strPage != null);
		} else {
    		return false;
    	}
			
    }
    
    @Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
    	// Same stop request as panKeyUp, whatever the zoom direction.
    	String strUrl = m_strUrlRoot + "/serial.cgi?action=apply&port=2&write=FF010000000001&time=39";
    	String strPage = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);    	
		return (strPage != null);
    }
    
    
}
