/*
 * Reads frames from the camera's MJPEG stream over one long-lived connection that the first
 * getBitmap call opens and keeps in _s and _is between calls. Each frame is read up to a boundary
 * marker taken from the response headers, with "--Se" passed as the default. lostFocus drops the
 * connection whenever the view is hidden, a frame fails or the thread is interrupted, so the
 * following call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

public class CameraLinksysWvc54GSeries extends CameraInterface.Stub {

	public static final String CAMERA_LINKSYS_WVC54G = "Linksys WVC54G Series";
	public static final String CAMERA_PLANET_ICA150 = "Planet ICA-150";
	
	static final int CAPABILITIES = 1;

	static final String URL_PATH_MJPEG = "/img/mjpeg.jpg";
	static final byte[] END_MARKER = "--Se".getBytes();

	/**
	 * _s and _is are opened together in getBitmap and cleared together by lostFocus.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}


		public String getComment() {
			return "May require an admin account.";
		}
	}

	public CameraLinksysWvc54GSeries ( CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword ) {
		super ( prov, strUrlRoot, strUsername, strPassword );
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, final int iScreenHeight, boolean bIsVisible) {
		String strUrl;
		Bitmap output;
		int iScaleDown;
		
		output = null;
		
		if (_is == null) {
			strUrl = m_strUrlRoot + URL_PATH_MJPEG;

			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		// Checking _s means a failed connect just returns null for this call. The scale-down
		// factor depends on whether the view is visible.
		if (_s != null) {
			iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			try {
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
				output = null;
			}

			// A hidden view closes the stream after one frame, so background refreshes reconnect
			// each time instead of holding the socket open.
			if (!bIsVisible || (output == null) || (Thread.currentThread().isInterrupted())) {
				lostFocus();
			}
		}
		
		return output;
	}
		
	/**
	 * Closes the stream before the socket and nulls both, which is the condition getBitmap uses to
	 * reconnect.
	 */
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public void logout() {
		super.logout();
	}
}
