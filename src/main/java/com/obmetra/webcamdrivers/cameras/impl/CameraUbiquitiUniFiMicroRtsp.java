/*
 * Builds an RTSP URL of the form /sN from the Ch# field, with no login or port lookup.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUbiquitiUniFiMicroRtsp extends CameraStubRtsp {
	public static final String CAMERA_UBIQUITI_UNIFI_V32_RTSP = "Ubiquiti UniFi v3.2+ RTSP";
	static final int CAPABILITIES = 4113;
	
	static final String URL_PATH_RTSP = "/s%1$d";
	
	
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CameraUbiquitiUniFiMicroRtsp.CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Set camera to standalone mode for RTSP.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	
	
	
	
	
	public CameraUbiquitiUniFiMicroRtsp(CameraProviderInterface camera, String strUrlRoot, String strUsername,
			String strPassword) {super(camera, strUrlRoot, strUsername, strPassword);}

	

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// no Ch# defaults to Ch 2, i.e. stream s1
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;
		
		// Ch# 3 gives /s2, Ch# 1 gives /s0, and an empty or non-numeric Ch# falls back to 2 and
		// gives /s1.
		String strUrl = m_strUrlRoot + String.format(CameraUbiquitiUniFiMicroRtsp.URL_PATH_RTSP, iCamInstance);
		
		return CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
