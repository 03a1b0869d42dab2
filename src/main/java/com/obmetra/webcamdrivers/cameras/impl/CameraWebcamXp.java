/*
 * Drives WebcamXP servers over HTTP. Stills, MJPEG and an FLV stream used for audio come from
 * per-camera paths built from the Ch.# value, and pan, tilt and zoom are sent as /ptz requests for
 * that same camera. Each PTZ call reports success when the server returns any text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraWebcamXp extends CameraStubMjpeg {
	public static final String
		CAMERA_MAKE_MODEL = "WebcamXP";
	static final int
		CAPABILITIES = 4377;
	static final String
		URL_PATH_IMAGE = "/cam_%1$s.jpg",
		URL_PATH_MJPEG = "/cam_%1$s.cgi",
		URL_PATH_FLV = "/cam_%1$s.flv";
	
	/**
	 * Lists WebcamXP 5 and 7 as models served by this one driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel(CAMERA_MAKE_MODEL, "WebcamXP 5", CAMERA_MAKE_MODEL),
			new CameraProviderInterface.CompatibleMakeModel(CAMERA_MAKE_MODEL, "WebcamXP 7", CAMERA_MAKE_MODEL),
		};
	}

	public CameraWebcamXp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
		setHttpVersion("1.1");
	}

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl;

		// With Ch.# 2 the still comes from the root plus "/cam_2.jpg"; the MJPEG stream uses the
		// same number with ".cgi".
		strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		return strUrl;
	}
	
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl;

		strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
		return strUrl;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		// Left and right send movex -1 and 1, up and down send movey 1 and -1. Any other direction
		// leaves the URL null and returns false without a request.
		switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + "/ptz?movex=-1&src=" + getCamInstance();
				break;
			case Right:
				strUrl = m_strUrlRoot + "/ptz?movex=1&src=" + getCamInstance();
				break;
			case Up:
				strUrl = m_strUrlRoot + "/ptz?movey=1&src=" + getCamInstance();
				break;
			case Down:
				strUrl = m_strUrlRoot + "/ptz?movey=-1&src=" + getCamInstance();
				break;
		}
		if (strUrl != null) {
			// A null response counts as failure. Any returned text counts as success, whatever it
			// says.
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return (strRet != null);
		}
		return false;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl = null;
		// Zoom in and out send zoom=1 and zoom=-1 for the same camera, with the same success rule
		// as panning.
		switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/ptz?zoom=1&src=" + getCamInstance();
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/ptz?zoom=-1&src=" + getCamInstance();
				break;
		}
		if (strUrl != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return (strRet != null);
		}
		return false;
	}

	@Override
	public AudioStub createAudio() {
		// Audio is taken from the camera's FLV stream, e.g. "/cam_2.flv", through AudioFfmpeg with
		// setRetrieveVideo(true).
		String strUrl = m_strUrlRoot + String.format(URL_PATH_FLV, getCamInstance());
		
		AudioFfmpeg audio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		
		return audio;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Audio (available in v7) is slow to start.";
		}
	}
}
