/*
 * Fetches frames from cameras that offer a single JPEG snapshot path and an MJPEG stream path,
 * overriding the inherited driver's frame methods. Background requests (bIsVisible false) close
 * any open stream and take one snapshot. Visible requests keep one stream open in _s and _is
 * across calls and read one frame per call. A failed or interrupted read closes the stream through
 * lostFocus, so the next visible call reconnects. A stream failure is never remembered, so each
 * visible call tries the stream again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

// This camera seems to be very similar to "cameralorexlnxseries"
// http://192.168.0.90/snap
// http://192.168.0.90/getimage?camera=0&fmt=vga
public class CameraMeritHdCamera extends CameraLorexLNxSeries{
	public static final String CAMERA_MERIT_IMEGAPRO = "Merit Lilin iMEGAPRO Camera";
	public static final String CAMERA_MERIT_H264_HD = "Merit Lilin H.264 HD Camera";
	
	static final String URL_PATH_IMAGE = "/snap";
	/**
	 * VGA stream of camera 0, used only for visible requests.
	 */
	static final String URL_PATH_MJPEG = "/getimage?camera=0&fmt=vga";
	
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(){
		CameraProviderInterface.CompatibleMakeModel[] cmms = new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("Acumen", "Acumen B/I/J/K/L/M/O/P/R/U/V/Y/Z Series", CAMERA_MERIT_IMEGAPRO),
		};
		return cmms;
	}
	
	public CameraMeritHdCamera(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bIsVisible) {
		Bitmap bmp = null;
		
		if (!bIsVisible)
		{
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int imageScaling = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), imageScaling);
		}else{
			// Here _s, not _is, marks an open connection; if createSocketResponse throws, _s stays
			// null and the call returns null.
			if (_s == null){
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> listHeaders = _s.getResponseHeadersMap();
					
					endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER);
				}catch(Exception e){
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_s != null){
				int imageScaling = getScaleState().getScaleDown(bIsVisible);
				try{
					// Read exceptions are dropped; bmp stays null and the stream is closed below.
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, imageScaling, endMarker, null, 0);
				}catch(Exception e){

				}
				if (bmp == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}
		}
		
		return bmp;
	}

	
	@Override
	public void lostFocus() {		
		// Closes the stream, then the response, and nulls both so the null check in getBitmap
		// opens a new connection next time.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Matches getBitmap's split: a snapshot for background requests and the stream for visible
		// ones.
		return true;
	}
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub{

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, 21261);
		}

	}
}
