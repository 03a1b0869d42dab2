/*
 * Fetches live images from this camera over RTSP and hands pan, tilt, zoom and presets to a
 * companion ONVIF driver, which is built in the constructor for the same host and credentials.
 * Before a host's first stream URL, getRtspUrl logs in by posting a JSON command that carries the
 * MD5 hex password. It then stores the returned session, a session cookie header and the RTSP port
 * in the per-host HostInfo, so later calls for that host skip the login. Background frames try the
 * ONVIF driver, then an HTTP snapshot, and fall back to the RTSP path; lostFocus and logout reach
 * both drivers.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraHsScb405Ip extends CameraStubRtsp {
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strMake, String strModel) {
    		super(strMake, strModel, CAPABILITIES);
    	}

    	@Override
    	public String getComment() {
    		return "Enter stream number in Ch.# field.";
    	}
    	
    	@Override
    	public boolean isDvr() {
    		return false;
    	}
    	

    	@Override
    	public int getPortOverrideCount() {
    		return 1;
    	}

    	@Override
    	public String getPortOverrideName(int iIndex) {
    		return "RTSP";
    	}

    }

    public final static String CAMERA_HS_SCB405IP = "HS-SCB405IP"; 
    
    final static int CAPABILITIES = 37149;
    
    CameraOnvif _ptzDriver;
    
    public CameraHsScb405Ip(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// The ONVIF driver's provider is looked up by this exact string, leading space included.
		CameraProviderInterface ptzProvider = CameraFactory.getSingleton().getProvider(" ONVIF Camera");
		_ptzDriver = new CameraOnvif(ptzProvider, strUrlRoot, strUsername, strPassword);
		
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] compats = {
			new CameraProviderInterface.CompatibleMakeModel("Huisun", "Huisun " + CAMERA_HS_SCB405IP, CAMERA_HS_SCB405IP),
		};
		return compats;
	}
	
    static final String URL_PATH_RTSP = "/%1$d";

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // Login runs only while this host has no session key; the work is synchronized on the
        // HostInfo shared by drivers of the same host and class.
        if (hostInfo._strSessionKey == null) {
        	
            synchronized (hostInfo) {

	        	String strMd5Password = EncodingUtils.md5EncodeHex(getPassword()).toLowerCase();
	        	
	            String strPost = String.format("{\"header\":{\"version\":101,\"seq\":0,\"peer_type\":4001,\"local_version\":0,\"peer_id\":\"ffffffffffffffff0000000000000001\",\"session_id\":\"\",\"tt\":\"20150617114305\",\"cc\":\"\"},\"body\":{\"cmd\":1001,\"user\":\"%1$s\",\"password\":\"%2$s\"}}", getUsername(), strMd5Password);
	            String strUrl = m_strUrlRoot + "/ipnc/";
	            String strRet = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, strPost);
	            
	            //
	            // "session": "<session id>",

	            String strSession = StringUtils.getValueBetween(strRet, "\"session\": \"", "\"");
	            // With no session in the reply nothing is stored, so the next call attempts the
	            // login again.
	            if (strSession == null) {
	                return null;
	            }	
	            hostInfo._strSessionKey = strSession;
	            
	            ArrayList<Header> headers = new ArrayList<Header>();
	            headers.add(new Header("Cookie", "session_id=" + strSession));
	            hostInfo._headers = headers;
	            
	            //
	            // "rtsp_port": 554,
	            
	            int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strRet, "\"rtsp_port\": ", ","), -1);

	            // A positive RTSP port override replaces the port parsed from the reply, e.g. an
	            // override of 8554 wins over a reported 554.
	            int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
	            if (iPortOverride > 0) {
	                iRtspPort = iPortOverride;
	            }
            
	            // With neither a reported nor an overridden port, the session key is cleared so
	            // the next call logs in again instead of using port -1.
	            if (iRtspPort < 0) {
	            	hostInfo._strSessionKey = null;
	            	return null;
	            }
	            
	            hostInfo._iMediaPort = iRtspPort;      
            }
        }
        
        // A missing or non-numeric Ch.# value selects stream 2, giving the path "/2".
        int iCamInstance = StringUtils.toint(m_strCamInstance, 2);

        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
        
        // Swaps in the RTSP port stored at login, which is also what later calls reuse.
        strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, hostInfo._iMediaPort);

        return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    }
    
    static final String URL_PATH_IMAGE = "_.-*tj6IjUWxlYKBomHAVCZhk7FRpFIQUhKwVYPwMzWgBGLg==";

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		Bitmap bmp = null;
		
		// Visible frames skip the ONVIF and snapshot attempts and go straight to the stream.
		if (!bIsVisible) {
		
			bmp = _ptzDriver.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			
			// Each fallback runs only if the previous source gave nothing and the thread was not
			// cancelled.
			if (bmp == null && !WebCamUtils.isThreadCancelled()) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
				bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		}
		
		if (bmp == null && !WebCamUtils.isThreadCancelled()) {
			
			bmp = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			
		}

		
		return bmp;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because background and foreground frames come from different sources in getBitmap.
		return true;
	}

	@Override
	public void lostFocus() {
		_ptzDriver.lostFocus();
		super.lostFocus();
	}

	@Override
	public void logout() {
		_ptzDriver.logout();
		super.logout();
	}
	
	/**
	 * Preset and pan/zoom key calls return the ONVIF driver's result unchanged.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		return _ptzDriver.gotoPreset(iPreset);
	}

	@Override
	public boolean setPreset(int iPreset) {
		return _ptzDriver.setPreset(iPreset);
	}


	@Override
	public boolean panKeyDown(PanDirection pan) {
		return _ptzDriver.panKeyDown(pan);
	}


	@Override
	public boolean panKeyUp(PanDirection pan) {
		return _ptzDriver.panKeyUp(pan);
	}


	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		return _ptzDriver.zoomKeyDown(dir);
	}


	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		return _ptzDriver.zoomKeyUp(dir);
	}

}
