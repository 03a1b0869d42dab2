/*
 * Serves JPEG frames through the MJPEG base class and supplies an RTSP URL for ffmpeg-based audio.
 * Both are selected by the stream number held in m_strCamInstance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraYokoTechRykIpbl200 extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {
	public final static String CAMERA_YOKO_TECH_RYK_IPBL200 = "Yoko Tech RYK-IPBL200";
	
	final static String TAG = CameraYokoTechRykIpbl200.class.getSimpleName();
	
	final static int CAPABILITIES = 4113;
	
   	final static String URL_PATH_JPEG = EncodingUtils.decodeVar("_.-*5KkzJIGigME2crXCVEEycoUi5FGS0gChgfCC8oWBsZFSwgWS5WX3ttUQ==");

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment(){
			return "Enter stream number in Ch.# field. Lower resolution/framerate if audio stutters. Audio can be slow to start.";
		}
		public boolean isDvr(){
			return false;
		}
	}
	
	public CameraYokoTechRykIpbl200(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		// The JPEG path takes a zero-based index while the field holds a one-based stream number.
		// With toint's default of 2 this gives 1, and "3" gives 2.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1; 
		String strUrl = m_strUrlRoot + String.format(URL_PATH_JPEG, iCamInstance);
		return strUrl;
	}

	// Implement PlaybackUrlCallback
	public String getRtspPlaybackUrl(){
		// Unlike getJpegUrl, the number is used as entered, so stream 2 becomes /stream.sdp2. That
		// URL is then converted to an RTSP URL carrying the credentials.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
		String strUrl = m_strUrlRoot + String.format("/stream.sdp%1$d", iCamInstance);
		
		return CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
	}

	public AudioStub createAudio() {
		AudioRtspFfmpeg as = new AudioRtspFfmpeg(this, getUsername(), getPassword());
		// Video is also pulled through the same RTSP session unless option 32 is set.
		if (!isOptionSet(32L)) {
			as.setRetrieveVideo(true);
		}
		return as;
	}
}
