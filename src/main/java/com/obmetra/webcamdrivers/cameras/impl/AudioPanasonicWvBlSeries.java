/*
 * Runs two-way audio with a network camera on its own thread. Playback pulls G.726 blocks from the
 * playback URL, decodes them to 16-bit mono PCM at 8 kHz and writes them to an AudioTrack.
 * Recording reads microphone PCM, encodes it to G.726 and POSTs each chunk to the record URL. The
 * inherited flags _bIsPlaybackOn, _bIsRecordOn, _bFullDuplex and _bAudioFocusGained are read on
 * every pass, so they steer the loop while it runs. Without full duplex the two directions take
 * turns. The outer loop rebuilds all resources after an error while a direction is still on and
 * some audio has once succeeded.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioPanasonicWvBlSeries extends AudioStub {
	final static String TAG = AudioPanasonicWvBlSeries.class.getPackage().getName();

	/**
	 * Sample rate for decoded playback; multiplied by SOURCE_DEC_BITS it gives the decoder bit
	 * rate, 8000 × 4 = 32000.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 4; // 3 = 24kbit, 4 = 32kbit

	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	
	/**
	 * Passed to getNextBoundaryBlock for every playback block read.
	 */
	int _iSkipBytes;
	/**
	 * Encoded bytes per upload. At 32 kbit/s, G.726 turns each 16-bit sample into 4 bits, so the
	 * default 640 bytes comes from 2 × 640 = 1280 microphone samples.
	 */
	int _iRecordBytes;
	byte[] _playback_in_buf;
	short[] _playback_out_buf;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	
	public AudioPanasonicWvBlSeries(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword, int iSkipBytes) {
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_iSkipBytes = iSkipBytes;
		_iRecordBytes = 640;
	}
	
	/**
	 * Buffers and the Content-Length header are built from this at the start of each outer pass,
	 * so a change takes effect only on the next pass.
	 */
	void setRecordBytes(int iRecordBytes) {
		_iRecordBytes = iRecordBytes;
	}

	public void run() {
		WebCamUtils.CreateSocketResponse oCreateSocketResponse = null;
		// Stays true until a playback response is 2xx or a record socket connects. After the loop
		// it decides between failed and stopped notifications, and while true the outer loop does
		// not repeat.
		boolean bInitialPlayFailed = true;
		
		AudioTrack track = null;
		String strIp = null;
		int iPort = 0;
		boolean bSsl = false;
		String strHeaders = null;
		AudioRecord recorder = null;
		boolean bRecordStarted = false;

		Thread currThread = Thread.currentThread();
		OuterLoop: 
		do {
			try {
				int iMinBufSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
						iMinBufSize > 8000 ? iMinBufSize : 8000, AudioTrack.MODE_STREAM);
				track.play();
				
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(iMinBufSize, 1024 * 1) * 2);
				
				NativeLib native_ = NativeLib.getNativeLib();
				native_._g726DecoderState = native_.g726_init(native_._g726DecoderState, SOURCE_SAMPLE_RATE*SOURCE_DEC_BITS, 0, 1);
	     		
				if (SystemFeatureUtils.hasSystemFeatureUsingCache("android.hardware.microphone")) {
					int iMinRecordBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// The buffer must hold the 2 × _iRecordBytes samples read per chunk, even when
					// the platform minimum is smaller.
					int iRecordBufSize = Math.max(iMinRecordBufSize, 2*_iRecordBytes); 
					_record_in_buf = AudioUtils.getRecordInputBuffer(iRecordBufSize);
					// Half the sample count is enough because each encoded byte holds two 4-bit
					// samples.
					_record_out_buf = AudioUtils.getRecordOutputBuffer(iRecordBufSize / 2);
					recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, 
							AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
							iMinRecordBufSize);
					recorder.startRecording();
					
					// A recorder that did not initialize ends run for good, since break skips the
					// while condition; the finally still releases the track and recorder.
					if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			            break OuterLoop;
					}
					
					native_._g726EncoderState = native_.g726_init(native_._g726EncoderState, 32000, 0, 1);

					URL url_ = new URL(_strUrlRecord);
					bSsl = url_.getProtocol().startsWith("https");
					strIp = url_.getHost();
					iPort = url_.getPort();
					// A URL with no explicit port falls back to the scheme's default.
					if (iPort < 0) iPort = (bSsl) ? 443 : 80;
					String s = url_.getPath();
					if (s.length() == 0) {
						s = "/";
					} else {
						s = s.replaceAll(" ", "+");
					}
					String strQuery = url_.getQuery();
					if (strQuery != null && strQuery.length() > 0) {
						s = s + "?" + strQuery;
					}
					StringBuilder sb = new StringBuilder();
					sb.append("POST " + s + " HTTP/1.1\r\n");
					sb.append("Content-Type: audio/g.726-32k\r\n");
					sb.append("User-Agent: Streaming-Sdk\r\n");
					sb.append("Host: " + strIp + ":" + iPort + "\r\n");
					// One byte more than the payload, for the zero byte written before each
					// encoded chunk.
					sb.append("Content-Length: " + (_iRecordBytes+1) + "\r\n");
					sb.append("Cache-Control: no-cache\r\n");
					String strToken = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					if (strToken != null) {
						sb.append("Authorization: Basic ").append(strToken).append("\r\n");
					}
					sb.append("\r\n");
					strHeaders = sb.toString();
				}

				Ptr<Integer> resultLength = ThreadLocalVariables.getPtrInteger();

				while (true) {
					try {
						if (currThread.isInterrupted()) break OuterLoop;
						if (_bIsPlaybackOn || _bFullDuplex) {
							// In half duplex, once recording is switched off the camera is told to
							// stop taking audio before playback reconnects.
							if (bRecordStarted && !_bFullDuplex && !_bIsRecordOn) {
								bRecordStarted = false;
								String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/cgi-bin/audio?connect=stop&protocol=http&mode=out&UID=3834&Language=0");
								int CONN_TIMEOUT = 15 * 1000;
								WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, CONN_TIMEOUT);
							}
							// Playback connects only when no connection is open and recording is
							// not using the line, or when there is no recorder. A non-2xx status
							// ends the inner loop, and if nothing has succeeded yet the outer loop
							// ends too.
							if (_bIsPlaybackOn && oCreateSocketResponse == null && (_bFullDuplex || !_bIsRecordOn || recorder == null)) {
								oCreateSocketResponse = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
								int iStatusCode = oCreateSocketResponse.getStatusCode();
								if (iStatusCode >= 200 && iStatusCode <= 299) {
									bInitialPlayFailed = false;
								} else {
									break;
								}
							}
							if (oCreateSocketResponse != null) {
								InputStream is = oCreateSocketResponse.getInputStream();
								oCreateSocketResponse.getOutputStream();
								// Reads one block per pass and gets its length through
								// resultLength; a length of zero or less means the stream ended.
								_playback_in_buf = AudioUtils.getNextBoundaryBlock(is, _iSkipBytes, resultLength, null);
								int in_len = resultLength.get();
								if (in_len <= 0) {
									break;						
								}
								if (in_len > 0 && _bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex)) {
									if (_playback_out_buf == null) 
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(in_len * 2);
									// Without audio focus the block is still read but dropped, so
									// the stream keeps being drained.
									if (_bIsPlaybackOn && _bAudioFocusGained) {
										int out_len = native_.g726_decode(native_._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, in_len);
										track.write(_playback_out_buf, 0, out_len);
									}
								}
							}
						}
						
						if (_bIsRecordOn && recorder != null) {
							// In half duplex the playback connection is closed so that recording
							// has the camera to itself.
							if (oCreateSocketResponse != null && !_bFullDuplex) {
								WebCamUtils.close(oCreateSocketResponse);
								oCreateSocketResponse = null;
							}
							
							// The start request is sent once per recording session. Unless its
							// text contains "200 OK", the inner loop ends.
							if (!bRecordStarted) {
								bRecordStarted = true;
								String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/cgi-bin/audio?connect=start&protocol=http&mode=out&UID=3834&Language=0");
								int CONN_TIMEOUT = 15 * 1000;
								String html = WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, CONN_TIMEOUT);
								if (html != null && html.contains("200 OK")) {
									/* success */
								} else {
									break;
								}
							}

							// Each chunk uses a new connection that sends the prepared headers,
							// the zero byte and the encoded chunk. The finally reads the response
							// headers before closing the socket.
							Socket s = null;
							try {
								int CONN_TIMEOUT = 15 * 1000;
								s = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, CONN_TIMEOUT);
								OutputStream os = s.getOutputStream();
								os.write(strHeaders.getBytes());

								bInitialPlayFailed = false;
								
								final int iRecordShortCount = 2*_iRecordBytes;
								int iRecordBytes = AudioStub.audioRecordReadShort(recorder, this, _record_in_buf, iRecordShortCount);								
								// The encoder runs only when the full sample count was read; a
								// short read skips the body of this request.
								if (iRecordBytes == iRecordShortCount) {
									iRecordBytes = native_.g726_encode(native_._g726EncoderState, _record_out_buf, _record_in_buf, 0, iRecordBytes);
									os.write(0);
									os.write(_record_out_buf, 0, iRecordBytes);
								} else {
									Log.e(TAG, "no audiorecord samples!");							
								}
							} finally {
								try {
									if (s != null) WebCamUtils.readResponseHeaders(s.getInputStream());
								} finally {
									CloseUtils.close(s);
								}
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "exception", e);
						break;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				// Releases everything on any exit, including break and exceptions. If recording
				// had started, it sends the stop request with setIgnoreThreadCancelled(true) and
				// resets the flag even if that request throws.
				WebCamUtils.close(oCreateSocketResponse);
				oCreateSocketResponse = null;
				if (track != null) {
					try { track.stop(); track.release(); } catch (Exception e) {}
					track = null;
				}
				if (recorder != null) {
					try { recorder.stop(); recorder.release(); } catch (Exception e) {}
					recorder = null;
				}
				if (bRecordStarted) {
					bRecordStarted = false;
					try {
						WebCamUtils.setIgnoreThreadCancelled(true);
						String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/cgi-bin/audio?connect=stop&protocol=http&mode=out&UID=3834&Language=0");
						int CONN_TIMEOUT = 15 * 1000;
						WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, CONN_TIMEOUT);
					} finally {
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());
		
		// If nothing ever succeeded, listeners hear of a failure for both directions; otherwise
		// they hear that both stopped.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
	
}
