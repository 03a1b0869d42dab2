/*
 * Streams two-way camera audio over one HTTP connection. run() opens the stored URL, decodes G.726
 * blocks from its input into an 8 kHz AudioTrack and, while recording is on, encodes microphone
 * PCM with G.726 and writes it to the same connection's output. Decoder and encoder states live on
 * NativeLib and are both initialised with the packing alignment on each connection. After each
 * pass the connection and devices are released, and the outer loop reconnects until setup failed,
 * both directions are off or the thread is interrupted.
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
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;

//////////////////////////////////////////////////////////////////////

public class AudioPanasonicWvNpSeries extends AudioStub {
  static final String TAG = AudioPanasonicWvNpSeries.class.getPackage().getName();
  
  public static int SOURCE_SAMPLE_RATE = 8000;
  /**
   * Bits per G.726 code word, so g726_init gets 8000 × 4 = 32000 bits per second.
   */
  public static int SOURCE_DEC_BITS = 4;
  
  String _strUrl;
  String _strUsername;
  String _strPassword;

  /**
   * Set while microphone data is being sent in the loop and cleared when recording turns off or no
   * recorder exists.
   */
  protected boolean _bIsCameraRecordOn;

  short[] _record_in_buf;
  byte[] _record_out_buf;
  byte[] _playback_in_buf;
  short[] _playback_out_buf;
  
  /**
   * Passed to AudioUtils.getNextBoundaryBlock on every block read.
   */
  int _iSkipBytes;
  int _iPackingAlignment;
  
  public AudioPanasonicWvNpSeries(String strUrl, String strUsername, String strPassword, int iSkipBytes) {
    super();
    _strUrl = strUrl;
    _strUsername = strUsername;
    _strPassword = strPassword;
    _iSkipBytes = iSkipBytes;
    // Read at each g726_init, so setPackingAlignment takes effect on the next connection.
    _iPackingAlignment = 2;
  }
  
  public void setPackingAlignment(int iPackingAlignment) {
    _iPackingAlignment = iPackingAlignment;
  }

  //////////////////////////////////////////////////////////////////////
  
  public void run() {
    // Cleared only once playback, the optional recorder and the encoder are set up; it picks
    // failed versus stopped notifications and stops reconnecting.
    boolean bInitialPlayFailed = true;
    
    WebCamUtils.CreateSocketResponse csr = null;
    AudioTrack audioTrack = null;
    AudioRecord audioRecord = null;

    NativeLib nativeLib;
    int iStatusCode;

    Thread currThread = Thread.currentThread();

    while (true) {
      csr = null;
      audioTrack = null;
      audioRecord = null;
      
      try {
        int iRecMinSize = 0;
        
        csr = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);

        InputStream is = csr.getInputStream();
        OutputStream os = csr.getOutputStream();
        
        iStatusCode = csr.getStatusCode();
        // A non-2xx status breaks out of the outer loop after the finally block, skipping the exit
        // check, so the failure notifications follow.
        if (iStatusCode < 200 || iStatusCode > 299) {
          break;
        }
        
        // playback initialization
        {
          int iPlaybackMinSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
          // Floor of 4000 × 2 = 8000 bytes, which is 4000 16-bit samples or half a second at 8
          // kHz.
          iPlaybackMinSize = Math.max(iPlaybackMinSize, 4000 * 2);
          
          audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                      SOURCE_SAMPLE_RATE,
                                      AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                      AudioFormat.ENCODING_PCM_16BIT,
                                      iPlaybackMinSize,
                                      AudioTrack.MODE_STREAM); 
          audioTrack.play();

          nativeLib = NativeLib.getNativeLib();
          nativeLib._g726DecoderState = nativeLib.g726_init(nativeLib._g726DecoderState, SOURCE_SAMPLE_RATE * SOURCE_DEC_BITS,0,_iPackingAlignment);
        }

        if (SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE)) {
          iRecMinSize = AudioRecord.getMinBufferSize(
              8000, 
              AudioFormat.CHANNEL_CONFIGURATION_MONO, 
              AudioFormat.ENCODING_PCM_16BIT);
          // Floor of 4000 × 2 × 40 / 50 = 6400 bytes.
          iRecMinSize = Math.max(iRecMinSize, 4000 * 2 * 40 / 50);
          
          _record_in_buf = AudioUtils.getRecordInputBuffer(iRecMinSize);
          _record_out_buf = AudioUtils.getRecordOutputBuffer(iRecMinSize);
          
          audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iRecMinSize);
          audioRecord.startRecording();
              
          // A recorder that is not initialised ends the outer loop with bInitialPlayFailed still
          // true.
          if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            break;
          }
        }
        
        nativeLib._g726EncoderState = nativeLib.g726_init(nativeLib._g726EncoderState, SOURCE_SAMPLE_RATE * SOURCE_DEC_BITS,0,_iPackingAlignment);

        // clear flag
        bInitialPlayFailed = false;

        Ptr<Integer> ptrLen = ThreadLocalVariables.getPtrInteger();
        // Counts 2, 1, 0. The first two passes only handle the microphone, the third reads one
        // network block and resets to 2.
        int iFrames = 2;
        
        while (!currThread.isInterrupted()) {
          // every 3rd time we listen
          if (iFrames-- == 0) {
            iFrames = 2;

            _playback_in_buf = AudioUtils.getNextBoundaryBlock(is, _iSkipBytes, ptrLen, null);
            int len = ptrLen.get();
            
            // An empty or failed read ends only the inner loop, so the outer loop may reconnect.
            if (len <= 0) {
              break;
            } else if (len > 0 && _bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex)) {
              // Allocated once per instance, from the length of the first block that is played.
              if (_playback_out_buf != null == false) {
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(len*2);
              }

              if (_bIsPlaybackOn && _bAudioFocusGained) {
                // The returned sample count is the length written to the track.
                int samples = nativeLib.g726_decode(nativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, len);
  
                audioTrack.write(_playback_out_buf, 0, samples);
              }
            }
          }
          
          if (_bIsRecordOn && audioRecord != null) {
            if (!_bIsCameraRecordOn) {
              _bIsCameraRecordOn = true;
            }
            
            // read audio from mic
            int numReadShorts = AudioStub.audioRecordReadShort(audioRecord, this, _record_in_buf, iRecMinSize);
            if (numReadShorts <= 0) {
              Log.e(TAG, "no audiorecord samples!");
            } else {
              int iOutBytes = nativeLib.g726_encode(nativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, numReadShorts);
              
              os.write(_record_out_buf, 0, iOutBytes);
            }
          } else {
            if (_bIsCameraRecordOn) {
              _bIsCameraRecordOn = false;
            }
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "exception", e);
      } finally {
        WebCamUtils.close(csr);
        csr = null;
        
        // Only start-style URLs get a matching stop request. Thread-cancel checks are ignored
        // around it, and the inner finally restores them even if the request throws.
        if (StringUtils.contains(_strUrl, "/cgi-bin/audio?connect=start")) {
          String strUrlStop = _strUrl.replaceFirst("connect=start", "connect=stop");
          try {
            WebCamUtils.setIgnoreThreadCancelled(true);
            WebCamUtils.loadWebCamTextManual(strUrlStop, _strUsername, _strPassword, 15000);
          } finally {
            WebCamUtils.setIgnoreThreadCancelled(false);
          }
        }
        
        // Stop and release errors are swallowed so the recorder is still cleaned up.
        if (audioTrack != null) {
          try {
            audioTrack.stop();
            audioTrack.release();
          } catch (Exception e) {
          }
          audioTrack = null;
        }
        
        if (audioRecord != null) {
          try {
            audioRecord.stop();
            audioRecord.release();
          } catch (Exception e) {
          }
          audioRecord = null;
        }
      }
      
      // exit when we should
      if (bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted()) {
        break;
      }
    }

    if (bInitialPlayFailed) {
      notifyPlaybackFailed();
      notifyRecordFailed();
    } else {
      notifyPlaybackStopped();
      notifyRecordStopped();
    } 
  }

}
