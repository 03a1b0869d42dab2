/*
 * Provides two-way camera audio in which playback comes from AudioRtspFfmpeg, given the playback
 * URL and credentials, while this subclass supplies the recording hooks. Each recordSocketPlay
 * call lazily opens the microphone at 8 kHz mono, connects to the record URL, sends a multipart
 * POST header and sends one G.711 mu-law packet. recordSocketStop closes the connection and
 * recordAudioDispose releases the recorder. Socket, stream and recorder are fields, so state
 * carries over between calls.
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

public class AudioZavioMp4 extends AudioRtspFfmpeg
{
	final static String TAG = AudioZavioMp4.class.getPackage().getName();
	
	final static String PACKET_PREFIX = "--myboundary\r\n" +
			"Content-Type: audio/wav\r\n";
	final static String PACKET_POSTFIX = "\r\n--myboundary\r\n";
	final static int PACKET_SIZE = 1000; // 125ms
	
	String _strUrlRecord;
	
	public AudioZavioMp4( String strUrlPlayback, String strUrlRecord, 
			String strUsername, String strPassword )
	{
		super( strUrlPlayback, strUsername, strPassword );
		_strUrlRecord = strUrlRecord;
	}
	
	int _recMinSize;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	NativeLib _recordNativeLib;
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	/**
	 * Left empty; the recorder is created on the first recordSocketPlay call instead.
	 */
	@Override
	public void recordAudioInitialize(AudioStub controller) 
	{
	}

	AudioRecord _record = null;
	@Override
	public boolean recordSocketPlay() throws Exception 
	{	
		if( _recordNativeLib == null ) _recordNativeLib = NativeLib.getNativeLib();
		
		if( _recordSocket == null )
		{
			if( _record == null )
			{
				_recMinSize = AudioRecord.getMinBufferSize(8000, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT );
				_recMinSize = Math.max( PACKET_SIZE, _recMinSize );

				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
				_record = new AudioRecord( MediaRecorder.AudioSource.MIC,
                        8000,    
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,                
                        _recMinSize                
            		);
			
				// The state is checked before startRecording. An uninitialized recorder is
				// released and false is returned, the method's only false result, and the next
				// call tries to create it again.
				if( _record.getState() != AudioRecord.STATE_INITIALIZED )
				{
					_record.release();
					_record = null;
					return false;
				}
				_record.startRecording();
			}

			URL url = new URL(_strUrlRecord);
			boolean bUseSsl = url.getProtocol().startsWith( "https" );
			String strIp = url.getHost();
			int iPort = url.getPort();
			// The port defaults to 443 for https and 80 otherwise.
			if( iPort < 0 ) iPort = bUseSsl?443:80;
			String strQS = url.getQuery()!=null?"?" + url.getQuery():"";
			String strPath = url.getPath() + strQS;

			_recordSocket = WebCamUtils.createSocketAndConnect( strIp, iPort, 
					bUseSsl,WebCamUtils.CONN_TIMEOUT, 15000);

			_recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();

			StringBuilder sb = new StringBuilder();
			sb.append( "POST " + strPath + " HTTP/1.0\r\n" );
			sb.append( "Content-Type: multipart/form-data; boundary=--myboundary\r\n" );
			// 1055 = 39-byte PACKET_PREFIX + 1000-byte PACKET_SIZE + 16-byte PACKET_POSTFIX, which
			// is one full packet.
			sb.append( "Content-Length: 1055\r\n" );
			String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
			if( strBasicAuth != null )
			{
				sb.append( "Authorization: Basic " + strBasicAuth + "\r\n" );
			}
			sb.append( "\r\n" );
			
			String str = sb.toString();
			_recordOutputStream.write( str.getBytes() );
		}
		
		
		// record/send
		int iRead = AudioStub.audioRecordReadShort(_record, this, _record_in_buf, PACKET_SIZE);
		// A packet is sent only when samples were read, and the connection is then closed so the
		// next call reconnects and sends a new header. On an empty read the open socket is kept
		// and reused by the next call.
		if( iRead > 0 )
		{
			_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iRead, _record_out_buf);
			_recordOutputStream.write( PACKET_PREFIX.getBytes() );
			_recordOutputStream.write( _record_out_buf, 0, iRead );
			_recordOutputStream.write( PACKET_POSTFIX.getBytes() );

			recordSocketStop();
		}
		return true;
	}
	@Override
	public void recordSocketStop()
	{
		// Does nothing once both are null, so repeated calls are harmless.
		if( _recordOutputStream != null || _recordSocket != null ) 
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
		// Errors from stop or release are ignored, and nulling the field makes the next
		// recordSocketPlay build a new recorder.
		if( _record != null )
		{
			try
			{
				_record.stop();
				_record.release();
			}
			catch( Exception ex ){}
			_record = null;
		}
	}

}
