/*
 * Drives a recorder or camera that takes JSON posts for login and PTZ control and streams video
 * over RTSP. The RTSP port comes from a login post whose reply holds a list of values. It is
 * cached per host in HostInfo, so later URL builds skip the post. Every preset, pan, zoom, focus,
 * iris and patrol action goes through sendPtzCmd, which wraps a type and an operation object with
 * host and credentials and posts it to the PTZ form. The two provider classes differ in how the
 * Ch.# field is read: as channel and stream, or as a stream number alone.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAnxinRtsp3 extends CameraStubRtspManualOverTcp {

	final static int CAPABILITIES = 37149;

	public static final String CAMERA_DAHUA_NVR5200 = "Dahua NVR5200";
    public static final String Y3K_XVISION_X720 = "y3k XVision X720";
    /**
     * Each entry maps a make and model to one of the two model constants above, so several devices
     * share one driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("TMEZON", "TMEZON 1080P NVR", CAMERA_DAHUA_NVR5200),
				new CameraProviderInterface.CompatibleMakeModel("COTIER", "COTIER TV-631W", Y3K_XVISION_X720),
				new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam Mini NVR K204", CAMERA_DAHUA_NVR5200),
				};
	}
       
    public CameraAnxinRtsp3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		setPacketsBeforeGivingUpOnVideo(150);
	}
    
    /**
     * Top-level extra buttons; PATROL_OPTIONS opens the g_extraLabelsPatrol sub-list through
     * getExtraButtonList rather than sending a command itself.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
    	ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
    	ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
    	ExtraButtons.EXTRA_LABEL.IRIS_DECR,
    	ExtraButtons.EXTRA_LABEL.IRIS_INCR,
    	ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
    };
    
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] {
    	ExtraButtons.EXTRA_LABEL.PATROL, 	
    	ExtraButtons.EXTRA_LABEL.STOP, 	
    };
    
    // escapes a value for use inside a JSON string literal
    static String escapeJson(String strValue) {
    	if (strValue == null) {
    		return null;
    	}
    	// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
    	// quote is not doubled again: a"b\ becomes a\"b\\.
    	return strValue.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    static int getRtspPort(String strUrlRoot, CameraInterface camInstance) {
    	int iRtspPort = -1;    	
    	
    	// HostInfo is looked up by URL root and driver class, so a port stored in _iMediaPort is
    	// reused by every later call for the same host.
    	HostInfo hostInfo = HostInfo.getHostInfo(strUrlRoot, camInstance.getClass());
    	
    	iRtspPort = hostInfo._iMediaPort;
    	// Zero or a negative cached port means the port is not known yet, so the login post is
    	// sent.
    	if (0 >= iRtspPort) {
    		// need to look up
    		String strUrl = strUrlRoot + "//goform//frmUserLogin";
    		Ptr<String> pHost = new Ptr<String>();
    		WebCamUtils.getHostAndPortFromUrl(strUrl, -1, pHost, null, null);
    		
    		// The ip field carries only the host part taken from the URL; username and password
    		// are escaped so quotes in them keep the JSON valid.
    		String strPost = String.format("{\"param\":{\"ip\":\"%1$s\",\"username\":\"%2$s\",\"pwd\":\"%3$s\"}}", 
    				pHost.get(), escapeJson(camInstance.getUsername()), escapeJson(camInstance.getPassword()));
    		
    		String strResult = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
    		// Only the text between "data":[ and the next ] is used; an empty or absent list gives
    		// -1.
    		String strValue = StringUtils.getValueBetween(strResult, "\"data\":[", "]");
    		if (StringUtils.isEmpty(strValue)) {
    			iRtspPort = -1;
    		}
    		else {
    			String[] arrParts = strValue.split(",");
    			// At least eight comma-separated items are required, and the port is the second to
    			// last: with items a,b,c,d,e,f,554,h the port is 554.
    			if (null != arrParts && arrParts.length >= 8) {
    	    		String strPort = arrParts[arrParts.length - 2];
    	    		iRtspPort = StringUtils.toint(strPort, -1);
    	    		if (0 > iRtspPort) {
    	    			iRtspPort = -1;
    	    		}
    	    		else {
    	    	    	// A positive RTSP port override replaces the parsed port, but only after
    	    	    	// the lookup itself succeeded.
    	    	    	int iPortOverride = StringUtils.toint(camInstance.getPortOverrides().get("RTSP"), -1);
    	    	    	if (iPortOverride > 0) {
    	    	    		iRtspPort = iPortOverride;
    	    	    	}
    	    	    	// Only a successful lookup is cached, so a failed one is retried on the
    	    	    	// next call.
    	    	    	hostInfo._iMediaPort = iRtspPort;
    	    		}
    			}
    			else {
    				iRtspPort = -1;
    			}
    		}
    	}
    	return iRtspPort;
    }
 
    @Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strVideoUrl = null;

    	int iRtspPort = getRtspPort(m_strUrlRoot, this);
    	// A negative port means the lookup failed, and the method returns null.
    	if (0 <= iRtspPort) {
    		String strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iRtspPort);
    		
    		Ptr<Integer> pStream = new Ptr<Integer>();
    		int iChannel = 1;
    		if (getProvider().isDvr()) {
    			// For a DVR provider, CameraUtils parses the instance text into a channel and
    			// writes the stream into pStream.
    			iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 2);
    		}
    		else {
    			// For a single camera the instance text is just the stream number, defaulting to 2
    			// when it does not parse; the channel stays 1.
    			pStream.set(StringUtils.toint(m_strCamInstance, 2));
    		}
    		// The channel is padded to two digits and stream 2 adds _sub: channel 3, stream 2
    		// gives /ch03_sub.264, and channel 1, stream 1 gives /ch01.264.
    		String strChannel = StringUtils.toStringMinDecimalPlaces(iChannel, 2);
    		String strStreamSuffix = (pStream.get() == 2) ? "_sub" : "";
    		String strFormat = URL_PATH_RTSP;
    		strVideoUrl = strUrl + String.format(strFormat, strChannel, strStreamSuffix);
    		
    		strVideoUrl = convertHttpUrlToRtspTcp(strVideoUrl);
    	}
		return strVideoUrl;
	}
    static final String URL_PATH_RTSP = "/ch%1$s%2$s.264";
    
    static boolean sendPtzCmd(String strUrlRoot, CameraInterface camInstance, String strCamInstance, int iType, String strOper) {
		boolean bRet = false;
		
		int iChannel = 0;
		if (camInstance.getProvider().isDvr()) {
			// The device counts channels from zero, so the user's channel 3 is sent as 2; non-DVR
			// providers always send channel 0.
			iChannel = CameraUtils.getChannelAndStream(strCamInstance, null) - 1;
		}
		String strUrl = strUrlRoot + "//goform//frmPTZ";
		Ptr<String> pHost = new Ptr<String>();
		WebCamUtils.getHostAndPortFromUrl(strUrl, -1, pHost, null, null);
		// strOper is put in as a ready JSON object, not a quoted string, so callers must pass
		// well-formed JSON.
		String strPost = String.format("{\"param\":{\"ip\":\"%1$s\",\"username\":\"%2$s\",\"pwd\":\"%3$s\"},\"data\":{\"type\":%4$d,\"ch\":%5$d,\"oper\":%6$s}}", 
				pHost.get(), escapeJson(camInstance.getUsername()), escapeJson(camInstance.getPassword()), iType, iChannel, strOper);
		
		String strResult = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
		// Success means the reply contains "result":0; a null or other reply gives false.
		bRet = StringUtils.contains(strResult, "\"result\":0");
		
		return bRet;
    }
    
	@Override
	public boolean gotoPreset(int iPreset) {
		// Going to and storing a preset use the same type 4 and differ only in the code value.
		String strOper = String.format("{\"code\":39,\"idx\":%1$d}", iPreset);
		return sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 4, strOper);
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strOper = String.format("{\"code\":8,\"idx\":%1$d}", iPreset);
		return sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 4, strOper);
	}

    @Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;

		int iCode = -1;
		switch(pan) {
		case Left:
			iCode = 23;
			break;
		case Right:
			iCode = 24;
			break;
		case Up:
			iCode = 21;
			break;
		case Down:
			iCode = 22;
			break;
		default:
			break;
		}
		
		// A direction not in the switch leaves iCode at -1, so nothing is posted and false is
		// returned.
		if (iCode > 0) {
			// Key down sends start 0 and the matching key up sends the same code with start 1, so
			// each press is a pair of posts.
			String strOper = String.format("{\"code\":%1$d,\"start\":0,\"speed\":5}", iCode);
			bRet = sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 3, strOper);
		}
		
		return bRet;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bRet = false;

		int iCode = -1;
		switch(pan) {
		case Left:
			iCode = 23;
			break;
		case Right:
			iCode = 24;
			break;
		case Up:
			iCode = 21;
			break;
		case Down:
			iCode = 22;
			break;
		default:
			break;
		}
		
		if (iCode > 0) {
			String strOper = String.format("{\"code\":%1$d,\"start\":1,\"speed\":5}", iCode);
			bRet = sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 3, strOper);
		}
		
		return bRet;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet = false;

		int iCode = -1;
		switch(dir) {
		case IN:
			iCode = 11;
			break;
		case OUT:
			iCode = 12;
			break;
		default:
			break;
		}
		
		if (iCode > 0) {
			String strOper = String.format("{\"code\":%1$d,\"start\":0,\"speed\":5}", iCode);
			bRet = sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 3, strOper);
		}
		
		return bRet;
	}

	@Override 
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean bRet = false;

		int iCode = -1;
		switch(dir) {
		case IN:
			iCode = 11;
			break;
		case OUT:
			iCode = 12;
			break;
		default:
			break;
		}
		
		if (iCode > 0) {
			String strOper = String.format("{\"code\":%1$d,\"start\":1,\"speed\":5}", iCode);
			bRet = sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 3, strOper);
		}
		
		return bRet;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] extras = null;

		// Any label other than PATROL_OPTIONS gets null, meaning no sub-list.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			extras = g_extraLabelsPatrol;
		}
		
		return extras;
	}


	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;
		int iType = -1;
		String strOper = null;
		
		switch(extra) {
		case FOCUS_DECR:
			iType = 3;
			strOper = "{\"code\":14,\"start\":0,\"speed\":5}";
			break;
		case FOCUS_INCR:
			iType = 3;
			strOper = "{\"code\":13,\"start\":0,\"speed\":5}";
			break;
		case IRIS_DECR:
			iType = 3;
			strOper = "{\"code\":16,\"start\":0,\"speed\":5}";
			break;
		case IRIS_INCR:
			iType = 3;
			strOper = "{\"code\":15,\"start\":0,\"speed\":5}";
			break;
		// Patrol and stop use type 5 with run set to 1 or 0 for route index 1, and act on key down
		// alone.
		case PATROL:
			iType = 5;
			strOper = "{\"code\":4,\"idx\":1,\"run\":1}";
			break;
		case STOP:
			iType = 5;
			strOper = "{\"code\":4,\"idx\":1,\"run\":0}";
			break;
		default:
			break;
		}
		
		if (strOper != null) {
			bRet = sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, iType, strOper);
		}
		
		return bRet;
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean bRet = false;
		String strOper = null;
		
		// PATROL and STOP have no case here, so their key up posts nothing and returns false.
		switch(extra) {
		case FOCUS_DECR:
			strOper = "{\"code\":14,\"start\":1,\"speed\":5}";
			break;
		case FOCUS_INCR:
			strOper = "{\"code\":13,\"start\":1,\"speed\":5}";
			break;
		case IRIS_DECR:
			strOper = "{\"code\":16,\"start\":1,\"speed\":5}";
			break;
		case IRIS_INCR:
			strOper = "{\"code\":15,\"start\":1,\"speed\":5}";
			break;
		default:
			break;
		}
		
		if (strOper != null) {
			bRet = sendPtzCmd(m_strUrlRoot, this, m_strCamInstance, 3, strOper);
		}
		
		return bRet;
	}
	
    public static class CameraProviderDvr extends CameraProviderInterface.ClassStub {
    			
		public CameraProviderDvr(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

	    @Override
	    public String getComment() {
	    	return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
	    }
	    
	}

    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    			
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		/**
		 * Forcing isDvr to false makes getRtspUrl read the Ch.# field as a stream number and makes
		 * sendPtzCmd use channel 0.
		 */
		@Override
	    public boolean isDvr() {
	    	return false;
	    }

		@Override
	    public String getComment() {
	    	return "Enter stream number in Ch.# field.";
	    }
	    
	}

	
}
