/*
 * Adapts the Cellinx NVS driver to a camera that serves snapshots from a fixed uapi-cgi path with
 * no login step. It switches a digital output through param.cgi and builds its RTSP URL from the
 * NETWORK parameter dump. getRtspPlaybackUrl picks the port and the stream name for the camera
 * instance, and the nested provider declares the "RTSP" port override that method reads.
 * createAudio hands this camera to the ffmpeg audio as its playback-URL callback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVisualintHD extends CameraCellinxNVSIPCamera  implements AudioFfmpeg.PlaybackUrlCallback
{
	public static final String CAMERA_VISUALINT_HD = "Visualint HD";
	static final	int		CAPABILITIES =	4895;
	
	static final String TAG = CameraVisualintHD.class.getSimpleName();
	
	static final String URL_PATH_IMAGE = "/uapi-cgi/snapshot.fcgi";
	// http://192.168.4.146/uapi-cgi/snapshot.fcgi


	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	
	public CameraVisualintHD(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	// ------------------------------------------------------------------------
	// Public Methods
	// ------------------------------------------------------------------------

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The snapshot URL needs no session, and the size and visibility arguments do not change
		// it.
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean bOn)
	{
		// http://192.168.4.146/uapi-cgi/param.cgi?action=update&group=DIDO.Do.Ch0&trig=on
		// http://192.168.4.146/uapi-cgi/param.cgi?action=update&group=DIDO.Do.Ch0&trig=off
        String strUrl = m_strUrlRoot + "/uapi-cgi/param.cgi?action=update&group=DIDO.Do.Ch0&trig=" + (bOn ? "on" : "off");
        // Sends the basic credentials and counts any returned body as success.
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml != null;
	}
	
	/*
	
		Reads the RTSP port (NETWORK_OUTERPORT_RTSP) and the stream path of the
		selected channel (NETWORK_RTP_ST0_UNICAST_NAME or NETWORK_RTP_ST1_UNICAST_NAME)
		from http://<NVS_IP>/uapi-cgi/paramjs.fcgi?NETWORK.
	
		The stream URL is then rtsp://<NVS_IP>:NETWORK_OUTERPORT_RTSP/NETWORK_RTP_STx_UNICAST_NAME

	 */	

	 
	@Override
	public String getRtspPlaybackUrl() {
	//	http://192.168.4.18/uapi-cgi/paramjs.fcgi?NETWORK
	
		String strUrl =  m_strUrlRoot + "/uapi-cgi/paramjs.fcgi?NETWORK";	
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// The port defaults to 554 when the value is missing or unparsable; an "RTSP" port
		// override then takes precedence if it parses.
		int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "NETWORK_OUTERPORT_RTSP=decodeURIComponent(\"", "\""), 554);
		iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), iRtspPort);

		// The camera instance is 1-based: "1", or no parsable value, gives channel 0 and the ST0
		// name; "2" or higher gives ST1; "0" gives -1.
		int nChannel = StringUtils.toint(m_strCamInstance, 1) -1;
		String searchStr = nChannel == 0 ? 	"NETWORK_RTP_ST0_UNICAST_NAME=decodeURIComponent(\"" :
			"NETWORK_RTP_ST1_UNICAST_NAME=decodeURIComponent(\"";

		String strPath = StringUtils.getValueBetween(strHtml, searchStr, "\"");
		// A negative channel, or a stream name absent from the response, yields no URL.
		if (nChannel < 0 || strPath == null) {
			strUrl = null;
		} else {
			// Example: a stream name "stream1" with port 554 gives root + "/stream1" with port 554
			// applied, which is then converted to an rtsp URL carrying the credentials.
			strUrl = m_strUrlRoot + "/" + strPath;
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		    strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}
		
		return strUrl;
	}
	
	@Override
	public AudioStub createAudio() {
		// Video retrieval is left at the AudioFfmpeg default here.
		AudioFfmpeg audio = new AudioFfmpeg(this, getUsername(), getPassword());
		return audio;
	}
	
	// ------------------------------------------------------------------------
	// Static Public Classes
	// ------------------------------------------------------------------------

	public static class CameraProvider extends CameraCellinxNVSIPCamera.CameraProvider {
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}		

		@Override
		public int getPortOverrideCount()
		{
			// Adds one port override, named "RTSP" for any index, to the Cellinx provider;
			// getRtspPlaybackUrl reads it by that name.
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex)
		{
			return "RTSP";
		}
	}
}
