/*
 * Drives a camera whose Ch# 1 is an HTTP JPEG snapshot and whose Ch# 2 and above are RTSP streams.
 * getHeaders posts a JSON login and caches the cookie from the response headers. The settings
 * lookup and snapshot loads reuse that cookie, and a failed snapshot drops it so the next call
 * logs in again. getBitmap turns Ch# into _iCamInstance once, and getRtspUrl builds /sN from it
 * using an RTSP port stored per host.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraUbiquitiUniFiMicro extends CameraStubRtsp {
	public static final String CAMERA_UBIQUITI_UNIFI_V32 = "Ubiquiti UniFi v3.2+";
	static final int CAPABILITIES = 4113;
	
	static final String URL_PATH_IMAGE = "/snap.jpeg?cb=1461230183";
	
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Ubiquiti", "Ubiquiti UniFi Micro", CAMERA_UBIQUITI_UNIFI_V32),
		};
	}
	
	
	List<Header> m_headers;
	
	
	/**
	 * -1 selects the HTTP snapshot; 0 and above select RTSP streams s0, s1 and so on.
	 */
	int _iCamInstance = -2;	// -2 = not yet computed



	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CameraUbiquitiUniFiMicro.CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Stream 1 is HTTP feed, 2+ are RTSP feeds.";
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
	
	
	
	public CameraUbiquitiUniFiMicro(CameraProviderInterface camera, String strUrlRoot, String strUsername,
			String strPassword) {super(camera, strUrlRoot, strUsername, strPassword);}

	
	// escape characters that would break out of a JSON string value
	private static String escapeJson(String str) {
		if (str == null)
			return null;
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; for example, a"b becomes a\"b.
		return str.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	
	/**
	 * Returns null while login yields no cookie, so each call retries. With no credentials at all
	 * it returns a cached empty list.
	 */
	public List<Header> getHeaders() {
		if (m_headers == null) {
			if (StringUtils.isEmpty(getUsername()) && StringUtils.isEmpty(getPassword())) {
				m_headers = new ArrayList<Header>();
				return m_headers;
			}
			
			String strUrl = m_strUrlRoot + "/api/1.1/login";
			
			// For example, user admin with password p"w gives
			// {"username":"admin","password":"p\"w"}.
			String strPost = String.format("{\"username\":\"%1$s\",\"password\":\"%2$s\"}", escapeJson(getUsername()), escapeJson(getPassword()));
			
			ArrayList<Header> headersRequest = new ArrayList<Header>();
			headersRequest.add(new Header("Content-Type", "application/json"));
			
			// the session cookie comes back in the response headers
			ArrayList<Header> headersResponse = new ArrayList<Header>();
			// The response body is ignored; only the response headers are read, to get the cookie.
			WebCamUtils.postWebCamTextManual(strUrl, null, null, headersRequest, 15000, strPost, headersResponse);
			String strCookie = WebCamUtils.getCookie(headersResponse);

			// A missing or empty cookie leaves m_headers null.
			if (!StringUtils.isEmpty(strCookie)) {
				List<Header> headers = new ArrayList<Header>();
				headers.add(new Header("Cookie", strCookie));

				m_headers = headers;
			}
		}
		

		return m_headers;
	}
	
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());	// use hostInfo because mediaPort is single value for all camera instances
    	
		int iRtspPort = hostInfo._iMediaPort;
		if (iRtspPort <= 0) {
			List<Header> headers = getHeaders();
			if (headers == null)
				return null;
			

			String strUrl = m_strUrlRoot + "/api/1.1/settings";
			// No username or password is passed here; the session cookie alone authenticates the
			// request.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000);
			// Reads the number after "rtspPort": up to the next }. For example, "rtspPort":7447}
			// gives 7447; a missing field gives -1.
			iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"rtspPort\":", "}"), -1);


			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iPortOverride > 0)
				iRtspPort = iPortOverride;

			if (iRtspPort < 0)
				return null;

			hostInfo._iMediaPort = iRtspPort;
		}

	
		// For example, Ch# 3 gives _iCamInstance 1 and the path /s1.
		String strUrl = m_strUrlRoot + String.format("/s%1$d", _iCamInstance);
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		
	    return CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
	

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmRet = null;
		
		// Runs once. Ch# 1 gives 0 and then -1, the snapshot. An empty or non-numeric Ch# also
		// ends at -1, and Ch# 3 ends at 1.
		if (_iCamInstance < -1) {
			_iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;	// 1-index Ch# to 0-indexed
			
			// Ch# 1 is the HTTP feed, so Ch# 2+ map to RTSP streams s0+
			_iCamInstance--;
		}

		// Hidden views always load the HTTP snapshot, even when a Ch# selects RTSP.
		if (bIsVisible && _iCamInstance >= 0) {
			bmRet = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);	// _iCamInstance >= 0 selects RTSP
			
		} else {
			List<Header> headers = getHeaders();
			if (headers == null)
				return bmRet;
			

			String strUrl = m_strUrlRoot + CameraUbiquitiUniFiMicro.URL_PATH_IMAGE;
	
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmRet = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers, null);
	
			if (bmRet == null)
				m_headers = null;	// clear cookie in case the session expired

		}
		
		return bmRet;
	}
	

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True whenever a Ch# is set. Ch# 2 or more makes visible views use RTSP while hidden
		// views use snapshots.
		return !StringUtils.isEmpty(m_strCamInstance);
	}
}
