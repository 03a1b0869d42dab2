/*
 * TCP driver for Dahua IP cameras, built on the Dahua DVR driver. Channel is always 0, and the
 * Ch.# field selects only the stream. A per-camera option bit can force stream 0 instead; it is
 * consumed here and cleared before the options reach the parent. The provider uses a custom-port
 * protocol with 37777 as the default TCP port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraDahuaIpTcp extends CameraDahuaDvr {
	static final String TAG = CameraDahuaIpTcp.class.getSimpleName();
	
	public static final String CAMERA_DAHUA_CAMERA_TCP = "Dahua Camera TCP";
	static final int CAPABILITIES = 0x11d;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		String strMake = "Dahua";
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel(
						strMake,
						"Dahua IPC-HFW2100",
						CAMERA_DAHUA_CAMERA_TCP),
				new CameraProviderInterface.CompatibleMakeModel(
						" Unknown Brand",
						"IP9032 Camera",
						CAMERA_DAHUA_CAMERA_TCP),
				new CameraProviderInterface.CompatibleMakeModel(
						"Huisun",
						"Huisun DM-SCB415IP-V10-E",
						CAMERA_DAHUA_CAMERA_TCP),
		};
	}

	public CameraDahuaIpTcp(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		_iControlKeyType = 1;
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		// Ch.# is a one-based stream number: "1" gives stream id 0, and the fallback 2 passed to
		// toint gives stream id 1.
		m_iCamInstance = 0;
		m_iStreamId = StringUtils.toint(strCamInstance, 2) - 1;
	}
	
	@Override
	public void setBitOptions(long options) {
		// When bit 32 is set, the stream id becomes 0 and the bit is cleared, so the parent never
		// sees it. setCamInstance always overwrites m_iStreamId, so this only holds if
		// setBitOptions is called after setCamInstance.
		if( PerCameraBitOptions.isOptionSet(options, 32L) ) { 
			m_iStreamId = 0;
			options = PerCameraBitOptions.setOption(options, 32L, false);
		}
		super.setBitOptions(options);
	}
	
	@Override
	int getChannelIndex() { return 0; }
	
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
			// Built from getPortLabel and getDefaultPort, so here it reads "The default TCP Port
			// is 37777 ...".
			return String.format("The default %1$s is %2$d but enter WEB port for ptz control. Enter stream number in Ch.# field.", getPortLabel(), getDefaultPort());
		}

		@Override 
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }

		@Override
		public String getPortLabel() { return "TCP Port"; }

		@Override
		public int getDefaultPort() {
			return 37777;
		}
	}
}
