/*
 * Drives a family of MJPEG network cameras by building snapshot, MJPEG and RTSP audio URLs under
 * the camera's URL root, and by sending night-vision commands over HTTP. getJpegUrl and
 * getMjpegUrl both go through getActualCamInstance, which turns the user's channel field into a
 * stream number or picks one from the make/model and screen width. The nested provider registers
 * the class with fixed capability flags and a hint for the channel field. Extra buttons form a
 * two-level menu: a single light-options entry that opens off, on and auto choices.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraYcamCubeHd extends CameraStubMjpeg
{
	public final static String CAMERA_YCAM_CUBE_HD = "Y-Cam Cube HD/1080";
	public final static String CAMERA_YCAM_CUBE = "Y-Cam Cube";
	public final static String CAMERA_YCAM_BULLET_HD_1080_V2 = "Y-Cam Bullet HD/1080 (v2)";
	public final static String CAMERA_SHARX_SCNC3705_3805_3905 = "Sharx SCNC3705/3805/3905";
	public final static String CAMERA_SHARX_SCNC2900 = "Sharx SCNC2900";
	public final static String CAMERA_SHARX_HD_CAMERA = "Sharx HD Camera";
	
	/**
	 * The placeholder takes the 0-based stream index, so stream 1 gives /live/1/jpeg.jpg.
	 */
	static final String URL_PATH_IMAGE = "/live/%1$d/jpeg.jpg";
	static final String URL_PATH_MJPEG = "/live/%1$d/mjpeg.jpg";

	static final int CAPABILITIES = 4113;

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, };
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON, ExtraButtons.EXTRA_LABEL.LIGHT_AUTO, };
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Anbash", "Anbash NC238W", CAMERA_YCAM_CUBE),
		};
	}
	
	
	public CameraYcamCubeHd(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	// Ch.# field is 1-based; without it, pick the stream from the model and screen width
	int getActualCamInstance(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
		// Any entry of 0 or more is shifted down by one, so entry 2 gives stream 1; an entry of 0
		// ends up as -1 and is used as it is.
		if(iCamInstance > -1)
			iCamInstance--;
		else
		{
			String strMakeModel = getProvider().getCameraMakeModel();
			if(CAMERA_YCAM_CUBE.equals(strMakeModel))
			{
				// Only the Cube model uses the width: 640 wide picks stream 0, while 320 or
				// narrower picks stream 1.
				if(iScreenWidth > 320)
					iCamInstance = 0;
				else
					iCamInstance = 1;
			}
			else
			{
				iCamInstance = 1;
			}
		}
		return iCamInstance;
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		int iCamInstance = getActualCamInstance(iScreenWidth, iScreenHeight, bIsVisible);
		
		String strPath = String.format(URL_PATH_IMAGE, iCamInstance);
		String strUrl = m_strUrlRoot + strPath;
		return strUrl;
	}
	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		int iCamInstance = getActualCamInstance(iScreenWidth, iScreenHeight, bIsVisible);
		
		String strPath = String.format(URL_PATH_MJPEG, iCamInstance);
		String strUrl = m_strUrlRoot + strPath;
		return strUrl;
	}
	
	
	@Override
	public AudioStub createAudio()
	{
		// The fallback of 2 makes an unset field map to stream 1, the same default the video path
		// uses for most models, but the Cube's width rule is not applied to audio.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;
		
		// Option bit 32 switches playback from the audio-only SDP to the H.264 SDP, and the player
		// is then also told to retrieve video.
		boolean bRetrieveVideo = isOptionSet(32L);
	
		String strUrlPlayback;
		if(bRetrieveVideo)
			strUrlPlayback = m_strUrlRoot + String.format("/live/%1$d/h264.sdp", iCamInstance);
		else
			strUrlPlayback = m_strUrlRoot + String.format("/live/%1$d/audio.sdp", iCamInstance);
		
		AudioRtspFfmpeg output = new AudioRtspFfmpeg(strUrlPlayback, getUsername(), getPassword());
		if(bRetrieveVideo)
			output.setRetrieveVideo(true);
		return output;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex){
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel){
		ExtraButtons.EXTRA_LABEL[] output = null;
		// Only the light-options label opens a submenu; any other label returns null.
		if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsLight;
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra){
		boolean output = false;

		String strUrl = null;
		switch(extra){
		// Both night-vision parameters always get the same value: 0 for off, 1 for on, 2 for auto.
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=0&LEDCTRL=0"; break;
		case LIGHT_ON: strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=1&LEDCTRL=1"; break;
		case LIGHT_AUTO: strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=2&LEDCTRL=2"; break;
		default: break;
		}

		// Buttons outside the light cases send no request and report false.
		if(strUrl != null){
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Any non-null response counts as success; the content of the page is not checked.
			if(strHtml != null)
				output = true;
			else
				output = false;
		}

		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CameraYcamCubeHd.CAPABILITIES);
		}
		
		@Override
		public boolean isDvr(){
			return false;
		}
		
		@Override
		public String getComment(){
			return "Enter stream number in Ch.# field. Audio can sometimes fail to start, just try again.";
		}
	}
}
