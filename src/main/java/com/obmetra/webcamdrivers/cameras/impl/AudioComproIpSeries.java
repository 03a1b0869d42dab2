/*
 * Streams two-way camera audio over HTTP at 8 kHz. run() probes the camera's push_audio CGI once.
 * If the probe does not answer 200, run() falls back to the inherited path, which gets an RTSP URL
 * from getRtspPlaybackUrl by scraping the camera's web page. Otherwise run() reads fixed-size
 * mu-law packets, decodes them to 16-bit PCM and plays them through an AudioTrack. The same loop
 * calls recordSocketPlay once per packet; that call creates the microphone and POST socket on
 * first use, then encodes and sends one block. Each connection's finally block tears everything
 * down.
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
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

public class AudioComproIpSeries extends AudioFfmpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	static final String TAG = AudioComproIpSeries.class.getPackage().getName();
	/**
	 * Each read must fill exactly this many bytes; at one mu-law byte per sample and 8000 Hz that
	 * is 180 ms of audio.
	 */
	static final int PLAYBACK_PACKET_SIZE_BYTES = 1440;

	String _strUrlRoot;
	String _strUrlRecord;
	Map<String, String> _portOverrides;
	
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	AudioRecord _record = null; 
	int _recMinSize;
	NativeLib _recordNativeLib;	
	short[] _record_in_buf;
	byte[] _record_out_buf;
	short[] _playback_out_buf;
	byte[] _playback_in_buf;
	String _strUrlPlayback;
	/**
	 * -1 means not probed yet, 1 means the push endpoint answered 200 and 0 means use the
	 * fallback; only the -1 state triggers a probe.
	 */
	int _iHasPushAudio = -1;

	public AudioComproIpSeries(String strUrlRoot, 
			String strUrlRecord,
			String strUsername, 
			String strPassword,
			Map<String, String> portOverrides) 
	{
		// this cannot be passed before super returns, so null goes up and _callback is set on the
		// next line.
		super((AudioFfmpeg.PlaybackUrlCallback) null, strUsername, strPassword);
		_callback = this;
		_strUrlRoot = strUrlRoot;
		_strUrlRecord = strUrlRecord;
		_portOverrides = portOverrides;
	}

	@Override
	public String getRtspPlaybackUrl() 
	{
		String result = null;
		// A scraped URL is cached; a failed scrape returns null and the next call loads the page
		// again.
		if (_strUrlPlayback != null)
			result = _strUrlPlayback;
		else
		{
			String url = _strUrlRoot + "/cgi-bin/view/index.cgi";
			String html = WebCamUtils.loadWebCamTextManual(url, _strUsername, _strPassword, 15000);
			// When the index page links to main.cgi, the stream script is read from that page
			// instead.
			if (StringUtils.contains(html, "/cgi-bin/view/main.cgi"))
			{
				url = _strUrlRoot + "/cgi-bin/view/main.cgi";
				html = WebCamUtils.loadWebCamTextManual(url, _strUsername, _strPassword, 15000);
			}
			
			if (html != null)
			{
				//e.g. 
				//str+=':8554/profile1?tcp'; 
				int pos = StringUtils.indexOf(html, "str+=':", 0, true);
				if (pos >= 0)
				{
					//e.g. 
					//8554/profile1?tcp'; 
					int endPos = html.indexOf("'", pos);
					// Per the examples, pos points just past the marker, so this takes the port
					// and path up to the closing quote.
					String rtsp = html.substring(pos, endPos);
					
					try
					{
						URL uRoot = new URL(_strUrlRoot);
						String ip = uRoot.getHost();
						rtsp = String.format("rtsp://%1$s:%2$s?tcp", ip, rtsp);
						_strUrlPlayback = rtsp;
						
						if (_portOverrides != null)
						{
							// A missing, unparsable or non-positive RTSP override leaves the
							// scraped port in place.
							int iRtspPort = StringUtils.toint(_portOverrides.get("RTSP"), -1);
							if (iRtspPort > 0)
							{
								_strUrlPlayback = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(_strUrlPlayback, iRtspPort);
							}
						}
					}
					catch (Exception ex)
					{}
					// If the root URL is malformed, the exception skips the assignment and this
					// returns null.
					result = _strUrlPlayback;
				}
			}			
		}
		
		return result;
	}

	@Override
	public void run() 
	{
		// The probe result is kept, so reconnects in the outer loop skip the HTTP check.
		if (_iHasPushAudio == -1)
		{
			String url = _strUrlRoot + "/cgi-bin/push_audio.cgi";
			int statusCode = WebCamUtils.getStatusCode(url, _strUsername, _strPassword);
			if (statusCode == 200)
			{
				_iHasPushAudio = 1;
				// The push endpoint replaces the playback URL field that getRtspPlaybackUrl also
				// returns.
				_strUrlPlayback = url;
			}
			else
				_iHasPushAudio = 0;
		}
		
		if (_iHasPushAudio == 0)
		{
			// fallback
			super.run();
		}
		else
		{
			WebCamUtils.CreateSocketResponse playbackSocket = null;
			InputStream is = null;
			NativeLib nativeLib;
			AudioTrack track = null;
			boolean bFailed = true;
			
			nativeLib = NativeLib.getNativeLib();
			recordAudioInitialize(this);
			
			Thread thread = Thread.currentThread();
			do
			{
				bFailed = true;
				try
				{
					// A fresh connection is opened on each pass of the outer loop.
					playbackSocket = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
					is = playbackSocket.getInputStream();
					
					int iSampleRate = 8000;
					int minSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					
					// The buffer is at least 8000 bytes, which is 4000 16-bit samples or 0.5 s at
					// 8 kHz.
					track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000, AudioTrack.MODE_STREAM);
					
					track.play();

					// Buffers are sized so a full 1440-byte packet always fits.
					minSize = Math.max(minSize, PLAYBACK_PACKET_SIZE_BYTES);
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
					
					// This is set back to true before each connect, so the outer loop reconnects
					// only after a good start while playback or record is on and the thread is not
					// interrupted.
					bFailed = false;
					for (; _bIsPlaybackOn || _bIsRecordOn;)
					{
						if (thread.isInterrupted())
							break;
						
						int iPlaybackSize = PLAYBACK_PACKET_SIZE_BYTES;
						int bytesRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iPlaybackSize);
						// A short read leaves the inner loop; since bFailed is already false, the
						// outer loop reconnects.
						if (bytesRead < iPlaybackSize)
							break;
					
						if (!_bIsRecordOn)
						{
							// In half-duplex mode the outgoing socket is closed while listening,
							// so only one direction is active.
							if (!_bFullDuplex)
								recordSocketStop();
							
							if (_bAudioFocusGained)
							{
								// Each mu-law byte becomes one sample, so bytesRead is also the
								// number of shorts written.
								nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, bytesRead, _playback_out_buf);
								track.write(_playback_out_buf, 0, bytesRead);
							}
						}
						
						if (_bIsRecordOn)
						{
							if (recordSocketPlay())
							{
								if (bFailed)
									bFailed = false;
							}
							else
								break;
						}
						
					}					
				}
				catch (Exception ex)
				{
					Log.e(TAG, "exception", ex);
				}
				finally
				{
					CloseUtils.close(is);
					is = null;
					
					WebCamUtils.close(playbackSocket);
					playbackSocket = null;
					
					if (track != null)
					{
						try
						{
							track.stop();
							track.release();
						}
						catch (Exception ex)
						{}
						track = null;
					}
					
					try
					{
						// The flag is set only around cleanup and is cleared in the inner finally,
						// even if stopping throws.
						WebCamUtils.setIgnoreThreadCancelled(true);
						recordSocketStop();
						recordAudioDispose();
					}
					finally
					{
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
					
				}
			} while (!bFailed && (_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted());
			
			// bFailed stays true only when the last connection threw before its loop began.
			if (bFailed)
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

	@Override
	public void recordAudioInitialize(AudioStub returnObject) 
	{
	}
	
	@Override
	public boolean recordSocketPlay() throws Exception 
	{
		// The only false return is when the AudioRecord is not initialized after startRecording.
		boolean result = true;
		
		if (_recordNativeLib == null)
		{
			_recordNativeLib = NativeLib.getNativeLib();
		}
		
		int iSampleRate = 8000;
		if (_recordSocket == null)
		{				
			// create out-record
			if (_record == null)
			{
				_recMinSize = AudioRecord.getMinBufferSize(iSampleRate, 
													AudioFormat.CHANNEL_CONFIGURATION_MONO, 
													AudioFormat.ENCODING_PCM_16BIT);

				// _recMinSize is at least 1460 and is used both as the buffer size and as the
				// number of shorts read per call.
				_recMinSize = Math.max(1460, _recMinSize);

				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 4);					

				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 
									iSampleRate, 
										AudioFormat.CHANNEL_CONFIGURATION_MONO, 
										AudioFormat.ENCODING_PCM_16BIT, 
										_recMinSize);
				_record.startRecording();
				if (_record.getState() != AudioRecord.STATE_INITIALIZED)
				{
					return false;
				}					
			}

			// create AudioRecord socket
			// https://10.0.0.224/cgi-bin/push_audio.cgi
			
			URL url = new URL(_strUrlRecord);
			boolean bSsl = url.getProtocol().startsWith("https");
			String ip = url.getHost();
			int port = url.getPort();
			// Without an explicit port, https uses 443 and anything else uses 80.
			if (port < 0)
			{
				if (bSsl)
					port = 443;
				else
					port = 80;
			}
			String query = url.getQuery() != null ? "?" + url.getQuery() : "";
			String path = url.getPath() + query;

			_recordSocket = WebCamUtils.createSocketAndConnect(ip, port, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
			_recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();

			String post = "POST " + path + " HTTP/1.1\r\n";				
			post += "Host: " + ip + ":" + port + "\r\n";
			if (_strUsername != null && _strUsername.length() > 0)
			{
				post += "Authorization: Basic " + WebCamUtils.getBasicAuthString(_strUsername, _strPassword) + "\r\n";
			}
			// The body is streamed with no known end, so a large length is declared; at 8000 bytes
			// per second, 409600 bytes cover 51.2 s.
			post += "Content-Length: 409600\r\n\r\n";
			
			_recordOutputStream.write(post.getBytes());
		}
	
		// Each sample read encodes to one byte, so bytesRead samples are written as bytesRead
		// bytes.
		int bytesRead = AudioStub.audioRecordReadShort(_record, this, _record_in_buf, _recMinSize);
		if (bytesRead > 0)
		{
			_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, bytesRead, _record_out_buf);
			_recordOutputStream.write(_record_out_buf, 0, bytesRead);
		}
		
		return result;
	}
	
	@Override
	public void recordSocketStop() 
	{
		// Both are nulled so the next recordSocketPlay reconnects and sends the POST header again;
		// _record is kept.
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
		// After release, the next recordSocketPlay that opens a socket builds a new AudioRecord.
		if (_record != null)
		{
			try
			{
				_record.stop();
				_record.release();
			}
			catch (Exception ex)
			{}
			_record = null;
		}
	}
	
}
