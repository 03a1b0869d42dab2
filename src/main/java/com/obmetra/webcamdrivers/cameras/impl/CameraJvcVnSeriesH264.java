/*
 * Pulls single H.264 frames from the camera's HTTP video endpoint and sends pan, tilt, zoom and
 * preset commands as HTTP parameter requests. getBitmap opens a fresh streaming response for each
 * call, copies one still fragment into a shared buffer and decodes it with the inherited video
 * decoder. Its finally block then calls lostFocus, which closes the response, so every frame uses
 * its own connection. The _bHasPtzPrefix flag chooses between two command syntaxes for pan and
 * zoom. The nested provider registers the model as a non-DVR camera.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class CameraJvcVnSeriesH264 extends CameraStubMpeg4 {

	static final String TAG = CameraJvcVnSeriesH264.class.getSimpleName();

	public static final String CAMERA_VN_SERIES_H264 = "JVC VN H264";

	static final int CAPABILITIES = 287;

	static final String URL_PATH_VIDEO = "/api/video?encode=h264(%1$s)";

	boolean _bHasPtzPrefix;
	/**
	 * Open video response for the current frame; it is null between calls because lostFocus clears
	 * it.
	 */
	WebCamUtils.CreateSocketResponse _s;

	public CameraJvcVnSeriesH264(CameraProviderInterface cam, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cam, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		try {
			Bitmap output = null;
			try {
				// The codec is set up lazily with zero dimensions before the first decode.
				if (!isCodecInited())
					setCodec(0, 0);

				if (_s == null) {
					// The camera instance fills the %1$s slot, so instance "2" gives
					// "/api/video?encode=h264(2)".
					String strUrl = m_strUrlRoot
							+ String.format(URL_PATH_VIDEO, getCamInstance());
					_s = WebCamUtils.createSocketResponse(strUrl,
							getUsername(), getPassword(), null,
							WebCamUtils.READ_TIMEOUT, null, false);
					int iResponseCode = _s.getStatusCode();
					
					// A non-200 status returns null, and the finally block still closes the
					// response.
					if (iResponseCode != HttpURLConnection.HTTP_OK)
						return null;
				}

				if (_s == null)
					return output;

				InputStream is = _s.getInputStream();
				ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
				// Only when a whole fragment was copied into the shared buffer is a decode
				// attempted; otherwise output stays null.
				if (H264Utils.readAndWriteH264StillFragment(is, baBuf)) {
					// The connection can be released before decoding because the fragment bytes
					// are already in baBuf.
					lostFocus();
					byte[] bufSrc = baBuf.toByteArray();
					output = decodeVideoFrame(bufSrc, 0, bufSrc.length,
							iScreenWidth, iScreenHeight);
				}
			} catch (Exception e) {
				// Any failure is logged, and null is returned.
				Log.d(TAG, "failed to get frame", e);
			}

			return output;
		} finally {
			// Runs on every path, including the early return, so no response stays open after this
			// method returns.
			lostFocus();
		}
	}

	@Override
	public void lostFocus() {
		WebCamUtils.close(_s);
		// Clearing the field makes the next getBitmap open a new connection.
		_s = null;
		super.lostFocus();
	}

	@Override
	public boolean gotoHomePosition() {
		// Position 0 is used as home, and true is returned whatever the camera answers.
		String strUrl = m_strUrlRoot + "/api/param?camera.position(0).status=goto";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot
				+ "/api/param?camera.position(" + iPreset + ").status=goto";
		// For preset 3 the request is camera.position(3).status=goto, and success means only that
		// some text response came back.
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		return strResponse != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bReturn = false;
		String generatedUrl = null;
		// In prefixed mode each key press sends one signed relative command, with minus for left
		// and up. The other mode sends start commands that keep moving until panKeyUp sends stop.
		if (_bHasPtzPrefix) {
			switch (pan) {
			case Left: generatedUrl = m_strUrlRoot + "/api/param?camera.motion.pan=-s45"; break;
			case Right: generatedUrl = m_strUrlRoot + "/api/param?camera.motion.pan=+s45"; break;
			case Up: generatedUrl = m_strUrlRoot + "/api/param?camera.motion.tilt=-s45"; break;
			case Down: generatedUrl = m_strUrlRoot + "/api/param?camera.motion.tilt=+s45"; break;
			}
		} else {
			switch (pan) {
			case Left: generatedUrl = m_strUrlRoot
				+ "/api/param?camera.motion.pan.mode=left&camera.motion.pan.status=start";
			break;
		case Right: generatedUrl = m_strUrlRoot
				+ "/api/param?camera.motion.pan.mode=right&camera.motion.pan.status=start";
			break;
		case Up: generatedUrl = m_strUrlRoot
				+ "/api/param?camera.motion.tilt.mode=up&camera.motion.tilt.status=start";
			break;
		case Down: generatedUrl = m_strUrlRoot
				+ "/api/param?camera.motion.tilt.mode=down&camera.motion.tilt.status=start";
			break;
			}
		}
		// True means a request was sent; the camera's response is not checked.
		if (generatedUrl != null) {
			WebCamUtils.loadWebCamTextManual(generatedUrl, getUsername(), getPassword(), 15000);
			bReturn = true;
		}
		return bReturn;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bReturn = false;
		String generatedUrl = null;
		// In prefixed mode no stop request is sent, and false is returned.
		if (!_bHasPtzPrefix) {
			switch (pan) {
			case Left:
			case Right: generatedUrl = m_strUrlRoot
				+ "/api/param?camera.motion.pan.status=stop";
			break;
		case Up:
		case Down: generatedUrl = m_strUrlRoot
				+ "/api/param?camera.motion.tilt.status=stop";
			break;
			}
		}
		if (generatedUrl != null) {
			WebCamUtils.loadWebCamTextManual(generatedUrl, getUsername(), getPassword(), 15000);
			bReturn = true;
		}
		return bReturn;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bReturn = false;
		String generatedUrl = null;
		// Prefixed mode steps zoom by +x1.5 or -x1.5; the other mode uses +1 or -1.
		if (_bHasPtzPrefix) {
			switch (dir) {
			case IN: generatedUrl = m_strUrlRoot + "/api/param?camera.motion.zoom=+x1.5"; break;
			case OUT: generatedUrl = m_strUrlRoot + "/api/param?camera.motion.zoom=-x1.5"; break;
			}
		} else {
			switch (dir) {
			case IN: generatedUrl = m_strUrlRoot + "/api/param?camera.motion.zoom=+1"; break;
			case OUT: generatedUrl = m_strUrlRoot + "/api/param?camera.motion.zoom=-1"; break;
			}
		}
		if (generatedUrl != null) {
			WebCamUtils.loadWebCamTextManual(generatedUrl, getUsername(), getPassword(), 15000);
			bReturn = true;
		}
		return bReturn;
	}
	
	public static class CameraProvider extends
			CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment() {
			return "Lower resolution/stream if image is garbled. Enter stream number in Ch.# field.";
		}

	}

}
