/*
 * Drives the camera over HTTP. While visible, it keeps one MJPEG connection in _s and _is open
 * across getBitmap calls and reads one frame per call, using the boundary taken from the response
 * headers. When not visible, or while the microphone is on, it closes that stream and fetches
 * single JPEGs instead; lostFocus closes both handles. PTZ methods each send one GET and report
 * success when any text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraAbsMegaCamSeries extends CameraInterface.Stub {
	public static final String CAMERA_3SERIES = "ABS MegaCam 3Series";
	public static final String CAMERA_4SERIES = "ABS MegaCam 4Series";
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		String _strCategory, _strModel;
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, CAPABILITIES); }
	}	

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("ABS", "ABS CamV", CAMERA_4SERIES) };
	}
	
	final static int CAPABILITIES = 37135;
	final static String URL_PATH_MJPEG3 = "/mjpg/1/video.mjpg";
	final static String URL_PATH_MJPEG4 = "/video.cgi?resolution=VGA";	
	final static String URL_PATH_IMAGE = "/jpg/1/image.jpg";
	final static byte[] AUDIO_ENDMARKER = "--==".getBytes();
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	String _strUrlMjpeg;
	byte[] endMarker;
	/**
	 * Set to true in the constructor; with it, the microphone being on forces the still-image
	 * path.
	 */
	boolean _bUseStillWhenAudioOn;

	public CameraAbsMegaCamSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super (provider, strUrlRoot, strUsername, strPassword);
		String strMakeModel = provider.getCameraMakeModel();
		// Only the 4Series model name selects video.cgi; any other model, 3Series included, uses
		// the mjpg/1 path.
		_strUrlMjpeg = CAMERA_4SERIES.equals(strMakeModel) ? URL_PATH_MJPEG4 : URL_PATH_MJPEG3;

		_bUseStillWhenAudioOn = true;
	}
	
	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		
		Bitmap output = null;

		// Closing the stream first ensures a later visible call with the microphone off opens a
		// fresh MJPEG connection.
		if ( ! bIsVisible || (_bUseStillWhenAudioOn && isMicrophoneOn())) {
			lostFocus();
			// still image while in background or while audio is on
			String strUrl = m_strUrlRoot +  URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else {
			// mjpeg
			if (_s == null) {
				String strUrl = m_strUrlRoot +  _strUrlMjpeg;
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The frame boundary is derived from the response headers, with
					// END_MARKER_BINARY passed as the default.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				}
				catch (Exception e) {
					// On failure _s stays null, so this call returns null and the next call tries
					// to connect again.
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try		
				{
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}  
				catch (Exception e) {
				}
				
				// A failed read or an interrupt drops the connection, so the next call reconnects
				// instead of reading a broken stream.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}

		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/ptz.cgi?move=home&speed=20";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success means only that the request returned text, not that the camera moved.
		return text != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean setPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/ptzconfig.cgi?setserverpresetno=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Directions other than the four listed leave strUrl null, so no request is sent and the
		// method returns false.
		switch (pan) {
		case Left:	strUrl = m_strUrlRoot + "/ptz.cgi?move=left&speed=20"; break;
		case Right:	strUrl = m_strUrlRoot + "/ptz.cgi?move=right&speed=20"; break;
		case Up:	strUrl = m_strUrlRoot + "/ptz.cgi?move=up&speed=20"; break;
		case Down:	strUrl = m_strUrlRoot + "/ptz.cgi?move=down&speed=20"; break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null;
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		switch (dir) {
		// IN sends rzoom=100 and OUT sends rzoom=-100, both at speed 20.
		case IN:	strUrl = m_strUrlRoot + "/ptz.cgi?rzoom=100&speed=20"; break;
		case OUT:	strUrl = m_strUrlRoot + "/ptz.cgi?rzoom=-100&speed=20"; break;
		}
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null;
		}
		return output;
	}	

	@Override
	public AudioStub createAudio() 
	{ 
		String strUrl = m_strUrlRoot + "/camera-cgi/audio/receive.cgi";
		AudioStub output = new AudioAbsMega4(strUrl, getUsername(), getPassword(), AUDIO_ENDMARKER);
		return output;
	}
}
