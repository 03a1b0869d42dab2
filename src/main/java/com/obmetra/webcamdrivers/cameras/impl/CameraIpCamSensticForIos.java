/*
 * Reads an MJPEG stream from a fixed path and gets audio from an HLS playlist found on the same
 * server. HTTP 1.1 is used both for this camera's connections and for the playlist lookup. The
 * created audio object takes this instance as its playback-URL callback and is told to retrieve
 * video too.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIpCamSensticForIos  extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {

	public final static String CAMERA_SENSTIC_IOS_IPCAM = "Senstic IP Cam for iOS";

	final static int CAPABILITIES = 4097;

	final static String URL_PATH_MJPEG = "/videoView";

	public CameraIpCamSensticForIos(CameraProviderInterface clsCameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(clsCameraProvider, strUrlRoot, strUsername, strPassword);
		// Set at construction for this camera's connections; getRtspPlaybackUrl sets the same
		// version per thread for its own lookup.
		setHttpVersion("1.1");
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	@Override
	public String getRtspPlaybackUrl() {
		String strUrl;
		try{
			// The thread-local version covers only the root-page request, and the finally block
			// restores 1.0 even if loading or parsing throws.
			WebCamUtils.setThreadLocalHttpVersion("1.1");

			// Find the HLS playlist name referenced by the root page.
			strUrl = m_strUrlRoot + "/";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// The playlist name is the text between /hls_ and .m3u8 in the root page; for example,
			// a link /hls_main.m3u8 yields main, and the result is root + /hls_main.m3u8.
			String strValue = StringUtils.getValueBetween(strHtml, "/hls_", ".m3u8");
			
			strUrl = m_strUrlRoot + String.format("/hls_%1$s.m3u8", strValue);
		}finally{
			// Back to normal.
			WebCamUtils.setThreadLocalHttpVersion("1.0");
		}
		return strUrl;
	}


	@Override
	public AudioStub createAudio() {
		AudioFfmpeg audio = new AudioFfmpeg(this, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		return audio;
	}    
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
	}

}
