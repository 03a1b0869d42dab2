/*
 * Supplies stream URLs for an AirBeam iOS camera, choosing them by the provider's make/model
 * string. The v2 model gets a still-image URL, an MJPEG URL and AAC audio through AudioFfmpeg. Any
 * other model gets only the MJPEG path "/video", with no still image and no audio.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAirBeamForIos extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	public CameraAirBeamForIos(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Returning null for models other than v2 leaves them with no still-image URL.
		String strUrl;
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_IOS_AIRBEAM_V2.equals(strMakeModel))
		{
			strUrl = m_strUrlRoot + URL_PATH_IMAGE_V2;
		}
		else
			strUrl = null;
		return strUrl;
	}

	static final String URL_PATH_MJPEG_V2 = "/service/camera/video.mjpeg";
	static final String URL_PATH_IMAGE_V2 = "/service/camera/image.jpg";
	static final String URL_PATH_MJPEG = "/video";

	public static final String CAMERA_IOS_AIRBEAM = "AirBeam for iOS";
	public static final String CAMERA_IOS_AIRBEAM_V2 = "AirBeam for iOS v2";
	static final int CAPABILITIES = 4097;

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl;
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_IOS_AIRBEAM_V2.equals(strMakeModel))
		{
			strUrl = m_strUrlRoot + URL_PATH_MJPEG_V2;
		}
		else
			strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	/**
	 * This object is passed to AudioFfmpeg in createAudio. The URL is the root plus a fixed audio
	 * path, whatever the model.
	 */
	@Override public String getRtspPlaybackUrl()
	{
		return m_strUrlRoot + "/service/camera/audio.aac";
	}

	@Override public AudioStub createAudio()
	{
		// Stays null for models other than v2, so those get no audio.
		AudioStub output = null;
		String strMakeModel = getProvider().getCameraMakeModel();
		if (CAMERA_IOS_AIRBEAM_V2.equals(strMakeModel))
		{
			output = new AudioFfmpeg(this, getUsername(), getPassword());
		}
		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
