/*
 * Drives a pan-and-tilt camera running custom firmware: live video comes through the inherited
 * RTSP stub, still images come from a CGI snapshot page, and motor and IR LED control go through
 * two HTTP command endpoints. getBitmap chooses between stream and snapshot, and getRtspUrl
 * resolves the RTSP port and caches it in the shared HostInfo so later calls skip the lookup.
 * Motor and light commands first try api.cgi and fall back to action.cgi unless the worker thread
 * was cancelled.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraXiaomiDafangHacks extends CameraStubRtsp
{
	final static String TAG = CameraXiaomiDafangHacks.class.getSimpleName();
	public final static String CAMERA_XIAOMI_DAFANG_HACKS = "Xiaomi Dafang Hacks";
	final static String URL_PATH_RTSP = "/unicast";
	final static String URL_PATH_IMAGE = "/cgi-bin/currentpic.cgi?width=%1$d&height=%2$d";
	final static int CAPABILITIES = 4107;
	/**
	 * The only top-level extra button; getExtraButtonLabel resolves indexes against this array.
	 */
	final static EXTRA_LABEL[] g_extraLabels = { EXTRA_LABEL.LIGHT_OPTIONS };

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Wyzecam", "Wyzecam (Dafang Hacks)", CAMERA_XIAOMI_DAFANG_HACKS),
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "Requires custom f/w https://repo.example/Xiaomi-Dafang-Hacks";
		}
		public int getPortOverrideCount() {
			return 1;
		}
		/**
		 * Every index returns the same name because getPortOverrideCount reports one override, and
		 * "RTSP" is the key getRtspUrl reads back.
		 */
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}

	public CameraXiaomiDafangHacks(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_iImageBufferKiloBytes = 300;
		_fMaxAnalyzeDurationMultiplier = 3.0F;
	}
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The port is resolved in this order: the media port cached in HostInfo, then the user's
		// "RTSP" override, then a scrape of the status page.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iRtspPort = hostInfo._iMediaPort;
		if (iRtspPort<=0) {
			iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iRtspPort<0) {
				// discover the RTSP port from the camera's status page
				String strUrl = m_strUrlRoot + "/cgi-bin/status.cgi";
				String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
				// Narrows the page to the table row after the H264 RTSP header, then takes the
				// first single-quoted href in that row as the stream URL.
				strData = StringUtils.getValueBetween(strData, "H264 RTSP</th>", "</tr>");
				String strRtspUrlFound = StringUtils.getValueBetween(strData, "<a href='", "'");
				// A missing row or link yields null, so no stream URL is produced and nothing is
				// cached.
				if (strRtspUrlFound==null)
					return null;
				Ptr<Integer> pPort = new Ptr<Integer>();
				// Port 554 is used when the found URL names no explicit port.
				WebCamUtils.getHostAndPortFromUrl(strRtspUrlFound, 554, null, pPort, null);
				iRtspPort = pPort.get();
			}
			// Caching here means the status page is fetched at most once per host while the lookup
			// succeeds.
			hostInfo._iMediaPort = iRtspPort;
		}
		String strUrl = m_strUrlRoot + URL_PATH_RTSP;
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		return strUrl;
	}

	Bitmap getSnapshot(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		int iImageWidth = 1280;
		int iImageHeight = 720;
		// The snapshot is 1280x720 unless the screen is wider than 1280; for example, width 1280
		// still gets 720p, while width 1440 gets 1920x1080.
		if (iScreenWidth>1280) {
			iImageWidth = 1920;
			iImageHeight = 1080;
		}
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iImageWidth, iImageHeight);
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		return bitmap;
	}
	/**
	 * Tri-state flag: -1 means undecided, 1 means snapshots only, and 0 means the stream is used.
	 * It is set once on the first getBitmap call, so later option changes are not picked up.
	 */
	int _iUseSnapshot = -1;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		if (_iUseSnapshot<0) {
			_iUseSnapshot = isOptionSet(32L) ? 1 : 0;
		}
		Bitmap bitmap;
		// Hidden views always use a snapshot. Visible views use the stream and fall back to a
		// snapshot when it returns null, unless the thread was cancelled.
		if (!bIsVisible||_iUseSnapshot==1) {
			bitmap = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
		} else {
			bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			if (bitmap==null&&!WebCamUtils.isThreadCancelled())
				bitmap = getSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
		}
		return bitmap;
	}

	boolean sendApiCgi(String strAction) {
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/api.cgi?action=%1$s", strAction);
		String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		// Success is judged only by whether the reply text contains the quoted success marker.
		boolean bSuccess = StringUtils.contains(strData, "\"success\"");
		return bSuccess;
	}
	boolean sendActionCgi(String strCmd) {
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/action.cgi?cmd=%1$s", strCmd);
		String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		// action.cgi success is detected by the reply referencing 'status.cgi'.
		boolean bSuccess = StringUtils.contains(strData, "'status.cgi'");
		return bSuccess;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bSuccess = sendApiCgi("motor_calibrate");
		if (!bSuccess&&!WebCamUtils.isThreadCancelled()) {
			// The fallback calibrates in two steps, and the vertical step is sent only if the
			// horizontal one succeeded.
			bSuccess = sendActionCgi("motor_hcalibrate");
			if (bSuccess)
				bSuccess = sendActionCgi("motor_vcalibrate");
		}
		return bSuccess;
	}
	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strAction = null;
		switch (pan) {
		case Left:
			strAction = "motor_left";
			break;
		case Right:
			strAction = "motor_right";
			break;
		case Up:
			strAction = "motor_up";
			break;
		case Down:
			strAction = "motor_down";
			break;
		}
		boolean bSuccess = false;
		// Directions other than the four handled ones leave no action, so the method returns false
		// without any request.
		if (strAction!=null) {
			bSuccess = sendApiCgi(strAction);
			if (!bSuccess&&!WebCamUtils.isThreadCancelled()) {
				bSuccess = sendActionCgi(strAction);
			}
		}
		return bSuccess;
	}
	@Override
	public boolean panKeyUp(PanDirection pan) {
		// move stop
		boolean bSuccess = sendApiCgi("motor_stop");
		if (!bSuccess&&!WebCamUtils.isThreadCancelled())
			bSuccess = sendActionCgi("motor_stop");
		return bSuccess;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		EXTRA_LABEL label = ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
		return label;
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] labels = null;
		// Only the light-options label opens a sub-list; any other label gets null.
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			labels = ExtraButtons.g_extraLabelsLight;
		return labels;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel) {
		String strAction = null;
		// Only LIGHT_OFF and LIGHT_ON send commands; other labels return false without any
		// request.
		switch (extraLabel) {
		case LIGHT_OFF:
			strAction = "ir_led_off";
			break;
		case LIGHT_ON:
			strAction = "ir_led_on";
			break;
		}
		boolean bSuccess = false;
		if (strAction!=null) {
			bSuccess = sendApiCgi(strAction);
			if (!bSuccess&&!WebCamUtils.isThreadCancelled()) {
				bSuccess = sendActionCgi(strAction);
			}
		}
		return bSuccess;
	}
}
