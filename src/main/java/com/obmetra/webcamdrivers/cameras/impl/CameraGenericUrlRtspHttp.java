/*
 * RTSP-over-HTTP driver for a user-entered URL: it converts the stored URL with
 * convertHttpUrlToRtsp, passing true as the fifth flag. Like the UDP and TCP variants, it uses a
 * 300 KB image buffer, a 3.0 analyze multiplier, and option bit 32 for skipping the first non-key
 * frames. Its provider extends CameraProviderInterface.ClassStub, not
 * CameraStubRtsp.CameraProvider.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlRtspHttp extends CameraStubRtsp {
	static final String TAG = CameraGenericUrlRtspHttp.class.getSimpleName();
	public static final String CAMERA_GENERIC_RTSP_HTTP=" Generic RTSP over HTTP";
	static final int CAPABILITIES=4097;
	
	public CameraGenericUrlRtspHttp(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		_iImageBufferKiloBytes=300;
		_fMaxAnalyzeDurationMultiplier=3.0f;
	}
	
	
	@Override
	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);
		_bIgnoreInitialNonKeyFrames = isOptionSet(32L);
		// Set to 3.0 again after the superclass call, so applying options can't leave a different
		// multiplier in place.
		_fMaxAnalyzeDurationMultiplier=3.0f;
	}
	
	
	@Override
	protected String getRtspUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		String strUrl = getUrlRoot();
		// Only the fifth flag is true here, which sets this apart from the UDP and TCP variants.
		return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),false,true);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String mainCategory,String category) {
			super(mainCategory,category,CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.GENERIC_URL;}
		
		@Override
		public String getComment() { return "Enter the full RTSP over HTTP URL (eg. http://x.com:80/media.sdp). If output is gray, enable Prefer Quality over Speed in More Options."; }
	}
}
