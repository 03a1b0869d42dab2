/*
 * Builds RTSP live-view URLs for a Dahua-style DVR. It takes channel and stream from the camera
 * instance text, formats them into the realmonitor query on the root URL, then converts the result
 * to an RTSP URL carrying the credentials. The nested provider registers the class with its
 * capability mask and gives a hint for the Ch.# field.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraDahuaDvrRtsp2 extends CameraStubRtsp {
	static final String TAG = CameraDahuaDvrRtsp2.class.getSimpleName();
	
	public static final String CAMERA_DAHUA_DVR_RTSP_3 = "Dahua DVR RTSP (3)";
	public static final String CAMERA_AMCREST_AMDV10814 = "Amcrest AMDV10814";
	static final int CAPABILITIES = 0x1011;
	static final String URL_PATH_RTSP = "/cam/realmonitor?channel=%1$d&subtype=%2$d";

	/**
	 * Adds one more make and model, which map to the Amcrest AMDV10814 driver name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		String strMake = "Amcrest";
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel(
				strMake,
				"Amcrest AMDVTENL8",
				CAMERA_AMCREST_AMDV10814),
		};
	}
	
	public CameraDahuaDvrRtsp2(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		_iImageBufferKiloBytes = 300;
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Ptr<Integer> pStream = new Ptr<Integer>();
		int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 2);
		// The stream value returned through pStream is one-based while subtype is zero-based, so a
		// stream of 2 yields subtype=1 in the URL.
		int iStream = pStream.get() - 1; 
		String strUrl = String.format(URL_PATH_RTSP, iChannel, iStream);
		strUrl = m_strUrlRoot + strUrl;
		// The path is appended straight to m_strUrlRoot, then the HTTP-style URL is rewritten as
		// RTSP with the user name and password.
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES); 
		}
		
		@Override
		public String getComment() {
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}
	}
}
