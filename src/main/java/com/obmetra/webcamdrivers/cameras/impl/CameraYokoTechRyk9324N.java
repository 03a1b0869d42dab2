/*
 * Grabs a snapshot from a multi-channel recorder by first sending a channel-switch request and
 * then fetching a fixed JPEG path. Audio comes separately as raw PCM over HTTP.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraYokoTechRyk9324N extends CameraInterface.Stub {   
	public final static String CAMERA_YOKO_TECH_RYK_9324 = "Yoko Tech RYK-9324";
	public final static String CAMERA_SVAT_CLEARVU4 = "SVAT CLEARVU4";
	public final static String CAMERA_SECURITY_LABS_SLD251 = "Security Labs SLD251";
	
	final static int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public String getComment(){
			return "Requires admin account to change channels.";
		}
	}
	
   	final static String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
   	
   	public CameraYokoTechRyk9324N(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
   		super(provider, strUrlRoot, strUsername, strPassword);
   		
    }
    
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		// Locking on the class makes the channel switch and the following fetch run as a pair
		// across all instances, so another instance cannot switch channels between them.
		synchronized (CameraYokoTechRyk9324N.class) {
			// switch to the selected channel before grabbing the image
			String strMakeModel = getProvider().getCameraMakeModel();
			String strUrl;
			// Two of the named models take the channel in a YK9805 parameter and every other model
			// in Dir; with getCamInstance returning 3 the query ends in =CH3.
			if (CAMERA_YOKO_TECH_RYK_9324.equals(strMakeModel)
					|| CAMERA_SVAT_CLEARVU4.equals(strMakeModel)) {
				strUrl = m_strUrlRoot + "/MoveCamera.cgi?YK9805=CH"
					+ getCamInstance();
			} else {
				strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=CH"
					+ getCamInstance();
			}

			// The switch response is discarded; the 15-second timeout bounds how long it can delay
			// the snapshot.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15 * 1000);

			strUrl = m_strUrlRoot + URL_PATH_IMAGE;

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl,
					getUsername(), getPassword(), iScaleDown);
			return bm;
		}
	}
	
	public AudioStub createAudio() {
		// Audio is its own PCM request and does not go through the channel switch.
		String strUrl = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		AudioStub as = new AudioRawPcm(strUrl, getUsername(), getPassword());
		return as;
	}
}
