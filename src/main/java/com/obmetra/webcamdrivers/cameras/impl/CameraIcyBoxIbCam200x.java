/*
 * Drives a network camera over HTTP. Still frames and MJPEG video come from fixed CGI paths under
 * the URL root, and pan, zoom and preset moves are each one authenticated GET to the camctrl CGI,
 * which counts as a success when any text comes back. The nested provider registers the model with
 * its capability value and a setup hint for the user. createAudio picks the audio path from the
 * camera instance: direct camera audio when none is set, or RTSP playback with recording routed
 * through the send_audio CGI when a stream number is set.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIcyBoxIbCam200x extends CameraStubMjpeg {
	public static final String CAMERA_IMEGE_CAMERA="iMege B1/G1/D1/B2/G2/V2/M2/B3/G3/N3";
	public static final String CAMERA_ICYBOX_IBCAM200X="Icy Box IB-CAM200x";

	static final int CAPABILITIES=20765;
	static final String URL_PATH_IMAGE="/operator/get_jpeg.cgi";
	static final String URL_PATH_MJPEG="/operator/get_video.cgi?channel=1&video=0";
	
	static final String TAG=CameraIcyBoxIbCam200x.class.getSimpleName();
	/**
	 * Maps the "Icy Box" make and its B321x model onto this driver's name so that choosing that
	 * model selects this class.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[ ] getCompatibleMakeModels(){
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Icy Box", "Icy Box IB-CAM-B321x", CAMERA_ICYBOX_IBCAM200X),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub { 
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory, strModel,CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Requires operator/admin account. Select 'ulaw' in camera audio setting. Enter stream number in Ch.# field.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	
	public CameraIcyBoxIbCam200x(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screen size and visibility are ignored, so every request fetches the same image from the
		// root plus the fixed path.
		String strUrl=m_strUrlRoot+URL_PATH_IMAGE;
		return strUrl;
	}
	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The channel and video query values are fixed, so the camera instance entered by the user
		// does not change which MJPEG stream is read.
		String strUrl=m_strUrlRoot+URL_PATH_MJPEG;
		return strUrl;
	}
	
	@Override
	public AudioStub createAudio() {
		AudioStub output;
		// An empty instance means the user left the Ch.# field blank, and audio is then taken
		// straight from the camera. Otherwise the instance is the stream number; for example, "2"
		// gives the root plus "/stream2".
		if(StringUtils.isEmpty(m_strCamInstance)) {
			output=new AudioIcyBoxIbCam200x(m_strUrlRoot,getUsername(),getPassword());
		} else {
			// playback over the RTSP stream, recording through the camera's send_audio CGI
			String strUrlPlayback=m_strUrlRoot+String.format("/stream%1$s",getCamInstance());
			String strUrlRecord=m_strUrlRoot+"/operator/send_audio.cgi";
			// Playback and recording use different endpoints. The RecordPart wraps the same output
			// object and sends recorded audio to send_audio.cgi.
			output=new AudioRtspFfmpeg(strUrlPlayback,this.getUsername(),this.getPassword());
			((AudioRtspFfmpeg)output).setRetrieveVideo(true);
			((AudioRtspFfmpeg)output).setRecordOnlyDelegate(new AudioIcyBoxIbCam200x.RecordPart(output, strUrlRecord,this.getUsername(),this.getPassword()));
		}
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output=false;
		String strUrl=null;
		// Only the four listed directions set a URL. Any other value leaves strUrl null, so no
		// request is made and false is returned.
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
			// Success means only that the call returned non-null text. The response body is never
			// inspected, so an error page from the camera would still count as true.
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
		// As in panKeyDown, a direction outside IN and OUT skips the request and returns false.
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
		// The preset number is appended as plain decimal with no range check; for example, 3 gives
		// go_preset=3 and -1 gives go_preset=-1.
		String strUrl=m_strUrlRoot+"/operator/camctrl.cgi?go_preset="+iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
		return text!=null;
	}
}
