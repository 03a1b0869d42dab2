/*
 * Drives a Dahua-style IP camera. Still images and MJPEG come from fixed paths on the root URL,
 * while PTZ moves, presets, the relay output and the RTSP playback URL go through a JSON RPC
 * session via CameraDahuaDvrRtsp.WebService30Helper. loginRpc2 opens the session lazily and keeps
 * its headers in _headers; each control method logs in first, sends its request, and drops the
 * session on failure so the next call logs in afresh. logout closes this session before the
 * inherited logout runs, and createAudio hands this object to AudioFfmpeg as its playback-URL
 * callback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraDahuaIpHttp extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback  {
	static final String TAG = CameraDahuaIpHttp.class.getSimpleName();
	
	public static final String CAMERA_DAHUA_IP_CAM_HTTP = "Dahua Camera HTTP";
	static final int CAPABILITIES = 0x130d;
	static final String URL_PATH_IMAGE = "_.-*xToploVzcIGUENETpAAwIOCCcHHxhBGzMG";
	static final String URL_PATH_MJPEG = "_.-*htyA4YRxUBKEd0CxMQblkzGBNWN109DRtXIlMw";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel(
				"Winic",
				"Winic W-IPSD3282D",
				CAMERA_DAHUA_IP_CAM_HTTP), 
		};
	}
	
	public CameraDahuaIpHttp(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The screen size and visibility arguments are ignored; every request gets the same
		// decoded path appended to the root.
		String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
		return strUrl;
	}

	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_MJPEG);
		return strUrl;
	}
	
	// ----- PTZ and relay control through the RPC2 web service.

	ArrayList<Header> _headers;
	
	@Override
	public void logout() {
		// The RPC session is closed first, before the inherited logout runs.
		logoutRpc2();
		super.logout();
	}
	
	/**
	 * Reuses an existing session; if postLogin gives null, _headers stays null, false is returned
	 * and the next call tries again.
	 */
	boolean loginRpc2() {
		if( _headers == null ) {
			_headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin(m_strUrlRoot, getUsername(), getPassword());
		}
		return _headers != null;
	}

	void logoutRpc2() {
		if( _headers != null ) {
			try {
				// The ignore-thread-cancelled flag is set only for the duration of postLogout, and
				// the finally resets it even if postLogout throws.
				WebCamUtils.setIgnoreThreadCancelled(true);
				CameraDahuaDvrRtsp.WebService30Helper.postLogout(m_strUrlRoot, this._headers);
			}
			finally {
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
			// Clearing the headers makes the next control call open a new session.
			_headers = null;
		}
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		boolean output = false;
		if( loginRpc2() ) {
			// Template slots are %1$s session, %2$d channel, %3$s code and %4$d arg1; the helper
			// is given channel 0 and iPreset.
			final String strIn = "{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}";
			int iCamInstance = 0;
			output = CameraDahuaDvrRtsp.WebService30Helper.gotoPreset(m_strUrlRoot, _headers, strIn, iCamInstance, iPreset);
			// A failed request drops the session so the next call replaces it; every control
			// method below repeats this pattern.
			if( !output )
				logoutRpc2();
		}
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		if( loginRpc2() ) {
			final String strIn = "{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}";
			int iCamInstance = 0;
			// Starts the move with ptz.start (id 33); panKeyUp sends ptz.stop (id 34) for the same
			// direction with the same channel and trailing argument 3.
			output = CameraDahuaDvrRtsp.WebService30Helper.panKey(m_strUrlRoot, _headers, strIn, iCamInstance, pan, 3);
			if( !output )
				logoutRpc2();
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean output = false;
		if( loginRpc2() ) {
			final String strIn = "{\"method\" : \"ptz.stop\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 34}";
			int iCamInstance = 0;
			output = CameraDahuaDvrRtsp.WebService30Helper.panKey(m_strUrlRoot, _headers, strIn, iCamInstance, pan, 3);
			if( !output )
				logoutRpc2();
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		if( loginRpc2() ) {
			final String strIn = "{\"method\" : \"ptz.start\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}";
			int iCamInstance = 0;
			// Zoom reuses the ptz.start and ptz.stop templates used for panning, but passes 1
			// instead of 3 as the last helper argument.
			output = CameraDahuaDvrRtsp.WebService30Helper.zoomKey(m_strUrlRoot, _headers, strIn, iCamInstance, dir, 1);
			if( !output )
				logoutRpc2();
		}
		return output;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean output = false;
		if( loginRpc2() ) {
			final String strIn = "{\"method\" : \"ptz.stop\", \"session\" : %1$s,\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\",\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 34}";
			int iCamInstance = 0;
			output = CameraDahuaDvrRtsp.WebService30Helper.zoomKey(m_strUrlRoot, _headers, strIn, iCamInstance, dir, 1);
			if( !output )
				logoutRpc2();
		}
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, final boolean value) {
		boolean output = false;
		if( loginRpc2() ) {
			// Here %1$d fills the Mode of the AlarmOut table entry and %2$s the session; the
			// helper receives iRelay and value.
			final String strIn = "{\"method\" : \"configManager.setConfig\", \"params\":{\"name\":\"AlarmOut\",\"table\":[{\"Mode\":%1$d,\"Name\":\"Noname\"}],\"options\":\"\"}, \"session\" : %2$s, \"id\" : 44}";
			output = CameraDahuaDvrRtsp.WebService30Helper.setRelay(m_strUrlRoot, this._headers, strIn, iRelay, value);
			if( !output )
				logoutRpc2();
		}
		return output;
	}
	
	@Override
	public String getRtspPlaybackUrl() {
		String strRtspUrl = null;
		if( loginRpc2() ) {
			// A port of zero or less counts as failure: the session is dropped and null is
			// returned.
			int iRtspPort = CameraDahuaDvrRtsp.WebService30Helper.postGetRtspPort(m_strUrlRoot, _headers);
			if( iRtspPort <= 0 )
				logoutRpc2();
			else {
				// Playback always uses channel 1, subtype 1, whatever the Ch.# field holds.
				int iChannel = 1;
				int iStream = 1;
				String strAuth = ""; 
				String strUsername = StringUtils.toString(getUsername());
				// With a non-empty user name, "user:password" is Base64-encoded into an authbasic
				// query parameter; with none, strAuth stays empty and no parameter is added.
				if( !StringUtils.isEmpty(getUsername()) ) {
					String strPassword =  StringUtils.toString(getPassword());
					strAuth = EncodingUtils.base64Encode((strUsername + ":" + strPassword).getBytes());
					strAuth = "&authbasic=" + strAuth;
				}
				String strUrl = String.format("/cam/realmonitor?channel=%1$d&subtype=%2$d%3$s", iChannel, iStream, strAuth);
				// The port reported by the camera is applied to the URL before it is rewritten as
				// RTSP.
				strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + strUrl, iRtspPort);
				strRtspUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
			}
		}
		return strRtspUrl;
	}

	@Override
	public AudioStub createAudio() {
		AudioFfmpeg output = new AudioFfmpeg(this, getUsername(), getPassword());
		// Video retrieval is turned on unless bit 32 of the per-camera options is set.
		if( !isOptionSet(32L) )
			output.setRetrieveVideo(true);
		return output;
	}
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
}
