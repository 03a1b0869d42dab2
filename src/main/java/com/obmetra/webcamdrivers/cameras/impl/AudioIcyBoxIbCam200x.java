/*
 * Streams two-way audio with a camera over HTTP. The run loop opens a GET to the camera's audio
 * endpoint. When the response type is audio/basic, it decodes G.711 u-law packets to 16-bit PCM
 * and plays them through an 8000 Hz AudioTrack. While recording is on, each loop turn also calls
 * the nested RecordPart, which opens its own socket, sends a hand-built POST header and streams
 * microphone samples encoded as u-law. Without full duplex the directions exclude each other:
 * playback closes the record socket, and recording closes the playback connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class AudioIcyBoxIbCam200x extends AudioStub
{
	static final String TAG = AudioIcyBoxIbCam200x.class.getPackage().getName();
	
	String _strUrlPlayback;
	
	String _strUsername;
	String _strPassword;

	RecordPart _recordPart;

	ArrayList<Header> _headers;

	public AudioIcyBoxIbCam200x(String strUrlRoot, String strUsername, String strPassword)
	{
		_strUrlPlayback = strUrlRoot + "/operator/get_audio.cgi?channel=1&audio=0";
		_strUsername = strUsername;
		_strPassword = strPassword;
		
		String strUrlRecord = strUrlRoot + "/operator/send_audio.cgi";
		
		// The record URL comes from the same root, and the record half gets the same credentials
		// as playback.
		_recordPart = new RecordPart(this, strUrlRecord, strUsername, strPassword);
	}	

	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_G711_ULAW = 1;
	/**
	 * Each playback read asks for exactly this many u-law bytes; a shorter read ends the inner
	 * loop.
	 */
	static final int PLAYBACK_PACKET_SIZE_BYTES = 1448;

	/**
	 * This stays unknown until a response with content type audio/basic arrives; if the first
	 * response has another type, run exits through the failure path.
	 */
	int _mimeType = MIME_TYPE_UNKNOWN;
	byte[] _playback_in_buf;
	short[] _playback_out_buf;

	@Override
	public void run()
	{
		WebCamUtils.CreateSocketResponse createSocketResponse = null;
		InputStream playbackInputStream = null;
		
		NativeLib nativeLib = NativeLib.getNativeLib();
		
		AudioTrack playbackAudioTrack = null;

		// This starts true and is cleared only after a recognized response, so a failure before
		// that point ends in the failed notifications rather than the stopped ones.
		boolean bError = true;
		
		if (_recordPart != null)
			_recordPart.recordAudioInitialize(this);
			
		Thread thread = Thread.currentThread();
		// Each pass opens a fresh playback connection; a short read or a failed record step ends
		// the inner loop, and the checks after the finally block decide whether to reconnect.
		while (true)
		{
			try
			{
				String strType;
				
				createSocketResponse = 
					WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null,
						WebCamUtils.READ_TIMEOUT, null, false);

				playbackInputStream = createSocketResponse.getInputStream();
	
				strType = createSocketResponse.getContentType();
				if (StringUtils.equals(strType, "audio/basic"))
				{
					_mimeType = MIME_TYPE_G711_ULAW;

					// These values are unknown it seems. Tried 8000.
					int sampleRate = 8000;
					int channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
					int encoding = AudioFormat.ENCODING_PCM_16BIT;
					final int MIN_BUF_SIZE = 8000;
					
					int minBufSize = AudioTrack.getMinBufferSize(sampleRate, channels, encoding);
					final int MODE = AudioTrack.MODE_STREAM;
					final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
					playbackAudioTrack = new AudioTrack(STREAM_TYPE, sampleRate, channels, encoding, Math.max(minBufSize, MIN_BUF_SIZE), MODE);
					
					playbackAudioTrack.play();				
					
					final int MIN_READ_SAMPLES = PLAYBACK_PACKET_SIZE_BYTES;
					// Buffers are sized as a sample count from the larger of the track's minimum
					// size and one packet, e.g. a minimum of 1024 gives room for 1448 samples.
					int maxReadSamples = Math.max(minBufSize, MIN_READ_SAMPLES);
					
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(maxReadSamples);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(maxReadSamples);
				}
				
				// With no recognized type the loop breaks while bError is still true, so both
				// failed notifications fire.
				if (_mimeType == MIME_TYPE_UNKNOWN)
					break;
				
				bError = false;
				while (_bIsPlaybackOn || _bIsRecordOn)
				{
					if (thread.isInterrupted())
						break;					
					
					int readSamples = 0;
					if (playbackInputStream != null)
					{
						readSamples = ResourceUtils.readIntoBuffer(playbackInputStream, _playback_in_buf, 0, PLAYBACK_PACKET_SIZE_BYTES);
						if (readSamples < PLAYBACK_PACKET_SIZE_BYTES)
							break;
					}
					else if (!_bIsRecordOn)
						break;
					
					// In half duplex, playback runs only while recording is off, and it first
					// closes any open record POST.
					if (_bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex))
					{
						if (!_bFullDuplex)
							_recordPart.recordSocketStop();
						switch (_mimeType)
						{
						case MIME_TYPE_G711_ULAW:
							// Without audio focus, packets are still read and discarded so the
							// stream keeps draining.
							if (_bAudioFocusGained)
							{
								// Each u-law byte becomes one 16-bit sample, so readSamples bytes
								// in give readSamples shorts out.
								nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, readSamples, _playback_out_buf);
								playbackAudioTrack.write(_playback_out_buf, 0, readSamples);
							}
							break;
						}
					}
					
					if (_bIsRecordOn)
					{
						// The null check makes this close happen once; after it the playback
						// stream is null, and later turns only drive the record side.
						if (!_bFullDuplex && createSocketResponse != null)
						{
							CloseUtils.close(playbackInputStream);
							playbackInputStream = null;
							
							WebCamUtils.close(createSocketResponse);
							createSocketResponse = null;							
						}
						// A false result means the AudioRecord failed to initialize, which ends
						// the inner loop.
						if (!_recordPart.recordSocketPlay())
							break;
					}	
				} 
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception", e);
			}
			finally
			{
				CloseUtils.close(playbackInputStream);
				playbackInputStream = null;
		
				WebCamUtils.close(createSocketResponse);
				createSocketResponse = null;
				
				if (playbackAudioTrack != null)
				{
					try
					{
						playbackAudioTrack.stop();
						playbackAudioTrack.release();
					}
					catch (Exception e)
					{
					}
					playbackAudioTrack = null;
				}

				// Record teardown runs after every pass, so the next pass rebuilds the
				// AudioRecord. The ignore flag is cleared in the inner finally even if stop or
				// dispose throws.
				try
				{
					WebCamUtils.setIgnoreThreadCancelled(true);
					_recordPart.recordSocketStop();
					_recordPart.recordAudioDispose();
				}
				finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
			
			if (bError)
				break;						
			if (!_bIsPlaybackOn && !_bIsRecordOn)
				break;
			if (thread.isInterrupted())
				break;					
		}
		
		// The final state picks the notification pair: failed if no audio format was ever
		// recognized, otherwise stopped.
		if (bError)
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
	
	// Sends microphone audio to the camera as G.711 u-law in a single long HTTP POST.
	public static class RecordPart implements AudioStub.RecordOnlyDelegate
	{
		/**
		 * This matches the playback packet size; each body write sends at most this many u-law
		 * bytes.
		 */
		static final int PACKET_SIZE = 1448;
		
		AudioStub _parent;
		
		String _strUrlRecord;
		
		String _strUsername;
		String _strPassword;
		
		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword)
		{
			_parent = parent;
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;			
		}

		/**
		 * When both are null no POST is open, and the next recordSocketPlay opens a new one.
		 */
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;		
		
		@Override
		public void recordAudioInitialize(AudioStub audioStub)
		{
			// Nothing
		}		
		
		NativeLib _recordNativeLib;
		short [] _record_in_buf;
		byte[] _record_out_buf;
		int _recMinSize;
		AudioRecord _record = null;
		
		/**
		 * Each call lazily creates the recorder and the POST connection, then moves one packet of
		 * microphone audio. It returns false only when recorder setup fails.
		 */
		@Override
		public boolean recordSocketPlay() throws Exception
		{
			if (_recordNativeLib == null)
				_recordNativeLib = NativeLib.getNativeLib();
			
			if (_recordSocket == null)
			{
				if (_record == null)
				{
					final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
					final int SAMPLE_RATE = 8000;
					final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
					final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
					_recMinSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, ENCODING);
					
					// The recorder buffer is at least one packet, e.g. a platform minimum of 640
					// becomes 1448. The output buffer is sized at twice that.
					_recMinSize = Math.max(PACKET_SIZE, _recMinSize);
		
					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 2);
					_record = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE, CHANNEL_CONFIG, ENCODING, _recMinSize);
					_record.startRecording();
					if (_record.getState() != AudioRecord.STATE_INITIALIZED)
						return false;
				}
				
				URL url = new URL(_strUrlRecord);
				boolean bSsl = url.getProtocol().startsWith("https"); 
				String strIp = url.getHost();
				int iPort = url.getPort();
				// Without an explicit port the scheme picks it: 443 for https, otherwise 80.
				if (iPort < 0)
				{
					iPort = 80;
					if (bSsl)
						iPort = 443;
				} 
				
				String query;
				query = url.getQuery() != null ? ("?" + url.getQuery()) : "";
				String strPath = url.getPath() + query;
					
				_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl,
					WebCamUtils.CONN_TIMEOUT, 15000);
				_recordSocket.getInputStream();
				_recordOutputStream = _recordSocket.getOutputStream();
				
				StringBuilder requestBuilder = new StringBuilder();
				String strAuth = null;
				
				// The HTTP/1.0 request declares a fixed large Content-Length and then streams raw
				// u-law bytes as the body for as long as the socket stays open.
				requestBuilder.append("POST " + strPath + " HTTP/1.0\r\n");
				strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
				// The Authorization header is added only when a basic auth string is returned.
				if (strAuth != null)
					requestBuilder.append("Authorization: Basic ").append(strAuth).append("\r\n");
				requestBuilder.append("Accept: */*\r\n");
				requestBuilder.append("Host: " + strIp + "\r\n");
				requestBuilder.append("User-Agent: Pencky Http\r\n");
				requestBuilder.append("Content-Length: 9995999\r\n");
				
				requestBuilder.append("\r\n");
				
				_recordOutputStream.write(requestBuilder.toString().getBytes());
			}
			
			// Zero or negative reads skip the write but still return true, so the caller's loop
			// continues.
			int readSamples = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);
			if (readSamples > 0)
			{
				_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, readSamples, _record_out_buf);
				_recordOutputStream.write(_record_out_buf, 0, readSamples);
			}

			return true;
		}
		
		@Override
		public void recordSocketStop()
		{
			// Calling this twice does no harm. It leaves the AudioRecord running, and only
			// recordAudioDispose releases that.
			if (_recordOutputStream != null || _recordSocket != null)
			{
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				
				CloseUtils.close(_recordSocket);
				_recordSocket = null;		
			}
		}
		
		@Override
		public void recordAudioDispose()
		{
			// Exceptions from stop or release are swallowed, and the field is nulled so the next
			// recordSocketPlay creates a new recorder.
			if (_record != null)
			{
				try
				{
					_record.stop();
					_record.release();
				}
				catch (Exception e)	
				{
				}
				_record = null;
			}
		}		
	}
	
}
