/*
 * Streams two-way audio, and optionally video frames, between the device and a network camera over
 * two TCP connections. run() sets up playback and, when a microphone exists, recording, then logs
 * in on a command connection, requests the streams and opens a data connection that carries
 * incoming video and audio packets and outgoing talk packets. readResponse and
 * readVideoAudioResponse parse packets with a 23-byte header into the shared _playback_in_buf,
 * which run() also reuses as scratch space for building requests. getLastVideoFrame shares
 * _lastFrame and _iLastFrameLength with run() under the object's monitor.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class AudioFoscamIpcamSeries extends AudioStub {
  static final String TAG = AudioFoscamIpcamSeries.class.getPackage().getName();
  public static int SOURCE_SAMPLE_RATE = 8000;
  /**
   * Divides 8 to give decoded samples per received byte in run(): 8 / 4 = 2.
   */
  public static int SOURCE_DEC_BITS = 4;  

  String _strUrlRoot;
  String _strUsername;
  String _strPassword;

  /**
   * Set when START_TALK has been sent and cleared when STOP_TALK is sent or the session ends, so
   * each talk start or stop is sent once per transition.
   */
  protected boolean _bIsCameraRecordOn;
  /**
   * Fixed command packets written as-is on the command connection; byte 4 is the op code position
   * that readResponse also reads.
   */
  static final byte[] STOP_PLAYBACK = {
    0x4d, 0x4f, 0x5f, 0x4f, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 
  };
  static final byte[] START_TALK = {
    0x4d, 0x4f, 0x5f, 0x4f, 0x0b, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01,
    0x00, 0x00, 0x00, 0x01, 
    };
  static final byte[] STOP_TALK = {
    0x4d, 0x4f, 0x5f, 0x4f, 0x0d, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 
    };
  
  /**
   * 40-byte prefix placed before each outgoing audio chunk; run() overwrites bytes 23–26 with a
   * timestamp in ADPCM mode and bytes 36–37 in A-law mode.
   */
  static final byte[] TALK_HEADER = {
    0x4d, 0x4f, 0x5f, 0x56, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, (byte)0xb1, 0x00, 0x00, 0x00, (byte)0xb1,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x01, 0x00, 0x00, 0x00, 0x00, (byte)0xa0, 0x00, 0x00, 0x00, 
  };
  /**
   * Capacity of _lastFrame; video payloads longer than this are dropped instead of stored.
   */
  static final int MAX_VIDEO_FRAME_SIZE = 76800;
  /**
   * Sent on the command connection every 2000 iterations of the streaming loop.
   */
  static final byte[] KEEP_ALIVE = {
    0x4d, 0x4f, 0x5f, 0x4f, (byte)0xff, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 
  };
  
  short[] _playback_out_buf;
  short[] _record_in_buf;
  byte[] _playback_in_buf;
  /**
   * Newest video payload; _iLastFrameLength is reset to 0 once the frame is consumed, so each
   * frame is decoded at most once.
   */
  byte[] _lastFrame;
  int _iLastFrameLength;
  byte[] _record_out_buf;
  /**
   * Selects G.711 A-law decoding and encoding instead of the vox ADPCM codec.
   */
  boolean _bG711;
  boolean _bStartVideo;
  /**
   * Written into byte 6 of every request that run() builds.
   */
  byte _bClientId = 0;
  
  public AudioFoscamIpcamSeries(String strUrlRoot, String strUsername, String strPassword) {
    _strUrlRoot = strUrlRoot;
    _strUsername = strUsername;
    _strPassword = strPassword;
  }
  
  public void setG711() {
    _bG711 = true;
  }
  
  public void setClientId(byte bClientId) {
    _bClientId = bClientId;
  }
  
  public void setStartVideo(boolean bValue) {
    _bStartVideo = bValue;
  }
  
  /**
   * Returns null when video is off or no frame has arrived since the last call; decoding inside
   * the lock keeps run() from overwriting _lastFrame mid-decode.
   */
  public Bitmap getLastVideoFrame() {
    Bitmap output = null;
    synchronized(this) {
      if (_lastFrame != null && _iLastFrameLength > 0) {
        output = WebCamUtils.decodeBitmapFromBuf(_lastFrame, 1);
        _iLastFrameLength = 0;
      }
    }
    return output;
  }
  
  // returns the response text length, or -1 on unexpected op code; throws on a short header read
  int readResponse(InputStream is, byte opCode) throws IOException {
    int iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, 23);
    int iReturn = 0;
    if (iRead < 23) {
      throw new IOException("short response header " + iRead);
    }
    else {
      byte bReturnedOpCode = _playback_in_buf[4];
      // Little-endian payload length from header bytes 15–18; masking after each shift drops sign
      // extension, e.g. byte 0xb1 promotes to 0xffffffb1 and is masked back to 0xb1, while bytes
      // 1a 00 00 00 give 26.
      int iLength = ((_playback_in_buf[15] << 0) & 0x000000ff) |
          ((_playback_in_buf[16] << 8) & 0x0000ff00) | 
          ((_playback_in_buf[17] << 16) & 0x00ff0000) | 
          ((_playback_in_buf[18] << 24) & 0xff000000);
      iReturn = iLength;
      
      // A set top bit in byte 18 yields a negative length, so both bounds are checked before
      // reading into the buffer.
      if (iLength < 0 || iLength > _playback_in_buf.length) {
        throw new IOException("invalid response length " + iLength);
      }
      
      // The payload overwrites the buffer from offset 0, so callers find its first byte at
      // _playback_in_buf[0]; the loop accumulates partial reads.
      if (iLength > 0) {
        int iCurr = 0;
        while (iCurr < iLength) {
          iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, iCurr, iLength - iCurr);
          if (iRead < 0) {
            iReturn = -1;
            break;
          }
          else {
            iCurr += iRead;
          }
        }
      }
      
      // The op code is compared only after the payload is consumed, so the stream stays aligned on
      // the next header even when the op code is rejected.
      if (bReturnedOpCode != opCode) {
        iReturn = -1;
      }
    }
    return iReturn;
  }


  /**
   * Reads one data-connection packet, reports its op code through pReturnedOpCode and leaves the
   * payload, minus any sub-header, at offset 0; returns its length, or -1 on a short header, short
   * skip, bad length or short payload read instead of throwing.
   */
  int readVideoAudioResponse(InputStream is, Ptr<Byte> pReturnedOpCode) throws IOException {
    int iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, 23);
    int iReturn = -1;
    if (iRead < 23) {
    }
    else {
      byte bReturnedOpCode = _playback_in_buf[4];
      pReturnedOpCode.set((Byte)bReturnedOpCode);
      int iLength = ((_playback_in_buf[15] << 0) & 0x000000ff) |
          ((_playback_in_buf[16] << 8) & 0x0000ff00) | 
          ((_playback_in_buf[17] << 16) & 0x00ff0000) | 
          ((_playback_in_buf[18] << 24) & 0xff000000);
      
      // skip the video (1) or audio (2) sub-header
      int iSkip = 0;
      if (bReturnedOpCode == 1)
        iSkip = 13;
      else if (bReturnedOpCode == 2) 
        iSkip = 17;
      
      if (iSkip > 0) {
        iRead = ResourceUtils.skipBytes(is, iSkip);
        if (iRead < iSkip) {
          return iReturn;
        }
        else {
          // The header length includes the sub-header, e.g. an audio packet of length 177 leaves
          // 160 payload bytes.
          iLength -= iSkip;
        }
      }
      
      // Packets with other op codes keep their full length and are still read, keeping the stream
      // aligned; run() then ignores them.
      if (iLength < 0 || iLength > _playback_in_buf.length) {
        return iReturn;
      }
      
      iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iLength);
      if (iRead < iLength) {
      }
      else {
        iReturn = iRead;
      }
    }
    
    return iReturn;
  }
  
  /**
   * Sets up audio once, then runs sessions in a loop: login, stream requests, streaming until
   * stopped, interrupted or failing, then stop commands and socket closing. A rejected login or
   * failed setup exits the loop at once; a session that throws reconnects only if an earlier
   * session reached streaming and a direction is still on. Ends with failure notifications if no
   * session ever reached streaming, otherwise with stopped notifications.
   */
  @Override
  public void run() {
    boolean bInitialPlayFailed = true;
    int iResult;
    InputStream is = null; 
    OutputStream os = null;
    Socket conn = null;
    InputStream isData = null; 
    OutputStream osData = null;
    Socket connData = null;
    AudioTrack track = null;
    AudioRecord record = null;
    try {
      Thread currThread = Thread.currentThread();
      int iSamples;
      
  // The track buffer is at least 8000 bytes whatever the minimum reported.
  int min = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
      AudioFormat.CHANNEL_CONFIGURATION_MONO,
      AudioFormat.ENCODING_PCM_16BIT);
  track = new AudioTrack(AudioManager.STREAM_MUSIC,
      SOURCE_SAMPLE_RATE,
      AudioFormat.CHANNEL_CONFIGURATION_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      min < 8000 ? 8000 : min,
      AudioTrack.MODE_STREAM);
  track.play();
  
      
      min = Math.max(min, 2048);
      int iSamplesPerSourceByte = 8 / SOURCE_DEC_BITS;
      // Rounds up to whole source bytes: a minimum of 2049 becomes (1 + 2049) / 2 * 2 = 2050
      // output samples and 1025 input bytes; 1600 is first raised to 2048, giving 1024 bytes.
      min = ((iSamplesPerSourceByte - 1) + min) / iSamplesPerSourceByte * iSamplesPerSourceByte;
      _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(min);
      min /= iSamplesPerSourceByte;
      if (_bStartVideo)
        min = MAX_VIDEO_FRAME_SIZE;
      _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(min);
      if (_bStartVideo)
        _lastFrame = new byte[MAX_VIDEO_FRAME_SIZE];
      
      NativeLib nativeLib = NativeLib.getNativeLib();
      
      // Without a microphone, record stays null and the talk path in the streaming loop is never
      // taken.
      if (SystemFeatureUtils.hasSystemFeatureUsingCache(android.content.pm.PackageManager.FEATURE_MICROPHONE)) {
        min = AudioRecord.getMinBufferSize(8000,
            AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        
        _record_in_buf = AudioUtils.getRecordInputBuffer(min);
  // min / 2 is the sample count of a full 16-bit record buffer, enough for one A-law byte per
  // sample after the header.
  _record_out_buf = AudioUtils.getRecordOutputBuffer(TALK_HEADER.length + (min / 2));
        System.arraycopy(TALK_HEADER, 0, _record_out_buf, 0, TALK_HEADER.length);
        
  record = new AudioRecord(MediaRecorder.AudioSource.MIC,
      8000,
      AudioFormat.CHANNEL_CONFIGURATION_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      min);
  record.startRecording();
  // Throwing here skips every session with bInitialPlayFailed still true, so failure is reported.
  if (record.getState() != AudioRecord.STATE_INITIALIZED)
    throw new Exception("audio record failed to initialize");
      }

      while (true) {
    try {
      // Resets the decoder state per session so decoding of the new stream starts fresh.
      NativeLib._voxDecoderState = nativeLib.vox_init(NativeLib._voxDecoderState);
      // Requests are built at offsets 0 and 100 through 148, so this buffer must hold at least 149
      // bytes.
      _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(2048);

      // login request at offset 0
      Arrays.fill(_playback_in_buf, 0, 49, (byte)0x00);
      _playback_in_buf[0] = 0x4d;
      _playback_in_buf[1] = 0x4f;
      _playback_in_buf[2] = 0x5f;
      _playback_in_buf[3] = 0x4f;
      _playback_in_buf[4] = 0x00;
      _playback_in_buf[6] = _bClientId;

      // credentials request prepared at offset 100
      Arrays.fill(_playback_in_buf, 100, 100 + 49, (byte)0x00);
      _playback_in_buf[100] = 0x4d;
      _playback_in_buf[101] = 0x4f;
      _playback_in_buf[102] = 0x5f;
      _playback_in_buf[103] = 0x4f;
      _playback_in_buf[104] = 0x02;
      _playback_in_buf[106] = _bClientId;
      // Both length fields set to 26; the payload starts at 123, with the username at payload
      // offset 0 and the password at offset 13.
      _playback_in_buf[115] = 26;
      _playback_in_buf[119] = 26;
      
      byte[] rgbUsername = _strUsername.getBytes();
      System.arraycopy(rgbUsername, 0, _playback_in_buf, 123, rgbUsername.length);
      
      byte[] rgbPassword = _strPassword.getBytes();
      System.arraycopy(rgbPassword, 0, _playback_in_buf, 136, rgbPassword.length);
        
      conn = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
      is = conn.getInputStream();
      os = conn.getOutputStream();
      
      os.write(_playback_in_buf, 0, 23);
      iResult = readResponse(is, (byte)1);
      // A nonzero first payload byte is treated as rejection; break leaves the reconnect loop, not
      // just this session.
      if (iResult < 0 || _playback_in_buf[0] != 0)
          break;
      
      // The login response overwrote the buffer from offset 0, so this request at 100 survives
      // only if that payload is shorter than 100 bytes.
      os.write(_playback_in_buf, 100, 49);
      iResult = readResponse(is, (byte)3);
      if (iResult < 0 || _playback_in_buf[0] != 0)
          break;
      
      // Video request; responses with another op code or an empty payload are consumed and ignored
      // until an op 5 packet with payload arrives.
      if (_bStartVideo) {
          Arrays.fill(_playback_in_buf, 0, 0 + 24, (byte)0x00);
          _playback_in_buf[0] = 0x4d;
          _playback_in_buf[1] = 0x4f;
          _playback_in_buf[2] = 0x5f;
          _playback_in_buf[3] = 0x4f;
          _playback_in_buf[4] = 0x04;
          _playback_in_buf[6] = _bClientId;
          _playback_in_buf[15] = 0x01;
          _playback_in_buf[19] = 0x01;
          _playback_in_buf[23] = 0x02;
          os.write(_playback_in_buf, 0, 24);
          while (!currThread.isInterrupted()) {
            iResult = readResponse(is, (byte)5);
            if (iResult > 0)
              break;
          }
      }
      
      
      // Audio request in the same layout, waiting for an op 9 packet with payload.
      Arrays.fill(_playback_in_buf, 0, 0 + 24, (byte)0x00);
      _playback_in_buf[0] = 0x4d;
      _playback_in_buf[1] = 0x4f;
      _playback_in_buf[2] = 0x5f;
      _playback_in_buf[3] = 0x4f;
      _playback_in_buf[4] = 0x08;
      _playback_in_buf[6] = _bClientId;
      _playback_in_buf[15] = 0x01;
      _playback_in_buf[19] = 0x01;
      _playback_in_buf[23] = 0x02;
      os.write(_playback_in_buf, 0, 24);
      while (!currThread.isInterrupted()) {
        iResult = readResponse(is, (byte)9);
        if (iResult > 0)
          break;
      }
      
      if (currThread.isInterrupted())
        break;
      
      connData = WebCamUtils.createSocketAndConnect(-1, _strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000, false);
      isData = connData.getInputStream();
      osData = connData.getOutputStream();
      
      // data connection login, carrying the 4-byte id from the previous response
      _playback_in_buf[23] = _playback_in_buf[2];
      _playback_in_buf[24] = _playback_in_buf[3];
      _playback_in_buf[25] = _playback_in_buf[4];
      _playback_in_buf[26] = _playback_in_buf[5];
      _playback_in_buf[0] = 0x4d;
      _playback_in_buf[1] = 0x4f;
      _playback_in_buf[2] = 0x5f;
      _playback_in_buf[3] = 0x56;
      _playback_in_buf[4] = 0x00;
      _playback_in_buf[5] = 0x00;
      _playback_in_buf[6] = _bClientId;
      _playback_in_buf[15] = 0x04;
      _playback_in_buf[19] = 0x04;
      _playback_in_buf[7] = _playback_in_buf[8] = _playback_in_buf[9] = _playback_in_buf[10] = _playback_in_buf[11] = _playback_in_buf[12] = _playback_in_buf[13] = _playback_in_buf[14] = 0;
      _playback_in_buf[20] = _playback_in_buf[16] = 0;
      _playback_in_buf[21] = _playback_in_buf[17] = 0;
      _playback_in_buf[22] = _playback_in_buf[18] = 0;
      osData.write(_playback_in_buf, 0, 27);

      // From here a later session failure can reconnect.
      bInitialPlayFailed = false;
      
      int iPlayback = 0;
      
      Ptr<Byte> pReturnedOpCode = new Ptr<Byte>();
      
      while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {
        // When talking half-duplex, packets are read only on the first three iterations, every
        // 20th one, or when more than 200 bytes are queued, e.g. iteration 40 always reads and 41
        // reads only with a backlog.
        if (!_bIsRecordOn || _bFullDuplex || iPlayback <= 2 || 0 == iPlayback % 20 || isData.available() > 200) {
          iResult = readVideoAudioResponse(isData, pReturnedOpCode);
          if (iResult < 0)
            break;
          
          if (_bStartVideo && pReturnedOpCode.get() == 1) {
            if (iResult <= _lastFrame.length) {
              synchronized (this) {
                System.arraycopy(_playback_in_buf, 0, _lastFrame, 0, iResult);
                _iLastFrameLength = iResult;
              }
            }
          }
          else {
            // continue skips the counter, talk and keep-alive steps; video packets also land here
            // when video is off.
            if (pReturnedOpCode.get() != 2) 
              continue;

            // Audio is decoded and played only while playback is on, not talking half-duplex, and
            // focus is held; otherwise the packet is dropped, keeping the stream drained.
            if (_bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex) && _bAudioFocusGained) { 
              if (!_bG711) {
                iSamples = nativeLib.vox_adpcm2linearOrig(NativeLib._voxDecoderState, _playback_in_buf, 0, iResult, _playback_out_buf);
              }
              else {
                // A-law gives one sample per byte, so the sample count equals the byte count.
                iSamples = iResult;
                nativeLib.g711_alaw2linearBlock(_playback_in_buf, 0, iResult, _playback_out_buf);
              }
              
              track.write(_playback_out_buf, 0, iSamples);
            }
          }
        }
        
        iPlayback++;
        // Talking starts only after the first two reads.
        if (iPlayback > 2 && _bIsRecordOn && record != null) {
          if (!_bIsCameraRecordOn) {
            NativeLib._voxEncoderState = nativeLib.vox_init(NativeLib._voxEncoderState);
            
            os.write(START_TALK);
            _bIsCameraRecordOn = true;
          }
          
          // 320 samples is 40 ms at 8000 Hz; a short read ends the session.
          iSamples = AudioStub.audioRecordReadShort(record, this, _record_in_buf, 320);
          if (iSamples != 320) {
            Log.e(TAG, "insufficient audiorecord samples!");
            break;
      }
          else {
            if (!_bG711) {
              iResult = nativeLib.vox_linear2adpcm(NativeLib._voxEncoderState, _record_in_buf, 0, iSamples, _record_out_buf, TALK_HEADER.length);
              long lTime = System.currentTimeMillis();
              // Low four bytes of the current time in milliseconds, little-endian: 0x0102030405
              // gives 05 04 03 02.
              _record_out_buf[23] = (byte)((lTime << 0) & 0xffffffffL);
              _record_out_buf[24] = (byte)((lTime >> 8) & 0xffffffffL);
              _record_out_buf[25] = (byte)((lTime >> 16) & 0xffffffffL);
              _record_out_buf[26] = (byte)((lTime >> 24) & 0xffffffffL);
              osData.write(_record_out_buf, 0, TALK_HEADER.length + iResult);
            }
            else {
              // The A-law encoder writes from offset 0 and overwrites the header, so the header is
              // recopied, patched and sent separately before the 320 encoded bytes.
              System.arraycopy(TALK_HEADER, 0, _record_out_buf, 0, TALK_HEADER.length);
              _record_out_buf[36] = 0x40;
              _record_out_buf[37] = 1;
              osData.write(_record_out_buf, 0, TALK_HEADER.length);
              iResult = iSamples;
              nativeLib.g711_linear2alawBlock(_record_in_buf, 0, iSamples, _record_out_buf);
              osData.write(_record_out_buf, 0, iResult);
            }

          }
        }
        else {
          // Sent once when talking stops or recording is unavailable.
          if (_bIsCameraRecordOn) {
            os.write(STOP_TALK);
            _bIsCameraRecordOn = false;
          }
        }
        
        // Counts only iterations that reach here, so packets skipped by continue do not advance
        // it.
        if (0 == iPlayback % 2000) {
          os.write(KEEP_ALIVE);
        }
        
      }
      
    } catch (Exception e) {
      // A session exception ends only this session; the reconnect check below decides what
      // follows.
      Log.e(TAG, "exception", e);
    }
    finally {
      try {
        WebCamUtils.setIgnoreThreadCancelled(true);
        if (conn != null) {
          // Stop commands are best-effort; a write failure is swallowed so the sockets are still
          // closed.
          try {
            OutputStream os2 = conn.getOutputStream();
            os2.write(STOP_PLAYBACK);
            os2.write(STOP_TALK);
            os2.flush();
          }
          catch (Exception e) {
      }
        }
      }
      finally {
        WebCamUtils.setIgnoreThreadCancelled(false);
        CloseUtils.close(conn);
        conn = null;
        CloseUtils.close(connData);
        connData = null;
        // Cleared so the next session sends START_TALK again before talking.
        _bIsCameraRecordOn = false;
      }
    }

    // reconnect only after a successful start while still active
    if (bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted())
      break;
      }
    }
    catch (Exception e) {
      Log.e(TAG, "exception", e);
    }
    finally {
      // Released once, after the last session.
      CloseUtils.close(track);
      CloseUtils.close(record);
    }
    if (bInitialPlayFailed) {
      notifyPlaybackFailed();
      notifyRecordFailed();
    }
    else {
      notifyPlaybackStopped();
      notifyRecordStopped();
    }
  }
}
