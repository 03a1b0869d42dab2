/*
 * Plays the camera's audio from a multipart HTTP stream at the audio CGI under the root URL. Each
 * part is read whole, and byte 2 of its 16-byte header chooses the format: raw 16-bit PCM goes
 * straight to the track, while VOX ADPCM is decoded to shorts first. Once any part has arrived, an
 * outer loop reconnects after a dropped or failed connection. The track is made once and kept
 * across reconnects, and the ADPCM decoder is reset on each connection. Listening only: a record
 * request only reports failure.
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
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

/**
 * Plays the audio of the TV-IP410/422 family and the cameras sharing its CGI: a multipart stream
 * from /cgi/audio/audio.cgi whose parts start with the 16-byte header of AudioTrendNet301Series's
 * blocks (byte 2: 0 PCM, 1 VOX ADPCM), 8 kHz mono. Listening only: recording reports failure.
 */
public class AudioTrendNet422Series extends AudioStub
{
	static final String TAG = AudioTrendNet422Series.class.getPackage().getName();
	static final String URL_PATH_AUDIO = "/cgi/audio/audio.cgi";
	static final int HEADER_SIZE = 16;

	String _strUrlRoot;
	String _strUsername;
	String _strPassword;

	//-------------------------------------------------
	public AudioTrendNet422Series(String strUrlRoot, String strUsername, String strPassword)
	{
		_strUrlRoot = strUrlRoot;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	//-------------------------------------------------
	@Override
	public void run()
	{
		boolean bInitialPlayFailed = true;
		WebCamUtils.CreateSocketResponse response = null;
		AudioTrack track = null;
		// Starts with room for 4096 samples and is replaced by a larger array when a part needs
		// more.
		short[] out = AudioUtils.getMicrophoneOutputBuffer(4096);
		Ptr<Integer> pLength = new Ptr<Integer>();
		NativeLib nativeLib = NativeLib.getNativeLib();
		Thread currThread = Thread.currentThread();
		// The reconnect loop; it repeats only after at least one part has arrived, so a first
		// connection that fails ends the run at once.
		do
		{
			try
			{
				while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted())
				{
					if (_bIsRecordOn)
					{
						notifyRecordFailed();
						continue;
					}
					if (response == null)
					{
						response = WebCamUtils.createSocketResponse(_strUrlRoot + URL_PATH_AUDIO, _strUsername, _strPassword, null,
								WebCamUtils.READ_TIMEOUT, null, false);
						// A non-200 status breaks out, and finally closes the response before the
						// outer loop decides whether to retry.
						if (response.getStatusCode() != 200)
							break;
						// The track is built on the first connection only and reused by later
						// ones.
						if (track == null)
						{
							int iMinSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
									Math.max(iMinSize, 8000), AudioTrack.MODE_STREAM);
							track.play();
						}
						// the ADPCM state starts again with each connection
						NativeLib._voxDecoderState = nativeLib.vox_init(NativeLib._voxDecoderState);
					}
					byte[] block = AudioUtils.getNextBoundaryBlock(response.getInputStream(), pLength);
					if (block == null)
						break;
					// Set on any received part, even one too short to play or dropped for lack of
					// focus.
					bInitialPlayFailed = false;
					// The sample bytes follow the header: a part of 336 bytes carries 320.
					int iBytes = pLength.get() - HEADER_SIZE;
					if (iBytes <= 0 || !_bAudioFocusGained)
						continue;
					// Byte 2 is 0 for PCM; iBytes & ~1 drops a trailing odd byte so only whole
					// 16-bit samples are written, turning 321 into 320.
					if (block[2] == 0)
						track.write(block, HEADER_SIZE, iBytes & ~1);
					else if (block[2] == 1)
					{
						// two 4-bit samples a byte
						if (out.length < iBytes * 2)
							out = new short[iBytes * 2];
						// The decoder returns how many samples it produced, and only that many are
						// written.
						int iSamples = nativeLib.vox_adpcm2linearOrig(NativeLib._voxDecoderState, block, HEADER_SIZE, iBytes, out);
						if (iSamples > 0)
							track.write(out, 0, iSamples);
					}
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception", ex);
			}
			finally
			{
				// Clearing the response makes the next pass of the outer loop open a fresh
				// connection.
				WebCamUtils.close(response);
				response = null;
			}
		}
		while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

		// The track is closed only after the reconnect loop has finished.
		CloseUtils.close(track);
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
