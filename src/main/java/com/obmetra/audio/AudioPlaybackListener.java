package com.obmetra.audio;

/** Told when the camera's sound, played here, fails to start or stops. */
public interface AudioPlaybackListener
{
	public void playbackFailed();
	public void playbackStopped();
}
