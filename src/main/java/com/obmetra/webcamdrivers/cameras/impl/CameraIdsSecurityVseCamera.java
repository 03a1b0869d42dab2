/*
 * Drives a camera that serves JPEG stills over HTTP and audio over RTSP. The provider declares one
 * user-editable port override named "RTSP". createAudio reads that override, picks one of two
 * H.264 paths from the camera instance, and converts the result into an RTSP URL for an
 * ffmpeg-based audio reader.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIdsSecurityVseCamera extends CameraStubMjpeg {
	public static final String CAMERA_IDS_VSE_CAMERA="IDS VSE Camera";

	static final int CAPABILITIES=4113;
	static final String URL_PATH_IMAGE="/jpeg.cgi";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub { 
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory, strModel,CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Audio uses the RTSP port 554.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}

	public CameraIdsSecurityVseCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl=m_strUrlRoot+URL_PATH_IMAGE;
		return strUrl;
	}
	
	@Override
	public AudioStub createAudio() {
		// The Ch.# value becomes a zero-based index, and 1 is assumed when none is given. Instance
		// 1 or blank gives index 0 and "/h264". Any other value, for example 2, gives "/h264_2".
		int iCamInstance=StringUtils.toint(m_strCamInstance,1)-1;
		
		String strUrl=m_strUrlRoot+(iCamInstance==0?"/h264":"/h264_2");
		
		// With no usable "RTSP" override the port falls back to 554.
		int iPort=StringUtils.toint(this.getPortOverrides().get("RTSP"),554);
		strUrl=WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iPort);
		strUrl=CameraStubRtsp.convertHttpUrlToRtsp(strUrl, this.getUsername(), this.getPassword(),true,false);
		AudioStub output=new AudioFfmpeg(strUrl,this.getUsername(),this.getPassword());
		// Video retrieval is turned on only while option bit 32 is clear.
		if(!isOptionSet(32L)) {
			((AudioFfmpeg)output).setRetrieveVideo(true);
		}
		return output;
	}
}
