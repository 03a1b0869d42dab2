/*
 * Drives HTTP network cameras. getBitmap first takes a frame from the audio decoder. Failing that,
 * it reads a persistent MJPEG stream when the view is visible and MJPEG is enabled, and otherwise
 * fetches single JPEG snapshots. The open stream lives in _s and _is until lostFocus closes both.
 * Pan, zoom, home and presets are requests to camctrl.cgi and recall.cgi, the relay uses
 * setdo.cgi, and audio comes over RTSP from /live.sdp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

public class CameraVivotek7000Series extends CameraInterface.Stub {

	public static final String CAMERA_VIVOTEK_7xxx = "Vivotek 7xxx Series";
	public static final String CISCO_PVC300 = "Cisco PVC300";
	public static final String LINKSYS_PVC300 = "Linksys PVC300";
	public static final String LEVEL1_5030 = "LevelOne 5030";
	public static final String LEVEL1_5011 = "LevelOne 5011";
	public static final String LEVEL1_3021 = "LevelOne 3021";
	public static final String TOSHIBA_IK_WD01A = "Toshiba IK-WD01A";
	public static final String CAMERA_ABUS_7206 = "ABUS Digi-Lan TV7206";
	public static final String CAMERA_ABUS_7230_v2 = "ABUS Digi-Lan TV7230 v2";
	public static final String DLINK_DCS_5220 = "DLink DCS-5220";
	
	static final int CAPABILITIES = 4879;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "Audio through RTSP may take some time to start.";
		}
	}
	
	public CameraVivotek7000Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword, 2);
		String strMakeModel = provider.getCameraMakeModel();
		// Models whose name contains 7161 or LevelOne start in snapshot mode.
		m_bUseMjpeg = !(strMakeModel.contains("7161") || strMakeModel.contains("LevelOne")); // doesnt use mjpeg
	}

	static final String URL_PATH_MJPEG = "/video.mjpg";
	
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg";
	
	boolean m_bUseMjpeg;
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame delimiter for the MJPEG stream, read from the response headers with END_MARKER as the
	 * default.
	 */
	byte[] endMarker;
	
	public Bitmap getBitmap(int nScreenWidth, int nScreenHeight, boolean bIsVisible) {
		Bitmap b = null;
		
		if ((b = getLastFrameFromAudioFfmpeg()) == null) {
			

			// Snapshot mode closes any open stream first, so a hidden view does not keep the MJPEG
			// connection.
			if (!bIsVisible || !m_bUseMjpeg) {
				lostFocus();
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, nScreenWidth, nScreenHeight);
				int scaleDown = this.getScaleState().getScaleDown(bIsVisible);
				b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
			}
			else {
				boolean bNewConn = false;
				if (_is == null) {
					bNewConn = true;
					String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
					catch(Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
						// A failed connect switches this instance to snapshots for all later
						// calls.
						m_bUseMjpeg =false;
					}
				}
				
				if (_is != null) {
					int scaleDown = this.getScaleState().getScaleDown(bIsVisible);
					try {
						b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
					}
					catch(Exception e) {
						b = null;
					}
	
					// A failed read or an interrupt drops the stream; the next visible call
					// reconnects.
					if (b == null || Thread.currentThread().isInterrupted())
						lostFocus();
										
					// If the first read of a new stream fails, MJPEG is turned off and the call is
					// repeated. With m_bUseMjpeg now false, that call takes the snapshot branch
					// and does not recurse again.
					if (bNewConn && b == null) {
						m_bUseMjpeg = false;
						if (!Thread.currentThread().isInterrupted())
							b = getBitmap(nScreenWidth, nScreenHeight, bIsVisible);
					}
				}
			}
		}
		
		return b;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	
	/**
	 * Cache of preset names, slot nPreset - 1; only names found on the camera are stored.
	 */
	String[] _presetNames = new String[20];
	
	/**
	 * nPreset must be 1 to 20, or the array lookup throws. An unfound name is looked up again next
	 * time, and the number itself is sent instead, so preset 3 with no name recalls "3". Returns
	 * true whatever the camera answers.
	 */
	public boolean gotoPreset(int nPreset) {
		String strPresetName = _presetNames[nPreset - 1];
		if (strPresetName == null)
			strPresetName = _presetNames[nPreset - 1] = CameraUtils.getPresetName(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET, nPreset);
		if (strPresetName == null)
			strPresetName = Integer.toString(nPreset);
		
		String strUrl = m_strUrlRoot + "/cgi-bin/viewer/recall.cgi?channel=0&camid=1&recall=" + Uri.encode(strPresetName);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	


	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=home";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bProcessed = false;
		
		String strUrl = null;
		switch(pan) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=left";
			break;
			
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=right";
			break;
			
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=up";
			break;
			
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=down";
			break;
			
		default:
			break;
			
		}
		
		// Directions other than the four arrows send nothing and report false.
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bProcessed = true;
		}
		
		return bProcessed;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bProcessed = false;
		
		String strUrl = null;
		switch(dir) {
		case IN:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=tele";
			break;
			
		case OUT:
			strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=wide";
			break;
		}
		
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bProcessed = true;
		}
		
		return bProcessed;
	}

	/**
	 * Only output do0 is addressed, whatever nRelayNumber is; success means the request returned
	 * any text.
	 */
	public boolean setRelay(int nRelayNumber, boolean bIsOn) {
		String strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do0=" + (bIsOn ? "1" : "0");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	
	
	@Override
	public AudioStub createAudio() {
		String strUrl = this.m_strUrlRoot + "/live.sdp";
		AudioStub as = new AudioRtspFfmpeg(strUrl, this.getUsername(), this.getPassword());
		((AudioRtspFfmpeg)as).setRetrieveVideo(true);
		return as;
	}
}
