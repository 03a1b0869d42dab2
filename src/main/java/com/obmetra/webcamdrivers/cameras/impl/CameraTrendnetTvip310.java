/*
 * Camera driver on top of the MJPEG base class. It chooses between two snapshot paths by probing
 * them and can use an MJPEG path under certain conditions. Presets, pan, zoom and extra buttons
 * are forwarded to a second driver object, which also receives lostFocus and logout. The snapshot
 * probe state is shared between methods: getJpegUrl advances _iImageTypeTried on each call, and
 * getBitmap copies that value into _iImageTypeFound once a frame arrives, which fixes the path for
 * later calls. Audio comes from an RTSP URL that getRtspPlaybackUrl builds from a UPnP port lookup
 * or a user port override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraTrendnetTvip310
		extends CameraStubMjpeg
		implements AudioFfmpeg.PlaybackUrlCallback {
	public static final String CAMERA_TRENDNET_TVIP310 = "TRENDnet TV-IP310";
	public static final String CAMERA_ABUS_TVIP11560 = "ABUS TVIP11560";
	public static final String CAMERA_TRENDNET_TVIP311 = "TRENDnet TV-IP311";
	final static int CAPABILITIES = 37133;
	final static String URL_PATH_IMAGE = "/Streaming/channels/102/picture";
	final static String URL_PATH_IMAGE2 = "/onvif/snapshot";
	final static String URL_PATH_MJPEG = "/Streaming/channels/102/httpPreview";

	/**
	 * Starts at -1 and moves to 0, then 1, then 2. At 2 getJpegUrl has no path left and returns
	 * null.
	 */
	int _iImageTypeTried = -1;
	/**
	 * Stays -1 until the first successful frame, then holds the snapshot type that worked.
	 */
	int _iImageTypeFound = -1;

	/**
	 * Built for a fixed provider looked up by name from the factory, with the same URL root and
	 * credentials as this camera.
	 */
	CameraHikvisionDs2Cd8153Fe _ptzDriver;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "May require admin user.";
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

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("TRENDnet", "TRENDnet TV-IP321", CAMERA_TRENDNET_TVIP310),
		};
	}

	public CameraTrendnetTvip310(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		final CameraProviderInterface driverPtz = CameraFactory.getSingleton().getProvider("Hikvision DS-2CD2432F-I");
		_ptzDriver = new CameraHikvisionDs2Cd8153Fe(driverPtz, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strFullUrl = null;
		int iTypeToUse = _iImageTypeFound;
		// until an image type is found, try the next one on each call
		if (iTypeToUse < 0 && _iImageTypeTried < 2) {
			iTypeToUse = _iImageTypeTried = _iImageTypeTried + 1;
		}
		switch (iTypeToUse) {
		case 0:
			strFullUrl = m_strUrlRoot + URL_PATH_IMAGE;
			break;
		case 1:
			strFullUrl = m_strUrlRoot + URL_PATH_IMAGE2;
			break;
		}
		return strFullUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strFullUrl = null;
		int iTypeToUse = -1;

		// The MJPEG path is used only when option 32 is clear and the model is
		// CAMERA_TRENDNET_TVIP311 or NetworkUtils.wasWifiOrWired returns false. Otherwise this
		// returns null.
		if (!isOptionSet(32L)) {
			String strMakeModel = getProvider().getCameraMakeModel();
			if (CAMERA_TRENDNET_TVIP311.equals(strMakeModel) || !NetworkUtils.wasWifiOrWired()) {
				iTypeToUse = 0;
			}
		}

		switch (iTypeToUse) {
		case 0:
			strFullUrl = m_strUrlRoot + URL_PATH_MJPEG;
			break;
		}
		return strFullUrl;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap;
		bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		// Fixes the path that just produced a frame so getJpegUrl stops probing.
		if (bitmap != null && _iImageTypeFound < 0 && _iImageTypeTried >= 0) {
			_iImageTypeFound = _iImageTypeTried;
		}
		else if (bitmap == null && _iImageTypeFound < 0 && _iImageTypeTried < 2) {
			// When the first path fails, the second super call advances the probe to the next path
			// within the same call, so type 0 failing tries type 1 right away.
			bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);//try next image.
		}
		return bitmap;
	}

	@Override
	public void lostFocus() {
		super.lostFocus();
		_ptzDriver.lostFocus();
	}

	@Override
	public void logout() {
		// Logout runs on the forwarding driver first and then on the base class, the reverse of
		// lostFocus.
		_ptzDriver.logout();
		super.logout();
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		return _ptzDriver.gotoPreset(iPreset);
	}
	@Override
	public boolean setPreset(int iPreset) {
		return _ptzDriver.setPreset(iPreset);
	}
	@Override
	public boolean panKeyDown(PanDirection pan) {
		return _ptzDriver.panKeyDown(pan);
	}
	@Override
	public boolean panKeyUp(PanDirection pan) {
		return _ptzDriver.panKeyUp(pan);
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		return _ptzDriver.zoomKeyDown(zoom);
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		return _ptzDriver.zoomKeyUp(zoom);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iKeyCode) {
		return _ptzDriver.getExtraButtonLabel(iKeyCode);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strModel) {
		return _ptzDriver.getExtraButtonList(strModel);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		return _ptzDriver.extraButtonKeyDown(label);
	}
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
		return _ptzDriver.extraButtonKeyUp(label);
	}

	@Override
	public String getRtspPlaybackUrl() {
		// The instance number defaults to 1 when m_strCamInstance does not parse, and "10%1$d"
		// makes channel 101 for instance 1 or 102 for instance 2.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
		String strUrl = m_strUrlRoot + String.format("/PSIA/streaming/channels/10%1$d", iCamInstance);

		String strPortLookupUrl = m_strUrlRoot + "/PSIA/Custom/SelfExt/UPnP/ports/status";
		String strPortLookupResponse = WebCamUtils.loadWebCamTextManual(strPortLookupUrl, getUsername(), getPassword(), 15000);
		// Keeps the text after "rtsp", and the external port is the value between "<externalPort>"
		// and the next "<". The port is -1 when either part is missing.
		strPortLookupResponse = StringUtils.getValueBetween(strPortLookupResponse, "rtsp", null);
		int iPort = StringUtils.toint(StringUtils.getValueBetween(strPortLookupResponse, "<externalPort>", "<"), -1);
		// A parseable RTSP port override wins; otherwise the discovered port, or -1, stays.
		iPort = StringUtils.toint(getPortOverrides().get("RTSP"), iPort);
		
		// With no usable port, no playback URL is returned.
		if (iPort <= 0) {
			strUrl = null;
		}
		else {
			strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iPort);
			strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		}
		return strUrl;
	}

	@Override
	public AudioStub createAudio() {
		// Passing this as the PlaybackUrlCallback is how AudioFfmpeg reaches getRtspPlaybackUrl.
		AudioFfmpeg audio = new AudioFfmpeg(this, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		return audio;
	}
}
