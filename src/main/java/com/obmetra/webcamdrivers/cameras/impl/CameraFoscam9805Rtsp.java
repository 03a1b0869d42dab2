/*
 * Drives Foscam C1/R2 and FI99xx cameras along two paths. While visible, frames come from RTSP
 * through the parent class, and when not visible they come from a CameraFoscam9805 MJPEG helper
 * built in the constructor. Pan, zoom, presets and extra buttons all go to that helper, and
 * lostFocus and logout are passed to both paths. getBitmap first resolves and caches the real URL
 * root behind any HTTP 302 redirect, and getRtspUrl builds on that cached root.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraFoscam9805Rtsp extends CameraStubRtsp {
	public CameraFoscam9805Rtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

        // These settings make the parent more patient with this stream: initial non-key frames are
        // dropped and the analyze duration allowance is tripled. It also reads at least 150
        // packets, or three times the base if larger, before giving up on video, e.g. a base of 40
        // gives 150 and a base of 60 gives 180.
        _bIgnoreInitialNonKeyFrames = true;
        
        _iPacketsBeforeGivingUpOnVideo = Math.max(150, 
        		_iPacketsBeforeGivingUpOnVideo * 3);
        
        _fMaxAnalyzeDurationMultiplier = 3;

		// The helper borrows the provider of "Foscam FI990x" for the FI99xx model and that of
		// "Foscam C1" for every other model.
		String strMakeModel = provider.getCameraMakeModel();
        if (CAMERA_FOSCAM_FI99XX_RTSP.equals(strMakeModel)) {
    		String strStubMakeModel = "Foscam FI990x";
    		CameraProviderInterface stubProvider = CameraFactory.getSingleton().getProvider(strStubMakeModel);
        	_cameraStubMjpeg = new CameraFoscam9805(stubProvider, strUrlRoot, strUsername, strPassword);
        } else {
		    String strStubMakeModel = "Foscam C1";
    		CameraProviderInterface stubProvider = CameraFactory.getSingleton().getProvider(strStubMakeModel);
	    	_cameraStubMjpeg = new CameraFoscam9805(stubProvider, strUrlRoot, strUsername, strPassword);
        }
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam C2 RTSP over HTTP", CAMERA_FOSCAM_C1_RTSP),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		/**
		 * FI99xx gets its own capability set, and all other models share CAPABILITIES.
		 */
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, StringUtils.equals(CAMERA_FOSCAM_FI99XX_RTSP, strModel) ? CAPABILITIES_FI99XX : CAPABILITIES); }
		@Override
		public String getComment() { return "Enter stream number in Ch.# field."; }
		@Override
		public boolean isDvr() { return false; }
		@Override
		public int getPortOverrideCount() {
			  // Only the RTSP-over-TCP model offers the "RTSP" port override, which matches the
			  // only branch of getRtspUrl that reads it.
			  boolean bTcp = CAMERA_FOSCAM_C1_RTSP_TCP.equals(getCameraMakeModel());
			  return bTcp ? 1 : 0;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String output;

        // Ch.# "1" selects /videoMain. Anything else selects /videoSub, including an empty or
        // non-numeric field, which is read as 2.
        int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
        
        String strUrl = _strRealUrlRoot + (iCamInstance == 1 ? "/videoMain" : "/videoSub");

		String strMakeModel = getProvider().getCameraMakeModel();
		// The TCP model asks the camera for its RTSP port, read from a rtspPort element, and a
		// positive override replaces that port. With neither a valid port nor an override, null is
		// returned.
		if (CAMERA_FOSCAM_C1_RTSP_TCP.equals(strMakeModel)) {

    	    String strApiUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?cmd=getPortInfo&usr=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String strHtml = WebCamUtils.loadWebCamTextManual(strApiUrl, null, null, 15000);
            // the port info response carries the rtsp port in a <rtspPort> element
    	    int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "<rtspPort>", "<"), -1); 

        	int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
            if (iPortOverride > 0) {
            	iRtspPort = iPortOverride;
            }
            
            if (iRtspPort < 0)
            	return null;
            
    		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		} else {
			// For the over-HTTP models the URL stays on the HTTP address: replaceDefaultPort is
			// applied and an https scheme becomes http before conversion.
			strUrl = WebCamUtils.replaceDefaultPort(strUrl, -1);
			if (strUrl.startsWith("https://"))
				strUrl = strUrl.replace("https://", "http://");
		}
		
		output = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		
        return output;
    }

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// A null root is retried on every call, since the cache fills only on success. While it is
		// null, no bitmap is produced and neither path is touched.
		if (_strRealUrlRoot == null) 
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		
		Bitmap output = null;
		
		if (_strRealUrlRoot == null)
			{ output = null; }
		
		else {
			_cameraStubMjpeg.getRealUrlRootIfNeeded();
		
			// Background refreshes use the MJPEG helper and visible ones use RTSP, which is why
			// isBackgroundForegroundBitmapMethodsDifferent returns true.
			if (!bIsVisible)
				output = _cameraStubMjpeg.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			else
				output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return output;
	}
	
	@Override
	public void lostFocus() {
		// Both connections are released, the helper's first.
		_cameraStubMjpeg.lostFocus();
		super.lostFocus();
	}

	@Override
	public void logout() {
		_cameraStubMjpeg.logout();
		super.logout();
	}	
	
	@Override
	public boolean gotoHomePosition() { return _cameraStubMjpeg.gotoHomePosition(); }
	@Override	
	public boolean gotoPreset(int iPreset)  { return _cameraStubMjpeg.gotoPreset(iPreset); }
	@Override
	public boolean setPreset(int iPreset) { return _cameraStubMjpeg.setPreset(iPreset); }
	@Override
	public boolean panKeyDown(PanDirection pan) { return _cameraStubMjpeg.panKeyDown(pan); }
	@Override
	public boolean panKeyUp(PanDirection pan) { return _cameraStubMjpeg.panKeyUp(pan); }
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) { return _cameraStubMjpeg.zoomKeyDown(dir); }
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) { return _cameraStubMjpeg.zoomKeyUp(dir); }
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) { return _cameraStubMjpeg.getExtraButtonLabel(buttonIndex); }
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) { return _cameraStubMjpeg.getExtraButtonList(strLabel); }
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) { return _cameraStubMjpeg.extraButtonKeyDown(extra); }
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL id) { return _cameraStubMjpeg.extraButtonKeyUp(id); }
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
	    return true;
	}	
	
    /**
     * This is the redirect-resolved root, filled lazily by getBitmap and used by getRtspUrl in
     * place of m_strUrlRoot.
     */
    String _strRealUrlRoot;
	CameraFoscam9805 _cameraStubMjpeg;
	
	public static final String CAMERA_FOSCAM_C1_RTSP = "Foscam C1/R2 RTSP over HTTP";
	public static final String CAMERA_FOSCAM_C1_RTSP_TCP = "Foscam C1/R2 RTSP over TCP";
	public static final String CAMERA_FOSCAM_FI99XX_RTSP = "Foscam FI99xx RTSP over HTTP";
	
	static final int CAPABILITIES = 37151;

	static final int CAPABILITIES_FI99XX = 4369;
}
