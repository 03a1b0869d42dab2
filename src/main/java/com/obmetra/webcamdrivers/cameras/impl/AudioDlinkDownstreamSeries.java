/*
 * Plays a camera's downstream audio by tunnelling a control protocol over three HTTP connections
 * to the camera. A GET on the control CGI receives the camera's replies, and a POST with the same
 * x-sessioncookie carries framed requests to it. A third connection reads the audio packets. After
 * the handshake picks a codec and session, run() feeds decoded G.722.1 samples to an AudioTrack
 * until interrupted. It reconnects after any later failure, and on exit reports whether the first
 * start failed or playback stopped.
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
import com.obmetra.jsputils.Base64;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AudioDlinkDownstreamSeries extends AudioStub
{
  /**
   * Log tag taken from the package name, so every class in this package shares it.
   */
  final static String TAG = AudioDlinkDownstreamSeries.class.getPackage().getName();
  /**
   * Codec ids are nonzero because run() uses 0 to mean the camera offered no supported codec.
   */
  final static int CODEC_G729 = 2;
  final static int CODEC_G7221 = 1;
  /**
   * Public and non-final, so changing the rate or bits per sample affects every later track and
   * buffer sizing in run().
   */
  static public int SOURCE_SAMPLE_RATE = 8000;
  static public int SOURCE_DEC_BITS = 8;
  
  /**
   * Encoded packet bytes; sized in run() from the track's minimum buffer, and a packet larger than
   * it cannot fit.
   */
  byte _in_buf[];
  short _out_buf[];
  
  String _strIp;
  int _iPort;
  String _strUsername;
  String _strPassword;
  
  /**
   * Only stores the connection data; credentials are decoded and encoded again on every connection
   * attempt in run().
   */
  public AudioDlinkDownstreamSeries(final String strIp, final int iPort, final String strUsername, final String strPassword)
  {
    _strIp = strIp;
    _iPort = iPort;
    _strUsername = strUsername;
    _strPassword = strPassword;
  }

  @Override
  public void run()
  {
    Socket connControlSend = null;
    Socket connControlResponse = null;
    Socket connData = null;
    AudioTrack track = null;
    final Thread currThread = Thread.currentThread();
    
    // Stays true unless a pass gets through every handshake step; the loop condition then stops
    // reconnecting and the end of run() reports failure rather than a stop.
    boolean bInitialPlayFailed = true;
    
    do
    {
      try
      {
        final String s = Long.toString(System.currentTimeMillis())+_strIp;
        final String xSessionCookie = s.substring(0,Math.min(22, s.length()));
        String encoding = EncodingUtils.decodeVar(_strUsername) + ":" + EncodingUtils.decodeVar(_strPassword);
        encoding = EncodingUtils.base64Encode(encoding.getBytes());

        InputStream isData;
        InputStream isControl;
        OutputStream osData;
        OutputStream osControl;
                
        final Ptr<Boolean> pSsl = new Ptr<Boolean>();
        // Also sets pSsl, which decides whether each of the three sockets below is opened with
        // SSL.
        final int iRealPort = WebCamUtils.getRealPort(_iPort, pSsl);
        connControlSend = WebCamUtils.createSocketAndConnect(_strIp, iRealPort, pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
        isControl = connControlSend.getInputStream();
        OutputStream os = connControlSend.getOutputStream();
        StringBuilder sbRequest = new StringBuilder();
        sbRequest.append("GET /cgi-bin/control.cgi HTTP/1.1\r\n");
        sbRequest.append("x-sessioncookie: " + xSessionCookie+"\r\n");
        sbRequest.append("Accept: application/x-vvtk-tunnelled\r\n");
        sbRequest.append("User-Agent: asynchttp\r\n");
        sbRequest.append("Host: " + _strIp + ":" + _iPort + "\r\n");
        sbRequest.append("Cache-Control: no-cache\r\n");
        sbRequest.append("Authorization: Basic " + encoding + "\r\n\r\n");
        os.write(sbRequest.toString().getBytes());
        os.flush();
        String strResponseHeaders = WebCamUtils.readResponseHeaders(isControl);
        
        // A null header block or a busy camera ends run() with no retry, because break leaves the
        // do-while.
        if (strResponseHeaders == null || strResponseHeaders.contains("Service Unavailable"))
        {
          break;
        }
        
        connControlResponse = WebCamUtils.createSocketAndConnect(_strIp, iRealPort, pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
        connControlResponse.getInputStream();
        osControl = connControlResponse.getOutputStream();
        sbRequest.setLength(0);
        sbRequest.append("POST /cgi-bin/control.cgi HTTP/1.1\r\n");
        sbRequest.append("x-sessioncookie: " + xSessionCookie+"\r\n");
        sbRequest.append("Content-Type: application/x-vvtk-tunnelled\r\n");
        sbRequest.append("User-Agent: asynchttp\r\n");
        sbRequest.append("Host: " + _strIp + ":" + _iPort + "\r\n");
        sbRequest.append("Content-Length: 32767\r\n");
        sbRequest.append("Cache-Control: no-cache\r\n");
        sbRequest.append("Authorization: Basic " + encoding + "\r\n\r\n");
        osControl.write(sbRequest.toString().getBytes());
        osControl.flush();
        byte buf[] = ResourceUtils.getReadBuf();
        String strTemp;
        // The reply to requests sent on the POST connection arrives on the GET connection's input
        // stream.
        int iRead = isControl.read(buf);
        if (iRead <= 0)
        {
          break;
        }
   
        strTemp = new String(buf, 0, iRead);
        if (!strTemp.contains("OPEN VCM/1.0"))
        {
          break;
        }
        
        int iCodec = 0;
        
        final String strCodecSpecific = "U0VUVVAgVkNNLzEuMCANCkNTZXE6IDENCkNoRGlyOiBkb3duc3RyZWFtDQpDaE5vOiBhb25seQ0KQWNjZXB0OiBhdWRpby9nNzIyMSxhdWRpby9nNzI5LGF1ZGlvL2FhYywNClRyYW5zcG9ydDogSFRUUA0KDQo==";
        
        // control messages: a zero byte, a length byte, then the payload
        osControl.write(0);
        // write(int) sends only the low 8 bits, so each framed payload must be shorter than 256
        // bytes.
        osControl.write(strCodecSpecific.length());
        osControl.write(strCodecSpecific.getBytes());
        osControl.flush();
        iRead = isControl.read(buf);
        // A reply needs at least 3 bytes: the two framing bytes skipped below plus some payload.
        if (iRead < 3)
        {
          break;
        }
        strTemp = new String(buf,2,iRead-2);
        // The reply names the codec that the camera picked.
        if (strTemp.contains("audio/g7221"))
          iCodec = CODEC_G7221;
        else if (strTemp.contains("audio/g729"))
          iCodec = CODEC_G729;
        
        if (iCodec == 0)
        {
          Log.w(TAG, "unsupported codec");
          break;
        }

        final String SESSION = "Session: ";
        // Takes the text after "Session: " up to the line end; trim drops the trailing carriage
        // return.
        int iStart = strTemp.indexOf(SESSION);
        iStart += SESSION.length();
        int iEnd = strTemp.indexOf("\n", iStart);
        final String strVcmSession = strTemp.substring(iStart, iEnd).trim();
        
        connData = WebCamUtils.createSocketAndConnect(_strIp, iRealPort, pSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
        isData = connData.getInputStream();
        osData = connData.getOutputStream();           
        sbRequest.setLength(0);
        sbRequest.append("GET /cgi-bin/downstream.cgi?SID=0 HTTP/1.1\r\n");
        sbRequest.append("Accept: */*\r\n");
        sbRequest.append("Host: " + _strIp + "\r\n");
        sbRequest.append("User-Agent: asynchttp\r\n");
        sbRequest.append("Cache-Control: no-cache\r\n");
        sbRequest.append("Authorization: Basic " + encoding + "\r\n\r\n");
        osData.write(sbRequest.toString().getBytes());
        osData.flush();
          
        if (WebCamUtils.readResponseHeaders(isData) == null)
        {
          break;
        }
        // The data connection's acceptance is confirmed by a "200" reply on the control channel,
        // not on the data socket.
        iRead = isControl.read(buf);
        if (iRead < 3)
        {
          break;
        }
        strTemp = new String(buf,2,iRead-2);
        if (!strTemp.contains("200"))
        {
          break;
        }

        final String strStartStream = "START_STREAM VCM/1.0 " + "\r\n"
                      + "Session: " + strVcmSession + "\r\n" + "CSeq: 3" + "\r\n" + "ChDir: downstream" + "\r\n\r\n";
        // Built at run time with the session id, then Base64-encoded before framing like the fixed
        // messages.
        byte bTemp[] = Base64.encodeBytes(strStartStream.getBytes()).getBytes();
        osControl.write(0);
        osControl.write(bTemp.length);
        osControl.write(bTemp);
        osControl.flush();
        iRead = isControl.read(buf);
        if (iRead < 3)
        {
          break;
        }
        strTemp = new String(buf,2,iRead-2);
        if (!strTemp.contains("200"))
        {
          break;
        }

        strTemp = "R0VUX0xPQ0FUSU9OIFZDTS8xLjAgDQoNCg===";
        osControl.write(0);
        osControl.write(strTemp.length());
        osControl.write(strTemp.getBytes());
        osControl.flush();
        iRead = isControl.read(buf);
        if (iRead < 3)
        {
          break;
        }
        strTemp = new String(buf,2,iRead-2);
        if (!strTemp.contains("200"))
        {
          break;
        }
        
        // Set before the track is created, so a later failure on this or any pass counts as a stop
        // and leads to a reconnect.
        bInitialPlayFailed = false;
  
        int minSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT);        
        // Buffer is at least 8000 bytes even when the platform minimum is smaller.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 
            SOURCE_SAMPLE_RATE, 
            AudioFormat.CHANNEL_CONFIGURATION_MONO, 
            AudioFormat.ENCODING_PCM_16BIT, 
            minSize > 8000 ? minSize : 8000,
            AudioTrack.MODE_STREAM);
        
        track.play();
        
        final int iSamplesPerSourceByte = 8/SOURCE_DEC_BITS;
        
        // Rounds up to a whole number of samples per source byte; with 8 bits it is 1 and nothing
        // changes, but with 4 bits 641 would become 642.
        minSize = ((minSize+(iSamplesPerSourceByte-1))/iSamplesPerSourceByte)*iSamplesPerSourceByte;
        _out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
        _in_buf = AudioUtils.getMicrophoneInputBuffer(minSize/iSamplesPerSourceByte);
        
        NativeLib nativeLib = NativeLib.getNativeLib();

        if (iCodec == CODEC_G7221)
        {
          // Decoder state lives in a static field of NativeLib, so each initialisation replaces
          // any state set before.
          NativeLib._g722DecoderState = nativeLib.g722_init(NativeLib._g722DecoderState, 48000, 0);
        }
        // Leaves only on interrupt or an exception from a read or decode; the exception path goes
        // through finally and the reconnect check.
        while (!currThread.isInterrupted())
        {
          // each packet starts with a 2-byte big-endian size
          int i1 = isData.read();
          // E.g. bytes 0x01 and 0x2C give 256 + 44 = 300.
          int iSize = i1*256;
          i1 = isData.read();
          iSize += i1;
          
          ResourceUtils.readIntoBuffer(isData, _in_buf, 0, 27);
          // Both reads start at offset 0, so the 27 bytes read first are not passed to the
          // decoder; with size 300 this read takes 271 bytes.
          iRead = ResourceUtils.readIntoBuffer(isData, _in_buf, 0, iSize-29);
          
          // Packets are read even when nothing is played, so the stream stays aligned; G.729
          // packets are read but never decoded.
          if (_bIsPlaybackOn && iCodec == CODEC_G7221 && _bAudioFocusGained)
          {
            int iSamples = nativeLib.g722_decode(NativeLib._g722DecoderState, _out_buf, _in_buf, 0, iRead);
            track.write(_out_buf, 0, iSamples);
          }
        }
      }
      catch (final Exception ex)
      {
        // Logged and not rethrown, so the do-while condition decides whether to reconnect.
        Log.e(TAG, "exception", ex);
      }
      finally
      {
        // Runs on every pass, including early exits, so each reconnect starts with new sockets
        // and a new track.
        CloseUtils.close(connControlSend);
        connControlSend = null;
        CloseUtils.close(connControlResponse);
        connControlResponse = null;
        CloseUtils.close(connData);
        connData = null;
        if (track != null)
        {
          // Stop or release failures are ignored so the track reference is still cleared before
          // the next pass.
          try
          {
            track.stop();
            track.release();
          }
          catch (final Exception ex)
          {}
          track = null;
        }
      }
    }
    while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());
    
    
    // Both failure callbacks fire if no pass got past the handshake; otherwise both stop callbacks
    // fire.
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
