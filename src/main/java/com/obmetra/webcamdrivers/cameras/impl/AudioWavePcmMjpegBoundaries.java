/*
 * Plays a camera's audio stream that arrives as multipart boundary blocks. The first block of each
 * connection must be a RIFF/WAVE header of at least 44 bytes, and its channel count, sample rate
 * and bit depth are used to build one AudioTrack. The part headers of the next block decide, once
 * per run, whether blocks are raw PCM written straight to the track or AAC decoded through the
 * libffmpeg NativeLib. The outer loop reconnects after an error or end of stream once the track
 * exists. Nothing is recorded; the record flag only keeps the loops running.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioWavePcmMjpegBoundaries extends AudioStub {

    String _strUrl;
    String _strUsername;
    String _strPassword;

    public AudioWavePcmMjpegBoundaries(String strUrl, String strUsername, String strPassword) {
        _strUrl = strUrl;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }

    static final String TAG = AudioWavePcmMjpegBoundaries.class.getPackage().getName();

    @Override
    public void run() {
        WebCamUtils.CreateSocketResponse response = null;
        AudioTrack audioTrack = null;
        boolean bFirstPacket = true;
        NativeLib mNativeLib = null;
        Thread currThread = Thread.currentThread();
        long mAudioDecoderContext = 0;
        // -1 = not yet detected, 0 = raw wave pcm, 1 = aac
        int iDetectedAudioFormat = -1;
        short[] mPcmBufferShort = null;

        try {
            do {
                Ptr<Integer> resultLength = new Ptr<Integer>();
                try {
                    response = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
                    InputStream is = response.getInputStream();

                    // detect audio parameters from header
                    byte[] chunk = AudioUtils.getNextBoundaryBlock(is, resultLength);
                    // Little-endian WAVE fields: channels at 22, the rate from the low two bytes
                    // at 24 (0x40, 0x1F gives 8000), and bits per sample at 34.
                    if(chunk == null || resultLength.get() < 44 || chunk[0] != 'R' || chunk[1] != 'I' || chunk[2] != 'F' || chunk[3] != 'F') break;
                    int wFormatChannels = chunk[22] & 0xff | (chunk[23] & 0xff) << 8;
                    int dwFormatSamplesPerSec = chunk[24] & 0xff | (chunk[25] & 0xff) << 8;
                    int dwFormatBitsPerSample = chunk[34];

                    if (audioTrack == null) {
                        // The byte count is passed where an AudioFormat encoding is expected: 2
                        // and 3 match ENCODING_PCM_16BIT and ENCODING_PCM_8BIT, so 16 bits selects
                        // 16-bit PCM and any other depth 8-bit.
                        int audioBytesPerSample = dwFormatBitsPerSample == 16 ? 2 : 3;
                        int iChannelConfig = wFormatChannels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
                        int iMinBufSize = AudioTrack.getMinBufferSize(dwFormatSamplesPerSec, iChannelConfig, audioBytesPerSample);
                        audioTrack = new AudioTrack(
                                AudioManager.STREAM_MUSIC,
                                dwFormatSamplesPerSec,
                                iChannelConfig,
                                audioBytesPerSample, iMinBufSize > 8000 ? iMinBufSize : 8000,
                                AudioTrack.MODE_STREAM);
                        audioTrack.play();
                        // The track is built only when null, so it outlives reconnects; creating
                        // it marks the run as having succeeded.
                        bFirstPacket = false;
                    }

                    while((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {

                        // Detection runs on the first block after the header, once per run because
                        // the flag lives outside the outer loop; that block is then played like
                        // any other.
                        if(iDetectedAudioFormat == -1) {
                            StringBuilder sbHeaders = new StringBuilder();
                            chunk = AudioUtils.getNextBoundaryBlock(is, 0, resultLength, sbHeaders);
                            if(chunk == null) break;
                            if(resultLength.get() < 44) break;
                            iDetectedAudioFormat = StringUtils.contains(sbHeaders.toString(), "audio/x-aac") ? 1 : 0;
                            if(iDetectedAudioFormat == 1) {
                                mNativeLib = new NativeLib();
                                mAudioDecoderContext = mNativeLib.initAudioDecoder(0, 0, 8000, dwFormatBitsPerSample, wFormatChannels, false);
                                if(mPcmBufferShort == null) {
                                    // Allocated once, at the larger of four times the first AAC
                                    // block length and half the decoder's output byte size, since
                                    // the buffer holds shorts.
                                    mPcmBufferShort = AudioUtils.getMicrophoneOutputBuffer(Math.max(resultLength.get() * 4, mNativeLib.getOutputBufByteSize() / 2));
                                }
                            }
                        } else {
                            chunk = AudioUtils.getNextBoundaryBlock(is, resultLength);
                        }
                        // A null block is tolerated only while a positive length is still
                        // reported; otherwise the connection is treated as finished.
                        if(chunk == null && resultLength.get() <= 0) {
                            break;
                        }
                        if(_bIsPlaybackOn && _bAudioFocusGained) {
                            if(iDetectedAudioFormat == 1) {
                                int iCurPos = 0;
                                int iNumAvailable = resultLength.get();
                                // Each decode consumes part of the block and leaves resampled
                                // shorts in the buffer; for a 600-byte block, returns of 400 and
                                // then 200 give two writes and end the loop, and a return of 0 or
                                // less drops the rest.
                                do {
                                    int iBytesRead = mNativeLib.decodeAudio(mAudioDecoderContext, chunk, iCurPos, iNumAvailable, mPcmBufferShort, 0L, mPcmBufferShort.length * 2);
                                    if(iBytesRead <= 0) break;
                                    int iResampledSize = mNativeLib.getResampledShortSize(mAudioDecoderContext);
                                    if(iResampledSize > 0) {
                                        audioTrack.write(mPcmBufferShort, 0, iResampledSize);
                                    }
                                    iCurPos += iBytesRead;
                                    iNumAvailable -= iBytesRead;
                                } while(iNumAvailable > 0);
                            } else { // write raw wave pcm audio to output
                                audioTrack.write(chunk, 0, resultLength.get());
                            }
                        }
                    }
                } catch(Exception ex) {
                    Log.e(TAG, "exception", ex);
                } finally {
                    WebCamUtils.close(response);
                    response = null;
                }
            } while(!bFirstPacket && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()); // do{} while
        } catch(Exception ex) {
            Log.e(TAG, "exception", ex);
        } finally {
            if(audioTrack != null) {
                try { audioTrack.stop(); audioTrack.release(); } catch(Exception ex) {}
                audioTrack = null;
            }
        }
        // The decoder context is freed only if AAC was detected, after the track has been
        // released.
        if(mAudioDecoderContext != 0L) mNativeLib.deallocAudioDecoder(mAudioDecoderContext);
        // Failure is reported only when no AudioTrack was ever created.
        if(bFirstPacket) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }
}
