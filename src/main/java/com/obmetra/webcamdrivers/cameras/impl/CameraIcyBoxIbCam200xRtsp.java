/*
 * Drives the same camctrl-based camera as the HTTP driver, but reads video as RTSP. The stream
 * number from the Ch.# field selects the RTSP path. Pan, zoom and preset commands are
 * authenticated GETs to the camctrl CGI and count as successful when text comes back. Audio
 * recording is set up in recordAudioInitialize, which stores a RecordPart that sends recorded
 * audio to the camera's send_audio CGI.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIcyBoxIbCam200xRtsp extends CameraStubRtsp {
	public static final String CAMERA_IMEGE_RTSP_CAMERA="iMege RTSP B1/G1/D1/B2/G2/V2/M2/B3/G3/N3";
	public static final String CAMERA_ICYBOX_IBCAM200X_RTSP="Icy Box IB-CAM200x RTSP";

	static final int CAPABILITIES=20765;
	static final String TAG=CameraIcyBoxIbCam200xRtsp.class.getSimpleName();
	/**
	 * Two makes resolve to this RTSP driver name, so either selection builds this class.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[ ] getCompatibleMakeModels(){
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("2M", "2M IB-CAM-G22xx", CAMERA_ICYBOX_IBCAM200X_RTSP),
			new CameraProviderInterface.CompatibleMakeModel("Icy Box", "Icy Box IB-CAM-B321x RTSP", CAMERA_ICYBOX_IBCAM200X_RTSP),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub { 
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory, strModel,CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Requires operator/admin account. Enter stream number in Ch.# field.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	
	public CameraIcyBoxIbCam200xRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screen size and visibility play no part. An instance of "1" appends "/stream1" to the
		// HTTP root, and convertHttpUrlToRtsp then rewrites that URL into an RTSP URL that carries
		// the credentials.
		String strUrl=m_strUrlRoot+String.format("/stream%1$s",getCamInstance());
		strUrl=convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(),false,true);
		return strUrl;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output=false;
		String strUrl=null;
		// Directions other than the four listed leave strUrl null, so the method returns false
		// without contacting the camera.
		switch(pan) {
		case Left:
			strUrl=m_strUrlRoot+"/operator/camctrl.cgi?move=left";
			break;
		case Right:
			strUrl=m_strUrlRoot+"/operator/camctrl.cgi?move=right";
			break;
		case Up:
			strUrl=m_strUrlRoot+"/operator/camctrl.cgi?move=up";
			break;
		case Down:
			strUrl=m_strUrlRoot+"/operator/camctrl.cgi?move=down";
			break;
		}
		if(strUrl!=null) {
			// Any non-null text, including an error page, is treated as success.
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
			if(text!=null) {
				output=true;
			} else {
				output=false;
			}
		}
		return output;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output=false;
		String strUrl=null;
		// A zoom value other than IN or OUT returns false without a request.
		switch(dir) {
		case IN:
			strUrl=m_strUrlRoot+"/operator/camctrl.cgi?zoom=in";
			break;
		case OUT:
			strUrl=m_strUrlRoot+"/operator/camctrl.cgi?zoom=out";
			break;
		}
		if(strUrl!=null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
			if(text!=null) {
				output=true;
			} else {
				output=false;
			}
		}
		return output;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number goes into the query unchanged, with no range check.
		String strUrl=m_strUrlRoot+"/operator/camctrl.cgi?go_preset="+iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
		return text!=null;
	}
	
	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
		// Each call builds a new RecordPart that wraps the given audio stub and replaces whatever
		// _recordPart held before.
		String strUrlRecord=m_strUrlRoot+"/operator/send_audio.cgi";
		_recordPart=new AudioIcyBoxIbCam200x.RecordPart(audioStub,strUrlRecord,getUsername(), getPassword());
	}
}
