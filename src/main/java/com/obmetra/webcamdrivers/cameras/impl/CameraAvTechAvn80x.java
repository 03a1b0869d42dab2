/*
 * Driver for several AVTECH and other branded models that stream H.264 over plain RTSP. Its
 * provider gives a web host-and-port address on port 80. getCompatibleMakeModels maps further
 * models onto the AVN80X name. getRtspUrl builds one fixed URL from the root and passes the stored
 * credentials to the base-class conversion.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvn80x extends CameraStubRtsp {

	public final static String CAMERA_AVTECH_AVN80X = "AVTECH AVN80X";
	public final static String CAMERA_AVTECH_AVN362 = "AVTECH AVN362";
	public final static String CAMERA_DIGITUS_DN16059 = "Digitus DN-16059/16070";
	public final static String CAMERA_LOGILINK_WC0022 = "Logilink WC0022";
	final static int CAPABILITIES = 4097;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		

		/**
		 * These overrides replace what the RTSP provider base returns, so the camera is entered as
		 * a web host and port, defaulting to 80.
		 */
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT; }
		
		@Override
		public int getDefaultPort() { return 80; }		
	}

	/**
	 * Each entry gives a make, a model name and the driver constant it reuses, so an AVN812 or
	 * AVM357 is handled as an AVN80X.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("AVTECH", "AVTECH AVN812", CAMERA_AVTECH_AVN80X),
			new CameraProviderInterface.CompatibleMakeModel("AVTECH", "AVTECH AVM357", CAMERA_AVTECH_AVN80X),
		};
	}
	
	final static String URL_PATH_VIDEO = "/live/h264_ulaw";

	public CameraAvTechAvn80x(CameraProviderInterface camProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
		// The credentials go to the conversion call rather than into the path, and screen size and
		// visibility are not used.
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
	}
	
	static final String TAG = CameraAvTechAvn80x.class.getSimpleName();
}
