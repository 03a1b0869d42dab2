package com.obmetra.audio;

/** Told when sending the microphone's sound to the camera fails to start or stops. */
public interface AudioRecordListener
{
	public void recordFailed();
	public void recordStopped();
}
