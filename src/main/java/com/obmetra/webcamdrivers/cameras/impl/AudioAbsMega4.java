/*
 * Streams G.726-encoded audio from a camera URL and plays it through an AudioTrack on the thread
 * that runs this object. The constructor stores connection details. run connects, picks a read
 * mode from the Content-Type header, initialises the shared native decoder state, then loops
 * reading, decoding and writing samples until interrupted. After a dropped connection it
 * reconnects while playback or recording is still on. It reports failure only when the first
 * connection never got as far as returning headers.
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

//-------------------------------------------------
public class AudioAbsMega4 extends AudioStub
{
	static final String TAG = AudioAbsMega4.class.getPackage().getName();

	/**
	 * Used for getMinBufferSize; the AudioTrack itself is created with the literal 8000.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;

	byte [] _in_buf;
	short [] _out_buf;
	String _strUrl;
	String _strUsername;
	String _strPassword;
	byte [] _endMarker;

	//-------------------------------------------------
	public AudioAbsMega4(String strUrl, String strUsername, String strPassword, byte [] endMarker)
	{
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_endMarker = endMarker;
	}

	//-------------------------------------------------
	@Override
	public void run()
	{
		// Stays true until the first connection returns headers and is never set back. After that,
		// later failures lead to reconnects rather than a failure report.
		boolean bInitialPlayFailed = true;
		WebCamUtils.CreateSocketResponse response = null;
		AudioTrack track = null;

		Thread currThread = Thread.currentThread();
		while (true)
		{
			try
			{
				response = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);

				InputStream is = response.getInputStream();

				String strContentType = WebCamUtils.getHeaderValue(response.getResponseHeadersMap(), "Content-Type");
				// A multipart boundary means audio arrives in delimited blocks, so those are read
				// with the block reader instead of fixed-size raw reads.
				boolean bUsesMjpegBoundary = strContentType.contains("boundary=");

				bInitialPlayFailed = false;

				int minSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// Raises the track buffer to at least 8000 bytes; at 8000 Hz 16-bit mono that is
				// 0.5 s of audio.
				if (minSize < 8000) minSize = 8000;
				track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
				// From here minSize is the input read size: 1600 encoded bytes per read, with the
				// output buffer requested at 3200.
				minSize = 1600;
				track.play();

				_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize*2);
				_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);

				NativeLib nativeLib = NativeLib.getNativeLib();
				// Decoder state lives in a static NativeLib field shared with any other user of
				// it; the previous state is passed in and the returned one is stored back.
				NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 32000, 0, 2);

				while (!currThread.isInterrupted())
				{
					// Read raw data from socket
					int iRead;
					if (bUsesMjpegBoundary)
					{
						iRead = AudioUtils.getNextBoundaryBlockFixedMultipleLength(is, _in_buf, 800);
					}
					else
					{
						iRead = ResourceUtils.readIntoBuffer(is, _in_buf, 0, minSize);
					}

					// When playback is off or audio focus is lost, blocks are still read and
					// dropped, so the stream keeps being consumed and playback resumes on current
					// data.
					if (_bIsPlaybackOn && (iRead > 0) && _bAudioFocusGained)
					{
						// Decodes only the iRead bytes actually received and writes exactly the
						// number of samples the decoder returns.
						int iSamples = nativeLib.g726_decode(NativeLib._g726DecoderState, _out_buf, _in_buf, 0, iRead);
						track.write(_out_buf, 0, iSamples);
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception", e);
			}
			finally
			{
				// Runs after every connection attempt. Errors from stop and release are swallowed
				// so the loop can still reconnect. Nulling track keeps a later pass from stopping
				// or releasing the same instance twice.
				WebCamUtils.close(response);
				response = null;
				if (track != null)
				{
					try
					{
						track.stop();
						track.release();
					}
					catch (Exception e2) {}
				}
				track = null;
			}

			// Exit checks come after cleanup. A first-attempt failure ends the thread, as do an
			// interrupt or both playback and recording being off; otherwise the outer loop
			// reconnects immediately.
			if (bInitialPlayFailed)
			{
				// Initial play failed
				break;
			}
			if (!_bIsPlaybackOn && !_bIsRecordOn)
			{
				break;
			}
			if (currThread.isInterrupted())
			{
				break;
			}
		}

		// Listeners are told of a failure only for a first-attempt failure, and of a normal stop
		// otherwise, for both playback and recording.
		if (bInitialPlayFailed)
		{
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else
		{
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

}
