package com.obmetra.webcamdrivers.cameras.impl;

import java.io.InputStream;

/**
 * Plays a camera's raw PCM stream (GetAudioData.cgi?Format=Pcm): 8 kHz 16-bit little-endian mono
 * samples with no header, as AudioWavePcm plays the samples after a wave header. Listening only.
 */
public class AudioRawPcm extends AudioWavePcm
{
	//-------------------------------------------------
	public AudioRawPcm(String strUrl, String strUsername, String strPassword)
	{
		super(strUrl, strUsername, strPassword);
	}

	//-------------------------------------------------
	/** No header: the format stays 8 kHz 16-bit mono and the samples run to the end of the stream. */
	@Override
	int readWaveHeader(InputStream is)
	{
		return Integer.MAX_VALUE;
	}
}
