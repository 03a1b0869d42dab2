/*
 * Drives a camera that serves both cookie-authenticated JPEG snapshots and an RTSP stream.
 * getHeaders logs in once and caches the session cookie in m_headers. getRtspUrl and the snapshot
 * branch of getBitmap both use that cookie, and a failed snapshot clears it so the next call logs
 * in again. getBitmap turns the Ch# field into _iCamInstance on its first call, and getRtspUrl
 * builds its stream path from that value. For snapshots, getBitmap picks a starting stream from
 * the screen width and steps toward index 0 until one returns an image.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraUbiquitiAirCam extends CameraStubRtsp {
	public static final String CAMERA_UBIQUITI_AIRCAM = "Ubiquiti AirCam";
	static final int CAPABILITIES = 4113;
	
	/**
	 * %1$d is filled with the snapshot stream index 0, 1 or 2 that getBitmap chooses.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.cgi?chan=%1$d";
	
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Ubiquiti", "Ubiquiti AirCam Mini", CAMERA_UBIQUITI_AIRCAM),
		};
	}
	
	
	/**
	 * Cached session cookie header. Null means no login has succeeded yet, so the next call tries
	 * again; an empty list means no credentials were given.
	 */
	List<Header> m_headers;
	
	
	int _iCamInstance = -2;	// -2 = not yet computed
	int _iTrySnapshotStream = -1;	// this is Hi/Lo/VeryLo index
	/**
	 * Once true, the stream index stays fixed and later failed snapshots no longer step to another
	 * stream.
	 */
	boolean _bSnapshotStreamFound = false;
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CameraUbiquitiAirCam.CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Select uLaw audio codec in camera settings.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}
	
	
	
	public CameraUbiquitiAirCam(CameraProviderInterface camera, String strUrlRoot, String strUsername,
			String strPassword) {super(camera, strUrlRoot, strUsername, strPassword);}

	
	/**
	 * Returns null while login fails, and callers treat null as an error. The header list is
	 * cached only when login answers with a 302. Redirects are switched off during login so that
	 * 302 stays visible, and the finally block turns them back on even if a request throws.
	 */
	public List<Header> getHeaders() {
		if (m_headers == null) {
			// With neither a username nor a password, an empty list is cached and no login is
			// sent.
			if (StringUtils.isEmpty(getUsername()) && StringUtils.isEmpty(getPassword())) {
				m_headers = new ArrayList<Header>();
				return m_headers;
			}
			
			try {
				WebCamUtils.setAllowRedirect(false);
				
				String strUrl = m_strUrlRoot + "/login.cgi";
				
				// get a session cookie first
				String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, null);
				if (strCookie != null) {
					List<Header> headers = new ArrayList<Header>();
					headers.add(new Header("Cookie", strCookie));
					
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uri", "/snapshot.cgi");
					params.put("username", getUsername());
					params.put("password", getPassword());
					params.put("Submit", "Login");
					
					// Sends the form as multipart data with the session cookie attached and a
					// 15-second timeout.
					String strHtml = WebCamUtils.postWebCamTextManualMultipartFormData(strUrl, null, null, params, headers, 15000);
					// An "Invalid credentials" page is rewritten as a 401 in the last response so
					// callers see an auth failure; m_headers stays null.
					if (strHtml != null && strHtml.contains("Invalid credentials"))
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					else if (WebCamUtils.getLastUrlResponse().getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP)	// 302 redirect happens on success
						m_headers = headers;
				}
			} finally {
				WebCamUtils.setAllowRedirect(true);
			}
		}
		

		return m_headers;
	}
	
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());	// use hostInfo because mediaPort is single value for all camera instances

		int iRtspPort = hostInfo._iMediaPort;
		// The port is looked up once per host; after that, hostInfo._iMediaPort is reused by every
		// instance for that host.
		if (iRtspPort <= 0) {
			List<Header> headers = getHeaders();
			if (headers == null)
				return null;
			
			String strUrl = m_strUrlRoot + "/status.cgi";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
			// Takes the text after "port" : up to the next comma. For example, "port" : 554, gives
			// 554; a missing field gives -1.
			iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"port\" : ", ","), -1);

			// A positive RTSP override replaces the parsed port, even when parsing gave -1.
			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iPortOverride > 0)
				iRtspPort = iPortOverride;

			if (iRtspPort < 0)
				return null;
			
			hostInfo._iMediaPort = iRtspPort;
		}

		// For example, _iCamInstance 1 gives /live/ch01_0.
		String strUrl = m_strUrlRoot + String.format("/live/ch0%1$d_0", _iCamInstance);
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		
	    return CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
	

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmRet = null;
		
		// Runs only on the first call, because -2 is the only value below -1.
		if (_iCamInstance < -1) {
			// Ch# 2 gives 1. An empty or non-numeric Ch# gives 0 - 1 = -1, which keeps every view
			// on snapshots.
			_iCamInstance = StringUtils.toint(m_strCamInstance, 0) - 1;	// 1-index Ch# to 0-indexed
		}
		
		// Hidden views always load snapshots, even when a Ch# selects RTSP.
		if (bIsVisible && _iCamInstance >= 0) {
			bmRet = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);	// _iCamInstance >= 0 selects RTSP
			
		} else {
			List<Header> headers = getHeaders();
			if (headers == null)
				return bmRet;
			

			if (_iTrySnapshotStream < 0) {
				// Width 800 starts at stream 0, width 480 at stream 1, and width 320 or less at
				// stream 2.
				_iTrySnapshotStream = iScreenWidth > 640 ? 0 : iScreenWidth > 320 ? 1 : 2;
			}
			
			String strUrl = m_strUrlRoot + String.format(CameraUbiquitiAirCam.URL_PATH_IMAGE, _iTrySnapshotStream);
	
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmRet = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers, null);
	
			// fall back to higher-resolution streams until one returns an image
			if (!_bSnapshotStreamFound) {
				if (bmRet != null) {
					_bSnapshotStreamFound = true;
				} else if (_iTrySnapshotStream > 0 && !WebCamUtils.isThreadCancelled()) {
					// The index only decreases and the recursion stops at 0 or on cancel, so there
					// are at most two extra calls.
					_iTrySnapshotStream--;
					return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
	
			if (bmRet == null)
				m_headers = null;	// clear cookie in case the session expired
		}
		
		return bmRet;
	}
	

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True whenever a Ch# is set. A numeric Ch# of 1 or more makes visible views use RTSP
		// while hidden views use snapshots.
		return !StringUtils.isEmpty(m_strCamInstance);
	}
}
