/*
 * Camera driver for a family of network cameras that share the same CGI paths. It gets frames
 * either as single snapshots or from a persistent MJPEG stream, and sends pan, preset, relay, LED
 * and motion-alert commands as authenticated HTTP requests. getBitmap tries sources in order:
 * getLastFrameFromAudioFfmpeg, then the MJPEG audio object while the microphone or speaker is on,
 * then a snapshot or stream chosen by m_bUseMjpeg. The stream lives in _s and _is across calls and
 * is closed by dropBitmapConnection on failure, on focus loss or when audio takes over.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraLinksysWvcSeries extends CameraInterface.Stub {

	public static final String CAMERA_CISCO_WVC = "Cisco WVC Series";
	public static final String CAMERA_LINKSYS_WVC = "Linksys WVC Series";
	public static final String CAMERA_LEVELONE_FCS3031 = "LevelOne FCS-3031";
	public static final String CAMERA_SERCOMM_RC8030 = "Sercomm RC8030";
	public static final String CAMERA_ALLNET_2250 = "Allnet 2250";
	public static final String CAMERA_LEVELONE_0010  = "LevelOne 0010/0020";
	public static final String CAMERA_LEVELONE_WCS0040 = "LevelOne WCS-0040";
	public static final String CAMERA_CLAS_OHLSON_NC802APT = "Clas Ohlson NC802APT";
	public static final String CAMERA_EYESPY247PTZ = "EyeSpy247PTZ";
	
	/**
	 * Maps further make and model names onto the model constants above; three of them share the
	 * Sercomm RC8030 constant.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels(){
		return new CompatibleMakeModel[] {			
				new CompatibleMakeModel("LevelOne", "LevelOne FCS-3051", CAMERA_LEVELONE_FCS3031),
				new CompatibleMakeModel("Sercomm", "Sercomm DC401", CAMERA_SERCOMM_RC8030),
				new CompatibleMakeModel("Sercomm", "Sercomm RC4120/8120/8030", CAMERA_SERCOMM_RC8030),
				new CompatibleMakeModel("LevelOne", "LevelOne FCS-0040", CAMERA_LEVELONE_WCS0040),
				new CompatibleMakeModel("Clas Ohlson", "Clas Ohlson RC8030", CAMERA_SERCOMM_RC8030),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			// Every provider built here passes the same CAPABILITIES value to the base class.
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enable MJPEG image mode and select G726 16kps Audio in camera settings. Try 320x240 if video is cut off. Try Prefer Quality over speed for alternate 1-way audio.";
		}

	}

	@SuppressWarnings("unused")
	public CameraLinksysWvcSeries(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	
	static final String URL_PATH_IMAGE = "/img/snapshot.cgi?size=3";
	static final String URL_PATH_MJPEG = "/img/video.mjpeg";
	
	static final int CAPABILITIES = 21007;
	
	
	/**
	 * Default frame boundary, used when the stream's first byte is neither '0' nor 'M'.
	 */
	static final byte[] END_MARKER = "--Th".getBytes();
	
	/**
	 * Set only when a new stream connection is opened in getBitmap, and kept for the life of that
	 * connection.
	 */
	byte[] endMarker;
	
	/**
	 * Null means undecided, TRUE means stream and FALSE means snapshots. Nothing ever sets it back
	 * to TRUE or null, so once FALSE the object uses snapshots for good.
	 */
	Boolean m_bUseMjpeg = null;
	
	/**
	 * Both fields are non-null only while a stream connection is open between getBitmap calls.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		// A frame from this source short-circuits all the fetching below.
		output = getLastFrameFromAudioFfmpeg();
		
		if (null == output) {
		
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			// The lock keeps _audio from being replaced between the type check and its use.
			synchronized (_audioLock) {
				if (null != _audio && _audio instanceof AudioLinksysWvcMjpeg) {
					AudioLinksysWvcMjpeg audioLinksys = (AudioLinksysWvcMjpeg)_audio;
					// While audio is active, frames come from the audio connection, so the
					// separate stream is closed first.
					if (isMicrophoneOn() || isSpeakerOn()) {
						dropBitmapConnection();
						output = audioLinksys.getBitmap(iScaleDown);
						if (null == output) {
							// maybe audio connection is in progress, wait briefly
							// and fall back to the last cached bitmap.
							if (isMicrophoneOn() || isSpeakerOn()) {
								if (!WebCamUtils.isThreadCancelled())
									ThreadUtils.sleep(500);
								output = LastBitmapCache.getLastBitmap(getUrlRoot());
							}
						}				
						return output;
					}
				}
			}
			
			// Example: on the first visible call m_bUseMjpeg is null, so a snapshot is taken and
			// timed; later calls branch on the result.
			if (!bIsVisible || null == m_bUseMjpeg || Boolean.FALSE.equals(m_bUseMjpeg)) {
				dropBitmapConnection();
				
				String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
				if (null == m_bUseMjpeg) {
					// a slow snapshot means streaming MJPEG is preferred
					long lTime = System.currentTimeMillis();
					output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
					if (System.currentTimeMillis() - lTime > 1500)
						m_bUseMjpeg = Boolean.TRUE;
					else
						m_bUseMjpeg = Boolean.FALSE;
				} else {
					output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				}
			} else {
				boolean bNewConn = false;
				int iJpegSize = 0;
				// A connection is opened only when none exists. Its content length is passed to
				// the frame reader as a size hint.
				if (null == _s) {
					bNewConn = true;
					String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						iJpegSize = _s.getContentLength();
					} catch (Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
						// A failed connect switches this object to snapshots permanently.
						m_bUseMjpeg = false;
					}
					
				}
				if (null != _s) {
					try {
						if (bNewConn) {
							// peek at the first byte to pick the frame boundary marker
							_is.mark(1024);
							int iFirstByte = _is.read();
							if ('0' == iFirstByte)
								m_bUseMjpeg = false;
							else if ('M' == iFirstByte) 
								endMarker = "MJPG".getBytes();
							else
								endMarker = END_MARKER;
							_is.reset();
						}
						// This can be false here after a first byte of '0', so no frame is read
						// and the branch below handles it.
						if (m_bUseMjpeg) {
							output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, iJpegSize);
						}
					} catch (Exception e) {
					}
					
					// Closing the connection here makes the next call reconnect rather than read
					// from a broken or interrupted stream.
					if (null == output || Thread.currentThread().isInterrupted()) {
						dropBitmapConnection();
					} 
					
					// A fresh stream that yields no frame switches to snapshots and retries once.
					// The recursion ends because m_bUseMjpeg is now false, which sends the retry
					// down the snapshot branch.
					if (bNewConn && null == output) {
						m_bUseMjpeg = false;
						if (!Thread.currentThread().isInterrupted())
							output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		return output;
	}

	/**
	 * Clearing both fields makes the next visible getBitmap open a fresh stream.
	 */
	public void dropBitmapConnection() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public void lostFocus() {
		
		// The stream is released before the base class handles the loss of focus.
		dropBitmapConnection();
		
		super.lostFocus();
	}

	@Override
	public boolean gotoHomePosition() {
		// The response is ignored, so this reports true even if the camera did not move.
		String strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?mv=H,5";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		return true;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?preset=move," + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	/**
	 * Directions other than the four handled send nothing and return false.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess = false;
		
		String strUrl = null;
		
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?mv=L,5";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?mv=R,5";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?mv=U,5";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?mv=D,5";
			break;
		}
		
		if (null != strUrl) {
			bSuccess = true;
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		return bSuccess;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// iRelay is not used; every call switches output_1.
		String strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_1=" + ((value) ? "1" : "0");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Audio
	//
	///////////////////////////////////////////////////////////////////////////
	
	int _iUseAudioAsf = -1;
	
	/**
	 * _iUseAudioAsf is -1 until the first call, which probes the playback URL once. A 200 status
	 * stores 0 and any other status stores 1, and the cached value is reused by later calls.
	 */
	@Override
	public AudioStub createAudio() {
		
		String strUrlPlayback = m_strUrlRoot + "/img/mjpeg.cgi?Speed=1";
		String strUrlRecord = m_strUrlRoot + "/img/g726.cgi";
		
		if (_iUseAudioAsf < 0) {
			_iUseAudioAsf = (WebCamUtils.getStatusCode(strUrlPlayback, getUsername(), getPassword()) == 200) ? 0 : 1;
		}
		
		AudioStub output = null;

		
		// Setting option 32 forces the ffmpeg path even when the playback probe succeeded.
		if (0 == _iUseAudioAsf && !isOptionSet(32L)) {	
			output = new AudioLinksysWvcMjpeg(strUrlPlayback, strUrlRecord, getUsername(), getPassword(),true);	
		} else {
			String strUrl = m_strUrlRoot + "/img/video.asf";
			output = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		}
		return output;
	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Custom Buttons
	//
	///////////////////////////////////////////////////////////////////////////
	static final EXTRA_LABEL[] g_extraLabels = {
			EXTRA_LABEL.PAN_HORZ,
			EXTRA_LABEL.PATROL,
			EXTRA_LABEL.MOTION_OPTIONS,
			EXTRA_LABEL.LIGHT_OPTIONS,
	};
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iButton) {
		// The button index is resolved against the order of g_extraLabels.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Only the motion and light groups have sub-lists; any other label gets null.
		EXTRA_LABEL[] output = null;
		if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsMotion;
		} else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsLight;
		}
		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL label) {

		boolean bSuccess = false;
		
		String strUrl = null;
		
		// Horizontal pan and patrol are sent as preset moves 102 and 101. Labels not listed here
		// send nothing and return false.
		if (EXTRA_LABEL.PAN_HORZ == label) {
			strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?preset=move,102";
		} else if (EXTRA_LABEL.PATROL == label) {
			strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?preset=move,101";
		} else if (EXTRA_LABEL.LIGHT_ON == label) {
			strUrl = m_strUrlRoot + "/io/wlledctrl.cgi?action=1";
		} else if (EXTRA_LABEL.LIGHT_OFF == label) {
			strUrl = m_strUrlRoot + "/io/wlledctrl.cgi?action=0";
		} else if (EXTRA_LABEL.MOTION_ON == label) {
			strUrl = m_strUrlRoot + "/adm/file.cgi?h_alerts=enable&todo=save";
		} else if (EXTRA_LABEL.MOTION_OFF == label){
			strUrl = m_strUrlRoot + "/adm/file.cgi?h_alerts=disable&todo=save";
		}
			
		if (null != strUrl) {
			bSuccess = true;
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		
		return bSuccess;	
	
	}


}
