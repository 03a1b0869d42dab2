/*
 * Plays a camera's audio stream on an Android AudioTrack and hands microphone recording to an
 * optional delegate. run() loops on a worker thread: in playback mode it sends an HTTP GET over a
 * raw socket, then reads interleaved frames, decodes G.726 or A-law payloads through NativeLib and
 * writes PCM to the track. In record mode it closes the playback socket when not full duplex and
 * calls the delegate's recordSocketPlay(). The flags inherited from AudioStub (_bIsPlaybackOn,
 * _bIsRecordOn, _bFullDuplex, _bAudioFocusGained) are read on every pass, so they can switch the
 * mode while the loop runs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AudioFoscam9820 extends AudioStub implements AudioStub.RecordOnlyDelegate
{
    // Audio playback

    final static String TAG = AudioFoscam9820.class.getPackage().getName();
    /**
     * Floor for the working buffer size, so a small platform minimum still yields at least 1024
     * bytes per flush.
     */
    final static int AUDIO_SIZE = 1024;

    final static String URL_PATH_AUDIO = "/livestream/11?action=play&media=audio";

    /**
     * Encoded payload bytes collect here until more than two thirds of iMinPlayBufSize is filled.
     */
    byte[] _playback_in_buf;
    /**
     * Decoded 16-bit PCM, sized per codec when the track is created.
     */
    short[] _playback_out_buf;
    /**
     * Fill level of _playback_in_buf; it is reset on each new connection and after each flush.
     */
    int _bufAudioOffset;

    String _strUrlRoot;
    String _strUsername;
    String _strPassword;

    /**
     * Optional; when null, the record hooks below do nothing and recordSocketPlay() reports
     * success.
     */
    RecordOnlyDelegate _recordOnlyDelegate;

    public AudioFoscam9820(String strUrlRoot,
                           String strUsername,
                           String strPassword)
    {
        _strUrlRoot = strUrlRoot;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }

    // Must be run in secondary thread
    @Override
    public void run()
    {
        Socket playbackSocket = null;
        InputStream is = null;
        AudioTrack track = null;
        // Stays true until the first playback handshake or record start succeeds; it is never set
        // back to true, so a later failure only ends the outer loop when the flags or an interrupt
        // say so.
        boolean bInitialPlayFailed = true;
        int iMinPlayBufSize = 0;

        Thread currThread = Thread.currentThread();
        do
        {
            // Each session starts by letting the delegate prepare recording; the finally block
            // below disposes it again.
            recordAudioInitialize(this);
            try
            {
                NativeLib nativeLib = NativeLib.getNativeLib();

                // Counts passes that produced no accepted audio packet and no successful record
                // start; 50 such passes in a row end the session.
                int iRetCount = 0;
                byte[] buf = ResourceUtils.getReadBuf();
                while (iRetCount++ < 50)
                {
                    if (!_bIsPlaybackOn && !_bIsRecordOn)
                        break;
                    if (currThread.isInterrupted())
                        break;

                    // The playback branch runs when not recording, or in full duplex. In half
                    // duplex, the record socket is stopped before the playback socket is used.
                    if ((!_bIsRecordOn || _bFullDuplex))
                    {
                        if (!_bFullDuplex)
                        {
                            recordSocketStop();
                        }

                        if (_bIsPlaybackOn && playbackSocket == null)
                        {
                            OutputStream osAudio = null;
                            // A fresh connection starts with an empty input buffer, so leftover
                            // bytes from a closed stream are not mixed in.
                            _bufAudioOffset = 0;

                            String strRequest = "Cseq: 1\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n";
                            StringBuilder bufStrRequest = new StringBuilder();
                            bufStrRequest.append("GET ").append(_strUrlRoot).append(URL_PATH_AUDIO).append(" HTTP/1.1\r\n");
                            bufStrRequest.append("User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n");
                            bufStrRequest.append("Connection: Keep-Alive\r\n");
                            bufStrRequest.append("Cache-Control: no-cache\r\n");
                            bufStrRequest.append("Authorization: ").append(_strUsername).append(" ").append(_strPassword).append("\r\n");
                            // The body length comes from strRequest, which is appended after the
                            // blank line that ends the headers.
                            bufStrRequest.append("Content-Length: ").append(strRequest.length()).append("\r\n");
                            bufStrRequest.append("\r\n");
                            bufStrRequest.append(strRequest);

                            // Connect
                            playbackSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
                            is = playbackSocket.getInputStream();
                            osAudio = playbackSocket.getOutputStream();
                            osAudio.write(bufStrRequest.toString().getBytes());

                            // Read Response code
                            int iReadResponseStatus = WebCamUtils.readStatusCode(is);
                            // Read Http Headers
                            String strHeaders;
                            // Any non-200 status, or a missing header block, breaks the inner loop
                            // with bInitialPlayFailed unchanged. If no earlier success occurred,
                            // the outer loop then ends and failure is reported.
                            if (iReadResponseStatus != 200)
                                break;
                            strHeaders = WebCamUtils.readResponseHeaders(is);
                            if (strHeaders == null)
                                break;
                            // A second header block is read and must also be present before frames
                            // are parsed.
                            strHeaders = WebCamUtils.readResponseHeaders(is);
                            if (strHeaders == null)
                                break;
                            bInitialPlayFailed = false;
                        }

                        if (playbackSocket != null)
                        {
                            // Interleaved frame header: '$', channel, length
                            int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
                            // A short read means the stream ended, so the session is torn down.
                            if (iRead < 8)
                            {
                                break;
                            }
                            if (buf[0] != (byte) '$') break;
                            if (buf[1] != 0)
                                break;
                            int iLength = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
                            if (iLength < 12) break;
                            iLength -= 12;
                            // RTP header
                            ResourceUtils.readIntoBuffer(is, buf, 0, 12);
                            byte bPayload1 = buf[1];
                            // Only payload markers 0x61 (G.726 path) and 8 (A-law path) are
                            // decoded; other packets are skipped whole and do not reset iRetCount.
                            if (bPayload1 != (byte) 0x61 && bPayload1 != (byte) 8)
                            {
                                ResourceUtils.skipBytes(is, iLength);
                            }

                            else
                            {
                                iRetCount = 0;
                                // The track is built once per session from the first recognised
                                // packet's codec; later packets of the other codec reuse this
                                // setup.
                                if (track == null)
                                {
                                    if (bPayload1 == (byte) 0x61)
                                    {
                                        iMinPlayBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                        // The track buffer is at least 8000 bytes, even when the
                                        // platform minimum is smaller.
                                        track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinPlayBufSize > 8000 ? iMinPlayBufSize : 8000, AudioTrack.MODE_STREAM);
                                        track.play();
                                        iMinPlayBufSize = Math.max(iMinPlayBufSize, AUDIO_SIZE);
                                        // For G.726 the output array is four times the input size,
                                        // giving room for the decoder to expand each input byte
                                        // into several samples.
                                        _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iMinPlayBufSize * 4);
                                        _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iMinPlayBufSize);
                                        // The decoder state lives in a static NativeLib field and
                                        // is re-initialised on each track creation, with 16000 as
                                        // the rate argument.
                                        NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 16000, 0, 1);
                                    }

                                    else if (bPayload1 == (byte) 8)
                                    {
                                        iMinPlayBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                        track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinPlayBufSize > 8000 ? iMinPlayBufSize : 8000, AudioTrack.MODE_STREAM);
                                        track.play();
                                        iMinPlayBufSize = Math.max(iMinPlayBufSize, AUDIO_SIZE);
                                        // For A-law, output and input are the same length because
                                        // the block conversion writes one sample per input byte.
                                        _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iMinPlayBufSize);
                                        _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iMinPlayBufSize);
                                    }
                                }
                                iRead = ResourceUtils.skipBytes(is, 4);
                                if (iRead < 4)
                                {
                                    break;
                                }
                                iLength -= iRead;
                                // The chunk must fit both the space left under iMinPlayBufSize and
                                // the real array length; otherwise the session ends rather than
                                // overflowing. Example: with size 1024 and offset 700, a 400-byte
                                // chunk is rejected.
                                if (iLength < 0 || iLength > iMinPlayBufSize - _bufAudioOffset || iLength > _playback_in_buf.length - _bufAudioOffset)
                                {
                                    break;
                                }
                                int iReadCount = ResourceUtils.readIntoBuffer(is, _playback_in_buf, _bufAudioOffset, iLength);
                                if (iReadCount < iLength)
                                {
                                    break;
                                }

                                _bufAudioOffset += iReadCount;

                                // Flush once more than two thirds is buffered. Example:
                                // getMinBufferSize 640 becomes 1024, so flushing starts above 682
                                // bytes.
                                if (_bufAudioOffset > (iMinPlayBufSize * 2 / 3))
                                {
                                    if (_bIsPlaybackOn || _bFullDuplex)
                                    {
                                        if (bPayload1 == (byte) 0x61)
                                        {
                                            // Without audio focus the decoded data is dropped, but
                                            // the offset is still reset below, so buffering never
                                            // stalls.
                                            if (_bAudioFocusGained)
                                            {
                                                // The decoder returns how many samples it produced,
                                                // and only that many are written.
                                                int iWriteCount = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, _bufAudioOffset);
                                                track.write(_playback_out_buf, 0, iWriteCount);
                                            }
                                        }

                                        else if (bPayload1 == (byte) 8)
                                        {
                                            if (_bAudioFocusGained)
                                            {
                                                nativeLib.g711_alaw2linearBlock(_playback_in_buf, 0, _bufAudioOffset, _playback_out_buf);
                                                track.write(_playback_out_buf, 0, _bufAudioOffset);
                                            }
                                        }

                                    }

                                    // The reset happens whether or not anything was written.
                                    _bufAudioOffset = 0;
                                }
                            }
                        }
                    }

                    if (_bIsRecordOn)
                    {
                        // Half duplex cannot keep both directions open, so playback resources are
                        // closed before recording starts.
                        if (!_bFullDuplex && playbackSocket != null)
                        {
                            CloseUtils.close(is);
                            is = null;
                            CloseUtils.close(playbackSocket);
                            playbackSocket = null;
                        }

                        // A successful record start counts as progress, like an accepted audio
                        // packet, and also clears the initial-failure flag.
                        if (recordSocketPlay())
                        {
                            iRetCount = 0;

                            if (bInitialPlayFailed)
                            {
                                bInitialPlayFailed = false;
                                continue;
                            }
                        }

                        else
                        {
                            // A failed record start ends the session.
                            break;
                        }
                    }
                }
            }

            catch (Exception ex)
            {
                // Any exception, including socket timeouts, ends the session the same way as a
                // break and falls through to cleanup.
                Log.e(TAG, "exception", ex);
            }

            finally
            {
                CloseUtils.close(is);
                is = null;
                CloseUtils.close(playbackSocket);
                playbackSocket = null;

                // Stop playback
                if (track != null)
                {
                    // Stop or release can throw if the track is in a bad state; this is ignored so
                    // socket and record cleanup still run.
                    try
                    {
                        track.stop();
                        track.release();
                    }

                    catch (Exception ex)
                    {
                    }

                    track = null;
                }

                try
                {
                    // The flag is raised only for the teardown calls and is lowered in the inner
                    // finally, even if stop or dispose throws.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    recordSocketStop();
                    recordAudioDispose();
                }

                finally
                {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }

            // A new session starts only if at least one start has succeeded, a mode is still on
            // and the thread was not interrupted.
            if (bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted())
                break;
        }

        while (true);

        // Both playback and record listeners get the same outcome, since one loop serves both
        // directions.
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

    public void setRecordOnlyDelegate(RecordOnlyDelegate recordOnlyDelegate)
    {
        _recordOnlyDelegate = recordOnlyDelegate;
    }

    @Override
    public void recordAudioInitialize(AudioStub audioStub)
    {
        if (_recordOnlyDelegate != null)
            _recordOnlyDelegate.recordAudioInitialize(audioStub);
    }

    @Override
    public boolean recordSocketPlay() throws Exception
    {
        // With no delegate, recording "succeeds" every pass, which resets iRetCount and keeps a
        // record-only loop alive until the flags change.
        return _recordOnlyDelegate != null ? _recordOnlyDelegate.recordSocketPlay() : true;
    }

    @Override
    public void recordSocketStop()
    {
        if (_recordOnlyDelegate != null)
            _recordOnlyDelegate.recordSocketStop();
    }

    @Override
    public void recordAudioDispose()
    {
        if (_recordOnlyDelegate != null)
            _recordOnlyDelegate.recordAudioDispose();
    }
}
