/*
 * Adds direct pan and zoom control on top of the Panasonic BL-KX camera base by issuing
 * nphControlCamera requests, and picks an audio source for each camera instance. Pan sends a click
 * point on a virtual 320x240 frame instead of a direction word. A request counts as successful
 * only when loadWebCamTextManual returns non-null text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPanasonicBbDirectPtz extends CameraPanasonicBlKxSeries{

	static final int CAPABILITIES = 21263;

	public static final String CAMERA_BB_DIRECT_PTZ = "Panasonic BB w/Direct PTZ";

	public static class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment(){
			// Setup requirement that this provider reports for the model.
			return "You must setup your camera to use MJPEG for Single Camera Refresh Rate.";
		}
	}
												
	public CameraPanasonicBbDirectPtz(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	public boolean panKeyDown(PanDirection pan){
		boolean bResult = false; 
		
		String strUrl = null;
		switch(pan){
			// The frame's centre is 160,120. Left and right move the point 80 pixels off centre (a
			// quarter of 320), to x=80 or x=240. Up and down move it 60 pixels (a quarter of 240),
			// to y=60 or y=180.
			case Left:strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=80&NewPosition.y=120&Language=0";break;
			case Right:strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=240&NewPosition.y=120&Language=0";break;
			case Up:strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=160&NewPosition.y=60&Language=0";break;
			case Down:strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=160&NewPosition.y=180&Language=0";break;
			default:break;
		}
		
		if (strUrl != null){		
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null){
				bResult = true;
			}
		}
		
		return bResult;
	}

	public boolean zoomKeyDown(CameraInterface.ZOOM dir){
		boolean bResult = false; 

		String strUrl = null;
		// IN maps to ZoomTele and OUT to ZoomWide. Any other value sends nothing and returns
		// false.
		switch(dir){
			case IN:strUrl = m_strUrlRoot + "/nphControlCamera?Direction=ZoomTele";break;
			case OUT:strUrl = m_strUrlRoot + "/nphControlCamera?Direction=ZoomWide";break;
			default:break;
		}

		if (strUrl != null){
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null){
				bResult = true;
			}
		}

		return bResult;
	}

	public AudioStub createAudio(){
		AudioStub stub;
		// The inherited audio is used only when _iCamInstance is 2 and native code is loaded. In
		// every other case, audio is read from nphAudio in Mixed mode with the same credentials.
		if(_iCamInstance == 2 && isNativeLoaded()){
			stub = super.createAudio();
		}
		else{
			String strUrl = m_strUrlRoot + "/nphAudio?Mode=Mixed";
			stub = new AudioPanasonicWvNpSeries(strUrl, getUsername(), getPassword(), 0);
		}
		return stub;
	}

	public boolean isBackgroundForegroundBitmapMethodsDifferent(){
		return true;
	}
}
