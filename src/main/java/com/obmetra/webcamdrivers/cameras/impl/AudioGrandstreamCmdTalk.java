/*
 * Sends the phone's microphone to the camera as G.726 audio over one TCP connection. The
 * microphone is opened at 8 kHz 16-bit mono, the login bytes are sent, and a 27-byte reply
 * beginning with 'C' is checked before the encoder is initialised. After that, each full block of
 * 160 samples is encoded and written behind the prefix with a millisecond stamp. The encoder state
 * is held in the static NativeLib._g726EncoderState and is set up again on each connection.
 * Playback requests only report failure. At the end the socket and recorder are closed and the
 * listeners are told "failed" or "stopped".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.net.Socket;

/**
 * Talks to a Grandstream camera over its data port as CameraGrandstreamVideoServer's record part
 * does: the "CMD:TALK" login, then 20 ms blocks of G.726 at 32 kbit/s, each behind the 12-byte
 * prefix carrying a millisecond stamp. Talking only: listening reports failure.
 */
public class AudioGrandstreamCmdTalk extends AudioStub
{
	static final String TAG = AudioGrandstreamCmdTalk.class.getPackage().getName();
	/**
	 * 160 samples at 8000 Hz is 20 ms of sound per packet.
	 */
	static final int BLOCK_SAMPLES = 160;

	String _strUrlData;

	//-------------------------------------------------
	public AudioGrandstreamCmdTalk(String strUrlData)
	{
		_strUrlData = strUrlData;
	}

	//-------------------------------------------------
	@Override
	public void run()
	{
		boolean bInitialPlayFailed = true;
		Socket socket = null;
		AudioRecord record = null;
		NativeLib nativeLib = NativeLib.getNativeLib();
		short[] in = AudioUtils.getRecordInputBuffer(BLOCK_SAMPLES);
		byte[] encoded = AudioUtils.getRecordOutputBuffer(BLOCK_SAMPLES);
		// Room for the prefix plus 160 bytes; at 32 kbit/s a 20 ms block encodes to 32000 × 0.02 /
		// 8 = 80 bytes, so it fits.
		byte[] packet = AudioUtils.getRecordOutputBuffer(CameraGrandstreamVideoServer.AUDIO_PREFIX.length + BLOCK_SAMPLES);
		Thread currThread = Thread.currentThread();
		try
		{
			while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted())
			{
				// A playback request wins: while it is set, the loop only reports playback failure
				// and sends no microphone data.
				if (_bIsPlaybackOn)
				{
					notifyPlaybackFailed();
					continue;
				}
				if (socket == null)
				{
					int iMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// The buffer holds at least one block of 160 samples (320 bytes).
					record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
							Math.max(iMinSize, BLOCK_SAMPLES * 2));
					record.startRecording();
					// If the recorder did not initialise, nothing has been sent yet and the run
					// ends as failed.
					if (record.getState() != AudioRecord.STATE_INITIALIZED)
						break;
					socket = WebCamUtils.createSocketAndConnect(_strUrlData, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					socket.getOutputStream().write(CameraGrandstreamVideoServer.AUDIO_LOGIN);
					// the camera answers a 27-byte line starting with 'C'
					byte[] reply = new byte[27];
					if (ResourceUtils.readIntoBuffer(socket.getInputStream(), reply, 0, 27) < 27 || reply[0] != 'C')
						break;
					// Resetting the encoder for each new connection means each session starts from
					// a fresh codec state.
					NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, 32000, 0, 2);
					bInitialPlayFailed = false;
				}
				// a short read (recording stopped) sends nothing
				if (AudioStub.audioRecordReadShort(record, this, in, BLOCK_SAMPLES) == BLOCK_SAMPLES)
				{
					int iBytes = nativeLib.g726_encode(NativeLib._g726EncoderState, encoded, in, 0, BLOCK_SAMPLES);
					int iPrefix = CameraGrandstreamVideoServer.AUDIO_PREFIX.length;
					System.arraycopy(CameraGrandstreamVideoServer.AUDIO_PREFIX, 0, packet, 0, iPrefix);
					// The cast keeps only the low 32 bits of the clock, so the stamp wraps; it
					// overwrites bytes 4-7 of the prefix just copied.
					ByteUtils.writeIntTo4BytesLittleEndian((int) System.currentTimeMillis(), packet, 4);
					System.arraycopy(encoded, 0, packet, iPrefix, iBytes);
					// Only the prefix and the iBytes actually produced by the encoder are sent.
					socket.getOutputStream().write(packet, 0, iPrefix + iBytes);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "exception", ex);
		}
		finally
		{
			CloseUtils.close(socket);
			CloseUtils.close(record);
		}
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
