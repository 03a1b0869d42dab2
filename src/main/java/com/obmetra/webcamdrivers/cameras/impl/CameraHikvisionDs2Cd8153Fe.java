/*
 * Drives a family of network cameras over HTTP and RTSP. Frames come mainly from an RTSP stream
 * handled by the superclass, with JPEG snapshot endpoints as a fallback. PTZ, presets, focus,
 * iris, light, IR-cut and motion-detection controls go out as XML PUT requests written by hand
 * over raw sockets. URLs are built on _strRealUrlRoot, which getRealUrlRootIfNeeded resolves once
 * through an HTTP 302 check, and most entry points call that first. getRtspUrl finds the RTSP port
 * through several endpoints and caches it in HostInfo. sendCmd handles the retry from Basic to
 * Digest auth and the switch from PSIA to ISAPI paths, which it keeps in the shared _pUseIsapiPath
 * for all later commands.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

/**
 * Adds snapshot fallback, RTSP port discovery and control commands on top of the RTSP camera base.
 * It also serves as the setup callback for push-block two-way audio.
 */
public class CameraHikvisionDs2Cd8153Fe extends CameraStubRtsp implements
		AudioPushBlocks.SetupCallback {
	static final String TAG = CameraHikvisionDs2Cd8153Fe.class.getSimpleName();
	/**
	 * Make-model names compared against provider.getCameraMakeModel(). In this class, DS2CD2432FI
	 * changes the default stream channel to 2, and TVIP312 starts with snapshots marked as
	 * unavailable.
	 */
	public static final String CAMERA_HIKVISION_DS2CD8153FE = "Hikvision DS-2CD8153F-E";
	public static final String CAMERA_HIKVISION_DS2CD2432FI = "Hikvision DS-2CD2432F-I";
	public static final String CAMERA_TRENDNET_TVIP312_RTSP = "TRENDnet TV-IP312 (RTSP)";
	public static final String CAMERA_TRENDNET_TVIP310_RTSP = "TRENDnet TV-IP310 (RTSP)";
	public static final String CAMERA_TRENDNET_TVIP262_RTSP = "TRENDnet TV-IP262 Series";
	public static final String CAMERA_TRENDNET_TVIP326_RTSP = "TRENDnet TV-IP326 (RTSP)";
	public static final String CAMERA_TRENDNET_TVIP450_RTSP = "TRENDnet TV-IP450 (RTSP)";
	public static final String CAMERA_LTS_PLATINUM_IP_CAMERA = "LTS Platinum IP Camera";

	/**
	 * The channel number is appended after "10", so channel 1 gives /PSIA/streaming/channels/101
	 * and channel 2 gives /PSIA/streaming/channels/102.
	 */
	static final String URL_PATH_RTSP = "/PSIA/streaming/channels/10%1$d";

	/**
	 * The snapshot paths are selected by index 0, 1 and 2 in the switch of
	 * getBitmapSnapshotInternal.
	 */
	static final String URL_PATH_IMAGE = "/Streaming/channels/1/picture";
	static final String URL_PATH_IMAGE2 = "/onvif/snapshot";
	static final String URL_PATH_IMAGE3 = "/ISAPI/Streaming/channels/1/picture";

	/**
	 * Capability flags passed to ClassStub by the CameraProvider constructor.
	 */
	static final int CAPABILITIES = 53533;

	/**
	 * Top-level extra buttons. The three *_OPTIONS entries open the sub-lists returned by
	 * getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
			EXTRA_LABEL.FOCUS_INCR, EXTRA_LABEL.FOCUS_DECR,
			EXTRA_LABEL.IRIS_INCR, EXTRA_LABEL.IRIS_DECR,
			EXTRA_LABEL.AC_MODE_OPTIONS, EXTRA_LABEL.LIGHT_OPTIONS,
			EXTRA_LABEL.MOTION_OPTIONS };
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode = {
			EXTRA_LABEL.MODE_DEFAULT, EXTRA_LABEL.DAY_MODE,
			EXTRA_LABEL.NIGHT_MODE, };
	/**
	 * Motion detection has two on/off pairs: the plain pair targets motionDetection and the _2
	 * pair targets motionDetectionExt in extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMotion = {
			EXTRA_LABEL.MOTION_OFF, EXTRA_LABEL.MOTION_ON,
			EXTRA_LABEL.MOTION_OFF_2, EXTRA_LABEL.MOTION_ON_2, };

	/**
	 * Each entry pairs a maker and a model with one of the driver names declared above, so those
	 * models are listed under that driver name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] models = new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Hikvision",
						"Hikvision DS-2CD7153-E", CAMERA_HIKVISION_DS2CD8153FE),
				new CameraProviderInterface.CompatibleMakeModel("Infinity",
						"Infinity IP Camera", CAMERA_HIKVISION_DS2CD8153FE),
				new CameraProviderInterface.CompatibleMakeModel("Hikvision",
						"Hikvision DS-2CD3332-I", CAMERA_HIKVISION_DS2CD8153FE),
				new CameraProviderInterface.CompatibleMakeModel("Hikvision",
						"Hikvision DS-2DF7284-D", CAMERA_HIKVISION_DS2CD2432FI),
				new CameraProviderInterface.CompatibleMakeModel("TRENDnet",
						"TRENDnet TV-IP311 (RTSP)", CAMERA_TRENDNET_TVIP310_RTSP),
				new CameraProviderInterface.CompatibleMakeModel("Veditec",
						"Veditec VED-2CD7153-E", CAMERA_HIKVISION_DS2CD2432FI),
				
				new CameraProviderInterface.CompatibleMakeModel("HiWatch", 	"HiWatch DS-i114", CAMERA_HIKVISION_DS2CD8153FE)

		};
		return models;
	}

	/**
	 * Declares one port override named "RTSP". getRtspUrl reads it back with
	 * getPortOverrides().get("RTSP").
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Requires RTSP for higher quality and audio. Enter stream number in Ch.# field. Lower resolution/framerate if audio stutters.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		/**
		 * With a count of 1, getPortOverrideName ignores its index and returns "RTSP" for any
		 * index.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}

	};

	/**
	 * Snapshot availability: -1 means unknown, 1 means the first snapshot attempt produced a
	 * bitmap, and 0 means it did not. getBitmapSnapshot sets it only while it is -1, so the first
	 * outcome sticks.
	 */
	int _iHasImage = -1;
	/**
	 * Stays null while redirect resolution returns null, so getRealUrlRootIfNeeded tries again on
	 * each call until it gets a value.
	 */
	String _strRealUrlRoot;
	/**
	 * -1 means no snapshot path has worked yet. Otherwise it holds the index of the last path that
	 * returned a bitmap, and later calls use only that path.
	 */
	int _iSnapshotType = -1;
	/**
	 * Negative means unknown or not found, and positive is the RTSP port in use. It is set to 0
	 * only to force a new lookup when the override changes.
	 */
	int _iRtspPort = -1;
	/**
	 * Shared by every sendCmd call from this instance. -1 means undetermined, 0 means PSIA paths
	 * work, and 1 means PSIA paths are rewritten to ISAPI.
	 */
	Ptr<Integer> _pUseIsapiPath = new Ptr<Integer>(-1);
	/**
	 * Set when a port was found but a plain TCP connect to it failed. getRtspUrl then returns
	 * null, and getBitmap tries snapshots first.
	 */
	boolean _bRtspPortNotForwarded;

	public CameraHikvisionDs2Cd8153Fe(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(2, 4);

		String strMakeModel = provider.getCameraMakeModel();

		// With _iHasImage at 0, getBitmap tries snapshots only when the RTSP port is found to be
		// not forwarded.
		if (CAMERA_TRENDNET_TVIP312_RTSP.equals(strMakeModel)) {
			_iHasImage = 0;
		}
	}

	/**
	 * Resolves the root lazily. A null result is not cached, so every caller retries the redirect
	 * lookup until one succeeds.
	 */
	void getRealUrlRootIfNeeded() {
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils
					.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strMakeModel = getProvider().getCameraMakeModel();
		// Takes the stream number from the Ch.# field, falling back to 1, or to 2 for DS2CD2432FI.
		// For example, channel 1 produces the path /PSIA/streaming/channels/101.
		int iCamInstance = StringUtils.toint(m_strCamInstance,
				CAMERA_HIKVISION_DS2CD2432FI.equals(strMakeModel) ? 2 : 1);

		// Uses _strRealUrlRoot as already resolved; getBitmap resolves it before reaching the
		// superclass.
		String strUrl = _strRealUrlRoot
				+ String.format(URL_PATH_RTSP, iCamInstance);

		// A negative port means it has not been looked up yet, so the value cached in HostInfo for
		// this root and driver class is used first. Anything still not positive triggers the
		// probes below, so failed lookups are probed again on every call.
		// A positive override that differs from the current port forces the lookup below.
		int iRtspOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		// For example, with 554 cached and an override of 8554, the port is reset to 0. The probes
		// then run, and the override replaces their result.
		if (iRtspOverride > 0 && iRtspOverride != _iRtspPort)
			_iRtspPort = 0;
		if (_iRtspPort < 0) {
			HostInfo hi = HostInfo.getHostInfo(_strRealUrlRoot, this.getClass());
			_iRtspPort = hi._iMediaPort;
		}
		if (_iRtspPort <= 0) {
			// Cleared before a fresh lookup so an earlier not-forwarded verdict does not outlive
			// the port it was measured on.
			_bRtspPortNotForwarded = false;

			// get RTSP port from UPnP call
			String strUrlPort = _strRealUrlRoot
					+ "/PSIA/Custom/SelfExt/UPnP/ports/status";
			// Takes the text after the first "rtsp", then the value between <externalPort> and the
			// next "<". For example, ...rtsp...<externalPort>8554</externalPort> gives 8554. The
			// -1 default marks this probe as failed so the next one runs.
			int iPort = StringUtils
					.toint(StringUtils
							.getValueBetween(
									StringUtils.getValueBetween(WebCamUtils
											.loadWebCamTextManual(strUrlPort,
													getUsername(),
													getPassword(), 15000),
											"rtsp", null), "<externalPort>",
									"<"), -1);

			if (iPort < 0) {
				// fall back to the streaming channels list
				strUrlPort = _strRealUrlRoot + "/PSIA/Streaming/channels";
				iPort = StringUtils.toint(StringUtils
						.getValueBetween(WebCamUtils.loadWebCamTextManual(
								strUrlPort, getUsername(), getPassword(), 15000),
								"<rtspPortNo>", "<"), -1);
			}

			// fall back to the ISAPI UPnP call
			if (iPort < 0) {
				// The third and last probe uses the same "rtsp" and externalPort extraction as the
				// first one, on the ISAPI UPnP path.
				strUrlPort = _strRealUrlRoot
						+ "/ISAPI/System/Network/UPnP/ports/status";
				iPort = StringUtils
						.toint(StringUtils
								.getValueBetween(
										StringUtils.getValueBetween(WebCamUtils
												.loadWebCamTextManual(
														strUrlPort,
														getUsername(),
														getPassword(), 15000),
												"rtsp", null),
										"<externalPort>", "<"), -1);
			}

			// A positive override always replaces whatever the probes found, but the probes still
			// run before it is applied.
			int iRtspPort = StringUtils.toint(
					getPortOverrides().get("RTSP"), -1);
			if (iRtspPort > 0)
				iPort = iRtspPort;
			_iRtspPort = iPort;

			// The forwarding test only opens a connection to the camera host on that port, without
			// sending a request. A failed connect marks the port as not forwarded without
			// discarding it.
			if (_iRtspPort > 0) {
				// test if port is forwarded
				Ptr<String> hostPtr = new Ptr<String>();
				WebCamUtils.getHostAndPortFromUrl(_strRealUrlRoot, -1, hostPtr,
						null, null);

				if (!WebCamUtils.canConnectToHostPort(hostPtr.get(),
						_iRtspPort, false,
						WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST)) {
					_bRtspPortNotForwarded = true;
				}
			}

			// Writes the outcome back to the shared HostInfo, even when it is negative. A later
			// call reads the negative value, finds it not positive, and probes again.
			HostInfo hi = HostInfo.getHostInfo(_strRealUrlRoot, this.getClass());
			hi._iMediaPort = _iRtspPort;
		}

		// Three outcomes. A positive, reachable port is used as is. A 0 port, or a positive port
		// that was not reachable, records a failure code in the last URL response and returns
		// null. A negative port means no port was found, so the stream is tried on the default
		// port, but only if the root URL itself accepts a connection.
		if (_iRtspPort > 0 && !_bRtspPortNotForwarded) {
			// will use given or default port
		} else if (_iRtspPort >= 0) {
			// fail
			WebCamUtils.getLastUrlResponse().set(null, -9303, null);
			return null;
		} else {
			// assume rtsp on the default port
			if (!WebCamUtils.canConnectToUrl(_strRealUrlRoot, -1,
					WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST)) {
				return null;
			}
		}

		// Applies the discovered port, then converts the http URL into an RTSP URL and passes the
		// credentials to the conversion.
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl,
				_iRtspPort);
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(),
				true, false);
		return strUrl;
	}

	/**
	 * Maps a snapshot index to its path. Any index other than 0, 1 or 2 leaves the URL null, makes
	 * no request and returns null. A bitmap that loads records its index in _iSnapshotType.
	 */
	Bitmap getBitmapSnapshotInternal(int iSnapshotType, boolean bIsVisible) {
		Bitmap bmap = null;

		String strUrl = null;

		switch (iSnapshotType) {
		case 0:
			strUrl = _strRealUrlRoot + URL_PATH_IMAGE;
			break;
		case 1:
			strUrl = _strRealUrlRoot + URL_PATH_IMAGE2;
			break;
		case 2:
			strUrl = _strRealUrlRoot + URL_PATH_IMAGE3;
			break;
		}

		if (strUrl != null) {
			// The scale-down factor depends on whether the view is visible, and is read from the
			// scale state set up in the constructor.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
			if (bmap != null)
				_iSnapshotType = iSnapshotType;
		}

		return bmap;
	}

	/**
	 * On the first call, or while no path has worked, tries indices 0 through 3 and stops at the
	 * first bitmap; index 3 never yields one. Once a path has worked, only that path is tried
	 * again, and a failure there returns null without trying the others.
	 */
	Bitmap getBitmapSnapshot(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmap = null;

		// try all snapshot styles
		if (_iSnapshotType == -1) {
			for (int i = 0; i <= 3 && bmap == null; i++)
				bmap = getBitmapSnapshotInternal(i, bIsVisible);
		} else {
			bmap = getBitmapSnapshotInternal(_iSnapshotType, bIsVisible);
		}

		// Only the first outcome is recorded. After that, _iHasImage keeps its value even if
		// snapshots later start or stop working.
		if (_iHasImage < 0)
			_iHasImage = (bmap != null) ? 1 : 0;

		return bmap;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmap = null;

		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return null;

		// Snapshots come first when the view is hidden and snapshots are not known to fail, or
		// when the RTSP port was found but not reachable. A bitmap or a cancelled thread ends the
		// call here.
		if ((!bIsVisible && (_iHasImage < 0 || _iHasImage == 1))
				|| _bRtspPortNotForwarded) {
			bmap = getBitmapSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
			if (bmap != null || WebCamUtils.isThreadCancelled())
				return bmap;
		}

		// The superclass provides the RTSP path, and it obtains its stream URL through getRtspUrl.
		bmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);

		// An HTTP 401 from the stream ends the call, so wrong credentials are not retried against
		// the snapshot URLs.
		if (bmap == null
				&& WebCamUtils.getLastUrlResponse().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			return null;
		}

		// Snapshots are the fallback only when the stream gave nothing and snapshots are not known
		// to fail. For example, TVIP312 starts with _iHasImage at 0 and never reaches this
		// fallback.
		if (bmap == null && !WebCamUtils.isThreadCancelled()
				&& (_iHasImage < 0 || _iHasImage == 1)) {
			bmap = getBitmapSnapshot(iScreenWidth, iScreenHeight, bIsVisible);
		}
		return bmap;
	}

	/**
	 * Sends one HTTP/1.0 PUT with an optional XML body and returns true when the reply carries
	 * status code 1. Exceptions are swallowed and produce false. It may call itself once to retry
	 * on ISAPI paths.
	 */
	public static boolean sendCmd(String strUrl, String strUsername,
			String strPassword, String strCmd, Ptr<Integer> pUseIsapiPath) {
		boolean bOk = false;

		// In ISAPI mode only the first matching prefix is rewritten. For example,
		// /PSIA/PTZ/channels/1/continuous becomes /ISAPI/PTZCtrl/channels/1/continuous, and URLs
		// with neither prefix are left unchanged.
		if (pUseIsapiPath.get() == 1) {
			if (strUrl.contains("/PSIA/PTZ/"))
				strUrl = strUrl.replace("/PSIA/PTZ/", "/ISAPI/PTZCtrl/");
			else if (strUrl.contains("/PSIA/System/"))
				strUrl = strUrl.replace("/PSIA/System/", "/ISAPI/System/");
		}

		// Prepends an XML declaration unless the body already has one. A null body stays null and
		// is sent with Content-Length 0.
		if (strCmd != null && !StringUtils.contains(strCmd, "<?xml ")) {
			strCmd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
					+ strCmd;
		}

		String strResult = null;
		Socket sock = null;
		try {
			URL url = new URL(strUrl);

			boolean bSsl = url.getProtocol().startsWith("https");
			String strIp = url.getHost();
			int iPort = url.getPort();
			// Falls back to 443 for https and 80 otherwise when the URL has no explicit port.
			if (iPort < 0) {
				if (bSsl)
					iPort = 443;
				else
					iPort = 80;
			}

			// Rebuilds the request target as the path followed by the query, since the request
			// line is written by hand.
			String strPath = (url.getQuery() != null) ? "?" + url.getQuery()
					: "";
			strPath = url.getPath() + strPath;

			StringBuilder buf = new StringBuilder();
			buf.append(String.format("PUT %1$s HTTP/1.0\r\n", strPath));

			buf.append("Content-Type: text/xml; charset=UTF-8\r\n");

			buf.append(String.format("User-Agent: %1$s\r\n",
					WebCamUtils.BROWSER_USERAGENT_DEFAULT));
			buf.append(String.format("Host: %1$s:%2$d\r\n", strIp, iPort));
			buf.append("Connection: close\r\n");
			buf.append(String.format("Content-Length: %1$d\r\n",
					(strCmd != null) ? strCmd.length() : 0));

			String strResponseHeaders;
			// Reuses a cached Digest value for this URL, user, password and PUT, which avoids a
			// 401 round trip. Without one, it sends Basic auth if the credentials produce an
			// encoding.
			String strDigestHeaderValue = DigestAuthUtils.getDigestCache(DigestAuthUtils
					.getDigestCacheKeyMethod(strUrl, strUsername, strPassword,
							"PUT"));
			if (strDigestHeaderValue != null) {
				buf.append("Authorization: Digest ").append(
						strDigestHeaderValue).append("\r\n");
			} else {
				String encoding = WebCamUtils.getBasicAuthString(strUsername, strPassword);
				if (encoding != null)
					buf.append("Authorization: Basic ").append(encoding)
							.append("\r\n");
			}

			// The blank line ends the headers; the body follows directly.
			buf.append("\r\n");

			if (strCmd != null && strCmd.length() > 0)
				buf.append(strCmd);

			sock = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl,
					WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream is = sock.getInputStream();
			OutputStream os = sock.getOutputStream();

			// Because of Connection: close, reading to the end of the stream collects the whole
			// response once the camera closes the socket.
			os.write(buf.toString().getBytes());

			strResult = ResourceUtils.readAsStringFromInputStream(is);

			int i;

			// On a 401, it parses the challenge from the response headers, stores it in the digest
			// cache, and swaps the request's Authorization line for a Digest line. It then resends
			// the same request on a new socket with a read timeout of 15000.
			if (StringUtils.contains(strResult, "401 Unauthorized")) {
				CloseUtils.close(sock);
				strResponseHeaders = StringUtils.getValueBetween(strResult,
						"\r\n", "\r\n\r\n");
				strDigestHeaderValue = DigestAuthUtils
						.getDigestCache(DigestAuthUtils
								.storeDigestCacheForResponse(strUrl,
										strUsername, strPassword, "PUT",
										strResponseHeaders));
				String strBuf = buf.toString();
				// Locates the existing Authorization header line so that only that header changes
				// in the resent request.
				i = StringUtils
						.indexOf(strBuf, "Authorization: ", 0, false);
				int i2 = StringUtils.indexOf(strBuf, "\r\n", i, true);
				String strBefore = strBuf.substring(i, i2);
				String strAfter = "Authorization: Digest "
						+ strDigestHeaderValue + "\r\n";
				strBuf = strBuf.replace(strBefore, strAfter);

				sock = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl,
						WebCamUtils.CONN_TIMEOUT, 15000);
				is = sock.getInputStream();
				os = sock.getOutputStream();

				os.write(strBuf.getBytes());

				strResult = ResourceUtils
						.readAsStringFromInputStream(is);
			}

			// strResult = xml: <statusCode>1</statusCode><statusString>OK</statusString>
			// strResult = xml: <statusCode>4</statusCode><statusString>Invalid Operation</statusString>

			bOk = StringUtils.contains(strResult, "<statusCode>1</statusCode>");
		} catch (Exception e) {
		} finally {
			CloseUtils.close(sock);
		}

		// Detection runs only while the mode is undetermined and the URL contains /PSIA/. "Invalid
		// Operation" or 405 switches the mode to ISAPI and resends once with the rewritten path;
		// that recursive call skips this block because the mode is already 1. Success fixes the
		// mode at 0. Any other failure leaves it at -1, so the next PSIA command detects again.
		if (pUseIsapiPath.get() == -1 && StringUtils.contains(strUrl, "/PSIA/")) {
			if (!bOk
					&& (StringUtils
							.contains(strResult,
									"<statusString>Invalid Operation</statusString>") || StringUtils
							.contains(strResult, "405 Method Not Allowed"))) {
				pUseIsapiPath.set(1);
				bOk = sendCmd(strUrl, strUsername, strPassword, strCmd,
						pUseIsapiPath);
			} else if (bOk) {
				pUseIsapiPath.set(0);
			}
		}

		return bOk;
	}

	@Override
	public boolean gotoPreset(int iNum) {
		boolean bOk = false;

		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return bOk;

		// Recalling a preset is a bodyless PUT to the preset's goto path, so it carries
		// Content-Length 0.
		String strUrl = _strRealUrlRoot
				+ String.format("/PSIA/PTZ/channels/1/presets/%1$d/goto", iNum);

		String strCmd = null;
		bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
				_pUseIsapiPath);
		return bOk;
	}

	@Override
	public boolean setPreset(int iNum) {
		boolean bOk = false;

		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return bOk;

		String strUrl = _strRealUrlRoot
				+ String.format("/PSIA/PTZ/channels/1/presets/%1$d", iNum);

		// For example, iNum 3 produces <id>3</id> with the name "Preset 3". Storing a preset
		// reuses the same number for both.
		String strCmd = String
				.format("<PTZPreset><id>%1$d</id><presetName>Preset %2$d</presetName></PTZPreset>",
						iNum, iNum);

		bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
				_pUseIsapiPath);
		return bOk;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bOk = false;

		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return bOk;

		String strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strCmd = null;

		// The camera keeps moving at speed 60 after this call. Left sends a negative pan and Down
		// a negative tilt, and panKeyUp stops the motion by sending zeros.
		final int amt = 60;
		switch (pan) {
		case Left:
			strCmd = String.format(
					"<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", -amt);
			break;
		case Right:
			strCmd = String.format(
					"<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", amt);
			break;
		case Up:
			strCmd = String.format(
					"<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", amt);
			break;
		case Down:
			strCmd = String.format(
					"<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", -amt);
			break;
		}

		if (strCmd != null) {
			bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
					_pUseIsapiPath);
		}

		return bOk;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean bOk = false;
		// Does not resolve the root itself. It pairs with panKeyDown, which resolves
		// _strRealUrlRoot before any movement starts.
		String strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strCmd = "<PTZData><pan>0</pan><tilt>0</tilt></PTZData>";
		bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
				_pUseIsapiPath);
		return bOk;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bOk = false;

		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return bOk;

		String strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		String strCmd = null;

		// Zoom speed is 60 for in and -60 for out, and zoomKeyUp ends the continuous zoom.
		final int amt = 60;
		switch (zoom) {
		case IN:
			strCmd = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", amt);
			break;
		case OUT:
			strCmd = String
					.format("<PTZData><zoom>%1$d</zoom></PTZData>", -amt);
			break;
		}

		if (strCmd != null) {
			bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
					_pUseIsapiPath);
		}

		return bOk;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		boolean bOk = false;
		String strUrl = _strRealUrlRoot + "/PSIA/PTZ/channels/1/continuous";
		// Zero zoom speed stops the continuous zoom. Like panKeyUp, it builds on the root that the
		// key-down call resolved.
		String strCmd = "<PTZData><zoom>0</zoom></PTZData>";
		bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
				_pUseIsapiPath);
		return bOk;
	}

	/**
	 * Runs as the AudioPushBlocks setup callback registered in recordAudioInitialize. Before
	 * initialisation, it reads the two-way audio channels and hands the first <id> value to the
	 * RecordPart. A missing id returns false, and an already initialised block returns true with
	 * no request.
	 */
	@Override
	public boolean setupAudioPushBlocks() {
		AudioPushBlocks pushBlocks = (AudioPushBlocks) _audio;

		if (!pushBlocks.isInitialized()) {
			String strUrl = _strRealUrlRoot
					+ "/ISAPI/System/TwoWayAudio/channels";
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			String strId = StringUtils.getValueBetween(strResult, "<id>", "<");

			if (strId == null) {
				return false;
			}

			// The cast expects the record delegate to be a CameraHikvisionSdkPlay.RecordPart, like
			// the one built in recordAudioInitialize.
			CameraHikvisionSdkPlay.RecordPart recordPart = (CameraHikvisionSdkPlay.RecordPart) pushBlocks
					.getRecordOnlyDelegate();
			recordPart.setAudioId(strId);
		}

		return true;
	}

	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
		AudioPushBlocks pushBlocks = (AudioPushBlocks) audioStub;
		pushBlocks.setSetupCallback(this);
		// The RecordPart receives _strRealUrlRoot as it stands at this call, so the root should
		// already be resolved by then.
		_recordPart = new CameraHikvisionSdkPlay.RecordPart(_strRealUrlRoot, getUsername(),
				getPassword(), pushBlocks);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}

	/**
	 * Returns the sub-list for an *_OPTIONS label. The light list is the shared one in
	 * ExtraButtons, and any other label returns null.
	 */
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] labels = null;
		if (EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel)) {
			labels = g_extraLabelsAcMode;
		} else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			labels = ExtraButtons.g_extraLabelsLight;
		} else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			labels = g_extraLabelsMotion;
		}
		return labels;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel) {
		boolean bOk = false;

		getRealUrlRootIfNeeded();
		if (_strRealUrlRoot == null)
			return bOk;

		String strUrl, strCmd;

		switch (extraLabel) {

		case FOCUS_INCR:
		case FOCUS_DECR:
			strUrl = _strRealUrlRoot
					+ "/PSIA/System/Video/inputs/channels/1/focus";
			// Focus and iris move continuously at +60 or -60 until extraButtonKeyUp sends 0.
			strCmd = String.format(
					"<FocusData><focus>%1$d</focus></FocusData>",
					(extraLabel == EXTRA_LABEL.FOCUS_INCR) ? 60 : -60);
			bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
					_pUseIsapiPath);
			break;

		case IRIS_INCR:
		case IRIS_DECR:
			strUrl = _strRealUrlRoot
					+ "/PSIA/System/Video/inputs/channels/1/iris";
			strCmd = String.format(
					"<IrisData><iris>%1$d</iris></IrisData>",
					(extraLabel == EXTRA_LABEL.IRIS_INCR) ? 60 : -60);
			bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
					_pUseIsapiPath);
			break;

		case LIGHT_ON:
		case LIGHT_OFF:
			// Tries the PSIA light path with no body first. That path has no /PSIA/PTZ/ or
			// /PSIA/System/ prefix, so an ISAPI switch in sendCmd resends it unchanged, but the
			// switch still changes _pUseIsapiPath for every later command. If it fails, the ISAPI
			// aux-control PUT follows with an on or off status.
			strUrl = _strRealUrlRoot
					+ "/PSIA/Custom/SelfExt/PTZ/channels/1/Light/"
					+ ((extraLabel == EXTRA_LABEL.LIGHT_ON) ? "start" : "stop");
			strCmd = null;
			bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
					_pUseIsapiPath);
			if (!bOk) {
				strUrl = _strRealUrlRoot
						+ "/ISAPI/PTZCtrl/channels/1/auxcontrols/1";
				strCmd = String
						.format("<PTZAux><id>1</id><type>LIGHT</type><status>%1$s</status></PTZAux>",
								((extraLabel == EXTRA_LABEL.LIGHT_ON) ? "on"
										: "off"));
				bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
						_pUseIsapiPath);
			}
			break;

		case MODE_DEFAULT:
		case DAY_MODE:
		case NIGHT_MODE:
			strUrl = _strRealUrlRoot + "/ISAPI/Image/channels/1/ircutFilter";

			// MODE_DEFAULT maps to auto, DAY_MODE to day, and any other label in this case to
			// night.
			strCmd = String
					.format("<IrcutFilter><IrcutFilterType>%1$s</IrcutFilterType></IrcutFilter>",
							(extraLabel == EXTRA_LABEL.MODE_DEFAULT) ? "auto"
									: (extraLabel == EXTRA_LABEL.DAY_MODE) ? "day"
											: "night");
			bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
					_pUseIsapiPath);
			break;

		case MOTION_OFF:
		case MOTION_ON:
			// Read-modify-write: the current motionDetection XML is fetched, and its first
			// <enabled> value is rewritten. If it already matches the request, nothing is sent and
			// the result is true because the read succeeded. A failed read returns false.
			boolean bOnOff = (extraLabel == EXTRA_LABEL.MOTION_ON);
			strUrl = _strRealUrlRoot
					+ "/ISAPI/System/Video/inputs/channels/1/motionDetection";
			String strXml = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			bOk = (strXml != null);

			if (strXml != null) {
				boolean bOldOnOff = strXml.contains("<enabled>true</enabled>");
				if (bOldOnOff != bOnOff) {
					int i = StringUtils.indexOf(strXml, "<enabled>", 0, true);
					String str1 = strXml.substring(0, i);
					i = StringUtils.indexOf(strXml, "</enabled>", i, false);
					String str2 = strXml.substring(i);
					strXml = str1 + (bOnOff ? "true" : "false") + str2;

					// Toggling also lifts a sensitivity of exactly 0 to 40 in the same PUT; any
					// other level is sent unchanged.
					strXml = strXml.replace(
							"<sensitivityLevel>0</sensitivityLevel>",
							"<sensitivityLevel>40</sensitivityLevel>");

					// Built by hand in the same way as sendCmd, including the cached Digest or
					// Basic header. It has no Host, Content-Type or User-Agent headers, and its
					// fixed path is sent to the host and default port of the root URL.
					StringBuilder buf = new StringBuilder();
					buf.append("PUT /ISAPI/System/Video/inputs/channels/1/motionDetection HTTP/1.0\r\n");

					String strDigestHeaderValue = DigestAuthUtils
							.getDigestCache(DigestAuthUtils
									.getDigestCacheKeyMethod(strUrl,
											getUsername(), getPassword(), "PUT"));
					if (strDigestHeaderValue != null) {
						buf.append("Authorization: Digest ").append(
								strDigestHeaderValue).append("\r\n");
					} else {
						String encoding = WebCamUtils.getBasicAuthString(getUsername(),
								getPassword());
						if (encoding != null)
							buf.append("Authorization: Basic ").append(encoding)
									.append("\r\n");
					}

					buf.append("Content-Length: " + strXml.length() + "\r\n");
					buf.append("Connection: close\r\n");
					buf.append("\r\n");
					buf.append(strXml);

					Socket sock = null;
					try {
						sock = WebCamUtils.createSocketAndConnect(
								_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT,
								15000);
						InputStream is = sock.getInputStream();
						OutputStream os = sock.getOutputStream();

						os.write(buf.toString().getBytes());

						String strResult = ResourceUtils
								.readAsStringFromInputStream(is);

						String strResponseHeaders;

						// The 401 handling repeats that of sendCmd: it caches the Digest
						// challenge, swaps the Authorization line and resends on a fresh socket.
						if (StringUtils.contains(strResult,
								"401 Unauthorized")) {
							CloseUtils.close(sock);
							strResponseHeaders = StringUtils.getValueBetween(
									strResult, "\r\n", "\r\n\r\n");
							strDigestHeaderValue = DigestAuthUtils
									.getDigestCache(DigestAuthUtils
											.storeDigestCacheForResponse(strUrl,
													getUsername(),
													getPassword(), "PUT",
													strResponseHeaders));
							String strBuf = buf.toString();
							i = StringUtils.indexOf(strBuf,
									"Authorization: ", 0, false);
							int i2 = StringUtils.indexOf(strBuf, "\r\n", i,
									true);
							String strBefore = strBuf.substring(i, i2);
							String strAfter = "Authorization: Digest "
									+ strDigestHeaderValue + "\r\n";
							strBuf = buf.toString().replace(strBefore, strAfter);

							sock = WebCamUtils.createSocketAndConnect(
									_strRealUrlRoot, -1,
									WebCamUtils.CONN_TIMEOUT, 15000);
							is = sock.getInputStream();
							os = sock.getOutputStream();

							os.write(strBuf.getBytes());

							strResult = ResourceUtils
									.readAsStringFromInputStream(is);
						}

						// The ISAPI reply is judged by <subStatusCode>ok</subStatusCode>, not by
						// the status code 1 that sendCmd checks.
						bOk = StringUtils
								.contains(strResult,
										"<subStatusCode>ok</subStatusCode>");
					} catch (Exception e) {
						bOk = false;
					} finally {
						CloseUtils.close(sock);
					}
				}
			}
			break;

		case MOTION_OFF_2:
		case MOTION_ON_2:
			// Same read-modify-write as the plain motion pair, against motionDetectionExt and
			// without the sensitivity change.
			bOnOff = (extraLabel == EXTRA_LABEL.MOTION_ON_2);
			strUrl = _strRealUrlRoot
					+ "/ISAPI/System/Video/inputs/channels/1/motionDetectionExt";
			strXml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15000);
			bOk = (strXml != null);

			if (strXml != null) {
				boolean bOldOnOff = strXml.contains("<enabled>true</enabled>");
				if (bOldOnOff != bOnOff) {
					int i = StringUtils.indexOf(strXml, "<enabled>", 0, true);
					String str1 = strXml.substring(0, i);
					i = StringUtils.indexOf(strXml, "</enabled>", i, false);
					String str2 = strXml.substring(i);
					strXml = str1 + (bOnOff ? "true" : "false") + str2;

					StringBuilder buf = new StringBuilder();
					buf.append("PUT /ISAPI/System/Video/inputs/channels/1/motionDetectionExt HTTP/1.0\r\n");

					String strDigestHeaderValue = DigestAuthUtils
							.getDigestCache(DigestAuthUtils
									.getDigestCacheKeyMethod(strUrl,
											getUsername(), getPassword(), "PUT"));
					if (strDigestHeaderValue != null) {
						buf.append("Authorization: Digest ").append(
								strDigestHeaderValue).append("\r\n");
					} else {
						String encoding = WebCamUtils.getBasicAuthString(getUsername(),
								getPassword());
						if (encoding != null)
							buf.append("Authorization: Basic ").append(encoding)
									.append("\r\n");
					}

					buf.append("Content-Length: " + strXml.length() + "\r\n");
					buf.append("Connection: close\r\n");
					buf.append("\r\n");
					buf.append(strXml);

					Socket sock = null;
					try {
						sock = WebCamUtils.createSocketAndConnect(
								_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT,
								15000);
						InputStream is = sock.getInputStream();
						OutputStream os = sock.getOutputStream();

						os.write(buf.toString().getBytes());

						String strResult = ResourceUtils
								.readAsStringFromInputStream(is);

						String strResponseHeaders;

						if (StringUtils.contains(strResult,
								"401 Unauthorized")) {
							CloseUtils.close(sock);
							strResponseHeaders = StringUtils.getValueBetween(
									strResult, "\r\n", "\r\n\r\n");
							strDigestHeaderValue = DigestAuthUtils
									.getDigestCache(DigestAuthUtils
											.storeDigestCacheForResponse(strUrl,
													getUsername(),
													getPassword(), "PUT",
													strResponseHeaders));
							String strBuf = buf.toString();
							i = StringUtils.indexOf(strBuf,
									"Authorization: ", 0, false);
							int i2 = StringUtils.indexOf(strBuf, "\r\n", i,
									true);
							String strBefore = strBuf.substring(i, i2);
							String strAfter = "Authorization: Digest "
									+ strDigestHeaderValue + "\r\n";
							strBuf = buf.toString().replace(strBefore, strAfter);

							sock = WebCamUtils.createSocketAndConnect(
									_strRealUrlRoot, -1,
									WebCamUtils.CONN_TIMEOUT, 15000);
							is = sock.getInputStream();
							os = sock.getOutputStream();

							os.write(strBuf.getBytes());

							strResult = ResourceUtils
									.readAsStringFromInputStream(is);
						}

						bOk = StringUtils
								.contains(strResult,
										"<subStatusCode>ok</subStatusCode>");
					} catch (Exception e) {
						bOk = false;
					} finally {
						CloseUtils.close(sock);
					}
				}
			}
			break;
		}

		return bOk;
	}

	/**
	 * Only focus and iris need a release. They send a zero speed to stop; every other label sends
	 * nothing and returns false. Like panKeyUp, it uses the root resolved on key down.
	 */
	@Override
	public boolean extraButtonKeyUp(EXTRA_LABEL extraLabel) {
		boolean bOk = false;
		String strUrl, strCmd;

		switch (extraLabel) {

		case FOCUS_INCR:
		case FOCUS_DECR:
			strUrl = _strRealUrlRoot
					+ "/PSIA/System/Video/inputs/channels/1/focus";
			strCmd = String.format("<FocusData><focus>%1$d</focus></FocusData>",
					0);
			bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
					_pUseIsapiPath);
			break;

		case IRIS_INCR:
		case IRIS_DECR:
			strUrl = _strRealUrlRoot
					+ "/PSIA/System/Video/inputs/channels/1/iris";
			strCmd = String.format("<IrisData><iris>%1$d</iris></IrisData>", 0);
			bOk = sendCmd(strUrl, getUsername(), getPassword(), strCmd,
					_pUseIsapiPath);
			break;
		}

		return bOk;
	}

}
