package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Canon VB-C60 series (WebView HTTP): a JPEG per request from image.cgi. A subclass that sets
 * _bUseFfmpeg plays its stream URL (getRtspUrl) through the native container while visible, and
 * its audio then comes from that stream.
 */
public class CameraCanonVbC60Series extends CameraStubRtsp
{
	static final String URL_PATH_IMAGE = "/-wvhttp-01-/image.cgi";

	boolean _bUseFfmpeg;

	public CameraCanonVbC60Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		if (_bUseFfmpeg && bIsVisible)
			return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		return WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + URL_PATH_IMAGE, getUsername(), getPassword(), getScaleState().getScaleDown(bIsVisible));
	}

	//-------------------------------------------------
	/**
	 * On the ffmpeg path the stream's decoded audio (8 kHz s16) is pushed into the player;
	 * otherwise the camera's own audio channel.
	 */
	@Override
	public AudioStub createAudio()
	{
		if (_bUseFfmpeg)
		{
			AudioPushBlocks audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 8192);
			audio.setRecordOnlyDelegate(this);
			return audio;
		}
		AudioCanonVbc60 audio = new AudioCanonVbc60(m_strUrlRoot + "/-wvaudio-01-/send?t=win-n-300", getUsername(), getPassword());
		audio.setRecordOnlyDelegate(this);
		return audio;
	}
}
