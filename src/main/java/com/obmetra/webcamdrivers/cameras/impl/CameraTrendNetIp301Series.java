/*
 * Drives a camera over plain HTTP: frames are pulled one JPEG at a time over a socket kept open
 * between calls, while pan, preset, relay and audio each use separate requests under /goform. The
 * constructor builds the Basic-auth and Keep-Alive header bytes once, and both the per-frame
 * requests and the audio object reuse them. getBitmap opens the socket on first use, and
 * createSocketManual sends that first request. Later calls write a new GET on the same socket.
 * lostFocus closes the socket, so the next getBitmap reconnects. Each control method turns
 * redirects off for its request and back on in a finally block, and reports success when any
 * response text came back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class CameraTrendNetIp301Series
		extends CameraInterface.Stub {
	public static final String CAMERA_TRENDNET_301 = "TRENDnet TV-IP301 Series";
	public static final String CAMERA_PLANET_ICA210 = "Planet ICA-210";
	public static final String CAMERA_SPARKLAN_771 = "Sparklan CAS-771W";
	public static final String CAMERA_AIRLINK_650 = "Airlink AICAP650 Series";
	public static final String CAMERA_AIRLINK_310 = "Airlink AICP310 Series";
	public static final String CAMERA_REPOTEC_700 = "Repotec RP-VP700";
	final static int CAPABILITIES = 4623;
	final static String URL_PATH_IMAGE = "/goform/video2";

	/**
	 * Ends a raw HTTP request: the Authorization and Keep-Alive header lines followed by the blank
	 * line that closes the header block, so it must be written right after the request line.
	 */
	byte[] m_bytesAuth;
	/**
	 * Socket and stream are held across getBitmap calls and are null whenever no connection is
	 * open; lostFocus resets both.
	 */
	Socket _s;
	InputStream _is;
	/**
	 * Chooses which relay request setRelay sends.
	 */
	boolean _relayForAirlink310;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Select 8K Mono PCM Audio in camera settings.";
		}
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("Planet", "Planet ICA-110W", "Planet ICA-210"),
		};
	}

	public CameraTrendNetIp301Series(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// Credentials are decoded before being joined as "user:password", so user "a" and password
		// "b" become "a:b" before encoding.
		String strAuth = EncodingUtils.decodeVar(strUsername) + ":" + EncodingUtils.decodeVar(strPassword);
		// getBytes uses the platform default charset, so non-ASCII credentials depend on it.
		strAuth = EncodingUtils.base64Encode(strAuth.getBytes());
		m_bytesAuth = (
			"Authorization: Basic " + strAuth + "\r\n" +
			"Connection: Keep-Alive\r\n\r\n"
		).getBytes();
		
		String strMakeModel = provider.getCameraMakeModel();
		_relayForAirlink310 = CAMERA_AIRLINK_310.equals(strMakeModel);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		boolean bRequestSent = false;
		
		// A null socket means there is no connection, either on the first call or after lostFocus.
		if (_s == null) {
			String strFullUrl = m_strUrlRoot + URL_PATH_IMAGE;
			try {
				List<Header> listHeaders = new ArrayList<Header>();
				listHeaders.add(new Header("Connection", "Keep-Alive"));
				// createSocketManual sends the GET for the first frame itself.
				_s = WebCamUtils.createSocketManual(strFullUrl, getUsername(), getPassword(), listHeaders, WebCamUtils.READ_TIMEOUT, (String) null);
				// Stops the same call from writing a second GET on the socket that was just
				// opened.
				bRequestSent = true;
				_is = _s.getInputStream();
				// BufferedInputStream supports mark and reset, so the stream is wrapped only when
				// the raw stream lacks them.
				if (!_is.markSupported()) {
					_is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
				}
			}
			catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		// Each call writes a GET with the Keep-Alive header on the held socket, unless one was
		// just sent when it was opened, and reads one frame.
		if (_s != null) {
			// The scale-down factor comes from the base class scale state and depends on whether
			// the view is visible.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				if (!bRequestSent) {
					OutputStream os = _s.getOutputStream();
					// The request line holds only the path, because the socket already points at
					// the camera host. The Keep-Alive header in m_bytesAuth asks the camera to
					// leave the connection open for the next frame.
					os.write(("GET " + URL_PATH_IMAGE + " HTTP/1.0\r\n").getBytes());
					os.write(m_bytesAuth);
				}
				// Reads a single frame ending at the base class END_MARKER_BINARY, scaled down by
				// iScaleDown.
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, END_MARKER_BINARY, null, 0);
			}
			catch (Exception e) {
				Log.d(TAG, "read mjpeg bitmap failed", e);
			}

			// Drops the connection when the view is hidden, no frame was read, or the thread was
			// interrupted, so the next call starts over with a fresh socket and GET.
			if (!bIsVisible || bitmap == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		_is = null;
		// Setting _s to null after closing is what tells getBitmap to reconnect next time.
		CloseUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bSuccess = false;
		try {
			// The finally block restores redirects even when the request throws; any exception
			// leaves bSuccess false.
			WebCamUtils.setAllowRedirect(false);
			String strFullUrl = m_strUrlRoot + "/goform/ptact?m=3&f_mvaction=2";
			String strResponse = WebCamUtils.loadWebCamTextManual(strFullUrl, getUsername(), getPassword(), null, 15000);
			// Only a null response counts as failure; the response text itself is never inspected.
			bSuccess = strResponse != null;
		}
		catch (Exception e) {
		}
		finally {
			WebCamUtils.setAllowRedirect(true);
		}
		return bSuccess;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bSuccess = false;
		try {
			WebCamUtils.setAllowRedirect(false);
			// The preset number is appended unchanged, so preset 3 sends f_presetact=3.
			String strFullUrl = m_strUrlRoot + "/goform/ptpreset?m=3&f_presetact=" + iPreset;
			String strResponse = WebCamUtils.loadWebCamTextManual(strFullUrl, getUsername(), getPassword(), null, 15000);
			bSuccess = strResponse != null;
		}
		catch (Exception e) {
		}
		finally {
			WebCamUtils.setAllowRedirect(true);
		}
		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strFullUrl = null;
		// The switch has no default case, so any other direction leaves the URL null and the
		// method returns false without sending a request.
		switch (pan) {
		case Left:
			strFullUrl = m_strUrlRoot + "/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-3";
			break;
		case Right:
			strFullUrl = m_strUrlRoot + "/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-4";
			break;
		case Up:
			strFullUrl = m_strUrlRoot + "/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-1";
			break;
		case Down:
			strFullUrl = m_strUrlRoot + "/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-2";
			break;
		}
		
		boolean bSuccess = false;
		if (strFullUrl != null) {
			try {
				WebCamUtils.setAllowRedirect(false);
				String strResponse = WebCamUtils.loadWebCamTextManual(strFullUrl, getUsername(), getPassword(), null, 15000);
				bSuccess = strResponse != null;
			}
			catch (Exception e) {
			}
			finally {
				WebCamUtils.setAllowRedirect(true);
			}
		}

		return bSuccess;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		boolean bSuccess = false;
		try {
			WebCamUtils.setAllowRedirect(false);
			String strResponse;
			// On that model a form body "Activated=1" or "Activated=0" is POSTed, and every other
			// model gets the fixed devact GET below.
			if (_relayForAirlink310) {
				String strFullUrl = m_strUrlRoot + "/goform/trigger_cfg";
				String strPost = "Activated=" + (bOn ? "1" : "0");
				strResponse = WebCamUtils.postWebCamTextManual(strFullUrl, getUsername(), getPassword(), 15000, strPost);
			}
			else {
				String strFullUrl = m_strUrlRoot + "/goform/devact?f_devno=2&f_devact=1&m=3";
				strResponse = WebCamUtils.loadWebCamTextManual(strFullUrl, getUsername(), getPassword(), null, 15000);
			}
			bSuccess = strResponse != null;
		}
		catch (Exception e) {
		}
		finally {
			WebCamUtils.setAllowRedirect(true);
		}
		return bSuccess;
	}

	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/goform/audio2";
		// The audio object receives the same precomputed header bytes used for frame requests.
		AudioTrendNet301Series audio = new AudioTrendNet301Series(strUrl, getUsername(), getPassword(), m_bytesAuth);
		return audio;
	}
}
