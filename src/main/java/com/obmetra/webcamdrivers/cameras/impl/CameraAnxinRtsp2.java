/*
 * Builds an RTSP address for one camera model by reading the stream port from the camera's login
 * page and appending a media/channel/level path. If no port can be read, getRtspUrl returns null
 * and no stream address is made.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAnxinRtsp2 extends CameraStubRtsp {
    static final int CAPABILITIES = 4113;
    public static final String CAMERA_MITSU_VISION_IMS620 = "Mitsu Vision IMS-620";

    static final String URL_PATH_RTSP = "/media=0/channel=0&level=%1$d";
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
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
			// Returns "RTSP" for every index, because only one override exists.
			return "RTSP";
		}
	}
    
	public CameraAnxinRtsp2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl;
		
		strUrl = m_strUrlRoot + "/login.asp";
		String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		String strPort = StringUtils.getValueBetween(strContent, "frm.streamPort.value=", ";");
		// A value of -1 marks that no number was found after "frm.streamPort.value=", and that
		// case makes the method return null.
		int iPort = StringUtils.toint(strPort, -1);
		
		if (iPort < 0) {
			strUrl = null;
		}
		else {
			// The override is used only when it is above 0. Otherwise the port read from the page
			// is kept.
			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iPortOverride > 0) {
				iPort = iPortOverride;
			}
			
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iPort);
			
			// set the stream index.
			int iChannel = StringUtils.toint(m_strCamInstance, 2) - 1;
			
			// Ch.# is reduced by one to give the level, so an empty value falls back to 2 and
			// gives level 1, and "1" gives level 0.
			strUrl += String.format(URL_PATH_RTSP, iChannel);
			
			strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}
		
		return strUrl;
	}

}
