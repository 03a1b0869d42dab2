/*
 * Plays a camera's audio stream that arrives as a multipart HTTP response. run connects to the
 * playback URL, reads the boundary marker from the response headers, then pulls one boundary block
 * at a time. The first block's part header picks the format (44.1 kHz PCM, or 8 kHz G.711 a-law or
 * u-law) and an AudioTrack is sized to match. Every block then loses its first 36 bytes and is
 * written either raw or after native G.711 decoding. Any failure tears down the connection and the
 * track, and the outer loop reconnects only if a track had been started at least once.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AudioToshibaIkWp41A extends AudioStub
{
    static final String TAG = AudioToshibaIkWp41A.class.getPackage().getName();

    String _strUrlPlayback;
    String _strUrlRecord;
    String _strUsername;
    String _strPassword;

    /**
     * Boundary marker taken from the headers of the current playback response; it is replaced on
     * each reconnect and used to split the stream into blocks.
     */
    byte[] _endMarker;

    public AudioToshibaIkWp41A(String strUrlPlayback, String strUsername,
            String strPassword)
    {
        _strUrlPlayback = strUrlPlayback;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }

    /**
     * Internal format codes chosen from the first block's part header; MIME_TYPE_UNKNOWN reaches
     * the default branch, which logs and leaves the read loop.
     */
    static final int MIME_TYPE_PCM = 1;
    static final int MIME_TYPE_G711a = 2;
    static final int MIME_TYPE_G711u = 3;
    static final int MIME_TYPE_UNKNOWN = 0;
    /**
     * Decoded 16-bit samples for G.711 playback, one short per encoded byte; it is grown on demand
     * when a block is larger than the buffer.
     */
    short[] _playback_out_buf;

    /**
     * Runs until the thread is interrupted or neither playback nor recording is on, then sends one
     * pair of notifications: failed if no track was ever started, stopped otherwise.
     */
    public void run()
    {
        WebCamUtils.CreateSocketResponse cpPlayback = null;
        AudioTrack audioTrack = null;
        // Stays true until an AudioTrack has started; once false it is never set back, so later
        // reconnect failures keep retrying instead of reporting failure.
        boolean bInitialPlayFailed = true;
        Ptr<String> pBlockHeader = new Ptr<String>();
        Thread currThread = Thread.currentThread();
        do
        {
            try
            {
                NativeLib nativeLib = NativeLib.getNativeLib();
                // Declared inside the attempt, so each reconnect detects the format again from its
                // first block.
                int mime = MIME_TYPE_UNKNOWN;
                ThreadLocalVariables.getPtrInteger();
                readLoop:
                while (!currThread.isInterrupted())
                {
                    // playback waits while recording on a half-duplex camera
                    if (_bIsRecordOn && !_bFullDuplex)
                    {
                        // Loops back without reading or sleeping, leaving blocks unread on the
                        // connection until recording stops or the thread is interrupted.
                        continue;
                    }

                    boolean bValidBoundaryBlock = false;
                    if (_bIsPlaybackOn && cpPlayback == null)
                    {
                        cpPlayback = WebCamUtils.createSocketResponse(
                                _strUrlPlayback, _strUsername, _strPassword,
                                null, WebCamUtils.READ_TIMEOUT, null, false);
                        _endMarker = CameraUtils
                                .getEndMarkerFromHeaders(
                                        cpPlayback.getResponseHeadersMap(), null);
                        // Without a boundary marker the stream can't be split, so the attempt
                        // ends; if no track had started yet, the outer loop stops and failure is
                        // reported.
                        if (_endMarker == null)
                        {
                            break;
                        }
                    }

                    if (cpPlayback != null)
                    {
                        InputStream inPlayback = cpPlayback.getInputStream();
                        ByteArrayOutputStream baBlock = MjpegUtils
                                .getNextBoundaryBlock(inPlayback, _endMarker,
                                        4096, pBlockHeader);
                        // Both the block and its part header must be present; end of stream or a
                        // malformed part ends this attempt.
                        if (baBlock != null && pBlockHeader.get() != null)
                        {
                            bValidBoundaryBlock = true;
                        }

                        if (!bValidBoundaryBlock)
                        {
                            break;
                        }

                        byte[] block = baBlock.toByteArray();
                        // Format detection and track creation run only on a connection's first
                        // block, since finally resets audioTrack to null.
                        if (audioTrack == null)
                        {
                            String header = pBlockHeader.get();
                            if (header.contains("audio/44.1k PCM"))
                            {
                                mime = MIME_TYPE_PCM;
                            }
                            else if (header.contains("audio/8k G.711 PCM a-law"))
                            {
                                mime = MIME_TYPE_G711a;
                            }
                            else if (header.contains("audio/8k G.711 PCM u-law"))
                            {
                                mime = MIME_TYPE_G711u;
                            }

                            switch (mime)
                            {
                                case MIME_TYPE_PCM:
                                    int bufSize = AudioTrack.getMinBufferSize(
                                            44100,
                                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT);

                                    // Sets a floor of 8000 bytes, which at 16-bit mono 44100 Hz is
                                    // 4000 samples, about 90 milliseconds.
                                    if (bufSize <= 8000)
                                    {
                                        bufSize = 8000;
                                    }

                                    audioTrack = new AudioTrack(
                                            AudioManager.STREAM_MUSIC,
                                            44100,
                                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT,
                                            bufSize, AudioTrack.MODE_STREAM);
                                    audioTrack.play();
                                    bInitialPlayFailed = false;
                                    break;

                                case MIME_TYPE_G711a:
                                case MIME_TYPE_G711u:
                                    // Same 8000-byte floor; at 8000 Hz 16-bit mono that is 4000
                                    // samples, half a second.
                                    int bufSize0 = AudioTrack.getMinBufferSize(
                                            8000,
                                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT);
                                    if (bufSize0 <= 8000)
                                    {
                                        bufSize0 = 8000;
                                    }

                                    audioTrack = new AudioTrack(
                                            AudioManager.STREAM_MUSIC,
                                            8000,
                                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT,
                                            bufSize0, AudioTrack.MODE_STREAM);
                                    audioTrack.play();
                                    // Sized from the first block with its prefix included, so it
                                    // already fits that block's decoded samples; larger later
                                    // blocks grow it below.
                                    _playback_out_buf = AudioUtils
                                            .getMicrophoneOutputBuffer(block.length);
                                    bInitialPlayFailed = false;
                                    break;

                                // An unrecognized header leaves the read loop with no track
                                // started, so on a first attempt failure is reported.
                                default:
                                    Log.e(TAG, "audio format not supported yet: "
                                            + header);
                                    break readLoop;
                            }
                        }

                        // Drops the 36-byte prefix by shifting the payload to the front of the
                        // same array. A block shorter than 36 bytes gives a negative length,
                        // arraycopy throws, and the catch ends the attempt. Example: an 836-byte
                        // G.711 block leaves 800 bytes, which decode to 800 samples, 100 ms at
                        // 8000 Hz.
                        int arrayLen = block.length - 36;
                        System.arraycopy(block, 36, block, 0, arrayLen);
                        switch (mime)
                        {
                            case MIME_TYPE_PCM:
                                // Without audio focus the block is still consumed but not written,
                                // so the stream stays in step and later writes carry current data.
                                if (_bAudioFocusGained)
                                {
                                    audioTrack.write(block, 0, arrayLen);
                                }
                                break;

                            case MIME_TYPE_G711a:
                                if (_bAudioFocusGained)
                                {
                                    // G.711 maps each byte to one 16-bit sample, so arrayLen
                                    // shorts are needed.
                                    if (_playback_out_buf.length < arrayLen)
                                    {
                                        _playback_out_buf = new short[arrayLen];
                                    }
                                    nativeLib.g711_alaw2linearBlock(block, 0,
                                            arrayLen, _playback_out_buf);
                                    audioTrack.write(_playback_out_buf, 0,
                                            arrayLen);
                                }
                                break;

                            case MIME_TYPE_G711u:
                                if (_bAudioFocusGained)
                                {
                                    if (_playback_out_buf.length < arrayLen)
                                    {
                                        _playback_out_buf = new short[arrayLen];
                                    }
                                    nativeLib.g711_ulaw2linearBlock(block, 0,
                                            arrayLen, _playback_out_buf);
                                    audioTrack.write(_playback_out_buf, 0,
                                            arrayLen);
                                }
                                break;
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
                // Closing and nulling the connection makes the next attempt reconnect and read
                // fresh headers.
                WebCamUtils.close(cpPlayback);
                cpPlayback = null;

                if (audioTrack != null)
                {
                    // Errors from stop or release are ignored so the retry decision still runs.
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
        // try again
        while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn)
                && !currThread.isInterrupted());

        // no point in trying again - just notify and quit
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
