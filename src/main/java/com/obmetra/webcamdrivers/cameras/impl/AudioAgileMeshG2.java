/*
 * Plays the camera's audio over a raw TCP socket: it logs in with a 21-byte packet, checks a
 * one-byte answer, then opens an 8 kHz 16-bit mono AudioTrack and plays the G.711 mu-law bytes it
 * reads as linear samples. One loop does both the connecting and the playing, and it runs while
 * playback or record is requested and the thread is not interrupted. A refused login, the end of
 * the stream or any exception ends it. The socket and track are then closed, and listeners hear
 * "failed" if playback never started, otherwise "stopped".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.net.Socket;

/**
 * Plays an AgileMesh G2 camera's audio port: the 21-byte login of its video socket (user name in
 * bytes 0-9, password in 10-19, mode 1), one status byte (0 accepted), then 8 kHz G.711 mu-law.
 * Listening only: recording reports failure.
 */
public class AudioAgileMeshG2 extends AudioStub
{
	static final String TAG = AudioAgileMeshG2.class.getPackage().getName();
	static final int BLOCK_SIZE = 512;

	String _strHost;
	int _iPort;
	String _strUsername;
	String _strPassword;

	//-------------------------------------------------
	public AudioAgileMeshG2(String strHost, int iPort, String strUsername, String strPassword)
	{
		_strHost = strHost;
		_iPort = iPort;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	//-------------------------------------------------
	@Override
	public void run()
	{
		// Stays true until the login is accepted and the track plays, and picks the failed or
		// stopped notifications at the end.
		boolean bInitialPlayFailed = true;
		Socket socket = null;
		AudioTrack track = null;
		byte[] in = AudioUtils.getMicrophoneInputBuffer(BLOCK_SIZE);
		short[] out = AudioUtils.getMicrophoneOutputBuffer(BLOCK_SIZE);
		Thread currThread = Thread.currentThread();
		try
		{
			while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted())
			{
				if (_bIsRecordOn)
				{
					// Recording is not supported, so while it is requested the loop only reports
					// failure and never opens the socket.
					notifyRecordFailed();
					continue;
				}
				if (socket == null)
				{
					socket = WebCamUtils.createSocketAndConnect(_strHost, _iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					// The array starts zero-filled, so names shorter than 10 bytes are padded with
					// zeros and longer ones are cut: "admin" fills bytes 0-4 and bytes 5-9 stay 0.
					byte[] login = new byte[21];
					byte[] bufUsername = _strUsername.getBytes();
					byte[] bufPassword = _strPassword.getBytes();
					System.arraycopy(bufUsername, 0, login, 0, Math.min(10, bufUsername.length));
					System.arraycopy(bufPassword, 0, login, 10, Math.min(10, bufPassword.length));
					login[20] = 1;
					socket.getOutputStream().write(login);
					// read() gives -1 on a closed connection, so that also counts as a refused
					// login and ends with failure.
					if (socket.getInputStream().read() != 0)
						break;
					// At least 8000 bytes of buffer, which is half a second of 16-bit mono at 8
					// kHz (16000 bytes a second).
					int iMinSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
							Math.max(iMinSize, 8000), AudioTrack.MODE_STREAM);
					track.play();
					bInitialPlayFailed = false;
				}
				// Reads up to one block per pass; zero or fewer bytes means the camera stopped
				// sending.
				int iRead = ResourceUtils.readIntoBuffer(socket.getInputStream(), in, 0, BLOCK_SIZE);
				if (iRead <= 0)
					break;
				// Without audio focus the bytes are still read and dropped, so the socket keeps
				// draining.
				if (_bAudioFocusGained)
				{
					// Each mu-law byte expands to one 16-bit sample, so iRead bytes give iRead
					// shorts: 512 bytes are 64 ms at 8 kHz.
					NativeLib.getNativeLib().g711_ulaw2linearBlock(in, 0, iRead, out);
					track.write(out, 0, iRead);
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
			CloseUtils.close(track);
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
