/*
 * Drives a network camera that shows video from an RTSP H.264 stream when the camera instance is
 * "2". Otherwise it reads an MJPEG stream over HTTP, and falls back to single JPEG snapshots once
 * MJPEG fails. The MJPEG stream also carries audio parts. The inner reader detects the audio
 * encoding from the first such part, queues its bytes for playback, and returns the loading bitmap
 * so that getBitmap keeps reading until a frame arrives. createAudio needs that detected encoding
 * in HTTP mode. Microphone upload runs through recordSocketPlay, recordSocketStop and
 * recordAudioDispose. Pan, zoom, focus, preset and relay actions are HTTP GET requests with a 15
 * second timeout.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;

public class CameraMessoaNdf831 extends CameraStubRtsp {
	public static final String CAMERA_KTC_IP_CAMERA = "KT&C IP Camera";
	public static final String CAMERA_AIRLIVE_POE_5010HD = "AirLive POE-5010HD";	
	public static final String CAMERA_MESSOA_NDF831 = "Messoa NDF831";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	
	static final int CAPABILITIES = 54045;

	/**
	 * Lower bound, in samples, for the microphone recorder buffer size computed in
	 * recordSocketPlay.
	 */
	static final int PACKET_SIZE = 1448;

	static final String URL_PATH_IMAGE = "/ipcam/jpeg.cgi";
	static final String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi";

	/**
	 * Cleared for good when an MJPEG connection cannot be opened or its first read yields no
	 * frame; later calls then use the snapshot path.
	 */
	boolean m_bUseMjpeg = true;
	/**
	 * Tri-state: -1 means not yet decided, 1 means RTSP and 0 means HTTP; getBitmap sets it on its
	 * first call.
	 */
	int _iUseRtsp = -1;
	
	/**
	 * Stays null until the reader sees an audio part; it is set only once.
	 */
	AudioPushBlocks.ENCODING _audioEncoding;

	InputStream _is;
	/**
	 * Open MJPEG response; it and _is are non-null only while the stream is live, and lostFocus
	 * resets both.
	 */
	WebCamUtils.CreateSocketResponse _s;

	String _strUrlRecord;
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	AudioRecord _record = null;
	byte[] _record_out_buf;
	short[] _record_in_buf;
	int _recMinSize;
	/**
	 * Part boundary taken from the MJPEG response headers, with END_MARKER as the default.
	 */
	byte[] endMarker;
	
	NativeLib _recordNativeLib;

	CustomBitmapReader _customBitmapReader;

	public CameraMessoaNdf831(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(2, 4);
		
		_customBitmapReader = new CustomBitmapReader();
	}
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		// The H.264 path is appended to the HTTP root, and the result is converted to an RTSP URL
		// carrying the credentials.
		String strUrl = m_strUrlRoot + "/h264";

		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(),
				false, true);

		return strUrl;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap = null;

		// Decided once from m_strCamInstance, so a later change of that field has no effect on the
		// mode.
		if ( _iUseRtsp < 0 ) {
			if ( StringUtils.equals("2", m_strCamInstance) )
				_iUseRtsp = 1;
			else
				_iUseRtsp = 0;
		}
		
		if (bIsVisible && _iUseRtsp == 1 ) {
			bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);		
		}
		else if (bIsVisible && m_bUseMjpeg) {
			// start new connection?
			boolean bNewConn = _s == null;

			if (_s == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;

				try {
					_s = WebCamUtils.createSocketResponse(strUrl,
							getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,
							null, true);
					_is = _s.getInputStream();

					List<Header> headers = _s.getResponseHeadersMap();

					endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
							END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}
			}

			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				// audio parts come back as the loading bitmap; keep reading until an image arrives
				int iTries = 0;
				int iMaxTries = 100;
				// Up to 100 reads; an audio part makes the loop read again, while a frame, null or
				// an exception ends it. If all 100 parts are audio, the loading bitmap is
				// returned.
				while ((iTries++) < iMaxTries) {
					try {
						if (!Thread.currentThread().isInterrupted()) {
							bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, _customBitmapReader, 0);
							if ( bitmap == LastBitmapCache.getBitmapLoading(null) )
								continue;
						}
					} catch (Exception e) {
					}
					break;
				}

				// Closing here makes the next call open a fresh connection.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}

				if (bNewConn && bitmap == null) {
					// dont use mjpeg anymore
					m_bUseMjpeg = false;

					if (Thread.currentThread().isInterrupted()) {
						// bail
					} else {

						// m_bUseMjpeg is already false, so this call goes straight to the snapshot
						// branch and recursion stops after one level.
						bitmap = getBitmap(iScreenWidth, iScreenHeight,
								bIsVisible);

					}
				}
			}
		} else {
			// Closes any leftover MJPEG connection and the base class stream before taking a
			// single snapshot.
			lostFocus();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		// The stream is closed before its response object, and the base class cleanup runs last.
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
		
		super.lostFocus();
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Always returns true, whatever the camera answers; for example, preset 3 sends
		// set_data1=3.
		String strUrl = m_strUrlRoot
				+ String.format(
						"/ptz_preset_sm.cgi?call_reason=21&set_name=&set_data1=%1$d",
						iPreset);

		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
				15000);

		return true;
	}

	@Override
	public boolean setPreset(int iPreset) {
		// The preset number serves as both name and data1; for example, 3 gives
		// set_name=3&set_data1=3&set_data2=5.
		String strUrl = m_strUrlRoot
				+ String.format(
						"/ptz_preset_sm.cgi?call_reason=1&set_name=%1$d&set_data1=%1$d&set_data2=5",
						iPreset);

		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
				15000);

		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess = false;
		String strUrl = null;
		// %2C is an encoded comma between the pan and tilt speeds; for example, Left sends -50,0.
		// Any other direction leaves the URL null and returns false.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=-50%2C0";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=50%2C0";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=0%2C50";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=0%2C-50";
			break;
		}

		if (strUrl != null) {
			bSuccess = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15000) != null;
		}

		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// Zero speed on both axes stops movement whichever direction was pressed.
		String strUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=0%2C0";

		String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);

		return strResult != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess = false;
		String strUrl = null;
		switch (dir) {
		// IN sends a negative speed and OUT a positive one; success means the camera returned a
		// non-null response.
		case IN:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouszoommove=-50";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouszoommove=50";
			break;
		}

		if (strUrl != null) {
			bSuccess = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15000) != null;
		}

		return bSuccess;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl = m_strUrlRoot + "/ptz.cgi?continuouszoommove=0";

		String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);

		return strResult != null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		String strUrl = m_strUrlRoot + "/man_alarm.cgi?action=2";

		String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);

		return strResult != null;
	}

	@Override
	public AudioStub createAudio() {
		// Set in both modes, because recordSocketPlay connects to this URL.
		_strUrlRecord = m_strUrlRoot + "/ipcam/audio_transmit.cgi";

		AudioPushBlocks audioPushBlocks = null;

		if (_iUseRtsp == 1) {
			// The cast requires the base class to return an AudioPushBlocks.
			audioPushBlocks = (AudioPushBlocks)super.createAudio();
		} else {
			// In HTTP mode this returns null until the MJPEG reader has detected an encoding.
			if (_audioEncoding != null) {
				audioPushBlocks = new AudioPushBlocks(_audioEncoding, 2048);
				audioPushBlocks.setRecordOnlyDelegate(this);
			}
		}
		return audioPushBlocks;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bSuccess = false;
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:
			// FOCUS_DECR sends a positive speed and FOCUS_INCR a negative one; true is returned
			// whenever a URL was built, whatever the response.
			strUrl = m_strUrlRoot + "/ptz.cgi?continuousfocusmove=50";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/ptz.cgi?continuousfocusmove=-50";
			break;
		default:
			break;
		}

		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15000);
			bSuccess = true;
		}

		return bSuccess;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean bSuccess = false;
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:
		case FOCUS_INCR:
			// Both focus buttons send this same zero-movement request on release.
			strUrl = m_strUrlRoot + "/ptz.cgi?continuouspantiltmove=0%2C0";
			break;

		default:
			break;
		}

		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15000);
			bSuccess = true;
		}

		return bSuccess;
	}

	/**
	 * Hook into the MJPEG reader: preDecode passes bytes through unchanged, and the custom read
	 * handles only parts whose header contains audio/wav, returning null for every other part.
	 */
	public class CustomBitmapReader implements WebCamUtils.BitmapPreDecoder {

		@Override
		public byte[] preDecode(byte[] bytes) {
			return bytes;
		}

		@Override
		public Bitmap customReadBitmapFromInputStream(String strHeader,
				int iMaxSize, InputStream is, boolean bCloseOnRead,
				int iSubSample, byte[] endMarker) throws IOException {

			Bitmap bitmap = null;

			// Substring matches pick the encoding. A header containing G.726 and 24000 gives
			// G726_24K; G.726 without 32000 or 24000 gives 16K; A-LAW gives G711a; anything else
			// gives G711.
			if (strHeader.contains("audio/wav")) {
				if ( _audioEncoding == null ) {
					if ( strHeader.contains("G.726") ) {
						if ( strHeader.contains("32000") ) 
							_audioEncoding = AudioPushBlocks.ENCODING.G726_32K;
						else if ( strHeader.contains("24000") )
							_audioEncoding = AudioPushBlocks.ENCODING.G726_24K;
						else
							_audioEncoding = AudioPushBlocks.ENCODING.G726_16K;
					}
					else if ( strHeader.contains("A-LAW") ) {
						_audioEncoding = AudioPushBlocks.ENCODING.G711a;
					}
					else {
						_audioEncoding = AudioPushBlocks.ENCODING.G711;
					}
				}
				
				// Holding _audioLock means the type check and the use of _audio see the same
				// object.
				synchronized (_audioLock) {
					if (_audio != null && _audio instanceof AudioPushBlocks) {
						AudioPushBlocks audioPushBlocks = (AudioPushBlocks) _audio;
						
						byte[] buf = audioPushBlocks.getPlaybackInBuf();
						
						// Reads the part into the playback input buffer; the block is queued only
						// when the microphone is on.
						int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iMaxSize);

						if (iRead > 0 && isMicrophoneOn() && audioPushBlocks != null ) {
							audioPushBlocks.addPlaybackBlock(buf, 0, iRead);
						}
					} else {
						// Skips exactly the part's length so the stream stays aligned on the next
						// part.
						ResourceUtils.skipBytes(is, iMaxSize);
					}
				}

				if (bCloseOnRead) {
					CloseUtils.close(is);
				}

				// Sentinel that getBitmap compares by identity to tell audio parts from frames.
				bitmap = LastBitmapCache.getBitmapLoading(null);
			}

			return bitmap;
		}

	}

	/**
	 * Nothing to prepare here; recordSocketPlay creates the recorder on first use.
	 */
	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		boolean bSuccess = true;

		if ( _recordNativeLib == null )
			_recordNativeLib = NativeLib.getNativeLib();
		
		// The first call, or the first after recordSocketStop, creates the recorder if needed,
		// then connects and sends the request header; later calls only stream samples.
		if (_recordSocket == null) {
			if (_record == null) {
				// 8 kHz mono 16-bit PCM, with the buffer size raised to at least PACKET_SIZE.
				_recMinSize = AudioRecord.getMinBufferSize(8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				_recMinSize = Math.max(PACKET_SIZE, _recMinSize);

				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 4);

				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
				// A recorder that fails to initialise is released and false is returned, so the
				// next call tries again.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
					_record.release();
					_record = null;
					return false;
				}

				_record.startRecording();
			}

			URL url = new URL(_strUrlRecord);

			boolean bSsl = url.getProtocol().startsWith("https");
			String strIp = url.getHost();
			int iPort = url.getPort();
			// When the URL has no port, 443 is used for https and 80 otherwise.
			if (iPort < 0) {
				if (bSsl)
					iPort = 443;
				else
					iPort = 80;
			}

			String query = url.getQuery();
			query = query != null ? "?" + query : "";
			String strPath = url.getPath() + query;

			_recordSocket = WebCamUtils.createSocketAndConnect(strIp,
					iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
			_recordOutputStream = _recordSocket.getOutputStream();

			StringBuilder header = new StringBuilder();

			// The headers are written by hand on a raw socket, and the μ-law stream that follows
			// forms the request body.
			header.append("POST " + strPath + " HTTP/1.1\r\n");
			header.append("Content-Type: audio/basic\r\n");
			header.append("Content-Length: 9995999\r\n");
			header.append("User-Agent: KtncNcSDKt\r\n");
			header.append("Host: " + strIp + "\r\n");
			header.append("Connection: Keep-Alive\r\n");
			header.append("Cache-Control: no-cache\r\n");

			String encoding = WebCamUtils.getBasicAuthString(getUsername(),
					getPassword());

			// The Authorization header is added only when getBasicAuthString returns a value.
			if (encoding != null) {
				header.append("Authorization: Basic ").append(encoding)
						.append("\r\n");
			}

			header.append("\r\n");

			_recordOutputStream.write(header.toString().getBytes());
		}

		// Reads up to _recMinSize samples from the microphone.
		int iSamples = AudioStub.audioRecordReadShort(_record, _audio, _record_in_buf, _recMinSize);

		if (iSamples > 0) {
			// μ-law uses one byte per sample, so iSamples bytes are written.
			_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iSamples, _record_out_buf);

			_recordOutputStream.write(_record_out_buf, 0, iSamples);
		}

		// Returns true unless the recorder failed to initialise; socket errors propagate as
		// exceptions.
		return bSuccess;
	}

	@Override
	public void recordSocketStop() {
		// Closes the stream, then the socket, and keeps the recorder, so the next recordSocketPlay
		// reconnects and resends the header.
		if (_recordOutputStream != null || _recordSocket != null) {
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;

			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}

	@Override
	public void recordAudioDispose() {
		// Errors from stop and release are ignored; clearing the field makes the next
		// recordSocketPlay create a new recorder.
		if (_record != null) {
			try {
				_record.stop();

				_record.release();
			} catch (Exception e) {
			}

			_record = null;
		}
	}

}
