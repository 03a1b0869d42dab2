/*
 * Drives a network camera through its HTTP CGI endpoints, showing video over the parent class's
 * stream and falling back to a JPEG/MJPEG stub when that stream gives no image. getBitmap first
 * reads the stream port from the camera's profile config, then tries the parent class, and on the
 * first failure probes the stub, remembering the transport that worked in _iUseHttp. Pan, zoom,
 * focus, preset and relay controls each send one authenticated GET with a 15-second timeout, and
 * they count any returned text as success. Held controls start a continuous move on key down and
 * send an all-zero command on key up.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraEtrovisionEvXx5xH264 extends CameraEtrovisionEvXx5x implements CameraStubMjpeg.PathProvider {
	public static final String CAMERA_ETROVISION_EV6250A = "Etrovision EV6250A";
	public static final String CAMERA_MICRONET_GAIA_D1 = "Micronet Gaia/D1 Series";

	static final int CAPABILITIES = 21277;
	static final String URL_PATH_IMAGE = "/jpeg.cgi";
	static final String URL_PATH_MJPEG = "/mjpg.cgi";
	/**
	 * Focus buttons offered through getExtraButtonLabel, in this order.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR};

	/**
	 * Second transport that shares this camera's root URL and credentials.
	 */
	CameraStubMjpeg _cameraStubMjpeg;
	/**
	 * Transport choice: -1 not yet decided, 0 use the parent's stream only, 1 use the stub only.
	 */
	int _iUseHttp = -1;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public boolean isDvr() {return false;}
		public String getComment() {return "Select TCP Stream Protocol in camera settings and enter stream number in Ch.# field.";}
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Micronet", "Micronet SP5711HD", CAMERA_MICRONET_GAIA_D1), 
				};
	}

	public CameraEtrovisionEvXx5xH264(CameraProviderInterface request, String strUrlRoot, String strUsername, String strPassword) {
		super(request, strUrlRoot, strUsername, strPassword);
	
		// Registering this object as the path provider lets the stub build its URLs from the paths
		// returned below.
		_cameraStubMjpeg = new CameraStubMjpeg(request, strUrlRoot, strUsername, strPassword);
		_cameraStubMjpeg.setPathProvider(this);
	}
	
	@Override
	public String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The URL is fixed: the screen size and visibility arguments do not change it.
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}
	
	@Override
	public String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		if (_iUseHttp == 1) {
			bm = _cameraStubMjpeg.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		} else {
			// A failed lookup or a parse failure leaves the port at -1, so the lookup is repeated
			// on every call. A stored port of 0 stops further lookups but also never reaches the
			// parent stream.
			if (_iStreamPort < 0) {
				// stream port unknown, read it from the H264 profile config.
				final String strUrl = m_strUrlRoot + "/config/video.cgi?profileid=" + getCamInstance();
				String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (str != null) {
					int iStart = StringUtils.indexOf(str, "\nport=", 0, true);
					if (iStart > 0) {
						int iEnd = str.indexOf("\r", iStart);
						if (iEnd < 0) iEnd = str.length();
						// Takes the text from the match up to the next carriage return, or to the
						// end of the response, and parses it with -1 as the fallback.
						final int iPort = StringUtils.toint(str.substring(iStart, iEnd), -1);
						_iStreamPort = iPort;
					}
				}
			}
			if (_iStreamPort > 0) {
				bm = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
			if (bm == null) {
				// Only an undecided state probes the stub, so with _iUseHttp at 0 a failed frame
				// returns null without trying HTTP.
				if (_iUseHttp < 0) {
					if (!WebCamUtils.isThreadCancelled()) {
						bm = _cameraStubMjpeg.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
						// A cancelled thread that got no image records nothing, so an interrupted
						// probe doesn't lock the camera onto the parent stream.
						if (bm != null || !WebCamUtils.isThreadCancelled()) _iUseHttp = bm == null ? 0 : 1;
					}
				}
			} else {
				// One good frame from the parent stream stops any later stub probing.
				_iUseHttp = 0;
			}
		}
		return bm;
	}

	@Override
	public void lostFocus() {
		// Both transports are told, so the stub also releases its connection.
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
		// Success only means the camera answered; the response body is not checked.
		final String strUrl = m_strUrlRoot + "/config/ptz_preset.cgi?name=" + iPreset + "&act=go";
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bRet = str != null;
		return bRet;
	}
	
	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bRet = false;
		String strUrl = null;
		switch (dir) {
			// Continuous move at speed 2: p is pan, t is tilt, z is zoom, with the sign giving
			// direction.
			case Left: strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=-2&t=0&z=0"; break;
			case Right: strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=2&t=0&z=0"; break;
			case Up: strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=2&z=0"; break;
			case Down: strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=-2&z=0"; break;
		}
		if (strUrl != null) {
			// The request is bracketed by downCmdStart and downCmdEnd, and downCmdEnd gets the
			// request result.
			downCmdStart();
			final String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = str != null;
			downCmdEnd(bRet);
		}
		return bRet;
	}
	
	@Override
	public boolean panKeyUp(PanDirection dir) {
		upCmdStart(200);
		// All-zero speeds stop whatever pan, tilt or zoom is running, whichever direction was
		// pressed.
		final String strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bRet = str != null;
		return bRet;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet = false;
		String strUrl = null;
		switch (dir) {
			case IN: strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=2"; break;
			case OUT: strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=-2"; break;
		}
		if (strUrl != null) {
			downCmdStart();
			final String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = str != null;
			downCmdEnd(bRet);
		}
		return bRet;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		// Same stop command as panKeyUp, so releasing zoom also halts any pan.
		upCmdStart(200);
		final String strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bRet = str != null;
		return bRet;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		// The command always sets output out1 and builds the URL without iRelay.
		final String strUrl = m_strUrlRoot + "/config/io.cgi?out1=" + (bOn ? "on" : "off");
		final String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bRet = str != null;
		return bRet;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex){
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label){
		boolean bRet = false;
		String strUrl = null;
		switch(label){
		case FOCUS_DECR:
			// FOCUS_DECR sends +32 and FOCUS_INCR sends -32, each starting a continuous focus
			// move.
			strUrl = m_strUrlRoot + "/config/focus_cont.cgi?f=32";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/config/focus_cont.cgi?f=-32";
			break;
		default:
			break;
		}
		if (strUrl != null){
			final String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = str != null;
		}
		return bRet;
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label){
		boolean bRet = false;
		String strUrl = null;
		switch(label){
		case FOCUS_DECR:
		case FOCUS_INCR:
			// Both focus labels stop with f=0. Other labels send nothing and return false.
			strUrl = m_strUrlRoot + "/config/focus_cont.cgi?f=0";
			break;
		default:
			break;
		}
		if (strUrl != null){
			final String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = str != null;
		}
		return bRet;
	}
	
}
