/*
 * Reads frames either as a persistent multipart MJPEG stream or as single JPEG snapshots, falling
 * back to snapshots permanently once a fresh stream connection yields no frame. The stream
 * interleaves audio parts, which CustomBitmapReader diverts to the AudioZavio player. It reports
 * those parts as the loading placeholder, so getBitmap's read loop keeps going until a real image
 * arrives. lostFocus tears down _is and _s, and createAudio picks the player that matches the mode
 * m_bUseMjpeg selects at the time it is called.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CameraZavio extends CameraLorexLnz4001 {
	public final static String CAMERA_ZAVIO_F = "Zavio F Series";
	public final static String CAMERA_BEWARD_N_SERIES = "Beward N Series";
	public final static String CAMERA_TPLINK_TLSC2020 = "TP-Link TL-SC2020";
	public final static String CAMERA_ALLNET_2205 = "Allnet 2205";
	public final static String CAMERA_ABUS_TVIP51550 = "ABUS TVIP51550";
	public final static String CAMERA_ABUS_TVIP71500 = "ABUS TVIP71500";
	public final static String CAMERA_ABUS_TVIP11000 = "ABUS TVIP11000";
	public final static String CAMERA_ABUS_TV21550 = "ABUS TV21550";
	
	final static int CAPABILITIES = 20495;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		public String getComment(){
			return "Enable MJPEG video in camera settings for faster refresh. Select Prefer Quality over Speed in more options if camera crashes a lot.";
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel []getCompatibleMakeModels(){
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("TP-Link", "TP-Link TL-SC3430", CAMERA_TPLINK_TLSC2020), 
				new CameraProviderInterface.CompatibleMakeModel("ABUS", "ABUS TV21552", CAMERA_ABUS_TV21550)};
	}
	
   	final static String URL_PATH_IMAGE = "/jpg/image.jpg";
   	final static String URL_PATH_MJPEG = "/video.mjpg";
   	
   	public CameraZavio(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
   		super(provider, strUrlRoot, strUsername, strPassword);
   		
		_customBitmapReader = new CustomBitmapReader();
		
		getScaleState().setInitialScaleDown(1, 2);
		
	}
    
    /**
     * _is and _s hold the open MJPEG connection between calls; both are null when no stream is
     * open.
     */
    InputStream _is;
    /**
     * Starts true and is only ever set false, so once the stream fails this object uses snapshots
     * for the rest of its life.
     */
    boolean m_bUseMjpeg = true;
    
    WebCamUtils.CreateSocketResponse _s;
	/**
	 * Part boundary read from the stream's response headers, with END_MARKER as the fallback.
	 */
	byte []endMarker;
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		Bitmap bm = null;
		
		// if it's not visible then use jpeg
		
		if (bIsVisible && m_bUseMjpeg && !isOptionSet(32L)) {
			// use mjpeg
			boolean bNewConn = false;
			
			// A connection is opened only when none is held. A non-200 status closes it again and
			// leaves _is null, which later counts as no MJPEG support.
			if (_is == null) {
				bNewConn = true;
				
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
							getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					int iStatusCode = _s.getStatusCode();
					
					if (iStatusCode != 200) {
						
						lostFocus();
					} else {
	
						_is = _s.getInputStream();
	
						List<Header> headers = _s.getResponseHeadersMap();
						
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
				} catch (Exception e) {
					// Any failure while connecting disables MJPEG at once, and the fallback below
					// then switches to snapshots.
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}
			}
			
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				int i = 0;
				int iMaxTries = 100;
				
				// Up to 100 parts are read per call. Loading placeholders stand for audio parts,
				// so only a real image, null or an exception ends the loop early.
				while (i++ < iMaxTries) {
					try {
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, _customBitmapReader, 0);
						if (bm != LastBitmapCache.getBitmapLoading(null)) {
							// not loading image
							break;
						}
					} catch (Exception e) {
						break;
					}
				}
			}
			
			// The connection is closed when no frame was read or the thread was interrupted, so
			// the next call starts over.
			if (bm == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
			
			// no mjpeg support. clear it and try again
			if (bNewConn && bm == null && !Thread.currentThread().isInterrupted()) {
				// Because m_bUseMjpeg is now false, the recursive call takes the snapshot branch,
				// so the recursion goes only one level deep.
				m_bUseMjpeg = false;
				
				if (!Thread.currentThread().isInterrupted()) {
					bm = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		} else {
			// use jpeg
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
		}
		
		return bm;
	}
	
	public void lostFocus(){
		if (_s != null) {
			try {
				// Two CRLF pairs are written before the streams close, and any write failure is
				// ignored. This must happen before WebCamUtils.close releases _s.
				_s.getOutputStream().write("\r\n".getBytes());
				_s.getOutputStream().write("\r\n".getBytes());
			} catch (Exception e) {
			}
		}
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}
	
	public AudioStub createAudio() {
		String strUrlRecord = m_strUrlRoot + "/cgi-bin/view/transmit";
		
		AudioStub as;
		
		// In stream mode, audio arrives inside the MJPEG parts and is fed to AudioZavio. Otherwise
		// playback comes from a separate MP4 stream. Both players record to the transmit URL.
		if (m_bUseMjpeg && !isOptionSet(32L)) {
			as = new AudioZavio(strUrlRecord, getUsername(), getPassword());
		} else {
			String strUrlPlayback = m_strUrlRoot + "/video.mp4";
			as = new AudioZavioMp4(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		}
		return as;
	}
	

	CustomBitmapReader _customBitmapReader;

	public class CustomBitmapReader implements WebCamUtils.BitmapPreDecoder {
		/**
		 * Passes frame bytes through unchanged.
		 */
		public byte[] preDecode(byte[] ba) {
			return ba;
		}

		public Bitmap customReadBitmapFromInputStream(String strHeader,
				int iMaxSize, InputStream is, boolean bCloseOnRead,
				int iSubSample, byte[] endMarker) throws IOException {
			
			Bitmap bitmap = null;
			// Only parts whose header names audio/basic are handled here; any other part returns
			// null.
			if (strHeader.contains("audio/basic")) {
				// The lock is held while reading so _audio cannot change mid-block. iMaxSize bytes
				// are consumed in both branches, keeping the stream positioned at the next part.
				synchronized(_audioLock) {
					if (_audio != null && _audio instanceof AudioZavio) {
						AudioZavio audioZavio = (AudioZavio)_audio;
						byte []buf = ResourceUtils.getReadBuf();
						int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iMaxSize);
						// Audio is handed on only when bytes were read and isMicrophoneOn reports
						// true; otherwise the block is dropped.
						if (iRead > 0 && isMicrophoneOn() && audioZavio != null) {
							audioZavio.addPlaybackG711Block(buf, 0, iRead);
						}
					} else {
						ResourceUtils.skipBytes(is, iMaxSize);
					}
				}

				if (bCloseOnRead) {
					CloseUtils.close(is);
				}

				// signify to keep going
				bitmap = LastBitmapCache.getBitmapLoading(null);
			}

			return bitmap;
		}
	}  
}
