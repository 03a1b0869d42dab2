/*
 * Builds an RTSP URL for a camera that is reached only over RTSP, with no login or port lookup;
 * the Ch# field picks the stream number in the path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUbiquitiAirCamRtsp extends CameraStubRtsp {
	public static final String CAMERA_UBIQUITI_AIRCAM_RTSP = "Ubiquiti AirCam RTSP";
	static final int CAPABILITIES = 4113;
	
	/**
	 * %1$d is the 0-based stream number worked out in getRtspUrl.
	 */
	static final String URL_PATH_RTSP = "/ch0%1$d_0";
	
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Ubiquiti", "Ubiquiti AirCam Mini RTSP", CAMERA_UBIQUITI_AIRCAM_RTSP),
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "360Eye V380", CAMERA_UBIQUITI_AIRCAM_RTSP),
		};
	}
	
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CameraUbiquitiAirCamRtsp.CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Select uLaw audio codec in camera settings. Camera may only allow 1 connection at a time.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	
	
	
	
	
	public CameraUbiquitiAirCamRtsp(CameraProviderInterface camera, String strUrlRoot, String strUsername,
			String strPassword) {super(camera, strUrlRoot, strUsername, strPassword);}

	

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// no Ch# defaults to stream 1, otherwise 1-indexed Ch# to 0-indexed
		int iCamInstance; {
			// An empty Ch# gives 1 and produces /ch01_0, the same as Ch# 2. Ch# 1 gives /ch00_0,
			// and a non-numeric Ch# falls back to 1 - 1 = 0.
			if (StringUtils.isEmpty(m_strCamInstance))
				iCamInstance = 1;
			else
				iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		}
		
		String strUrl = m_strUrlRoot + String.format(CameraUbiquitiAirCamRtsp.URL_PATH_RTSP, iCamInstance);
		
		// The username and password are handed to convertHttpUrlToRtsp, which turns the built path
		// into the final RTSP URL.
		return CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
