/*
 * Plays audio from a camera over a raw socket. run opens the connection, starts an 8000 Hz mono
 * 16-bit AudioTrack and initializes the shared VOX decoder state. It then repeatedly sends the
 * stored request and auth bytes and reads one block back. Byte 2 of each block selects raw PCM or
 * VOX ADPCM, and the payload after a 16-byte header is written directly or decoded first. Failures
 * close the socket and track, and the outer loop reconnects while playback or record stays on,
 * unless the very first connect failed.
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
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

public class AudioTrendNet301Series extends AudioStub
{
    static final String TAG = AudioTrendNet301Series.class.getPackage()
            .getName();
    public static int SOURCE_SAMPLE_RATE = 8000;

    String _strUrl;
    String _strUsername;
    String _strPassword;
    /**
     * Request line and caller-supplied bytes, sent in that order before every block read.
     */
    byte[] _bytesGet;
    byte[] _bytesAuth;

    /**
     * Latest block read from the socket, and the decoded samples reused and grown across blocks.
     */
    byte[] _in_buf;
    short[] _out_buf;

    public AudioTrendNet301Series(String strUrl, String strUsername,
            String strPassword, byte[] bytesAuth)
    {
        _strUrl = strUrl;
        _strUsername = strUsername;
        _strPassword = strPassword;
        _bytesGet = "GET /goform/audio2 HTTP/1.0\r\n".getBytes();
        _bytesAuth = bytesAuth;
    }

    public void run()
    {
        Socket socket = null;
        boolean bInitialPlayFailed = true;
        AudioTrack audioTrack = null;
        Thread currThread = Thread.currentThread();
        do
        {
            try
            {
                socket = WebCamUtils.createSocketManual(_strUrl, _strUsername,
                        _strPassword, (List) null, WebCamUtils.READ_TIMEOUT,
                        (String) null);
                InputStream input = socket.getInputStream();
                OutputStream output = socket.getOutputStream();
                // Set as soon as the socket opens, before the track exists, so a later failure
                // creating the track still leads to a retry rather than a failure notice.
                bInitialPlayFailed = false;

                int bufSize = AudioTrack
                        .getMinBufferSize(SOURCE_SAMPLE_RATE,
                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                AudioFormat.ENCODING_PCM_16BIT);

                if (bufSize <= 8000)
                {
                    bufSize = 8000;
                }

                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        SOURCE_SAMPLE_RATE,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufSize,
                        AudioTrack.MODE_STREAM);

                audioTrack.play();
                // Starts with room for 10000 samples and is grown below for larger blocks.
                _out_buf = AudioUtils.getMicrophoneOutputBuffer(10000);
                NativeLib nativeLib = NativeLib.getNativeLib();
                // The decoder state is a static field on NativeLib and is reinitialized at each
                // connect, so decoding restarts with the new stream.
                NativeLib._voxDecoderState = nativeLib
                        .vox_init(NativeLib._voxDecoderState);

                while (!currThread.isInterrupted())
                {
                    output.write(_bytesGet);
                    output.write(_bytesAuth);
                    Ptr<Integer> pOffset = ThreadLocalVariables
                            .getPtrInteger();
                    // pOffset receives the number of valid bytes in _in_buf; the payload starts
                    // after a 16-byte header.
                    _in_buf = AudioUtils.getNextBoundaryBlock(input, pOffset);
                    // Blocks are read even while playback is off, so the exchange keeps going and
                    // only the writes are skipped.
                    if (_bIsPlaybackOn)
                    {
                        if (_in_buf[2] == 0) //PCM
                        {
                            if (_bAudioFocusGained)
                            {
                                audioTrack
                                        .write(_in_buf, 16, pOffset.get() - 16);
                            }
                        }
                        else if (_in_buf[2] == 1) //ADPCM VOX
                        {
                            if (_bAudioFocusGained)
                            {
                                int numBytes = pOffset.get() - 16;
                                // Decodes only when there is a payload and the reported size fits
                                // inside the buffer.
                                if (numBytes > 0
                                        && pOffset.get() <= _in_buf.length)
                                {
                                    // Sized at two shorts per input byte, since each VOX ADPCM
                                    // byte holds two 4-bit samples. Example: pOffset 516 gives 500
                                    // bytes and a 1000-short buffer, 125 ms at 8000 Hz.
                                    if (_out_buf.length < numBytes * 2)
                                    {
                                        _out_buf = new short[numBytes * 2];
                                    }
                                    int numSamples = nativeLib.vox_adpcm2linearOrig(
                                            NativeLib._voxDecoderState, _in_buf, 16,
                                            numBytes, _out_buf);
                                    // Writes only the sample count the decoder returns, not the
                                    // buffer length.
                                    audioTrack.write(_out_buf, 0, numSamples);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "exception", e);
            }
            finally
            {
                if (socket != null)
                {
                    CloseUtils.close(socket);
                }
                socket = null;

                if (audioTrack != null)
                {
                    try
                    {
                        audioTrack.stop();
                        audioTrack.release();
                    }
                    catch (Exception e)
                    {

                    }
                    audioTrack = null;
                }
            }
        }
        while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn)
                && !currThread.isInterrupted());

        // Failure is reported only when the first connection never opened; any later end reports
        // stopped.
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
