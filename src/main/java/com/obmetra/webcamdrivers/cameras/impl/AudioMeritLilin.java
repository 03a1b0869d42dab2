/*
 * Takes playback from `AudioRtspFfmpeg` and overrides its recording methods to send raw microphone
 * PCM to the camera. `recordSocketPlay` creates the recorder and opens an HTTP POST connection on
 * its first call. Each call after that writes one packet of up to 1448 bytes. `recordSocketStop`
 * closes only the connection, so a later call reconnects. `recordAudioDispose` releases the
 * recorder.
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

public class AudioMeritLilin extends AudioRtspFfmpeg {
	static final String TAG = AudioMeritLilin.class.getPackage().getName();
	
	String _strUrlRecord;
	byte[] _record_out_buf;
	NativeLib _recordNativeLib;
	/**
	 * Bytes per write. The record buffer is never smaller than this.
	 */
	final static int PACKET_SIZE = 1448;
	
	public AudioMeritLilin(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
		super(strUrlPlayback, strUsername, strPassword);
		_strUrlRecord = strUrlRecord;
	}

	
	/**
	 * Left empty, so recorder setup happens in `recordSocketPlay`.
	 */
	@Override
	public void recordAudioInitialize(AudioStub audioStub) {};
	

	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	AudioRecord _record = null;
	
	/**
	 * Returns false only when the recorder fails to initialize. It is then released and nulled so
	 * the next call retries. Network and I/O errors propagate to the caller.
	 */
	@Override
	public boolean recordSocketPlay() throws Exception {
		if (_recordNativeLib == null) {
			_recordNativeLib = NativeLib.getNativeLib();
		}
		
		if (_recordSocket == null) {
			if (_record == null) {

				int RECORD_MIN_SIZE = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				RECORD_MIN_SIZE = Math.max(PACKET_SIZE, RECORD_MIN_SIZE);

				// Byte-sized buffer, because PCM is read and sent as bytes without encoding.
				_record_out_buf = AudioUtils.getRecordOutputBuffer(RECORD_MIN_SIZE);

				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, RECORD_MIN_SIZE);
				// Checked before `startRecording`, unlike the Linksys driver, so a bad recorder is
				// never started.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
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

			if (iPort < 0)
				iPort = (bSsl ? 443 : 80);

			String query = (url.getQuery() != null) ? "?" + url.getQuery() : "";
			String strPath = url.getPath() + query;

			_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
			_recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();

			StringBuilder buf = new StringBuilder();

			buf.append("POST " + strPath + " HTTP/1.1\r\n");
			buf.append("Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-ms-application, application/x-ms-xbap, application/vnd.ms-xpsdocument, application/xaml+xml, application/x-shockwave-flash, */*\r\n");
			buf.append("Accept-Language: zh-tw\r\n");
			buf.append("User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)\r\n");
			buf.append("Accept-Encoding: gzip, deflate\r\n");
			// `Host` carries no port, even when the URL has one.
			buf.append("Host: " + strIp + "\r\n");
			buf.append("Connection: Keep-Alive\r\n");
			buf.append("Cookie: LANG=0\r\n");

			String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
			if (encoding != null)
				buf.append("Authorization: Basic ").append(encoding).append("\r\n");
			
			buf.append("\r\n");
					
			_recordOutputStream.write(buf.toString().getBytes());
		}
		
		int iNumBytes = 0;

		// Fills one packet, since a read may return less than asked. For example, reads of 640 and
		// 808 bytes reach 1448 and stop. The loop also stops on a negative read or when both
		// playback and recording are off.
		while (true) {
			int remaining = PACKET_SIZE - iNumBytes;

			int samples = _record.read(_record_out_buf, iNumBytes, remaining);

			if (samples < 0) {
				Log.e(TAG, "not enough audiorecord samples!");
				break;
			}

			iNumBytes += samples;

			if (iNumBytes >= PACKET_SIZE)
				break;

			if (!_bIsPlaybackOn && !_bIsRecordOn) {
				break;
			}
		}
		
		// A short packet is still sent, so samples already read are not lost.
		if (iNumBytes > 0) {
			_recordOutputStream.write(_record_out_buf, 0, iNumBytes);
		}
		
		return true;
	}
	
	@Override
	public void recordSocketStop() {
		// Nulling the fields lets the next `recordSocketPlay` reconnect while keeping the
		// recorder.
		if (_recordOutputStream != null || _recordSocket != null) {
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}
	
	@Override
	public void recordAudioDispose() {
		// Stop and release errors are ignored so the field is always cleared.
		if (_record != null) {
			try {
				_record.stop();
				_record.release();
			} catch (Exception e) {
			}
			_record = null;
		}
	}
	
}
