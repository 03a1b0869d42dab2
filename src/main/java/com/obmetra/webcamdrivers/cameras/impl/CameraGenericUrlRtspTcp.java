/*
 * RTSP-over-TCP driver for a user-entered URL: it converts the stored URL with
 * convertHttpUrlToRtsp, passing true as the fourth flag. It uses a 300 KB image buffer and a 3.0
 * analyze-duration multiplier. Option bit 32 controls whether the first non-key frames are
 * skipped.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlRtspTcp extends CameraStubRtsp {
	static final String TAG = CameraGenericUrlRtspTcp.class.getSimpleName();
	public static final String CAMERA_GENERIC_RTSP_TCP = " Generic RTSP over TCP";
	static final int CAPABILITIES=4097;
	
	public CameraGenericUrlRtspTcp(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		_iImageBufferKiloBytes=300;
		_fMaxAnalyzeDurationMultiplier=3.0f;
	}
	
	@Override
	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);
		_bIgnoreInitialNonKeyFrames = isOptionSet(32L);
	}
	
	
	@Override
	protected String getRtspUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		String strUrl = getUrlRoot();
		// Only the fourth flag is true; the rtsps branch of CameraGenericUrlImage uses a separate
		// driver class for encrypted TCP.
		return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),true,false);
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String mainCategory,String category) {
			super(mainCategory,category,CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.GENERIC_URL; }
		
		@Override
		public String getComment() { return "Enter the full RTSP over TCP URL (eg. rtsp://x.com:554/video.mp4). If output is gray, enable Prefer Quality over Speed in More Options."; }
	}
}
