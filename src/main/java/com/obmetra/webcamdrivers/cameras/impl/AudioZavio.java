/*
 * Runs two-way camera audio at 8 kHz mono 16-bit PCM. run() creates and starts an AudioTrack, then
 * loops while playback or recording is on. While recording is on, each pass reads microphone
 * audio, encodes it to G.711 mu-law and POSTs it to the record URL as a multipart body over a
 * fresh socket. addPlaybackG711Block decodes incoming mu-law blocks into the same track on the
 * caller's thread, with _trackLock guarding the track between it and run(). When the loops end,
 * both devices are released and the stop or failure listeners are notified.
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
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioZavio extends AudioStub 
{
	
	final static String TAG = AudioZavio.class.getPackage().getName();
	
	final static String PACKET_PREFIX = "--myboundary\r\n" +
			"Content-Type: audio/wav\r\n";
	final static String PACKET_POSTFIX = "\r\n--myboundary\r\n";
	final static int PACKET_SIZE = 1000; // 125ms
	
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	
	NativeLib nativeLib = NativeLib.getNativeLib();
	AudioTrack track = null;
	private final Object _trackLock = new Object();
	
	public AudioZavio( String strRecordUrl, String strUsername, String strPassword )
	{
		_strUrlRecord = strRecordUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	short[] _playback_out_buf;
	
	/**
	 * Decodes iLength mu-law bytes into 16-bit samples and queues them on the track. One byte
	 * yields one sample, so the write length equals the input length. Blocks are dropped while
	 * recording without full duplex, before run() has created the track, or without audio focus.
	 */
	public void addPlaybackG711Block( byte[] ibuf, int iOffset, int iLength )
	{
		synchronized( _trackLock )
		{
			if( ( !_bIsRecordOn || _bFullDuplex ) && 
					track != null && 
					nativeLib != null &&
					_bAudioFocusGained )
			{
				nativeLib.g711_ulaw2linearBlock(ibuf, iOffset, iLength, _playback_out_buf );
				track.write( _playback_out_buf, 0, iLength );
			}
		}
	}
	
	int _recMinSize;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	
	@Override
	public void run() 
	{
		Socket recordSocket = null;
		OutputStream recordOutputStream = null;
		
		NativeLib recordNativeLib = NativeLib.getNativeLib();
		AudioRecord record = null;
		
		boolean bInitialPlayFailed = false;
		
		int minSize = AudioTrack.getMinBufferSize( 8000, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT );
		// The track buffer is at least 8000 bytes (0.5 s of 16-bit mono at 8 kHz), so a reported
		// minimum of 1600 becomes 8000 while 12000 is kept.
		int playbackSize = minSize<8000?8000:minSize;
		AudioTrack newTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 8000, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
				playbackSize, AudioTrack.MODE_STREAM );
		newTrack.play();
		if( minSize < 2048 ) minSize = 2048;
		_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
		// The track is published under the lock only after play(), so addPlaybackG711Block sees
		// either null or a started track.
		synchronized( _trackLock )
		{
			track = newTrack;
		}
		
		Thread currThread = Thread.currentThread();
		// retry after errors, unless the recorder could not be set up at all
		do
		{
			try
			{
				while( ( _bIsPlaybackOn || _bIsRecordOn ) && !currThread.isInterrupted() )
				{
					// With recording off, the loop polls every 250 ms so the track stays available
					// for playback blocks.
					if( !_bIsRecordOn )
					{
						Thread.sleep(250);
						continue;
					}
					if( recordSocket == null )
					{
						if( record == null )
						{
							// This flag stays true until the POST header has been written. If
							// recorder setup throws or breaks out here, the outer loop ends and
							// failure listeners are notified instead of retrying.
							bInitialPlayFailed = true;

							_recMinSize = AudioRecord.getMinBufferSize(8000, 
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT );
							// Ensures that a full PACKET_SIZE read fits in the buffers.
							_recMinSize = Math.max( PACKET_SIZE, _recMinSize );

							_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
							_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
							record = new AudioRecord( MediaRecorder.AudioSource.MIC,
			                        8000,    
			                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
			                        AudioFormat.ENCODING_PCM_16BIT,                
			                        _recMinSize                
			            		);
							record.startRecording();
							if( record.getState() != AudioRecord.STATE_INITIALIZED ) break;
						}

						URL url = new URL(_strUrlRecord);
						boolean bUseSsl = url.getProtocol().startsWith( "https" );
						String strIp = url.getHost();
						int iPort = url.getPort();
						// With no explicit port in the URL, the port defaults to 443 for https and
						// 80 otherwise.
						if( iPort < 0 ) iPort = bUseSsl?443:80;
						String strQS = url.getQuery()!=null?"?" + url.getQuery():"";
						String strPath = url.getPath() + strQS;

						recordSocket = WebCamUtils.createSocketAndConnect( strIp, iPort, 
								bUseSsl,WebCamUtils.CONN_TIMEOUT, 15000);

						recordSocket.getInputStream();
						recordOutputStream = recordSocket.getOutputStream();

						StringBuilder sb = new StringBuilder();
						sb.append( "POST " + strPath + " HTTP/1.0\r\n" );
						sb.append( "Content-Type: multipart/form-data; boundary=--myboundary\r\n" );
						// 1055 = 39-byte PACKET_PREFIX + 1000-byte PACKET_SIZE + 16-byte
						// PACKET_POSTFIX, which is one full packet.
						sb.append( "Content-Length: 1055\r\n" );
						String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
						if( strBasicAuth != null )
						{
							sb.append( "Authorization: Basic " + strBasicAuth + "\r\n" );
						}
						sb.append( "\r\n" );
						
						String str = sb.toString();
						recordOutputStream.write( str.getBytes() );
						
						bInitialPlayFailed = false;
					}
					
					
					// record/send
					int iRead = AudioStub.audioRecordReadShort(record, this, _record_in_buf, PACKET_SIZE);
					// After one packet is sent the socket is closed, so every packet goes out as
					// its own POST and the next pass reconnects while the recorder keeps running.
					if( iRead > 0 )
					{
						recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iRead, _record_out_buf);
						recordOutputStream.write( PACKET_PREFIX.getBytes() );
						recordOutputStream.write( _record_out_buf, 0, iRead );
						recordOutputStream.write( PACKET_POSTFIX.getBytes() );

						CloseUtils.close(recordOutputStream);
						recordOutputStream = null;
						CloseUtils.close(recordSocket);
						recordSocket = null;
					}
				}
			}
			catch( Exception ex )
			{
				// Errors after a successful setup are logged, and the do-while starts another
				// attempt if audio is still on.
				Log.e( TAG, "exception", ex );
			}
			finally
			{
				CloseUtils.close(recordOutputStream);
				recordOutputStream = null;
				CloseUtils.close(recordSocket);
				recordSocket = null;
			}
		}
		while( !bInitialPlayFailed && ( _bIsPlaybackOn || _bIsRecordOn ) && !currThread.isInterrupted() );
		
		// The lock is taken here so a concurrent addPlaybackG711Block cannot write to a released
		// track.
		synchronized( _trackLock )
		{
			if( track != null )
			{
				try
				{
					track.stop();
					track.release();
				}
				catch( Exception ex ){}
				track = null;
			}
		}
		if( record != null )
		{
			try
			{
				record.stop();
				record.release();
			}
			catch( Exception ex ){}
		}
		// A failed initial setup reports both directions as failed; otherwise both are reported as
		// stopped.
		if( bInitialPlayFailed )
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
