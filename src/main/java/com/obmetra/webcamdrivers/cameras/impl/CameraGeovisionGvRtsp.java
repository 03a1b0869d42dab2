/*
 * Drives Geovision GV RTSP models by logging in to the web interface, loading the live-view page
 * that lists each camera's SetandPlay call, and building a session-keyed RTSP URL from it. The
 * login key and page are cached per host in HostInfo. That cache is dropped after 15 minutes,
 * after a failed stream grab or on logout, so the next getRtspUrl logs in again. getBitmap prefers
 * a still snapshot, falls back to the inherited RTSP grab, and records in _iUseSnapshot whether
 * the first snapshot worked.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.net.HttpURLConnection;

public class CameraGeovisionGvRtsp extends CameraStubRtsp {
	static final String TAG = CameraGeovisionGvRtsp.class.getSimpleName();
	
	public static final String CAMERA_GEOVISION_GV_RTSP = "Geovision GV RTSP"; 

	static final int CAPABILITIES = 4113;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Geovision","Geovision GV-1120",CAMERA_GEOVISION_GV_RTSP),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strManufacturer, String strMake) {
			super(strManufacturer,strMake,CAPABILITIES);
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
	
	public CameraGeovisionGvRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
	}

	/**
	 * Clears the cached HostInfo for this root, which forces a fresh login on the next getRtspUrl.
	 */
	void resetPaths() { HostInfo.clear(m_strUrlRoot); }
	void resetPathsIfNeeded() {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// HostInfo is shared by every instance with the same root and class, so its fields are
		// read and written under its lock.
		synchronized(hi) {
			if (hi._miscString != null) {
				// cached login page expires after 15 minutes
				if (System.currentTimeMillis() - hi._miscTime > 15 * 60 * 1000L) resetPaths();
			}
		}
	}

	@Override
	protected String getRtspUrl(int scalew, int scaleh, boolean bForEventReset) {
		resetPathsIfNeeded();
		
		String str = null;
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hi) {
			if (hi._miscString == null) {
				String strCgi = "/webcam_login";
				String strUrl = m_strUrlRoot + strCgi;
				String strPostParams = "id=%1$s&pwd=%2$s&ViewType=2&Login=Login";
				strPostParams = String.format(strPostParams,getUsername(),getPassword());
				String strResponse = WebCamUtils.postWebCamTextManual(strUrl,null,null,15000,strPostParams);
				String strIdKey = StringUtils.getValueBetween(strResponse, "IDKey\" value=\"", "\"");
				// No IDKey means the login failed; a response naming the id/password error is
				// reported as HTTP 401, and null tells the caller there is no URL.
				if (strIdKey == null) {
					if (strResponse != null)
						if (strResponse.contains("IDS_WEB_ID_PWD_ERROR")) {
							WebCamUtils.getLastUrlResponse().set(null,HttpURLConnection.HTTP_UNAUTHORIZED,-1,null);
						}
					return null;
				}
				// Key and time are stored before the page load; if the load yields null,
				// _miscString stays null and the next call logs in again.
				hi._strSessionKey = strIdKey;
				hi._miscTime = System.currentTimeMillis();
				hi._miscString = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/LanMpegView0_QT.htm?IDKey=%1$s",strIdKey),null,null,15000);
			}
			if (hi._miscString != null) {
				String html = hi._miscString;
				// The quoted text after CamIndex + ' in the page script is placed between the
				// camera token and the session key in the URL.
				String strIntro = StringUtils.getValueBetween(html, "CamIndex + \'", "'");
				if (strIntro != null) {
					// Ch.# is 1-based; a missing or non-numeric value means camera 1, which is
					// index 0.
					int iCam = StringUtils.toint(m_strCamInstance,1)-1;
					int iOff = 0;
					// Counts SetandPlay( occurrences from index 0 until the one for iCam; if the
					// page has fewer, the loop ends and null is returned.
					for (int iCam2=0; ;iCam2++) {
						iOff = StringUtils.indexOf(html,"SetandPlay('",iOff,true);
						if (iOff < 0) break;
						//SetandPlay('ROLE_admin','url','80','80','','','','','554','1024','768','','rtsp playback',1,'VIDEO',1,1,'','','');
						if (iCam2 != iCam) {
							continue;
						}
						Ptr<Integer> pptr = new Ptr<Integer>();
						pptr.set(iOff);
						// Parsing resumes from the match through pptr; the port falls back to 554,
						// and a user RTSP override then takes precedence.
						String strPort = StringUtils.getValueBetween(html, "',", ",",pptr);
						int iPort = StringUtils.toint(strPort, 554);
						iPort = StringUtils.toint(getPortOverrides().get("RTSP"), iPort);
						String strCam = StringUtils.getValueBetween(html, "'", "',",pptr);
						// The URL is <root>/live<camera><intro><session key>, moved to the chosen
						// port and converted to rtsp with no credentials embedded.
						str = m_strUrlRoot + String.format("/live%1$s%2$s%3$s",strCam,strIntro,hi._strSessionKey);
						str = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(str,iPort);
						str = convertHttpUrlToRtsp(str,null,null,true,false);
						break;
					}
				}
			}
		}
		return str;
	}

	int _iUseSnapshot = -1;
	static final String URL_PATH_IMAGE = "_.-*+vVi4VBCY/CkAjWRMVCEA1Q1g1Dl1pXgUzG1o3RhNrTAVyWFAmCEclXBkkDQlzGVIlT1c+Shg4DFhrGlAyCEA3dAIvGVFrG1AlHVE3Rjg5VAQ="; 
	Bitmap getSnapshot(int scalew, int scaleh, boolean bForEventReset) {
		final String strUrl = m_strUrlRoot + String.format(EncodingUtils.decodeVar(URL_PATH_IMAGE),getUsername(),getPassword());
        int iScaleDown = getScaleState().getScaleDown(bForEventReset);
        Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),iScaleDown);
        if (_iUseSnapshot < 0) {
            _iUseSnapshot = bitmap != null ? 1 : 0;
        }
		return bitmap;
	}

	@Override
	public Bitmap getBitmap(int scalew, int scaleh, boolean bForEventReset) {
	    Bitmap bitmap;
		if (!bForEventReset && _iUseSnapshot != 0) {
			bitmap = getSnapshot(scalew, scaleh, bForEventReset);
			if (bitmap != null) {
				return bitmap;
			}
		}
		
		bitmap = super.getBitmap(scalew,scaleh,bForEventReset);
		
		if (bitmap == null && !WebCamUtils.isThreadCancelled()) {
		    // A failed stream grab drops the cached login, so the next URL carries a fresh session
		    // key.
		    resetPaths();
		    if (_iUseSnapshot != 0) {
		        return getSnapshot(scalew, scaleh, bForEventReset);
		    }
		}
		
		return bitmap;
		
	}
	
	@Override
	public void logout() {
	    // The cached session is cleared before the inherited logout runs.
	    resetPaths();
	    super.logout();
	}
}
