/*
 * Drives a pan/tilt camera through HTTP CGI requests, with stills coming from an embedded MJPEG
 * helper and live video and audio from the RTSP base class. The constructor points the helper at
 * this object as its path provider, so the helper fetches the JPEG CGI path returned by
 * getJpegUrl. The first getBitmap call records in _iHasJpeg whether that helper produced an image.
 * The same state later decides whether createAudio uses the base audio or an AudioFfmpeg that asks
 * back for its stream through getRtspPlaybackUrl. Pan and zoom presses wrap their request in
 * downCmdStart/downCmdEnd, and releases send a stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraProbePtiH2100 extends CameraStubRtsp implements CameraStubMjpeg.PathProvider, AudioFfmpeg.PlaybackUrlCallback {
	static final String URL_PATH_IMAGE = "/cgi-bin/video.cgi";
	public static final String CAMERA_PROBE_PTI_H2100 = "Secubest PTI-H2100", CAMERA_PROBE_DIGITAL = "Secubest ProbeDigital";

	static final int CAPABILITIES = 4893;
	// -1 = not yet known, 0 = no jpeg stream, 1 = jpeg stream available
	int _iHasJpeg;
	
	/**
	 * Returns three make/model pairs, two for the PTI-H2100 constant and one for the ProbeDigital
	 * constant, all served by this class.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("VISIONxIP", "VISIONxIP PTI-H2100", CAMERA_PROBE_PTI_H2100),
			new CameraProviderInterface.CompatibleMakeModel("Probe", "Probe PTI-H2100", CAMERA_PROBE_PTI_H2100),			
			new CameraProviderInterface.CompatibleMakeModel("Probe", "Probe ProbeDigital", CAMERA_PROBE_DIGITAL)
		};
	};
	/**
	 * Exposes one user-editable port named "RTSP"; getPortOverrideName returns that name whatever
	 * index it is given.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Must use admin user account. Uses RTSP port for audio. Lower fps/resolution if video/audio stutters.";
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


	/**
	 * The MJPEG helper gets the same root URL and credentials as this camera, and _iHasJpeg starts
	 * at -1 so the first getBitmap probes for JPEG support.
	 */
	public CameraProbePtiH2100(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		_cameraStubMjpeg = new CameraStubMjpeg(cameraProvider, strUrlRoot, strUsername, strPassword);
		_cameraStubMjpeg.setPathProvider(this);
		_iHasJpeg = -1;
	}

	/**
	 * Ignores the screen size and visibility and always gives the fixed still-image CGI path under
	 * the root URL.
	 */
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
        return strUrl;
	}	
    @Override
    public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {return null;}
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Asks the camera's network page for its RTSP port, so every call costs one HTTP request
		// with a 15000 timeout.
		String strUrl = m_strUrlRoot + "/cgi-bin/admin/network.cgi?msubmenu=ip&action=view";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		String strRtspPort = StringUtils.getValueBetween(strHtml, "rtsp_port=", "\r");
		int iRtspPort = StringUtils.toint(strRtspPort, -1);	
		// A positive user override wins over the port read from the page; for example, page
		// "rtsp_port=554" with override "8554" gives 8554.
		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);	
		if (iPortOverride > 0) {
			iRtspPort = iPortOverride;
		}	
		// With no usable port and no override the result is null, and callers must cope with
		// having no RTSP stream.
		if (iRtspPort < 0) {
			strUrl = null;
		}
		else {
			// The stream path is "/channel" followed by the camera instance, so instance 2 gives
			// "/channel2" on the chosen port.
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + String.format("/channel%1$s", getCamInstance()), iRtspPort);			
			strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}
		return strUrl;
	}	

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap;
		// While JPEG support is unknown (-1) or confirmed (1), the MJPEG helper is tried first.
		if (_iHasJpeg == -1 || _iHasJpeg == 1) {
			bitmap = _cameraStubMjpeg.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			if (bitmap != null) {
				_iHasJpeg = 1;
			}
			else if (_iHasJpeg == -1) {		
				_iHasJpeg = 0;
			}
			if (_iHasJpeg != 0) {
				return bitmap;
			}
		}
		// Reached when JPEG is known to be missing, so from then on frames always come from the
		// RTSP base.
		bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		return bitmap;
	}

	@Override
	public void lostFocus() {
		// The helper is released before the base so both connections are dropped.
		_cameraStubMjpeg.lostFocus();
		super.lostFocus();
	}
	@Override
	public void logout() {
		_cameraStubMjpeg.logout();
		super.logout();
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?gotopreset=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}		
	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		// Directions other than the four handled leave strUrl null, so false is returned without
		// calling downCmdStart.
		switch (pan) {
			case Left: 	strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=left&speed=2";		break;
			case Right: strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=right&speed=2";	break;
			case Up: 	strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=up&speed=2";		break;
			case Down: 	strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=down&speed=2";		break;
		}			
			if (strUrl != null) {
				boolean output = false;
				downCmdStart();
				String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (text != null) {
					output = true;
				}
				// downCmdEnd receives whether the camera answered, which is also the return value.
				downCmdEnd(output);			
				return output;
			}
		return false;
	}
	@Override
	public boolean panKeyUp(PanDirection pan) {
			// Starts the key-up handling with 250 before sending the stop request; success means
			// any response text came back.
			upCmdStart(250);
			String strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=stop";
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return (text != null);
	}	

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl = null;
		switch (dir) {
			case IN: 	strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?zoom=in"; break;
			case OUT: 	strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?zoom=out"; break;
		}			
		if (strUrl != null) {
			boolean output = false;
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null) {
				output = true;
			}
			downCmdEnd(output);			
			return output;
		}					
		return false;
	}	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?zoom=stop";			
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}

    @Override
    public boolean setRelay(int iRelay, boolean bNewState) {
		String strUrl = m_strUrlRoot + "/cgi-bin/io.cgi?msubmenu=output&action=apply&output1=" + (bNewState ? "1" : "0");			
        // Success needs an HTTP 200, not just any response body; output1 is set to 1 or 0 from
        // bNewState.
        return (WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword()) == 200);
    }


	@Override
	public String getRtspPlaybackUrl() {
		// The size arguments have no effect on getRtspUrl, so this only builds the stream URL,
		// re-reading the network page each time.
		String strUrl = getRtspUrl(320, 240, true);
		return strUrl;
	}	
	@Override
	public AudioStub createAudio() {
		// When the first getBitmap found no JPEG stream, audio comes from the base class;
		// otherwise AudioFfmpeg pulls it from the RTSP URL.
		if (_iHasJpeg == 0) {
			return super.createAudio();
		}
		AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
		// Unless option 32 is set, AudioFfmpeg is also asked to retrieve video.
		if (!isOptionSet(32L)) {
			audioFfmpeg.setRetrieveVideo(true);
		}
		return audioFfmpeg;
	}	


	/**
	 * Created in the constructor and used for stills, focus loss and logout.
	 */
	public CameraStubMjpeg _cameraStubMjpeg;
}
