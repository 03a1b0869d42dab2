/*
 * Adds sending microphone audio to the camera, on top of the playback this class inherits. The
 * first recordSocketPlay call starts an 8000 Hz mono 16-bit recorder and opens a raw socket. It
 * then writes a hand-built HTTP POST header to that socket. Each call reads up to 800 samples,
 * converts them to μ-law and appends them to the open request body. The shared fields make the
 * call order matter: recordSocketPlay creates the recorder and socket, recordSocketStop drops only
 * the socket, and recordAudioDispose releases the recorder.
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

public class AudioBrickComIpCam extends AudioRtspFfmpeg {
	static final String TAG = AudioBrickComIpCam.class.getPackage().getName();
	/**
	 * Caps the samples read per call and sets the floor for the recorder buffer size.
	 */
	static final int PACKET_SIZE = 800;
	
    String _strUrlRecord; 
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	NativeLib _recordNativeLib;
	AudioRecord _record = null;
	int _recMinSize;
	short[] _record_in_buf; //raw pcm 16bit
	byte[] _record_out_buf; //ulaw sent to webcam
	
	public AudioBrickComIpCam(String strUrlPlayback, String strUrlRecord,
			  			String strUsername, String strPassword) {
		super(strUrlPlayback, strUsername, strPassword);
		_strUrlRecord = strUrlRecord;
	}
	
	/**
	 * Left empty; the recorder and socket are created lazily on the first recordSocketPlay call.
	 */
	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
	}

	/**
	 * Returns false only when the recorder fails to initialize. Connection and write errors
	 * propagate as exceptions to the caller.
	 */
	public boolean recordSocketPlay() throws Exception {
		if (_recordNativeLib == null)
			_recordNativeLib = NativeLib.getNativeLib();

		if (_recordSocket == null) {
			if (_record == null) {
				//record from mic
				_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
																AudioFormat.ENCODING_PCM_16BIT);
				// For example, a reported minimum of 640 is raised to 800, so one full packet
				// always fits.
				_recMinSize = Math.max(PACKET_SIZE, _recMinSize); 
				
				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize*4);
				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 	//audio source
						8000, 	//sample rate
						AudioFormat.CHANNEL_CONFIGURATION_MONO, 	//mono
						AudioFormat.ENCODING_PCM_16BIT, 	//encoding
						_recMinSize 	//buffer size in bytes
						);

				// If the state check fails, the recorder is released and cleared, so a later call
				// creates it again.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
					// Releasing the recorder and clearing the field lets a later call try creating
					// it again.
					_record.release();
					_record = null;
					return false;
				}

				_record.startRecording();
			}

			URL url = new URL(_strUrlRecord);
			boolean bSsl = url.getProtocol().startsWith("https");
			String strIp = url.getHost();
			int iPort = url.getPort();
			// URL.getPort returns -1 when the URL names no port, so the scheme's default port is
			// used instead.
			if (iPort < 0) {
				if (bSsl)
					iPort = 443;
				else 
					iPort = 80;
			}
			String s = "";
			// The query is kept so that the request line carries the URL's parameters.
			if (url.getQuery() != null) {
				s = "?"+url.getQuery();
			}
			String strPath = url.getPath() + s;
			
			_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);

			_recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();
			
			StringBuilder str = new StringBuilder();			
			str.append("POST " + strPath + " HTTP/1.1\r\n");
			str.append("Content-Type: audio/basic\r\n");
			str.append("Cache-Control: no-cache\r\n");
			str.append("User-Agent: Mozilla/4.0 (compatible; )\r\n");
			str.append("Host: " + strIp + "\r\n");
			// The fixed large length lets every later call append samples to the same request body
			// without ever ending it.
			str.append("Content-Length: 30000000\r\n");
			str.append("Connection: Keep-Alive\r\n");
			str.append("Cookie: ac:81:12:3a:39:9b=/; Brickcom_Volume=12\r\n");

			
			// The Authorization header is added only when the helper returns an encoding.
			String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
            if (encoding != null) {
        		str.append("Authorization: Basic ").append(encoding).append("\r\n");
            }

			//finish header
			str.append("\r\n");
			
			_recordOutputStream.write(str.toString().getBytes());
		}
		
		
		// Every call, including the one that opened the socket, sends at most PACKET_SIZE samples.
		// Since μ-law is one byte per sample, iSamples bytes are written.
		int iSamples = audioRecordReadShort(_record, this, _record_in_buf, PACKET_SIZE);
		if (iSamples > 0) {
			_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iSamples, _record_out_buf);
			_recordOutputStream.write(_record_out_buf, 0, iSamples);
		}
		
		return true;
	}
	
	public void recordSocketStop() {
		// Closes only the connection; the recorder keeps running, so the next recordSocketPlay
		// reconnects without recreating it.
		if (_recordOutputStream != null || _recordSocket != null) {
			CloseUtils.close(_recordOutputStream); _recordOutputStream = null;
			CloseUtils.close(_recordSocket); _recordSocket = null;
		}
	}

	/**
	 * Errors from stop or release are ignored, so the reference is always cleared.
	 */
	public void recordAudioDispose() {
		if (_record != null) {
			try {
				_record.stop();
				_record.release();
			} catch (Exception ex2) {}
			_record = null;
		}
	}
}
