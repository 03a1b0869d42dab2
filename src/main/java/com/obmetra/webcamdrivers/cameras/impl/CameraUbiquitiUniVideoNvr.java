/*
 * Drives a recorder that lists several cameras. getDeviceInfo logs in with a form post and keeps
 * the session cookie in _headers. It then finds the uuid of the Ch#-th camera on the manage page
 * and reads the RTSP port from sysinfo. getRtspUrl and getBitmap both call it first and return
 * null when no uuid is known. getBitmap tries RTSP once for visible views and remembers the
 * outcome in _iRtspAvailable, otherwise loading snapshots. A failed snapshot clears _strCameraId,
 * which forces a new login and lookup on the next call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraUbiquitiUniVideoNvr extends CameraStubRtsp {
	static final String TAG = CameraUbiquitiUniVideoNvr.class.getSimpleName();
	
	public static final String CAMERA_UBIQUITI_UNIFI_NVR = "Ubiquiti UniFi Video NVR";
	static final int CAPABILITIES = 4113; 
	
	/**
	 * %1$s is the camera uuid found by getDeviceInfo.
	 */
	static final String URL_PATH_IMAGE = "/images/snapshot/camera/%1$s?force=true";
	/**
	 * %1$s is the camera uuid; the path is joined to the RTSP port in getRtspUrl.
	 */
	static final String URL_PATH_RTSP = "/vod/%1$s_1";
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CameraUbiquitiUniVideoNvr.CAPABILITIES);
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
	
	
	ArrayList<Header> _headers;
	/**
	 * Taken from sysinfo, with 554 when the field is missing, and replaced by a positive RTSP
	 * override.
	 */
	int _iRtspPort;

	String _strCameraId;	// camera uuid from the /manage page
	int _iRtspAvailable = -1;	// -1 = unknown, 0 = no, 1 = yes
	
	public CameraUbiquitiUniVideoNvr(CameraProviderInterface camera, String strUrlRoot, String strUsername,
			String strPassword) {super(camera, strUrlRoot, strUsername, strPassword);}

	
	/**
	 * Returns true once a uuid is known. While _strCameraId is null, every call logs in again. If
	 * login succeeds but no uuid is found, _headers is replaced and false is returned.
	 */
	boolean getDeviceInfo() {
		if (_strCameraId == null) {
			String strUrl = m_strUrlRoot + "/login";
			
			// The credentials are URL-encoded because they go into a form-encoded body.
			String strPost = String.format("email=%1$s&password=%2$s&login=Login", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			
			String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, strPost);
			if (strCookie != null) {
				_headers = new ArrayList<Header>();
				_headers.add(new Header("Cookie", strCookie));

				// find the uuid of the Ch#-th camera listed on the manage page
				strUrl = m_strUrlRoot + "/manage";
				String strSection = StringUtils.getValueBetween(WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000), 
						"\"cameras\":[", "\"servers\":[");
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
				int iStart = 0;
				// Steps from one "uuid":" match to the next. For example, Ch# 2 gives iCamInstance
				// 1, so the first uuid is skipped and the second is taken.
				for (int i = 0; i <= iCamInstance; i++) {
					iStart = StringUtils.indexOf(strSection, "\"uuid\":\"", iStart, true);

					if (iStart < 0)
						break;	// remains null if fail
					
					if (i == iCamInstance) {
						// The uuid is the text from iStart up to the next quote.
						_strCameraId = StringUtils.getValueBetween(strSection.substring(iStart), null, "\"");
						
						if (_strCameraId != null) {
							strUrl = m_strUrlRoot + "/api/2.0/sysinfo";
							String strJs = WebCamUtils.loadWebCamTextManual(strUrl, null, null, _headers, 15000);
							// Falls back to 554 when sysinfo has no rtspPort field.
							_iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strJs, "\"rtspPort\":", ","), 554);

				        	int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		        			if (iPortOverride > 0)
		        				_iRtspPort = iPortOverride;
						}
						
						break;
					}
				}
			}
		}
		
		return _strCameraId != null;
	}
	
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strRtspUrl;
		
		if (!getDeviceInfo())
			strRtspUrl = null;
		else {
			String strUrl = m_strUrlRoot + String.format(CameraUbiquitiUniVideoNvr.URL_PATH_RTSP, _strCameraId);
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, _iRtspPort);
			
		    strRtspUrl = convertHttpUrlToRtsp(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded(), true, false);
		}
		
		return strRtspUrl;
	}
	

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmRet;
		
		if (!getDeviceInfo())
			bmRet = null;
		else if (bIsVisible && _iRtspAvailable != 0) {
			bmRet = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			
			// first attempt decides whether RTSP works, otherwise fall back to snapshots
			if (_iRtspAvailable == -1) {
				_iRtspAvailable = bmRet != null ? 1 : 0;
				
				// At this point _iRtspAvailable is 0, so the recursive call takes the snapshot
				// branch and recurses only once.
				if (_iRtspAvailable == 0)
					bmRet = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
			
		} else {
			lostFocus();
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			String strUrl = m_strUrlRoot + String.format(CameraUbiquitiUniVideoNvr.URL_PATH_IMAGE, this._strCameraId);
			
			// No username or password is passed; the session cookie in _headers authenticates the
			// snapshot.
			bmRet = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, _headers);
			// A failed snapshot may mean the session expired, so log in again on the next call.
			if (bmRet == null)
				_strCameraId = null;
		}
			
		return bmRet;
	}
}
