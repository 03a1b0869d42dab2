/*
 * Driver for a network camera that signs in with a session cookie and then fetches frames and
 * sends control requests. getHeaders logs in once per URL root and caches the User-Agent and
 * Cookie headers in a static map; getBitmap, setRelay and extraButtonKeyDown all need those
 * headers first. getBitmap first tries getLastFrameFromAudioFfmpeg, then a persistent MJPEG stream
 * kept in instance fields, and falls back to single JPEG snapshots once MJPEG fails. logout sends
 * a logout request and drops the cached headers, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CameraCiscoVc240 extends CameraInterface.Stub {
	public static final String CAMERA_CISCO_VC220 = "Cisco VC220";
	public static final String CAMERA_CISCO_VC240 = "Cisco VC240";
	static final int CAPABILITIES = 4609;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Set MJPEG for stream 2 in camera settings.";
		}
	}

	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/snapshot.jpg?resolution=%1$dx%2$d";
	static final String URL_PATH_MJPEG = "/video2.mjpg";

	/**
	 * Shared by all instances and keyed by URL root, so cameras at the same address reuse one
	 * session; it also serves as the lock for login and logout.
	 */
	static ConcurrentHashMap<String, List<Header>> g_headers;

	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
			ExtraButtons.EXTRA_LABEL.DAY_MODE,
			ExtraButtons.EXTRA_LABEL.NIGHT_MODE };

	/*
	 * instance variables below
	 */

	// mjpeg, turned off when the mjpeg stream fails
	boolean m_bUseMjpeg = true;
	InputStream _is;
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;

	public CameraCiscoVc240(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		if (g_headers == null) {
			g_headers = new ConcurrentHashMap<String, List<Header>>();
		}
	}

	/**
	 * Returns null when login fails; nothing is cached then, so every later call tries the login
	 * again.
	 */
	List<Header> getHeaders() {
		List<Header> listHeaders = null;
		synchronized (g_headers) {
			listHeaders = g_headers.get(m_strUrlRoot);
			if (listHeaders == null) {
				// get cookie
				String strCookieUrl = m_strUrlRoot + "/login.html?_="
						+ (2 * (System.currentTimeMillis() / 2));
				// A first request without credentials is made before the authenticated one, whose
				// result is the cookie used.
				WebCamUtils.getCookieManual(strCookieUrl, null, null, null);
				String strCookie = WebCamUtils.getCookieManual(strCookieUrl, getUsername(),
						getPassword(), null);
				if (strCookie == null || !strCookie.contains("sessioncookie"))
					return null;

				List<Header> headers = listHeaders = new ArrayList<Header>();
				headers.add(new Header(
						"User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
				headers.add(new Header("Cookie", strCookie));
				g_headers.put(m_strUrlRoot, headers);
			}
		}
		return listHeaders;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		if (bitmap != null)
			return bitmap;

		List<Header> headers = getHeaders();
		if (headers == null)
			return null;

		// The MJPEG stream in _is stays open across calls, so each visible call reads just the
		// next frame from it.
		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			if (_is == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
							getPassword(), headers, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> responseHeaders = _s.getResponseHeadersMap();
					// The frame end marker is taken from the response headers, with END_MARKER
					// passed in as well.
					endMarker = CameraUtils.getEndMarkerFromHeaders(
							responseHeaders, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// _is stays null here, so the code below logs out and, since bNewConn is set,
					// retries through the JPEG branch.
					m_bUseMjpeg = false;
				}
			}

			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false,
							iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
				// Closing on failure clears _is, so the next visible call opens a fresh
				// connection.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
			if (bitmap == null)
				logout();

			// on the first connect, if we don't get bitmap, fallback to JPEG
			if (bNewConn && bitmap == null && !Thread.currentThread().isInterrupted()) {
				m_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted())
					bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		} else {
			// Closes any open MJPEG stream, since snapshots are fetched one request at a time.
			lostFocus();

			// For a 640 by 480 screen this requests
			// /cgi-bin/viewer/snapshot.jpg?resolution=640x480.
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown, null, headers);

			if (bitmap == null)
				logout();
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		com.obmetra.common.CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public void logout() {
		// Holding the same lock as getHeaders keeps a login and a logout for the same root from
		// interleaving; a logout request goes out only if a session is cached.
		synchronized (g_headers) {
			List<Header> headers = g_headers.get(m_strUrlRoot);
			if (headers != null) {
				String strUrl = m_strUrlRoot + "/login.html?logout";
				try {
					// ignore thread cancellation so the logout request is sent
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
							headers, 15000);
				} finally {
					// Reset in finally so the flag is cleared even when the request throws.
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				g_headers.remove(m_strUrlRoot);
			}
		}
		super.logout();
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		boolean bRet = false;

		List<Header> headers = getHeaders();

		// Without a session nothing is sent and false is returned.
		if (headers != null) {
			String strUrl = m_strUrlRoot
					+ "/cgi-bin/dido/setdo.cgi?do0=";
			// true sends do0=1 and false sends do0=0; any non-null reply counts as success.
			strUrl += value ? "1" : "0";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), headers, 15000);
			if (strHtml != null) {
				bRet = true;
			}
		}

		return bRet;
	}

	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/live.sdp";
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrl, getUsername(),
				getPassword());
		// The RTSP client is asked to retrieve video as well as audio.
		audio.setRetrieveVideo(true);
		return audio;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bRet = false;

		List<Header> headers = getHeaders();

		if (headers != null) {
			String strParams = null;
			// Only the day and night labels map to a request; any other label leaves strParams
			// null and returns false.
			switch (extraLabel) {
			case DAY_MODE:
				strParams = "/cgi-bin/admin/valset.cgi?ircutcontrol_mode=day";
				break;

			case NIGHT_MODE:
				strParams = "/cgi-bin/admin/valset.cgi?ircutcontrol_mode=night";
				break;

			default:
				break;
			}

			if (strParams != null) {
				String strUrl = m_strUrlRoot + strParams;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
						getPassword(), headers, 15000);
				if (strHtml != null) {
					bRet = true;
				}
			} else {
				bRet = false;
			}
		}

		return bRet;
	}
}
