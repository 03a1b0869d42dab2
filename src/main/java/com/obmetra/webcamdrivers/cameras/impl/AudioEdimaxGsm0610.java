/*
 * Streams two-way GSM 06.10 audio with a camera over HTTP. run() pulls encoded audio from the
 * playback URL, decodes it with NativeLib and writes 16-bit PCM to an AudioTrack. RecordPart reads
 * 8 kHz microphone samples, encodes them and writes them over a raw socket to the record URL. Both
 * paths use the static coder states held in NativeLib and the on/off, duplex and focus flags from
 * AudioStub. Unless full duplex is set, recording closes the playback connection and listening
 * closes the record socket. Any exception or failed read tears down both sides, and the outer loop
 * reconnects while a flag stays on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioEdimaxGsm0610 extends AudioStub {

	static final String TAG = AudioEdimaxGsm0610.class.getPackage().getName();

	/**
	 * Owns the microphone side. The first recordSocketPlay call creates the recorder and
	 * connection, and each later call sends one encoded packet. recordSocketStop drops only the
	 * connection, while recordAudioDispose releases the recorder.
	 */
	public static class RecordPart implements RecordOnlyDelegate {
		/**
		 * At 8000 Hz this is 20 ms of audio per packet.
		 */
		static final int PACKET_SAMPLE_SIZE = 160; // Each packet will have 160 audio samples

		AudioStub _parent;
		String _strUrlRecord, _strUsername, _strPassword;
		/**
		 * Set through setTryDigestAuth; it makes recordSocketPlay read the status line after the
		 * request and retry with a Digest header on a 401.
		 */
		boolean _bTryDigestAuth;

		Socket _recordSocket = null;								// Socket for sending microphone audio to the webcam
		OutputStream _recordOutputStream = null;						// Output stream of above socket
		AudioRecord _record = null; 								// Created when recording starts
		int _recMinSize;											// Minimum buffer size for the audio recorder
		short[] _record_in_buf; 									// Buffer to hold the microphone input
		byte[] _record_out_buf;									// Buffer to hold the encoded sound bytes sent to the webcam
		NativeLib _recordNativeLib;									// NativeLib instance for native methods to convert sound formats

		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword) {
			_parent = parent;
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_bTryDigestAuth = false;
		}

		void setTryDigestAuth() {
			_bTryDigestAuth = true;
		}

		@Override
		public void recordAudioInitialize(AudioStub parent) {
		}

		@Override
		public boolean recordSocketPlay() throws Exception {

			if (_recordNativeLib == null)
				_recordNativeLib = NativeLib.getNativeLib();

			// Setup runs only while no socket is open; after recordSocketStop the recorder
			// survives, so only the connection and encoder state carry over to a reconnect.
			if (_recordSocket == null) {
				if (_record == null) {
					_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// Guarantees room for one full packet; a negative error code from
					// getMinBufferSize also ends up as 160 here.
					_recMinSize = Math.max(PACKET_SAMPLE_SIZE, _recMinSize);
					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);

					// Create new audio recorder using Microphone as source
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);

					// A recorder that failed to initialize is released and false is returned,
					// which makes run() leave its loop and reset.
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}

					_record.startRecording();

					// The encoder state lives in a static NativeLib field and is reinitialized
					// once per new recorder.
					NativeLib._gsm0610EncoderState = _recordNativeLib.gsm0610_init(NativeLib._gsm0610EncoderState, 2);
				}

				URL url = new URL(_strUrlRecord);
				boolean bSsl = url.getProtocol().startsWith("https");
				String strIp = url.getHost();
				int iPort = url.getPort();
				if (iPort < 0) {
					if (bSsl) {
						iPort = 443;
					} else {
						iPort = 80;
					}
				}
				// Keeps the query string, e.g. path /audio and query ch=1 give /audio?ch=1.
				String strPath = url.getPath() + ((url.getQuery() != null) ? ("?" + url.getQuery()) : "");
				_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
				_recordOutputStream = _recordSocket.getOutputStream();

				StringBuilder requestBuilder = new StringBuilder();
				requestBuilder.append("GET " + strPath + " HTTP/1.1\r\n");
				requestBuilder.append("Connection: Keep-Alive\r\n");
				requestBuilder.append("Cache-Control: no-cache\r\n");

				String strDigestHeaderValue;
				{
					// A Digest header cached for this URL, user, password and GET is preferred;
					// otherwise Basic is sent only when an encoding is returned for the
					// credentials.
					strDigestHeaderValue = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "GET"));
					if (strDigestHeaderValue != null) {
						requestBuilder.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
					} else {
						String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
						if (encoding != null) {
							requestBuilder.append("Authorization: Basic ").append(encoding).append("\r\n");
						}
					}
				}
				// The blank line ends the headers; the request has no body and the same stream
				// then carries the encoded audio.
				requestBuilder.append("\r\n");

				_recordOutputStream.write(requestBuilder.toString().getBytes());

				// Only a 401 triggers the retry; any other status proceeds straight to sending
				// audio on this socket.
				if (_bTryDigestAuth) {
					InputStream is = _recordSocket.getInputStream();
					int statusCode = WebCamUtils.readStatusCode(is);
					if (statusCode == 401) {
						String strResponseHeaders = WebCamUtils.readResponseHeaders(is);
						// The rejected connection is closed before either giving up or
						// reconnecting.
						CloseUtils.close(_recordSocket);
						if (!StringUtils.contains(strResponseHeaders, "Digest realm"))
							return false;
						// The challenge headers are stored in the digest cache and the computed
						// value replaces the Authorization value in the already built request,
						// which is resent on a fresh socket.
						strDigestHeaderValue = DigestAuthUtils.getDigestCache(DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecord, _strUsername, _strPassword, "GET", strResponseHeaders));
						String search = StringUtils.getValueBetween(requestBuilder.toString(), "Authorization: ", "\r\n");
						String replace = "Digest " + strDigestHeaderValue;
						String strBuf = requestBuilder.toString().replace(search, replace);
						_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
						_recordOutputStream = _recordSocket.getOutputStream();
						_recordOutputStream.write(strBuf.getBytes());
					}
				}
			}

			// Reads up to one packet of samples per call, so each loop pass in run() sends at most
			// one frame.
			int iSamples = audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SAMPLE_SIZE);
			if (iSamples > 0) {
				// Only the byte count returned by the encoder is written; a read of zero or fewer
				// samples sends nothing but still returns true so the loop continues.
				int iBytes = _recordNativeLib.gsm0610_encode(NativeLib._gsm0610EncoderState, _record_out_buf, _record_in_buf, 0, iSamples);
				_recordOutputStream.write(_record_out_buf, 0, iBytes);
			}

			return true;
		}

		@Override
		public void recordSocketStop() {
			// Both are closed when either is set, and clearing them lets the next recordSocketPlay
			// reconnect.
			if (_recordOutputStream != null || _recordSocket != null) {
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;

				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}

		@Override
		public void recordAudioDispose() {
			// Errors from stop or release are ignored; the reference is always cleared so a later
			// call recreates the recorder.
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

	/**
	 * Sample rate of the playback AudioTrack; it is public, static and not final.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;

	String _strUrlPlayback, _strUrlRecord;
	String _strUsername, _strPassword;
	short[] _playback_out_buf; 										// Buffer to hold the converted audio samples to play over speaker
	byte[] _playback_in_buf;  										// Buffer to read sound bytes sent over HTTP
	RecordPart _recordPart;											// Underlying object for managing record functionality 

	public AudioEdimaxGsm0610(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;

		_recordPart = new RecordPart(this, strUrlRecord, strUsername, strPassword);
	}

	@Override
	public void run() {

		WebCamUtils.CreateSocketResponse playbackSocket = null; 		// Connection that audio is pulled from the webcam with
		InputStream is = null; 										// Input stream of above connection
		AudioTrack track = null; 									// Instance of audio track writer
		int minSize = 0; 											// Number of bytes to read per chunk
		// Stays true until a playback connection answers 200 or a record packet is sent; it
		// decides whether the outer loop retries and which callbacks fire at the end.
		boolean bInitialPlayFailed = true;

		if (_recordPart != null) {
			_recordPart.recordAudioInitialize(this);
		}

		Thread currThread = Thread.currentThread();
		do {
			try {
				NativeLib nativeLib = NativeLib.getNativeLib();
				for (;;) {

					if (currThread.isInterrupted())
						break;

					// Playback runs whenever recording is off, and alongside recording in full
					// duplex.
					if (!_bIsRecordOn || _bFullDuplex) {

						if (!_bFullDuplex) {
							_recordPart.recordSocketStop();
						}

						if (_bIsPlaybackOn && playbackSocket == null) {

							if (track == null) {
								minSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
								track = new AudioTrack(AudioManager.STREAM_MUSIC, // Stream type
										SOURCE_SAMPLE_RATE, // Sample rate, e.g. 44100 or 8000
										AudioFormat.CHANNEL_CONFIGURATION_MONO, // Mono or stereo
										AudioFormat.ENCODING_PCM_16BIT, // Sample encoding
										Math.max(minSize, 8000), // Buffer size, in bytes
										AudioTrack.MODE_STREAM);
								track.play();

								// Example: with 1024 bytes, units = (1024 + 159) / 160 = 7, so the
								// output holds 1120 samples and each read takes up to 7 * 33 = 231
								// encoded bytes.
								minSize = Math.max(minSize, 1024);

								// Each GSM 06.10 frame decodes 33 bytes into 160 samples
								int units = (minSize + 159) / 160;
								_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(units * 160);

								minSize = units * 33;
								_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);

								NativeLib._gsm0610DecoderState = nativeLib.gsm0610_init(NativeLib._gsm0610DecoderState, 2);

							}

							playbackSocket = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
							// A non-200 status leaves the inner loop; if nothing had succeeded
							// yet, bInitialPlayFailed stays true and the outer loop stops too.
							if (playbackSocket.getStatusCode() != 200)
								break;
							is = playbackSocket.getInputStream();
							bInitialPlayFailed = false;
						}

						if (playbackSocket != null) {
							// A negative length means the stream ended, which breaks out so the
							// finally block resets and the outer loop may reconnect.
							int in_len = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, minSize);
							if (in_len < 0)
								break;

							// Without audio focus the bytes are still read and dropped, so the
							// camera stream keeps draining.
							if (_bAudioFocusGained) {
								int iSamples = nativeLib.gsm0610_decode(NativeLib._gsm0610DecoderState, _playback_out_buf, _playback_in_buf, 0, in_len);
								track.write(_playback_out_buf, 0, iSamples);
							}
						}

					}

					if (!_bIsRecordOn)
						continue;

					// In half duplex the playback connection is closed before the microphone is
					// used.
					if (!_bFullDuplex && playbackSocket != null) {
						CloseUtils.close(is);
						is = null;
						WebCamUtils.close(playbackSocket);
						playbackSocket = null;
					}

					if (_recordPart.recordSocketPlay()) {
						if (bInitialPlayFailed) {
							bInitialPlayFailed = false;
						}

						continue;
					}

					// recordSocketPlay returning false ends this pass and triggers the full reset.
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				// Something is not working, reset
				CloseUtils.close(is);
				is = null;
				WebCamUtils.close(playbackSocket);
				playbackSocket = null;

				if (track != null) {
					try {
						track.stop();
						track.release();
					} catch (Exception e) {
					}

					track = null;
				}

				try {
					// Cleanup runs with the ignore flag set, and the flag is cleared in a finally
					// even if closing or disposing throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					_recordPart.recordSocketStop();
					_recordPart.recordAudioDispose();
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

		// If no connection ever succeeded both failure callbacks fire; otherwise both stop
		// callbacks fire.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			// Signal that playback and recording have stopped.
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

}
