/*
 * Streams two-way audio with a camera over plain sockets on the AudioStub worker thread. For
 * playback it reads framed ADPCM packets from the playback URL, decodes them with the NativeLib
 * vox decoder and writes the samples to an AudioTrack. For recording it reads microphone samples,
 * encodes them with the vox encoder and sends them after a fixed 36-byte header on a socket opened
 * with a hand-written GET request. Unless _bFullDuplex is set, switching one direction on closes
 * the other direction's socket. The inherited flags are re-read on every pass, and the outer
 * do-while rebuilds everything after an error once any socket has been opened.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioVstarcamH6837V2FoscamClone extends AudioStub {

    String _strUrlPlayback;
    String _strUrlRecord;
    String _strUsername;
    String _strPassword;
    /**
     * When true, the first 4 reply bytes of the record request are checked, and if fewer arrive or
     * all are zero the request is resent on a new socket with streamid=3 replaced by streamid=0.
     */
    boolean _bRetryStream0;

    public AudioVstarcamH6837V2FoscamClone(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
        _strUrlPlayback = strUrlPlayback;
        _strUrlRecord = strUrlRecord;
        _strUsername = strUsername;
        _strPassword = strPassword;
        _bRetryStream0 = true;
    }

    public void setRetryStream0(boolean bRetry) {
        _bRetryStream0 = bRetry;
    }

    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 16;

    /**
     * Playback buffers allocated in run: the input holds one packet payload from getAudioPacket,
     * and the output holds the decoded 16-bit samples passed to the AudioTrack.
     */
    byte[] _playback_in_buf;
    short[] _playback_out_buf;

    short[] _record_in_buf;
    byte[] _record_out_buf;
    /**
     * Prepended to every record packet; its length of 36 is also the offset at which the encoder
     * writes into _record_out_buf.
     */
    static final byte[] AUDIO_RECORD_HEADER = new byte[36];
    static {
        AUDIO_RECORD_HEADER[4] = 8;
        AUDIO_RECORD_HEADER[8] = 39;
        AUDIO_RECORD_HEADER[9] = 121;
        AUDIO_RECORD_HEADER[10] = -52;
        AUDIO_RECORD_HEADER[17] = 1;
        AUDIO_RECORD_HEADER[33] = -128;
        AUDIO_RECORD_HEADER[35] = 8;
    }
    /**
     * Samples per record packet; the output buffer reserves 504>>1 = 252 encoded bytes after the
     * header, half a byte per sample.
     */
    static final int RECORD_PACKET_SIZE_SHORTS = 504;
    protected Socket _recordSocket;
    protected OutputStream _recordOutputStream;

    /**
     * A socket set here is used as is, because run only connects when _recordSocket is null and
     * fetches its output stream lazily. The finally block closes it only when a record URL was
     * given.
     */
    public void setTalkToCameraSocket(Socket socket) {
        _recordSocket = socket;
    }

    /**
     * Reads a 32-byte frame header into buf, checks its fixed marker and command bytes, then takes
     * the little-endian length at offset 16. If that length is over 4, it skips 4 more bytes and
     * reads the rest of the payload over buf from index 0. For example, a length of 1028 skips 4
     * bytes and reads 1024. It returns the read count, -1 for a short or unmarked header, -2 for
     * another command, -3 when the length exceeds buf, and -4 when the skip comes up short.
     */
    int getAudioPacket(InputStream is, byte[] buf) throws IOException {
        int tosend = 32;
        int iTotal = ResourceUtils.readIntoBuffer(is, buf, 0, tosend);
        if(iTotal < tosend) return -1;

        // packet header
        if(buf[0] != 0x55 || buf[1] != (byte) 0xAA) return -1;
        // command
        if(buf[4] != 6 || buf[5] != 1) return -2;
        // length
        tosend = ByteUtils.convert2BytesLittleEndianToInt(buf, 16);
        if(tosend > buf.length) return -3;
        // Lengths of 4 or less are read whole, with nothing skipped.
        if(tosend > 4) {
            int iSkipped = ResourceUtils.skipBytes(is, 4);
            if(iSkipped < 4) return -4;
            tosend -= iSkipped;
        }
        return ResourceUtils.readIntoBuffer(is, buf, 0, tosend);
    }

    @Override
    public void run() {
        Socket playbackSocket = null;
        InputStream is = null;
        AudioTrack audioTrack = null;
        AudioRecord audioRecord = null;
        // Stays true until a playback or record socket is opened; it selects failed versus stopped
        // notifications and lets the outer loop retry only after one success.
        boolean bFirstPacket = true;
        Thread currThread = Thread.currentThread();

        do {
            try {
                NativeLib nl = NativeLib.getNativeLib();

                // The track buffer is at least 8000 bytes even when the platform minimum is
                // smaller.
                int iMinBufSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        SOURCE_SAMPLE_RATE,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, iMinBufSize > 8000 ? iMinBufSize : 8000,
                        AudioTrack.MODE_STREAM);
                audioTrack.play();

                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(1024);
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(2048);

                // Decoder state is a static in NativeLib, so it is shared by every user of that
                // class; the previous state is passed in on each init.
                NativeLib._voxDecoderState = nl.vox_init(NativeLib._voxDecoderState);

                // Without a microphone, audioRecord stays null and the record branch below never
                // runs.
                if(SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE)) {
                    int min_rate = 8000;
                    iMinBufSize = AudioRecord.getMinBufferSize(min_rate,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    _record_in_buf = AudioUtils.getRecordInputBuffer(Math.max(iMinBufSize, RECORD_PACKET_SIZE_SHORTS));
                    _record_out_buf = AudioUtils.getRecordOutputBuffer(Math.max(iMinBufSize, AUDIO_RECORD_HEADER.length + (RECORD_PACKET_SIZE_SHORTS>>1)));
                    // The header is copied here, and its first bytes are restored after a reply
                    // is read into the buffer. Each packet's encoded bytes are written after it,
                    // at offset 36.
                    System.arraycopy(AUDIO_RECORD_HEADER, 0, _record_out_buf, 0, AUDIO_RECORD_HEADER.length);

                    audioRecord = new AudioRecord(
                            MediaRecorder.AudioSource.MIC,
                            min_rate,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            iMinBufSize);
                    audioRecord.startRecording();
                    // This break leaves the outer do-while, so a recorder that fails to start ends
                    // run; on the first pass bFirstPacket is still true and both failures are
                    // reported.
                    if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        break;
                    }
                }

                ThreadLocalVariables.getPtrInteger();

                while(true) {
                    if(currThread.isInterrupted()) break;

                    // Playback runs when recording is off or in full duplex; in half duplex an
                    // open record socket is closed first so only one direction is connected.
                    if(!_bIsRecordOn || _bFullDuplex) {
                        if(_strUrlRecord != null && _recordSocket != null && !_bFullDuplex) {
                            CloseUtils.close(_recordOutputStream);
                            _recordOutputStream = null;
                            CloseUtils.close(_recordSocket);
                            _recordSocket = null;
                        }
                        if(_bIsPlaybackOn && playbackSocket == null) {
                            playbackSocket = WebCamUtils.createSocketManual(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null);
                            is = playbackSocket.getInputStream();
                            bFirstPacket = false;
                        }

                        if(playbackSocket != null) {
                            int iLength = getAudioPacket(is, _playback_in_buf);
                            // Any bad frame ends the inner loop; the finally block closes the
                            // socket and the outer loop reconnects if the conditions still hold.
                            if(iLength < 0) {
                                break;
                            }
                            int iNumSamples = nl.vox_adpcm2linearOrig(NativeLib._voxDecoderState, _playback_in_buf, 0, iLength, _playback_out_buf);
                            // Packets are decoded even without audio focus, so the stream keeps
                            // being consumed and the samples are just dropped.
                            if(_bAudioFocusGained) {
                                audioTrack.write(_playback_out_buf, 0, iNumSamples);
                            }
                        }
                    }

                    if(_bIsRecordOn && audioRecord != null) {
                        // Half duplex: recording replaces playback, so the playback connection is
                        // closed.
                        if(!_bFullDuplex && playbackSocket != null) {
                            CloseUtils.close(is); is = null;
                            CloseUtils.close(playbackSocket); playbackSocket = null;
                        }

                        // The request is built from the record URL's host, port, path and query,
                        // with port 443 for https or 80 otherwise when none is given; no
                        // credentials are added to it.
                        if(_recordSocket == null) {
                            URL url = new URL(_strUrlRecord);
                            boolean bSsl = url.getProtocol().startsWith("https");
                            String strIp = url.getHost();
                            int iPort = url.getPort();
                            if(iPort < 0) {
                                iPort = bSsl ? 443 : 80;
                            }
                            String strUrlAfterHost = (url.getQuery() != null ? "?" + url.getQuery() : "") ;
                            String strPath = url.getPath() + strUrlAfterHost;
                            _recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                            _recordOutputStream = _recordSocket.getOutputStream();
                            StringBuilder sbHeader = new StringBuilder();
                            sbHeader.append("GET " + strPath + " HTTP/1.1\r\n");
                            sbHeader.append("Accept: */*\r\n");
                            sbHeader.append("User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; windows NT 5.1; .NET CLR 1.1.4222; .NET CLR 2.0.50727)\r\n");
                            sbHeader.append("Host: " + strIp + ":" + iPort + "\r\n");
                            sbHeader.append("Connection: Keep-Alive\r\n\r\n");
                            _recordOutputStream.write(sbHeader.toString().getBytes());
                            if(_bRetryStream0) {
                                int iNumBytes = ResourceUtils.readIntoBuffer(_recordSocket.getInputStream(), _record_out_buf, 0, 4);
                                if(iNumBytes < 4 || (_record_out_buf[0] == 0 && _record_out_buf[1] == 0 && _record_out_buf[2] == 0 && _record_out_buf[3] == 0)) {
                                    String strNewHeader = sbHeader.toString();
                                    strNewHeader = strNewHeader.replace("streamid=3", "streamid=0");
                                    CloseUtils.close(_recordSocket);
                                    _recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                                    _recordOutputStream = _recordSocket.getOutputStream();
                                    _recordOutputStream.write(strNewHeader.getBytes());
                                }
                                System.arraycopy(AUDIO_RECORD_HEADER, 0, _record_out_buf, 0, 4);
                            }
                            bFirstPacket = false;
                        }

                        // A value of 0 means no encoder yet, so the static encoder state is
                        // created once and then reused across reconnects.
                        if(NativeLib._voxEncoderState == 0L) {
                            NativeLib._voxEncoderState = nl.vox_init(NativeLib._voxEncoderState);
                        }

                        if(_recordSocket != null){
                            int iNumSamples = AudioStub.audioRecordReadShort(audioRecord, this, _record_in_buf, RECORD_PACKET_SIZE_SHORTS);
                            // A short read sends nothing, so only full 504-sample packets go out,
                            // each as 36 header bytes plus the encoded bytes.
                            if(iNumSamples == RECORD_PACKET_SIZE_SHORTS) {
                                int iNumEncodedBytes = nl.vox_linear2adpcmOrig(NativeLib._voxEncoderState, _record_in_buf, 0, iNumSamples, _record_out_buf, AUDIO_RECORD_HEADER.length);

                                if(_recordOutputStream == null) {
                                    _recordOutputStream = _recordSocket.getOutputStream();
                                }
                                _recordOutputStream.write(_record_out_buf, 0, AUDIO_RECORD_HEADER.length + iNumEncodedBytes);

                                // Camera replies on the record socket are never parsed; when more
                                // than 4096 bytes are waiting, 4096 of them are discarded.
                                if(_strUrlRecord != null && _recordSocket.getInputStream().available() > 1024*4)
                                {
                                    ResourceUtils.skipBytes(_recordSocket.getInputStream(), 1024*4);
                                }
                            }
                        }
                    }
                } // while(true)
            } catch(Exception ex) {
                Log.e(getClass().getSimpleName(), "exception", ex);
            } finally {
                CloseUtils.close(is); is = null;
                CloseUtils.close(playbackSocket); playbackSocket = null;
                if(audioTrack != null) {
                    try { audioTrack.stop(); audioTrack.release(); } catch(Exception ex) {}
                    audioTrack = null;
                }
                if(audioRecord != null) {
                    try { audioRecord.stop(); audioRecord.release(); } catch(Exception ex) {}
                    audioRecord = null;
                }
                // The record socket is closed here only when a record URL exists, so a socket
                // supplied through setTalkToCameraSocket with no URL is left to its owner.
                if(_strUrlRecord != null) {
                    CloseUtils.close(_recordOutputStream);
                    _recordOutputStream = null;
                    CloseUtils.close(_recordSocket);
                    _recordSocket = null;
                }
            } // finally
        } while(!bFirstPacket && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()); // do{} while
        if(bFirstPacket) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }
}
