/*
 * Fetches JPEG frames from a broadcast server that uses a cookie session. getSessionId logs in
 * once per URL root and class and caches the Cookie header in the shared HostInfo. getBitmap then
 * finds the camera's image path in the JSON device tree, caches it in _strDevice and requests the
 * image with that cookie. A failed step calls logout, which ends the server session and drops the
 * cached cookie, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraLuxriotBroadcastServer extends CameraInterface.Stub {

	public static final String CAMERA_LUXRIOT_BROADCAST_SERVER = "Luxriot Broadcast Server";
	public static final String CAMERA_VITRAX_BROADCAST_SERVER = "ViTrax Broadcast Server";

	public static final String CAMERA_VISUALINT_SITC = "Visualint Secured In The Cloud";
	
	static final int CAPABILITIES = 17;
	
	/**
	 * Holds the image path found in the device tree; it is kept per instance, unlike the shared
	 * cookie.
	 */
	String _strDevice;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraLuxriotBroadcastServer ( CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword ) {
		super ( prov, strUrlRoot, strUsername, strPassword );
	}
	
	/**
	 * Runs under the HostInfo lock, so concurrent instances for one server share a single login.
	 * The credentials go URL-encoded into the query string, and the method returns null when login
	 * yields no cookie, which makes getBitmap return null.
	 */
	List<Header> getSessionId () {
		
		List<Header> output;
		String strUrl;
		String strCookie;
		
		output = null;
		
		HostInfo info;

		info = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		synchronized (info) {
			if (info._headers == null) {
				strUrl = m_strUrlRoot + String.format("/login.dyn?u=%1$s&p=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
				strCookie = WebCamUtils.getCookieManual(strUrl, null, null, null);
				if (strCookie != null) {
					info._headers = new ArrayList<Header>();
					info._headers.add(new Header("Cookie", strCookie));
				}
			}

			output = info._headers;
		}
		
		return output;
	}
	
	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output;
		String strUrl;
		String strHtml;
		int index;
		int iScaleDown;
		List<Header> headers;
		
		output = null;
		
		headers = getSessionId();
		if (headers == null)
			return null;
		
		if (_strDevice == null) {
			
			strUrl = m_strUrlRoot + "/api-json.dyn?cmd=getdevtree";
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000);
			if (strHtml == null) {
				logout();
				return null;
			}
			
			// The channel field is 1-based with a default of 1, so "3" gives index 2 and the loop
			// keeps the third camurl value.
			index = StringUtils.toint(m_strCamInstance, 1) - 1;

			String strId;
			Ptr<Integer> pStart;
			
			strId = null;
			pStart = new Ptr<Integer>(0);
			
			// walk the device tree up to the requested camera
			for (int i = 0; i <= index; i++) {
				// pStart is passed on each pass so the search advances past earlier matches; a
				// tree with too few entries logs out and returns null.
				strId = StringUtils.getValueBetween(strHtml, "\"camurl\":\"", "\"", pStart);
				
				if (strId == null) {
					logout();
					return null;
				}
			}


			_strDevice = strId;
		}
		
		// Only spaces in the path are percent-encoded; other characters are used as they are.
		strUrl = m_strUrlRoot + _strDevice.replaceAll(" ", "%20");
		
		// Visible views ask for 4CIF resolution, while background ones use the server's default.
		if (bIsVisible)
			strUrl += "&res=4CIF";
		
		iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		output = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, headers);

		if (output == null) {
			logout();
		}
		
		return output;
	}
	
	/**
	 * The logout request is sent only when a session exists. Thread-cancel checks are suspended so
	 * it still goes out from a cancelled thread, and the finally block restores them. The cookie
	 * is then cleared before super.logout runs.
	 */
	@Override public void logout() {

		String strUrl;
		HostInfo info;

		info = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		synchronized (info) {
			if (info._headers != null) {
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);
					strUrl = m_strUrlRoot + "/logout.dyn";
					WebCamUtils.loadWebCamTextManual(strUrl, null, null, info._headers, 15000);
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				info._headers = null;
			}
		}
		
		super.logout();
	}


}
