package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;

/**
 * The audio of an ACTi camera: its GET_STREAM=AUDIO stream played as 8 kHz 16-bit mono PCM (as
 * AudioRawPcm), and the microphone's sound sent back through RecordPart (setRecordOnlyDelegate).
 */
public class AudioActiCamera extends AudioRawPcm
{
	static final String URL_PATH_RECORD = "/cgi-bin/cmd/system?SEND_AUDIO";

	//-------------------------------------------------
	public AudioActiCamera(String strUrlPlayback, String strUsername, String strPassword)
	{
		super(strUrlPlayback, strUsername, strPassword);
	}

	//-------------------------------------------------
	/** The microphone's sound POSTed to the camera's SEND_AUDIO command as 8 kHz 16-bit mono PCM. */
	public static class RecordPart extends AudioWavePcm.UploadPart
	{
		//-------------------------------------------------
		public RecordPart(AudioStub parent, String strUrlRoot, String strUsername, String strPassword)
		{
			super(parent, strUrlRoot + URL_PATH_RECORD, strUsername, strPassword, "audio/pcm", null, false);
		}
	}
}
