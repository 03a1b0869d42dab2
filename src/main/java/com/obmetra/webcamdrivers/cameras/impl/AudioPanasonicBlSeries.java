/*
 * Plays a camera's audio one way: run opens one HTTP stream, reads G.726 data at 4 bits per
 * sample, decodes it natively to 16-bit PCM at 8000 Hz and writes it to an AudioTrack until the
 * thread is interrupted or an error occurs. Playback is muted while recording is requested and
 * full duplex is off, and each loop pass while recording is requested reports record failure. A
 * broken session is reopened only if one had started before.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioPanasonicBlSeries extends AudioStub {
	static final String TAG = AudioPanasonicBlSeries.class.getPackage().getName();

	String _strUrl, _strUsername, _strPassword;
	public static int SOURCE_SAMPLE_RATE = 8000;
	/**
	 * At 4 bits per code, one input byte gives two samples, and the decoder bit rate is 8000 * 4 =
	 * 32000.
	 */
	public static int SOURCE_DEC_BITS = 4;

	public AudioPanasonicBlSeries(String strUrl, String strUsername, String strPassword) {
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	byte[] _playback_in_buf;
	short[] _playback_out_buf;

	@Override
	public void run() {
		WebCamUtils.CreateSocketResponse conn = null;
		AudioTrack at = null;
		boolean bInitialPlayFailed = true;

		Thread currThread = Thread.currentThread();
		do {
			try {
				conn = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
				InputStream is = conn.getInputStream();
				conn.getOutputStream();

				int iBufferSize = 8000;
				// The track buffer is the larger of the platform minimum and 8000 bytes.
				int iPlaybackBufSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				at = new AudioTrack(
						AudioManager.STREAM_MUSIC
						, SOURCE_SAMPLE_RATE
						, AudioFormat.CHANNEL_CONFIGURATION_MONO
						, AudioFormat.ENCODING_PCM_16BIT
						, iPlaybackBufSize >= iBufferSize ? iPlaybackBufSize : iBufferSize
						, AudioTrack.MODE_STREAM
						);
				int iSuggestedPlaybackSize = iPlaybackBufSize;
				at.play();

				// decompressed buf size output is in bytes; however size it to shorts
				iSuggestedPlaybackSize = Math.max(iSuggestedPlaybackSize, 1024);
				int iSamplesPerByte = (8 /*bits*/ / SOURCE_DEC_BITS);
				// be nice with the samples
				iSuggestedPlaybackSize = (iSuggestedPlaybackSize+iSamplesPerByte-1)/iSamplesPerByte;
				iSuggestedPlaybackSize *= iSamplesPerByte; // will reconvert to bytes later
				// create output buf as shorts
				// lenOutBuf = lenBuf * 8 / SOURCE_DEC_BITS
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iSuggestedPlaybackSize);
				iSuggestedPlaybackSize /= iSamplesPerByte;
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iSuggestedPlaybackSize);

				NativeLib nativeLib = NativeLib.getNativeLib();
				// The decoder state lives in a static NativeLib field and is re-initialized at the
				// start of every session.
				NativeLib._g726DecoderState = nativeLib.g726_init(
						NativeLib._g726DecoderState
						, SOURCE_SAMPLE_RATE*SOURCE_DEC_BITS /* bit rate */
						, 0
						, 2
						);

				bInitialPlayFailed = false;

				// Leaves only on interrupt or exception; an exception goes to finally, and the
				// outer loop reconnects if a session had started.
				while (!currThread.isInterrupted()) {
					int lenInBuf = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iSuggestedPlaybackSize);
					if (lenInBuf > 0) {
						// Half duplex recording mutes playback, but the input is still read so the
						// stream keeps draining.
						if (_bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex)) {
							if (_bAudioFocusGained) {
								int iOutNumSamples;
								iOutNumSamples = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, lenInBuf);
								at.write(_playback_out_buf, 0, iOutNumSamples);
							}
						}
					}
					if (_bIsRecordOn) {
						// while this camera records, it isn't full duplex
						notifyRecordFailed();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				WebCamUtils.close(conn);
				conn = null;
				if (at != null) {
					try {
						at.stop();
						at.release();
					} catch (Exception e) {
						;
					}
					at = null;
				}
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());
		// Failure is reported only when no session ever got past setup.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

}
