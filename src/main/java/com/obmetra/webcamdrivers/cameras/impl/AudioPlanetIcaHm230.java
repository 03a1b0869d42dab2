/*
 * Adds a microphone path to the RTSP playback client that POSTs G.726-encoded audio to a separate
 * record URL over a raw socket. Each recordSocketPlay call encodes and sends up to one packet.
 * When no socket is open, it first creates the recorder and encoder if needed, connects and writes
 * hand-built headers. recordSocketStop drops only the socket, so the next call reconnects and
 * resends headers with the same recorder. recordAudioDispose releases the recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

////////////////////////////////////////////////////////////////////////////////

public class AudioPlanetIcaHm230 extends AudioRtspFfmpeg {
  static final String TAG = AudioPlanetIcaHm230.class.getPackage().getName();

  /**
   * 240 samples is 30 ms at 8 kHz. It is both the read size per call and the minimum buffer size.
   */
  static final int PACKET_SIZE = 240;
  
  short[] _record_in_buf;
  byte[] _record_out_buf;

  NativeLib _recordNativeLib;
  Socket _recordSocket = null;
  OutputStream _recordOutputStream = null;
  AudioRecord _record = null;
  int _recMinSize;

  String _strUrlRecord;
  
  public AudioPlanetIcaHm230(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
    super(strUrlPlayback, strUsername, strPassword);
    _strUrlRecord = strUrlRecord;
  }

  /**
   * Left empty because the recorder is created lazily in recordSocketPlay.
   */
  public void recordAudioInitialize(AudioStub audioStub) {
  }
  
  public boolean recordSocketPlay() throws Exception {
    if (_recordNativeLib == null) {
      _recordNativeLib = NativeLib.getNativeLib(); 
    }

    if (_recordSocket == null) {
      // The recorder and encoder outlive socket reconnects and are only rebuilt after
      // recordAudioDispose.
      if (_record == null) {
        _recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        _recMinSize = Math.max(PACKET_SIZE, _recMinSize);
  
        _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
        _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
        
        _record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
        // On failure, nothing is connected and false is returned, so a later call retries from
        // scratch.
        if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
          _record.release();
          _record = null;
          return false;
        }
        _record.startRecording();

        // 32000 is 8000 Hz × 4 bits. The state is a static NativeLib field, shared with any other
        // code using that field.
        NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000,0,2);
      }
      
      URL url = new URL(_strUrlRecord);
      boolean bSsl = url.getProtocol().startsWith("https");
      String strHost = url.getHost();
      int iPort = url.getPort();
      // No explicit port falls back to 443 for https and 80 otherwise.
      if (iPort < 0) {
        iPort = bSsl ? 443 : 80;
      }
      String strQuery = url.getQuery() != null ? "?" + url.getQuery() : "";
      String strPath = "" + url.getPath() + strQuery; // exclude domain

      _recordSocket = WebCamUtils.createSocketAndConnect(strHost, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
      _recordOutputStream = _recordSocket.getOutputStream();

      StringBuilder sb = new StringBuilder();
      sb.append("POST " + strPath + " HTTP/1.1\r\n");
      // The port is added to Host only when the URL states one.
      sb.append("Host: " + strHost + (url.getPort() >= 0 ? ":" + url.getPort() : "") + "\r\n");
      sb.append("User-Agent: Audio client\r\n");
      // A fixed length is declared, and encoded audio is then written raw after the headers for as
      // long as the socket stays open.
      sb.append("Content-Length: 9995999\r\n");
      sb.append("Connection: Keep-Alive\r\n");
      sb.append("Cache-Control: no-cache\r\n");
      // Paths containing toserver.cgi get audio/32KADPCM and all others get audio/G726-32.
      sb.append("Content-Type: " + (strPath.contains("toserver.cgi") ? "audio/32KADPCM" : "audio/G726-32" )+ "\r\n");
      String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
      if (strAuth != null) {
        sb.append("Authorization: Basic ").append(strAuth).append("\r\n");
      }
      sb.append("\r\n");
      _recordOutputStream.write(sb.toString().getBytes());
    }
    
    // Reads only PACKET_SIZE shorts even though the buffers are sized for _recMinSize. A read of
    // zero or fewer sends nothing but still returns true.
    int iSamples = AudioStub.audioRecordReadShort(_record, this, _record_in_buf, PACKET_SIZE);
    if (iSamples > 0) {
      int iBytes = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iSamples);
      
      _recordOutputStream.write(_record_out_buf, 0, iBytes);
    }
    
    return true;
  }

  public void recordSocketStop() {
    // Both fields are nulled so the next recordSocketPlay reconnects.
    if (_recordOutputStream != null || _recordSocket != null) {
      CloseUtils.close(_recordOutputStream);
      _recordOutputStream = null;
      
      CloseUtils.close(_recordSocket);
      _recordSocket = null;
    }
  }
    
  public void recordAudioDispose() {
    if (_record != null) {
      try {
        _record.stop();
      } catch (Exception e) {
      }
      // release runs even if stop threw, since only stop is guarded.
      _record.release();
      _record = null;
    }
  }
}
