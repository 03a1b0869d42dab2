/*
 * Second Dahua IP RTSP variant. It defaults the Ch.# stream to 2 so an empty entry selects subtype
 * 1, and turns on RTSP over TCP on the HTTP port for two named make/models. Before the first port
 * lookup it flags the HostInfo for this host. All URL building is left to CameraDahuaIpRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraDahuaIpRtsp2 extends CameraDahuaIpRtsp {
	static final String TAG = CameraDahuaIpRtsp2.class.getSimpleName();
	
	public static final String CAMERA_DAHUA_CAMERA_RTSP_2 = "Dahua Camera RTSP (2)";
	public static final String CAMERA_DAHUA_CAMERA_RTSP_3 = "Dahua Camera RTSP (3)";
	public static final String CAMERA_LOREX_LNZ3522RB = "Lorex LNZ3522RB";
		
	/**
	 * Uses the same capability mask as the parent.
	 */
	static final int CAPABILITIES = CameraDahuaIpRtsp.CAPABILITIES;	

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		String strMake = "Winic";
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel(
						strMake,
						"Winic W-IPSD3282D (2)",
						CAMERA_DAHUA_CAMERA_RTSP_2),				
		};
	}

	public CameraDahuaIpRtsp2(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		String strMake = cpi.getCameraMakeModel();
		// Only make/model strings equal to CAMERA_DAHUA_CAMERA_RTSP_3 or CAMERA_LOREX_LNZ3522RB
		// enable the flag; any other value, including null, leaves it false.
		_bRtspOverTcpUsingHttpPort = CAMERA_DAHUA_CAMERA_RTSP_3.equals(strMake) || CAMERA_LOREX_LNZ3522RB.equals(strMake);
	}
	
	@Override
	boolean getPortInfo() {
		// no ports resolved yet: mark the host info before resolving them
		if( this._strUrlWeb == null && this._strUrlRtsp == null ) {
			// The HostInfo fetched for this root URL and runtime class gets _miscData = 1 under
			// its own monitor, before the inherited lookup runs.
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized(hostInfo) {
				hostInfo._miscData = 1;
			}
		}
		return super.getPortInfo();
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if( StringUtils.isEmpty(m_strCamInstance) )
			m_strCamInstance = "2";
		return super.getRtspUrl(iScreenWidth, iScreenHeight, bIsVisible);
	}
		
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES); 
		}
		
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
