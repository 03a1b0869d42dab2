/*
 * Connects to these cameras over RTSP for video and reads still frames from a separate MJPEG
 * stream. getRtspUrl asks action.fcgi for the RTSP port, lets a positive "RTSP" port override
 * replace it, and scrapes live_view.htm for the stream folder. getBitmap keeps one MJPEG
 * connection in _socketResponse across calls and records in _iHasSnapshot whether that stream
 * works: -1 unknown, 0 no, 1 yes. When it is 0, frames come from the RTSP base class instead.
 * lostFocus closes the connection so the next getBitmap reopens it, and createAudio chooses
 * AudioFfmpeg with video retrieval only once MJPEG has worked.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraItxKmwSpes01 extends CameraStubRtsp implements AudioFfmpeg.PlaybackUrlCallback {

	public static final String CAMERA_ITX_NCNMNSNP = 	"ITX NCx/NMx/NSx/NPx Series";
	public static final String CAMERA_ITX_NMD2003P = 	"ITX NMD-2003P";
	public static final String CAMERA_ITX_KMW_SPES01 =	"KMW SPES-01";
	public static final String CAMERA_GANZ_PIXELPRO =	"GANZ PixelPro Series";

	static final String URL_PATH_RTSP_1 =	"/%1$s/main";
	static final String URL_PATH_RTSP_2 =	"/%1$s/second";
	static final String URL_PATH_MJPEG =	"/cgi-bin/jpg.fcgi";

	static final int CAPABILITIES = 4369;

	WebCamUtils.CreateSocketResponse _socketResponse;
	byte[] endMarker;

	public CameraItxKmwSpes01(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		String strUrl = m_strUrlRoot+"/cgi-bin/action.fcgi";
		String strPost = "action=get_live&menu=view";
		String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
		// The port is the text between "rtsp_port=" and the next "&", so a reply containing
		// "rtsp_port=554&" gives 554; a missing or unparseable value gives -1.
		int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "rtsp_port=", "&"), -1);
		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);

		if(iPortOverride > 0)
			iRtspPort = iPortOverride;

		// No usable port from the camera and no positive override means no stream URL.
		if(iRtspPort <= 0)
			return null;

		String strRtspFolder = "live";

		strUrl = m_strUrlRoot+"/html/live_view.htm";
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// The folder is scraped from the page's script; "live" stays in place when that text is
		// absent or empty.
		String strTemp = StringUtils.getValueBetween(strHtml, "location.hostname + \"/", "/main");
		if(!StringUtils.isEmpty(strTemp))
			strRtspFolder = strTemp;

		String strPath;
		// Only a channel field of "1" selects the main stream; an empty or unparseable field
		// defaults to 2, as does any other number, and selects the second stream, e.g. folder
		// "live" gives "/live/second".
		if(StringUtils.toint(m_strCamInstance, 2) == 1)
			strPath = String.format(URL_PATH_RTSP_1, strRtspFolder);
		else
			strPath = String.format(URL_PATH_RTSP_2, strRtspFolder);

		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot+strPath, iRtspPort);
		// The port is set on the http-style URL first and then rewritten as an RTSP URL carrying
		// the credentials.
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

		return strUrl;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {

		// MJPEG is tried only while its support is unknown or known to work; once it is recorded
		// as 0, every call goes straight to the RTSP frame below.
		if(_iHasSnapshot < 0 || _iHasSnapshot == 1) {
			boolean bHasSnapshot = false;
			Bitmap bitmap = null;

			// Once MJPEG is known to work, a frame from the audio ffmpeg pipeline is used first,
			// and the MJPEG socket serves only when that gives null.
			if(_iHasSnapshot == 1) {
				bitmap = getLastFrameFromAudioFfmpeg();
				if(bitmap != null)
					return bitmap;
			}

			try {

				// The connection is opened once and reused on later calls until lostFocus clears
				// it; "?count=-1" is added only when the view is visible.
				if(_socketResponse == null) {
					String strUrl = m_strUrlRoot+URL_PATH_MJPEG;
					if(bIsVisible)
						strUrl += "?count=-1";
					_socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,
							WebCamUtils.READ_TIMEOUT, null, true);

					List<Header> listHeaderResponse = _socketResponse.getResponseHeadersMap();
					// An HTML reply is not an image stream, so the connection is dropped at once;
					// _socketResponse is then null and no frame is read below.
					if(StringUtils.equals(_socketResponse.getContentType(), "text/html"))
						lostFocus();

					// Get headers for boundary markers.
					endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaderResponse, END_MARKER);
				}

				if(_socketResponse != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					InputStream inStream = _socketResponse.getInputStream();
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(inStream, false, iScaleDown, endMarker, null, 0);
				}

				bHasSnapshot = true;

			} catch(Exception e) {
				// An Exception while opening or reading closes the connection, records MJPEG as
				// unsupported if that was still unknown, and falls back to the RTSP frame.
				if(!bIsVisible || !bHasSnapshot || Thread.currentThread().isInterrupted())
					lostFocus();

				if(_iHasSnapshot < 0)
					_iHasSnapshot = bHasSnapshot ? 1 : 0;

				if(bHasSnapshot)
					return bitmap;

				bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

				return bitmap;

			} catch(Throwable e) {
				if(!bIsVisible || !bHasSnapshot || Thread.currentThread().isInterrupted())
					lostFocus();

				if(_iHasSnapshot < 0)
					_iHasSnapshot = bHasSnapshot ? 1 : 0;

				if(!bHasSnapshot)
					throw e;

				return bitmap;
			}

			// Hidden views and failed reads give up the connection so it is not held open between
			// calls.
			if(!bIsVisible || bitmap == null || Thread.currentThread().isInterrupted())
				lostFocus();

			// Only the first outcome sets the flag; later calls never change it.
			if(_iHasSnapshot < 0)
				_iHasSnapshot = ( bitmap == null ) ? 0 : 1;

			if(bitmap != null)
				return bitmap;
		}

		Bitmap bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

		return bitmap;
	}

	@Override
	public void lostFocus() {

		// Nulling the field is what makes getBitmap open a fresh connection next time.
		WebCamUtils.close(_socketResponse);
		_socketResponse = null;

		super.lostFocus();
	}

	/**
	 * Tri-state MJPEG support flag shared by getBitmap and createAudio.
	 */
	int _iHasSnapshot = -1;

	/**
	 * Cached zoom position, -1 until read from the camera.
	 */
	int _iCurrZoom = -1;

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM type) {
		boolean bResult = false;

		String strUrl = m_strUrlRoot+"/cgi-bin/action.fcgi";

		// Read the current zoom level first.
		if(_iCurrZoom < 0) {
			String strPost = "action=get_setup&menu=video.af";
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			_iCurrZoom = StringUtils.toint(StringUtils.getValueBetween(strHtml, "zoom=", "&"), -1);
			if(_iCurrZoom < 0)
				return bResult;
		}

		String strPost = null;
		switch(type) {
			case IN:
			case OUT:
				// Each press moves 100 steps and is clamped to 0..525, e.g. 480 becomes 525 and 50
				// zooming out becomes 0; the cache changes before the post whatever its result.
				_iCurrZoom += (type == CameraInterface.ZOOM.IN) ? 100 : -100;
				_iCurrZoom = Math.max(0, _iCurrZoom);
				_iCurrZoom = Math.min(525, _iCurrZoom);		// ??? might be device-specific

				strPost = "action=set_setup&menu=video.af&af_cmd=zoom&af_value="+_iCurrZoom;
				break;
		}

		if(strPost != null) {
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
			// Success means only that the post returned some text; zoom types other than IN and
			// OUT send nothing and return false.
			if(strHtml != null)
				bResult = true;
		}

		return bResult;
	}

	@Override
	public String getRtspPlaybackUrl() {
		// getRtspUrl ignores its size and visibility arguments, so the placeholders here do not
		// change the URL.
		String strUrl = getRtspUrl(0, 0, false);
		return strUrl;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub audioStub;
		// Video is taken from ffmpeg only after the MJPEG stream has proved usable.
		if(_iHasSnapshot == 1) {
			AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
			audioFfmpeg.setRetrieveVideo(true);
			audioStub = audioFfmpeg;
		} else
			audioStub = super.createAudio();
		return audioStub;
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override public String getComment() {
			return "Enter stream number in Ch.# field. Slow down framerate if video is delayed.";
		}

		@Override public boolean isDvr() {
			return false;
		}

		@Override public PROTOCOL getProtocol() { return PROTOCOL.WEB_HOST_PORT; }
		@Override public int getDefaultPort() { return 80; }

		/**
		 * The single override is named "RTSP", the key getRtspUrl reads from getPortOverrides.
		 */
		@Override public int getPortOverrideCount() {
			return 1;
		}

		@Override public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
}
