/*
 * Adapts the Dahua DVR driver for several rebranded recorders, keeping the parent's protocol but
 * changing the login marker byte, the default port and how the camera instance is parsed. The
 * constructor picks marker 0xd2, or 2 when the provider's make-model is the QVIS Medusa 4ch entry.
 * setCamInstance turns the entered text into a zero-based channel and stream for the parent to
 * use. The two provider classes differ only in name and report port 8000.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraDahuaIpsDvr extends CameraDahuaDvr {

	static final int DEFAULT_PORT = 8000;
	
	
	static final String TAG = CameraDahuaIpsDvr.class.getSimpleName();

	public static final String CAMERA_IPS_N812 = "IPS N812";
	public static final String CAMERA_QVIS_MEDUSA_4CH = "QVIS Medusa 4ch";
	public static final String CAMERA_LTS_LTD41XX = "LTS LTD41xx";
	public static final String CAMERA_DEFEWAY_D08AHD1 = "Defeway D08AHD1";
	
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("LaView", "LaView LV-D0404BS", CAMERA_IPS_N812),
				new CameraProviderInterface.CompatibleMakeModel("VIDEOSTAR", "VIDEOSTAR VPE4", CAMERA_IPS_N812),
				new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS Orpheus Pro 16ch", CAMERA_QVIS_MEDUSA_4CH),
				new CameraProviderInterface.CompatibleMakeModel("LUX", "LUX LUX-N8", CAMERA_IPS_N812),
				new CameraProviderInterface.CompatibleMakeModel("Winbook", "Winbook D5008DH", CAMERA_IPS_N812),
				};
	}

	public CameraDahuaIpsDvr(CameraProviderInterface cpi,
			String strUrlRoot, String strUsername, String strPassword) {
		
		super(cpi, strUrlRoot, strUsername, strPassword);
		
		// Overwrites the marker set by the parent constructor, so it must come after super().
		_bLoginMarker = (byte)0xd2;
		
		String strMake = cpi.getCameraMakeModel();
		if (CAMERA_QVIS_MEDUSA_4CH.equals(strMake)) {
			_bLoginMarker = (byte)2;
		}
		
	}

	
    @Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		Ptr<Integer> ptrStream = new Ptr<Integer>();
		// The channel and the stream number are both one-based in the text, so one is subtracted
		// from each to match the parent's zero-based fields.
		m_iCamInstance = CameraUtils.getChannelAndStream(strCamInstance, ptrStream,
				1,2) - 1;
		m_iStreamId = ptrStream.get() - 1;
	}
	

	public static class CameraProvider extends CameraDahuaDvr.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
	
	public static class CameraProviderQvis extends CameraProvider {
		public CameraProviderQvis(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}


}
