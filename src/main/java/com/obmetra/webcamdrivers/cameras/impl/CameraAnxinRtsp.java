/*
 * Builds an RTSP stream address for a family of IP cameras and DVRs, and forwards pan, zoom,
 * preset, relay and extra-button commands to a CameraAnxinMjpeg.Ptz helper. getRtspUrl reads the
 * camera's RTSP settings page to find its port, then appends a channel and stream path. The helper
 * is created on first use by initPtz, which reads a data port from the login page, and it is kept
 * in _ptz for every later control call. User port overrides named "RTSP" and "DATA" take the place
 * of the ports read from the pages, and lostFocus closes the helper before the base class cleans
 * up.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAnxinRtsp extends CameraStubRtsp {
    static final int CAPABILITIES = 37661;
	
    public static final String CAMERA_BEWARD_B_SERIES_RTSP = "Beward B Series (RTSP)";
    public static final String CAMERA_ZILINK_DH43H_RTSP = "ZiLink DH43H (RTSP)";
    public static final String CAMERA_GT_DVS_WH900_RTSP = "GOING GT-DVS-WH900 RTSP";
    public static final String CAMERA_HISTREAM_RTSP_IP_CAM = "Histream RTSP IP Camera";

    /**
     * The first argument is the channel and the second is the stream, so channel 0 and stream 1
     * give "/av0_1".
     */
    static final String URL_PATH_RTSP = "/av%1$d_%2$d";
    
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
    	
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	
    	@Override
    	public CameraProviderInterface.PROTOCOL getProtocol() {
    		return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
    	}
    	
		@Override
		public int getDefaultPort() {
			return 80;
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
			return 2;
		}
		
		/**
		 * Index 0 gives "RTSP" and index 1 gives "DATA", and these names are the keys looked up in
		 * getPortOverrides(). Any other index gives null.
		 */
		@Override
		public String getPortOverrideName(int iIndex) {
			String str;
			
			switch (iIndex) {
			case 0: str = "RTSP"; break;
			case 1: str = "DATA"; break;
			default: str = null; break;
			}
			
			return str;
		}
	}

    /**
     * Same settings as CameraProvider except that isDvr is true, which makes getRtspUrl read the
     * Ch.# value as a channel rather than a stream. It also shows no comment text.
     */
    public static class DvrProvider extends CameraProvider {

		public DvrProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}

		@Override
		public String getComment() {
			return null;
		}

		@Override
		public boolean isDvr() {
			return true;
		}
    }

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] compat = new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("DealExtreme", "DealExtreme sku149808", CameraAnxinRtsp.CAMERA_BEWARD_B_SERIES_RTSP), 				
		};
		
		return compat;
    }
    
	public CameraAnxinRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl;
		
		strUrl = m_strUrlRoot + "/netrtsp.asp";
		String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		String strPort = StringUtils.getValueBetween(strContent, "frm.rtspport.value='", "'");
		// If the text between "frm.rtspport.value='" and the next quote is not a number, port 554
		// is used.
		int iPort = StringUtils.toint(strPort, 554);
		
		// An "RTSP" override replaces the port read from the page only when it parses as a number.
		iPort = StringUtils.toint(getPortOverrides().get("RTSP"), iPort);
		
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iPort);
		int iChannel, iStream;
		iChannel = 0;
		iStream = 1;
		
		// On a DVR, Ch.# selects the channel and the stream stays 1, so "3" gives "/av2_1" and an
		// empty value gives "/av0_1". Otherwise the channel stays 0 and Ch.# selects the stream,
		// so "1" gives "/av0_0" and an empty value keeps "/av0_1".
		if (getProvider().isDvr()) {
			// set the channel index.
			iChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
		}
		else {
			// set the stream index.
			if (!StringUtils.isEmpty(m_strCamInstance)) {
				iStream = StringUtils.toint(m_strCamInstance, 1) - 1;
			}
		}
		
		// Only the path is formatted, then appended to the root.
		strUrl += String.format(URL_PATH_RTSP, iChannel, iStream);

		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		
		return strUrl;
	}

	/**
	 * Stays null until initPtz first runs, and is then reused by every control method.
	 */
	CameraAnxinMjpeg.Ptz _ptz;
	
	/**
	 * Fetches "/login.asp" without credentials and takes the data port from the text after "new
	 * Option('". Port 5000 is used when that text does not parse, and a "DATA" override replaces
	 * it only when it is above 0.
	 */
	boolean initPtz() {
		if (_ptz == null) {
			String strUrl = m_strUrlRoot + "/login.asp";
			
			String strContent = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			String strDataPort = StringUtils.getValueBetween(strContent, "new Option('", "'");
			
			int iPort = StringUtils.toint(strDataPort, 5000);
			
			int iPortOverride = StringUtils.toint(getPortOverrides().get("DATA"), -1);
			if (iPortOverride > 0) {
				iPort = iPortOverride;
			}
			
			strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);
		
			_ptz = new CameraAnxinMjpeg.Ptz(strUrl, getUsername(), getPassword());
		}
		
		return _ptz != null;
	}
	
	@Override
	public void lostFocus() {
		// The PTZ helper is closed before the base class does its own cleanup.
		if (_ptz != null) _ptz.close();
		
		super.lostFocus();
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// Each control method first makes sure the helper exists, and returns false (or null for
		// button labels) when initPtz reports failure.
		return initPtz() ? _ptz.gotoPreset(iPreset) : false;
	}

	@Override
	public boolean setPreset(int iPreset) {
		return initPtz() ? _ptz.setPreset(iPreset) : false;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		return initPtz() ? _ptz.panKeyDown(pan) : false;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		return initPtz() ? _ptz.panKeyUp(pan) : false;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		return initPtz() ? _ptz.zoomKeyDown(zoom) : false;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		return initPtz() ? _ptz.zoomKeyUp(zoom) : false;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		return initPtz() ? _ptz.setRelay(iRelay, bOn) : false;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return initPtz() ? _ptz.getExtraButtonLabel(iIndex) : null;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strArg) {
		return initPtz() ? _ptz.getExtraButtonList(strArg) : null;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		return initPtz() ? _ptz.extraButtonKeyDown(label) : false;
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
		return initPtz() ? _ptz.extraButtonKeyUp(label) : false;
	}

}
