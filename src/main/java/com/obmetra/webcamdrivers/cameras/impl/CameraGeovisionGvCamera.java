/*
 * Drives Geovision GV cameras and video servers over RTSP, trying a still snapshot first.
 * getRtspUrl builds the /CH00<instance>.sdp path and asks getRealRtspPort for the port.
 * getRealRtspPort logs in through the web pages with MD5-hashed credentials, gets a client id
 * cookie, scrapes the configured RTSP port and caches it in _iRealRtspPort. getBitmap tries
 * getSnapshot, then the inherited RTSP grab, then a snapshot again. _iUseSnapshot records whether
 * the first snapshot worked, so later calls can skip snapshots.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class CameraGeovisionGvCamera extends CameraStubRtsp {
	static final String TAG = CameraGeovisionGvCamera.class.getSimpleName();
	
	public static final String CAMERA_GEOVISION_GV = "Geovision GV Camera";
	public static final String CAMERA_GEOVISION_GV_VS = "Geovision GV Video Server";
	public static final String CAMERA_CELIUS_IN_B = "Celius CEL-iN Series B";

	static final int CAPABILITIES = 4113;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Geovision","Geovision GV-CB220",CAMERA_GEOVISION_GV),
				new CameraProviderInterface.CompatibleMakeModel("Geovision","Geovision GV-BL220D",CAMERA_GEOVISION_GV),
				new CameraProviderInterface.CompatibleMakeModel("Geovision","Geovision GV-FE110",CAMERA_GEOVISION_GV),
				new CameraProviderInterface.CompatibleMakeModel("Geovision","Geovision GV-FE520",CAMERA_GEOVISION_GV),
				new CameraProviderInterface.CompatibleMakeModel("Geovision","Geovision GV-VS04A",CAMERA_GEOVISION_GV_VS),
				new CameraProviderInterface.CompatibleMakeModel("Geovision","Geovision GV-BX110D",CAMERA_GEOVISION_GV),
		};
	}
	
	/**
	 * Provider with only the shared capability flags; CameraProvider below extends it, returns
	 * false from isDvr, adds one RTSP port override and a setup hint.
	 */
	public static class CameraProviderDvr extends CameraProviderInterface.ClassStub {
		public CameraProviderDvr(String strManufacturer, String strMake) {
			super(strManufacturer,strMake,CAPABILITIES);
		}

	}

	public static class CameraProvider extends CameraProviderDvr {
		public CameraProvider(String strManufacturer, String strMake) {
			super(strManufacturer,strMake);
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
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. May not work with admin account.";
		}
	}
	
	public CameraGeovisionGvCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
		
		// Sets inherited stream-probe limits for these models: 150 packets before giving up on
		// video and a multiplier of 5 on the maximum analyze duration.
		_iPacketsBeforeGivingUpOnVideo = 150;
		_fMaxAnalyzeDurationMultiplier = 5.f;
	}
	
	/**
	 * Cached RTSP port. -1 means not resolved yet and is probed again on every call. 0 means the
	 * root answered 405 and no port is forced. A positive value replaces the URL port.
	 */
	int _iRealRtspPort = -1;
	int getRealRtspPort() {
	    if (_iRealRtspPort >= 0) return _iRealRtspPort;
	    
	    String strUrl = m_strUrlRoot + "/";
	    // A plain GET of the root decides the path: 200 starts the web login, 405 sets the port to
	    // 0, and any other code leaves -1.
	    int iResponseCode = WebCamUtils.getStatusCode(strUrl, null, null);
	    if (iResponseCode == HttpURLConnection.HTTP_OK) {
	        String strPath = "/ssi.cgi/Login.htm";
	        strUrl = m_strUrlRoot + strPath;
	        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,null,null,15000);
	        String strCc1 = StringUtils.getValueBetween(strHtml, "cc1=\"", "\"");
	        String strCc2 = StringUtils.getValueBetween(strHtml, "cc2=\"", "\"");
	        // Login.htm carries two quoted values, cc1 and cc2; without both no login hash can be
	        // built, so the port stays uncached.
	        if (strCc1 == null || strCc2 == null) return _iRealRtspPort;
	        
	        {
	            // The user is sent as MD5 hex of cc1 + lowercased username + cc2 and the password
	            // as cc2 + lowercased password + cc1, while the plain username and password fields
	            // are posted empty.
	            String strUser = EncodingUtils.md5EncodeHex(strCc1 + getUsername().toLowerCase() + strCc2);
	            String strPass = EncodingUtils.md5EncodeHex(strCc2 + getPassword().toLowerCase() + strCc1);
	            String strPostParams = "username=&password=&Apply=Apply&umd5=%1$s&pmd5=%2$s&browser=1";
	            strPostParams = String.format(strPostParams, strUser, strPass);
	            String strCgi = "/LoginPC.cgi";
	            strUrl = m_strUrlRoot + strCgi;
	            strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, WebCamUtils.getFirefoxRequestHeader(), 15000, strPostParams, null);
	            // A rejected login is recorded as HTTP 401 in the shared last-response state, and
	            // the port stays -1.
	            if (strHtml.contains("Invalid user")) {
	                WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, null);
	                return _iRealRtspPort;
	            }

	            //GetClientId() {return 1025644726; }
	            String strClientId = StringUtils.getValueBetween(strHtml, "GetClientId() {return ", ";");
	            // Without a client id the config page cannot be fetched; the id is sent back as a
	            // CLIENT_ID=<id> cookie.
	            if (strClientId == null) return _iRealRtspPort;
	            
	            ArrayList<Header> arHeaders = new ArrayList<Header>();
	            strClientId = String.format("CLIENT_ID=%1$s", strClientId);
	            arHeaders.add(new Header("Cookie", strClientId));
	            
	            strCgi = "/ssi.cgi/QT_modify.htm?cam=1";
	            strUrl = m_strUrlRoot + strCgi;
	            strHtml = WebCamUtils.loadWebCamTextManual(strUrl,null,null,arHeaders,15000);
	            
	            //Show3gppCfg(0, 554,65280,65280,"");
	            strHtml = StringUtils.getValueBetween(strHtml, "\nShow3gppCfg(", ")");
	            // Trace with the sample line: the text after "\nShow3gppCfg(" up to ")" is 0,
	            // 554,65280,65280,"" and the part between the first ", " and the next "," is 554.
	            // A value that is missing or not a number falls back to 554.
	            strHtml = StringUtils.getValueBetween(strHtml, ", ", ",");
	            int iPort = StringUtils.toint(strHtml, 554);
	            // A user RTSP override that parses as a number wins over the scraped port.
	            _iRealRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), iPort);
	        }
	    }
	    else {
	        if (iResponseCode == HttpURLConnection.HTTP_BAD_METHOD) {
	            _iRealRtspPort = 0;
	        }
	    }
	    
	    return _iRealRtspPort;
	}
	
	static final String URL_PATH_RTSP = "/CH00%1$s.sdp";
	@Override
	protected String getRtspUrl(int scalew, int scaleh, boolean bForEventReset) {
	    // The instance follows the fixed CH00 prefix: instance 2 gives <root>/CH002.sdp and
	    // instance 10 gives <root>/CH0010.sdp.
	    String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
	    int iPort = getRealRtspPort();
	    // A port of 0 or -1 leaves the port that comes from the root URL.
	    if (iPort > 0) {
	        strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl,iPort);
	    }
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}

	/**
	 * -1 means untested, 1 means the first snapshot returned an image and 0 means it failed; it is
	 * set once and not reset here.
	 */
	int _iUseSnapshot = -1;
	static final String URL_PATH_IMAGE = "_.-*+vVi4VBCY/CkAjWRMVCEA1Q1g1Dl1pXgUzG1o3RhNrTAVyWFAmCEclXBkkDQlzGVIlT1c+Shg4DFhrGlAyCEA3dAIvGVFrG1AlHVE3Rjg5VAQ="; 
	Bitmap getSnapshot(final int scalew, final int scaleh, boolean bForEventReset) {
        int iPort = getRealRtspPort();
        // No snapshot is tried while the port probe is unresolved, which is also how a failed
        // login stops the request.
        if (iPort < 0) return null;

		// The decoded path template takes username and password as its two format arguments.
		String strUrl = m_strUrlRoot + String.format(EncodingUtils.decodeVar(URL_PATH_IMAGE),getUsername(),getPassword());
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
        // Event-reset grabs go straight to the stream; otherwise a snapshot is tried unless the
        // first attempt already showed it failing.
        if (!bForEventReset && _iUseSnapshot != 0) {
            bitmap = getSnapshot(scalew, scaleh, bForEventReset);
            if (bitmap != null) {
                return bitmap;
            }
        }

        bitmap = super.getBitmap(scalew,scaleh,bForEventReset);

        // When the stream also fails and the thread is not cancelled, one more snapshot is tried,
        // unless snapshots are known not to work.
        if (bitmap == null && !WebCamUtils.isThreadCancelled()) {
            if (_iUseSnapshot != 0) {
                return getSnapshot(scalew, scaleh, bForEventReset);
            }
        }

        return bitmap;
    }
}
