/*
 * Plays audio through the ffmpeg-based base class and adds a record path that captures 8 kHz mono
 * 16-bit PCM from the microphone and streams it as the body of an HTTP POST to the record URL.
 * Each recordSocketPlay call creates the AudioRecord and the connection if they are missing, sends
 * the request headers once per connection, then sends up to one packet of samples.
 * recordSocketStop closes only the connection, so a reconnect reuses the recorder.
 * recordAudioDispose stops and releases the recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioRovioWowwee extends AudioFfmpeg {
	static final String TAG = AudioRovioWowwee.class.getPackage().getName();

	/**
	 * Null until recordSocketPlay connects; recordSocketStop clears it so the next call reconnects
	 * and resends headers.
	 */
	Socket _recordSocket = null;
	String _strUrlRecord;
	OutputStream _recordOutputStream = null;
	NativeLib _recordNativeLib;
	AudioRecord _record = null;
	byte []_record_out_buf;
	/**
	 * Bytes sent per recordSocketPlay call, and the lower bound for the recorder buffer.
	 */
	static final int PACKET_SIZE = 1448;
	
	public AudioRovioWowwee(String strUrlPlayback, String strUrlRecord,
			String strUsername, String strPassword) {
		super(strUrlPlayback, strUsername, strPassword);
		
		_strUrlRecord = strUrlRecord;
	}

	public AudioRovioWowwee(PlaybackUrlCallback playbackUrlCallback, String strUrlRecord,
			String strUsername, String strPassword) {
		super(playbackUrlCallback, strUsername, strPassword);
		
		_strUrlRecord = strUrlRecord;
	}

	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
		// nothing
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		// The AudioRecord is created on the first call and reused across reconnects. Apart from
		// a failed creation, only recordAudioDispose releases it.
		if (_recordNativeLib == null) _recordNativeLib = NativeLib.getNativeLib();

		if (_recordSocket == null) {
			if (_record == null) {
				int recMinSize = android.media.AudioRecord.getMinBufferSize(
						8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);					

				// at least one packet
				recMinSize = Math.max(PACKET_SIZE, recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(recMinSize);

				_record = new android.media.AudioRecord(
						MediaRecorder.AudioSource.MIC,
						8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO, 
						AudioFormat.ENCODING_PCM_16BIT,
						recMinSize);

				// The state is checked before startRecording. False ends the current record pass.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
					_record.release();
					_record = null;
					return false;
				}
				_record.startRecording();
			}

			URL url = new URL(_strUrlRecord);
			final boolean bSsl = url.getProtocol().startsWith("https");
			final String strIp = url.getHost();
			int iPort = url.getPort();
			if (iPort < 0) {
				// Without an explicit port, the default is 443 for https and 80 otherwise.
				iPort = bSsl ? 443 : 80;
			}
			final String strQuery = url.getQuery() == null ? "" : "?" + url.getQuery(); 
			// The query string, when present, is kept on the request path.
			final String strPath = url.getPath() + strQuery;
			
			_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);

			_recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();
			
			StringBuilder sbRequest = new StringBuilder();
			// No Content-Length is sent; raw PCM follows the headers on the same connection for as
			// long as it stays open.
			sbRequest.append("POST " + strPath + " HTTP/1.1\r\n");
			sbRequest.append("Content-Type: audio/x-wav\r\n");
			sbRequest.append("User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)\r\n");
			sbRequest.append("Host: " + strIp + "\r\n");
			sbRequest.append("Connection: Keep-Alive\r\n");
			final String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword); 
			// The header is added only when a credentials string is returned.
			if (strAuth != null) sbRequest.append("Authorization: Basic ").append(strAuth).append("\r\n");
			sbRequest.append("\r\n");
			_recordOutputStream.write(sbRequest.toString().getBytes());
		}

    	int iRead = 0;
		do {
			// Each read asks only for what is still missing from the packet. For example, reads of
			// 640, 640 and 168 bytes complete 1448.
			int iSampleBytes = PACKET_SIZE - iRead; 
			
			// A negative result is an AudioRecord error code; the bytes already read are still
			// sent.
			if ((iSampleBytes = _record.read(_record_out_buf, iRead, iSampleBytes)) < 0) {
		        Log.e(TAG, "not enough audiorecord samples!");
				break;
			}

			iRead += iSampleBytes;
		} while (iRead < PACKET_SIZE && (_bIsPlaybackOn || _bIsRecordOn)); // keep reading until a full packet is collected

    	if (iRead > 0) _recordOutputStream.write(_record_out_buf, 0, iRead);
    	
    	// True is returned even after a short read, so the caller keeps the connection.
    	return true;
	}

	@Override
	public void recordSocketStop() {
    	// Both references are nulled so the next recordSocketPlay opens a fresh connection.
    	if (_recordOutputStream != null || _recordSocket != null) {
    		CloseUtils.close(_recordOutputStream);
    		_recordOutputStream = null;
    		CloseUtils.close(_recordSocket);
    		_recordSocket = null;
    	}
	}

	@Override
	public void recordAudioDispose() {
		if (_record != null) {
			// Exceptions from stop and release are ignored so the recorder is always nulled and
			// can be recreated on a later pass.
			try {
				_record.stop();
			} catch (Exception e2) {
			}
			try {
				_record.release();
			} catch (Exception e2) {
			}
			_record = null;
		}
	}
}
