/*
 * Plays audio through the ffmpeg base class after converting the playback URL with
 * CameraStubRtsp.convertHttpUrlToRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

public class AudioRtspFfmpeg extends AudioFfmpeg {
	public AudioRtspFfmpeg(String strRtspPlayback, String strUsername, String strPassword) {
		super(strRtspPlayback, strUsername, strPassword);
	}
	
	public AudioRtspFfmpeg(PlaybackUrlCallback playbackUrlCallback, String strUsername, String strPassword) {
		super(playbackUrlCallback, strUsername, strPassword);
	}

	@Override
	protected String postProcessPlaybackUrl(String strRtspUrl, String strUsername, String strPassword) {
		if (strRtspUrl == null) return null;
		
		final boolean bTcp = strRtspUrl.startsWith("rtsp://") || strRtspUrl.startsWith("rtsps://");
		return CameraStubRtsp.convertHttpUrlToRtsp(strRtspUrl, strUsername, strPassword, bTcp, !bTcp);
	}
}
