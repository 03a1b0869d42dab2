/*
 * RTSP-over-UDP driver for a user-entered URL: it converts the stored URL with
 * convertHttpUrlToRtsp, using false for both trailing flags. It raises the image buffer to 300 KB
 * and the analyze-duration multiplier to 3.0. Option bit 32 controls whether the first frames that
 * are not key frames are skipped.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlRtsp extends CameraStubRtsp {
	static final String TAG = CameraGenericUrlRtsp.class.getSimpleName();
	public static final String CAMERA_GENERIC_RTSP = " Generic RTSP over UDP";
	static final int CAPABILITIES=4097;
	
	public CameraGenericUrlRtsp(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		_iImageBufferKiloBytes=300;
		_fMaxAnalyzeDurationMultiplier=3.0f;
	}
	
	@Override
	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);
		// Evaluated after the superclass applies the options, so bit 32 overrides any value the
		// superclass set.
		_bIgnoreInitialNonKeyFrames = isOptionSet(32L);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		String strUrl = getUrlRoot();
		// Differs from the TCP variant (fourth flag true) and the HTTP variant (fifth flag true)
		// only in these two flags.
		return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),false,false);
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String mainCategory,String category) {
			super(mainCategory,category,CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.GENERIC_URL;}
		
		@Override
		public String getComment() { return "Enter the full RTSP over UDP URL (eg. rtsp://x.com:554/video.mp4). If output is gray, enable Prefer Quality over Speed in More Options."; }
	}
}
