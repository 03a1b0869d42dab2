/*
 * Drives one IP camera model over HTTP: video comes from a fixed MJPEG path under the root URL,
 * and audio comes from an AudioRtspFfmpeg source on the camera's H.264 stream. Relay and trigger
 * commands each send an authenticated request to the I/O CGI with the same 15000 limit, and count
 * any returned text as success. The nested provider supplies the capability value and a user note
 * for this model.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraCiscoCivsIpc2611 extends CameraStubMjpeg {
	public final static String CAMERA_CISCO_CIVS_IPC_2611 = "Cisco CIVS-IPC-2611";
	
	final static String URL_PATH_MJPEG = "/img/video.mjpeg";


	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "For audio, select H.264+MJPEG. Audio may take some time to start.";
		}
	}
	
	
	final static int CAPABILITIES = 4609;
	public CameraCiscoCivsIpc2611(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Replaces the request headers with WebCamUtils' Firefox-style headers once the parent
		// constructor has run.
		_headers = WebCamUtils.getFirefoxRequestHeader();
		
	}

	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Screen size and visibility are ignored, so every call returns the same URL.
        String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
        return(strUrl);
	}
	
	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// iRelay is ignored: any relay index switches output_1.
		String strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_1=" + (value ? "1" : "0");

		
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Any non-null response counts as success, whatever its content.
		return(text != null ? true : false);
	}

	
	@Override
	public AudioStub createAudio() {
		String strUrl;
		strUrl = m_strUrlRoot + "/img/h264media.sav";
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		// Video is also retrieved, matching the provider's H.264+MJPEG advice.
		audio.setRetrieveVideo(true);
		return(audio);
	}


	
	/**
	 * Array order maps button index 0 to TRIGGER_OFF and 1 to TRIGGER_ON.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
		ExtraButtons.EXTRA_LABEL.TRIGGER_ON
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex));
	}
	

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		
		switch(extra) {
			case TRIGGER_ON:
			{
				strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_2=1";
				break;
			}
			
			case TRIGGER_OFF:
			{
				strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_2=0";
				break;
			}
		}
		
		// Any other label leaves strUrl null, so nothing is sent and false is returned.
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (strHtml != null);
		}
		
		return(output);
	}
}
