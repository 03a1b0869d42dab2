/*
 * Fetches JPEG snapshots from a camera app's web server and sends light on/off commands to it.
 * getBitmap tries two fetch methods in order: a direct request with browser-like headers, then an
 * MD5 password login whose Set-Cookie value is replayed as a Cookie header. It remembers the first
 * method that returns an image, so later calls go straight to that method. The session cookie is a
 * field shared with the light control posts, and it is cleared when an image fetch with it fails.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

import java.util.ArrayList;
import java.util.List;

public class CameraFritzCamApp extends CameraInterface.Stub {
	public static final String CAMERA_FRITZ_CAM_APP = "FRITZ! Cam App";
	static final String URL_PATH_IMAGE = "/picture.jpg";
	static final int CAPABILITIES = 1;
	static final EXTRA_LABEL[] g_extraLabels = { EXTRA_LABEL.LIGHT_OFF, EXTRA_LABEL.LIGHT_ON };

	/**
	 * Session cookie; null until the method 1 login stores one, and reset to null after a failed
	 * cookie fetch.
	 */
	String _strVersion2Cookie;
	/**
	 * Stays -1 until some method returns a bitmap, then holds that method's number (0 or 1).
	 */
	int _iBitmapMethod = -1;
	
	public CameraFritzCamApp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);   
	   }

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	/*
	 * method 0 fetches the image directly;
	 * method 1 logs in first and fetches the image with the session cookie
	 */
	public Bitmap getBitmapMethod(int iBitmapMethod, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmpOutput = null;
		switch(iBitmapMethod) {
		case 0: {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	 		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
	 		List<Header> listHeader = WebCamUtils.getFirefoxRequestHeader();
	 		bmpOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, listHeader);
	 		}
	 		break;
		case 1: {
			// get our session cookie
			if (_strVersion2Cookie==null) {
				// the Set-Cookie is read from the login response itself, so redirects are disabled
				try {
					WebCamUtils.setAllowRedirect(false);
					// The password is sent only as a lowercase hex MD5 digest in the form field
					// pw.
					String strPw = EncodingUtils.md5EncodeHex(getPassword()).toLowerCase();
					String strPost = String.format("pw=%1$s", strPw);
					String strUrl = m_strUrlRoot + "/login";
					ArrayList<Header> listHeaderOutput = new ArrayList<Header>();
					WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strPost, listHeaderOutput);
					_strVersion2Cookie = WebCamUtils.getHeaderValue(listHeaderOutput, "Set-Cookie");
				}
				finally {
					WebCamUtils.setAllowRedirect(true);
				}
			}
			// Runs only when a cookie value was obtained, either just now or on an earlier call.
			if (_strVersion2Cookie!=null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		 		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

		 		ArrayList<Header> listHeader = new ArrayList<Header>();
		 		listHeader.add(new Header("Cookie", _strVersion2Cookie));
		 		bmpOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, listHeader);
		 		if (bmpOutput==null) {
		 			// drop the session cookie so the next call logs in again
		 			_strVersion2Cookie = null;
		 		}
		 		}
			}
			break;
		}
		// Only a success updates the remembered method; a failure leaves the previous choice in
		// place.
		if (bmpOutput!=null) {
			_iBitmapMethod = iBitmapMethod;
		}
		return bmpOutput;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmpOutput = null;
		if (_iBitmapMethod==-1) {
			// Stops at the first non-null result. For example, if method 0 returns null and method
			// 1 succeeds, _iBitmapMethod becomes 1. If both fail, it stays -1 and both are tried
			// again on the next call.
			for(int i=0; i<=1 && bmpOutput==null; i++) {
				bmpOutput = getBitmapMethod(i, iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		else {
			// Once a method has worked, only that one is used; if it later fails, the other is not
			// tried.
			bmpOutput = getBitmapMethod(_iBitmapMethod, iScreenWidth, iScreenHeight, bIsVisible);
		}
		return bmpOutput;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iWhichButton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iWhichButton);
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel) {
		boolean bSuccess = false;
		String strPost = null;
    	switch(extraLabel) {
	    	case LIGHT_OFF:
	    		strPost = "light=off";
	    		break;
	    	case LIGHT_ON:
	    		strPost = "light=on";
	    		break;
	    	default:
	    		break;
    	}
    	// Labels other than the two light labels send no request and return false.
    	if (strPost!=null) {
    		ArrayList<Header> listHeader = new ArrayList<Header>();
    		listHeader.add(new Header("Cookie", _strVersion2Cookie));
    		String strUrl = m_strUrlRoot + "/control";
    		WebCamUtils.postWebCamTextManual(strUrl, null, null, listHeader, 15000, strPost);
    		// Success is judged only by a 200 status on the last response recorded by WebCamUtils.
    		bSuccess = (WebCamUtils.getLastUrlResponse().getStatusCode()==200);
    	}
    	return bSuccess;
	}

}
