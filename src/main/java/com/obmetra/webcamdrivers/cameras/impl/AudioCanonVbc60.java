/*
 * Plays and sends camera audio over chunked HTTP. run accepts only the Content-Type
 * application/x-wva-100, treating it as G.711 μ-law. It discards two initial chunks, then decodes
 * each later chunk after its 6-byte header into an 8000 Hz AudioTrack. When recording is on, run
 * calls the RecordOnlyDelegate, such as the nested RecordPart. In half duplex it closes the
 * playback connection first, so only one direction runs at a time. RecordPart opens a session with
 * a handshake POST and then posts batches of ten 80-byte μ-law packets, each carrying the id
 * returned by the previous response.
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
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AudioCanonVbc60 extends AudioStub {
	static final String TAG = AudioCanonVbc60.class.getPackage().getName(); 
	
	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_G711_ULAW = 1;



	String _strUrlPlayback; 
	String _strUsername;
	String _strPassword;
	
	byte[] _playback_in_buf;
	short[] _playback_out_buf;
	
	public AudioCanonVbc60(String strUrlPlayback, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword; 
	}

	
	/**
	 * Read until \r\n
	 * @param is
	 * @param target
	 * @return number of bytes read (includes the \r\n), or -1
	 * @throws IOException
	 */
	int readLine(InputStream is, byte[] target) throws IOException {
		return ResourceUtils.readIntoBufferUntilBytes(is, target, 0, (byte)'\r', (byte)'\n', (byte)-1);
	}
	
	/**
	 * Read a chunk: a hex length line followed by the data
	 * @param is
	 * @param target
	 * @return number of bytes read or -1
	 * @throws IOException
	 */
	int readPacket(InputStream is, byte[] target) throws IOException {
		// Parses the chunk length as hex after dropping the CRLF. For example, the line "1A\r\n"
		// gives output 4, and then 26 bytes are read. A length larger than target gives -1. A
		// non-hex line throws NumberFormatException. A zero-length chunk returns the line length,
		// which is 3 for "0\r\n".
		int output = readLine(is, target);
		if (output > 2) {
			int iLength = Integer.parseInt(new String(target, 0, output-2), 16);
			if (iLength > target.length) {
				return -1;
			}
			if (iLength > 0) {
				output = ResourceUtils.readIntoBuffer(is, target, 0, iLength);
				// The trailing CRLF is skipped only when data was actually read.
				if (output > 0) {
					//skip over the trailing \r\n
					ResourceUtils.skipBytes(is, 2);
				}
			}
		}
		return output;
	}
	

	
	public void run() {
		boolean bInitialPlayFailed = true;
		WebCamUtils.CreateSocketResponse playbackSocket = null;
		InputStream is = null;
		AudioTrack track = null;

		// The delegate is initialized once, before all reconnect passes.
		if (_recordPart != null)
			_recordPart.recordAudioInitialize(this);
		
		Thread currThread = Thread.currentThread();
		do {
			try {
				NativeLib nativeLib = NativeLib.getNativeLib();
				// Reset on each pass, so every new connection must send a recognized Content-Type
				// again.
				int mimeType = 0;
				
				int resultLength = 0;
				ThreadLocalVariables.getPtrInteger();

				readLoop:
				while (!currThread.isInterrupted()) {
					// In half duplex with recording on, the playback step is skipped entirely for
					// this iteration.
					if (_bIsRecordOn && !_bFullDuplex) {
						//playback is paused while recording in half duplex mode
					} else {
						// Reaching here in half duplex means recording is off, so any open record
						// connection is closed.
						if (_recordPart != null && !_bFullDuplex) {
							_recordPart.recordSocketStop();
						}

						if (_bIsPlaybackOn && playbackSocket == null) {
							playbackSocket = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null,false);
							is = playbackSocket.getInputStream();
							String strMimeType = WebCamUtils.getHeaderValue(playbackSocket.getResponseHeadersMap(), "Content-Type");
							if ("application/x-wva-100".equalsIgnoreCase(strMimeType))
								mimeType = MIME_TYPE_G711_ULAW;

							// The track is created once per pass. An unknown format leaves the
							// read loop; on a first connection bInitialPlayFailed is still true,
							// so run reports failure instead of retrying.
							if (track == null) {
								switch (mimeType) {
									case MIME_TYPE_G711_ULAW: {
										int minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT);
										track = new AudioTrack(AudioManager.STREAM_MUSIC, // stream type 
												8000, //source sample rate
												AudioFormat.CHANNEL_CONFIGURATION_MONO, //mono
												AudioFormat.ENCODING_PCM_16BIT, //encoding
												minSize > 8000 ? minSize : 8000, //buffer size in bytes 
												AudioTrack.MODE_STREAM //mode
												);
										track.play();
										
										// Both buffers have a floor of 1024 and are sized from the
										// same value.
										minSize = Math.max(minSize, 1024);
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
										break;
									}
									default: {
										Log.e(TAG, "audio format " + strMimeType + " not supported yet.");
										break readLoop;
									}
								}
							}

							//read 2 dummy packets on start
							readPacket(is, _playback_in_buf);
							resultLength = readPacket(is, _playback_in_buf);
							if (resultLength < 0)
								break;
							
							bInitialPlayFailed = false;
						}
						
						if (playbackSocket != null) {
							// Zero or a negative result ends the loop; a chunk too large for the
							// buffer returns -1.
							resultLength = readPacket(is, _playback_in_buf);
							if (resultLength <= 0)
								break;
							
							if (_bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex)) {
								switch (mimeType) {
									case MIME_TYPE_G711_ULAW: {
										if (_bAudioFocusGained) {
											// Skips each chunk's 6-byte header, so a 326-byte
											// chunk yields 320 samples, written from index 0.
											nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 6, resultLength-6, _playback_out_buf);
											track.write(_playback_out_buf, 0, resultLength-6);
										}
										break;
									}
								}
							}
						}
					}
					
					// Runs after the playback step on each iteration. In half duplex the playback
					// connection is closed first, so playback reopens once recording stops.
					if (_bIsRecordOn && _recordPart != null) {
						//init/start recording to webcam
						if (is != null && !_bFullDuplex) {
							CloseUtils.close(is); is = null;
							WebCamUtils.close(playbackSocket); playbackSocket = null;
						}							

						// A false result from the delegate ends the pass. A working record step
						// also counts as the initial success.
						if (_recordPart.recordSocketPlay() == false)
							break;
						if (bInitialPlayFailed)
							bInitialPlayFailed = false;
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			} finally {
				CloseUtils.close(is); is = null;
				WebCamUtils.close(playbackSocket); playbackSocket = null;

				if (track != null) {
					try {
						track.stop();
						track.release();
					} catch (Exception ex2) {}
					track = null;
				}
				
				if (_recordPart != null) {
					try {
						// The flag is set only for this close and is reset in the inner finally,
						// even if the close throws.
						WebCamUtils.setIgnoreThreadCancelled(true);
						_recordPart.recordSocketStop();
					} finally {
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

		// The recorder is released only after all passes end, and the delegate is dropped.
		if (_recordPart != null) {
			_recordPart.recordAudioDispose();
			_recordPart = null;
		}
		
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}



	/**
	 * Set from outside; when it is null, run only plays audio.
	 */
	AudioStub.RecordOnlyDelegate _recordPart;
	public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate recordOnlyDelegate) {
		_recordPart = recordOnlyDelegate;
	}
	
	/** 
	 * Handles recording from the microphone and sending the audio to the webcam.
	 */
	public static class RecordPart implements AudioStub.RecordOnlyDelegate {
		/**
		 * The hex line "56" declares 0x56 = 86 bytes: the six bytes that follow here plus one
		 * 80-byte packet.
		 */
		static final byte[] AUDIO_RECORD_PACKET_PREFIX = new byte[]{(byte)'5', (byte)'6', '\r', '\n', 2, 0, 0, 0, 0, 0};
		/**
		 * This is the zero-length chunk that ends a body. Its bytes 1 and 2 are the CRLF that
		 * closes each data chunk.
		 */
		static final byte[] AUDIO_RECORD_END = new byte[]{(byte)'0', '\r', '\n', '\r', '\n'};

		/**
		 * Ten packets of 80 samples make 800 samples, which is 100 ms at 8000 Hz per POST.
		 */
		static final int SEND_PACKET_COUNT = 10;
		static final int PACKET_SIZE = 80;
		
		NativeLib _recordNativeLib;
		AudioRecord _record = null;
		AudioStub _parent;
		
		String _strUrlRecord;
		String _strUsername;
		String _strPassword;

		WebCamUtils.CreateSocketResponse _recordSocketResponse = null;
		
	    short[] _record_in_buf;
	    byte[] _record_out_buf;
		ArrayList<Header> _requestHeaders;

		/**
		 * Read from bytes 12 to 15 of the latest response and sent as the i parameter of the next
		 * POST.
		 */
		int _iPacketId;

		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, 
				String strPassword) {
			_parent = parent;
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;

			// The same headers are used for the handshake and for every data POST.
			_requestHeaders = new ArrayList<Header>();
			_requestHeaders.add(new Header("Connection", "Keep-Alive"));
			_requestHeaders.add(new Header("Content-Type", "application/x-wva-100"));
		}

		public void recordAudioInitialize(AudioStub audioStub) {
		}

		/**
		 * Returns false when the recorder fails to initialize or a response is not usable.
		 * Otherwise it returns true, even when no audio was sent.
		 */
		public boolean recordSocketPlay() throws Exception {

			if (_recordNativeLib == null)
				_recordNativeLib = NativeLib.getNativeLib();

			if (_recordSocketResponse == null) {
				if (_record == null) {
					//record from mic
					int recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
																	AudioFormat.ENCODING_PCM_16BIT);
					// At least one full batch of 800 samples must fit in the recorder buffer.
					recMinSize = Math.max(PACKET_SIZE*SEND_PACKET_COUNT, recMinSize); 
					
					_record_in_buf = AudioUtils.getRecordInputBuffer(recMinSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(recMinSize*2);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 	//audio source
							8000, 	//sample rate
							AudioFormat.CHANNEL_CONFIGURATION_MONO, 	//mono
							AudioFormat.ENCODING_PCM_16BIT, 	//encoding
							recMinSize 	//buffer size in bytes
							);

					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}

					_record.startRecording();
				}

				//send the handshake
				WebCamUtils.setThreadLocalHttpVersion("1.1");
				ArrayList<WebCamUtils.PostPart> postParts = new ArrayList<WebCamUtils.PostPart>();
				// The handshake body is only the terminating chunk, which has no audio.
				postParts.add(new WebCamUtils.PostPart(AUDIO_RECORD_END, AUDIO_RECORD_END.length));
				_recordSocketResponse = WebCamUtils.createSocketResponse(null, _strUrlRecord, _strUsername, _strPassword, 
													_requestHeaders, 15000,
													postParts, false);
				if (_recordSocketResponse == null || _recordSocketResponse.getStatusCode() != 200)
					return false;
				// The body must fit in _record_out_buf and hold at least 18 bytes, so the id at
				// offsets 12 to 15 can be read.
				if (_recordSocketResponse.getContentLength() > _record_out_buf.length)
					return false;

				int iRead = ResourceUtils.readIntoBuffer(_recordSocketResponse.getInputStream(), _record_out_buf, 
								0, _recordSocketResponse.getContentLength());
				if (iRead < _recordSocketResponse.getContentLength() || iRead < 18)
					return false;
				
				//packet id is at offset 12
				_iPacketId = ByteUtils.convert4BytesBigEndianToInt(_record_out_buf, 12);
			}
			
			int iSamples = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE*SEND_PACKET_COUNT);
			// Only a complete batch of 800 samples is sent. A shorter read is dropped, and the
			// call still returns true.
			if (iSamples == PACKET_SIZE*SEND_PACKET_COUNT) {
				_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iSamples, _record_out_buf);

				ArrayList<WebCamUtils.PostPart> postParts = new ArrayList<WebCamUtils.PostPart>();
				for (int i = 0; i < SEND_PACKET_COUNT; i++) {
					postParts.add(new WebCamUtils.PostPart(AUDIO_RECORD_PACKET_PREFIX, AUDIO_RECORD_PACKET_PREFIX.length));
					// Each packet is the prefix, then 80 μ-law bytes from offset i*80, then a
					// CRLF.
					postParts.add(new WebCamUtils.PostPart(_record_out_buf, i*PACKET_SIZE, PACKET_SIZE));
					postParts.add(new WebCamUtils.PostPart(AUDIO_RECORD_END, 1, 2));
				}
				postParts.add(new WebCamUtils.PostPart(AUDIO_RECORD_END, AUDIO_RECORD_END.length));

				// The id from the previous response is appended to the record URL.
				String strUrlRecordContinuation = _strUrlRecord + "&i=" + _iPacketId;
				WebCamUtils.createSocketResponse(_recordSocketResponse, strUrlRecordContinuation, _strUsername, _strPassword, 
						_requestHeaders, 15000, postParts, false);
				if (_recordSocketResponse == null || _recordSocketResponse.getStatusCode() != 200)
					return false;
				if (_recordSocketResponse.getContentLength() > _record_out_buf.length)
					return false;

				// The reply is checked the same way as the handshake reply, and the id it carries
				// is used by the next batch.
				int iRead = ResourceUtils.readIntoBuffer(_recordSocketResponse.getInputStream(), _record_out_buf, 
								0, _recordSocketResponse.getContentLength());
				if (iRead < _recordSocketResponse.getContentLength() || iRead < 18)
					return false;
				
				//packet id is at offset 12
				_iPacketId = ByteUtils.convert4BytesBigEndianToInt(_record_out_buf, 12);
			}
			
			return true;
		}
		
		/**
		 * Only the connection is closed; the recorder stays active for the next handshake.
		 */
		public void recordSocketStop() {
			if (_recordSocketResponse != null) {
				WebCamUtils.close(_recordSocketResponse); 
				_recordSocketResponse = null;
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
}
