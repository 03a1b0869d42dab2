/*
 * Loads a JPEG snapshot of the selected camera instance from a DVR's CGI path, and logs in with
 * the password only when needed. getBitmap first requests the image with redirects disabled. If
 * that gives no bitmap and the last response was a 302, it calls login and retries once. login
 * reads the Location header of the login response to tell success from a rejected password.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.List;

public class CameraMaxstandDvr extends CameraInterface.Stub{
	public static final String CAMERA_MAXSTAND_DVR = "Maxstand DVR4/8/16";
	
	static final int CAPABILITIES = 17;
	/**
	 * %1$s takes getCamInstance(); for instance 2 the path becomes /cgi-bin/muxcamera.cgi?2&0.666.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/muxcamera.cgi?%1$s&0.666";
	
	public CameraMaxstandDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	Bitmap internalGetBitmap(int width, int height, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		int imageScaling = getScaleState().getScaleDown(bIsVisible);

		Bitmap bmp = null;
		try{
			// With redirects off, a redirect comes back as a 302 status that getBitmap can detect;
			// the finally block restores the shared setting even if loading throws.
			WebCamUtils.setAllowRedirect(false);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), imageScaling);
		}finally{
			WebCamUtils.setAllowRedirect(true);
		}

		return bmp;
	}
	
	boolean login(){
		boolean bRet = false;
		
		// The password is URI-encoded because it goes into the query string; no username is sent.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/login.cgi?SENHA=%1$s", Uri.encode(getPassword()));
		List<Header> listHeaders = WebCamUtils.getHeaders(strUrl, null, null, null, null);
		if (listHeaders != null){
			String strLocation = WebCamUtils.getHeaderValue(listHeaders, "Location");
			// A Location containing /senhainvalida counts as a rejected password and is recorded
			// as status 401 in the shared last response. A Location containing /cam means success.
			// Missing headers or any other Location return false.
			if (strLocation != null && strLocation.contains("/senhainvalida"))
			{
				//invalid password
				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
			}else if (strLocation != null && strLocation.contains("/cam")){
				bRet = true;
			}	
		}
		
		return bRet;
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bIsVisible) {
		Bitmap bmp = internalGetBitmap(width, height, bIsVisible);
		if (bmp == null){
			if (WebCamUtils.getLastUrlResponse().getStatusCode() == 302){
				// a redirect means a login is needed first, then retry
				if (login())
					bmp = internalGetBitmap(width, height, bIsVisible);
			}
		}
		
		return bmp;
	}
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub{
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
