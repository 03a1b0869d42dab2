/*
 * Plays a camera's audio on the device at 8000 Hz mono 16-bit. The worker loop opens an HTTP
 * connection to the playback URL and reads boundary-delimited blocks from it. It converts each
 * block from G.711 μ-law to linear PCM and writes the result to a streaming AudioTrack. Each pass
 * of the outer loop closes the socket and track in its finally block, and the loop starts a new
 * pass while a flag is still on, but only if a connection ever opened. Nothing is sent to the
 * camera; with recording on in half duplex, the inner loop only skips.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioAirliveBu3025 extends AudioStub {
	static final String TAG = AudioAirliveBu3025.class.getPackage().getName(); 

	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 16;

	String _strUrlPlayback; 
	String _strUsername;
	String _strPassword;
		
	byte[] _playback_in_buf;
	short[] _playback_out_buf; 
	
	public AudioAirliveBu3025(String strUrlPlayback, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword; 
	}
	
	public void run() {
		// Stays true until a playback connection opens, and decides both whether the outer loop
		// retries and which pair of notifications is sent at the end.
		boolean bInitialPlayFailed = true;
		WebCamUtils.CreateSocketResponse playbackSocket = null;
		InputStream is = null;
		AudioTrack track = null;

		Thread currThread = Thread.currentThread();
		do {
			try {
				//initialize playback stuff
				NativeLib nativeLib = NativeLib.getNativeLib();
				int minSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// The track buffer is at least 8000 bytes, so a reported minimum of 640 still
				// yields 8000.
				track = new AudioTrack(AudioManager.STREAM_MUSIC, // stream type 
						SOURCE_SAMPLE_RATE, //source sample rate
						AudioFormat.CHANNEL_CONFIGURATION_MONO, //mono
						AudioFormat.ENCODING_PCM_16BIT, //encoding
						minSize > 8000 ? minSize : 8000, AudioTrack.MODE_STREAM //mode
						);
				track.play();
				// The decode buffer is sized separately from the track buffer, with a floor of
				// 4096.
				minSize = Math.max(minSize, 4096);
					
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
				
				Integer resultLength;
				Ptr<Integer> ptrResultLength = ThreadLocalVariables.getPtrInteger();
				
				// Interrupting the thread ends the inner loop, and the outer loop condition then
				// stops retrying.
				while (!currThread.isInterrupted()) {
					if (_bIsRecordOn && !_bFullDuplex) {
						//recording to the webcam is not implemented for this camera,
						//so half duplex mode just waits
						continue;
					}

					// The connection opens only after playback is switched on. Clearing
					// bInitialPlayFailed here makes later disconnects lead to reconnects instead
					// of a failure report.
					if (_bIsPlaybackOn && playbackSocket == null) {
						playbackSocket = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null,false);
						is = playbackSocket.getInputStream();
						bInitialPlayFailed = false;
					}

					if (playbackSocket != null) {
						_playback_in_buf = AudioUtils.getNextBoundaryBlock(is, ptrResultLength);
						resultLength = ptrResultLength.get();
						// A block length of zero or less ends the inner loop, so the finally block
						// tears everything down before a possible reconnect.
						if (resultLength > 0) {
							// Without audio focus the block is still read and then dropped, so the
							// stream keeps draining.
							if (_bAudioFocusGained) {
								nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, resultLength, _playback_out_buf);
								// The first 28 decoded samples are skipped. For example, a
								// 328-byte block writes the 300 samples from index 28.
								track.write(_playback_out_buf, 28, resultLength-28);
							}
						} else
							break;
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			} finally {
				// Runs on every pass, so each reconnect starts with a fresh socket and a fresh
				// track.
				CloseUtils.close(is); is = null;
				WebCamUtils.close(playbackSocket); playbackSocket = null;

				if (track != null) {
					try {
						track.stop();
						track.release();
					} catch (Exception ex2) {}
					track = null;
				}
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

		// A session that never connected reports failure for both directions; otherwise both
		// directions report stopped.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
