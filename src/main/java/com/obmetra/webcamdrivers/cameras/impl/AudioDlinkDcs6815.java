/*
 * Streams two-way audio between the device and a camera over HTTP. run() loops: it plays the
 * camera's audio stream through an AudioTrack, decoding each boundary-delimited block as G.711
 * mu-law or G.726 according to that block's header. When recording is on, it takes a speak token
 * from the camera, opens a raw POST connection and sends microphone audio as G.726 blocks, each
 * behind a 28-byte header carrying token, block length and sequence number. Unless full duplex is
 * set, only one direction runs at a time, and switching closes the other direction's connection.
 * giveUpSpeakToken returns the token whenever the upload connection is dropped. RecordPart does
 * the same upload for a caller that drives it one block per call, and it shares the static encoder
 * state in NativeLib with run().
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * The on/off, full-duplex and audio-focus flags inherited from AudioStub are read on each pass of
 * run's inner loop, so a change takes effect from the next block.
 */
public class AudioDlinkDcs6815 extends AudioStub {
	static final String TAG=AudioDlinkDcs6815.class.getPackage().getName();

	/**
	 * Playback rate in Hz for the AudioTrack. Multiplied by SOURCE_DEC_BITS, it gives the G.726
	 * decoder setting: 8000 * 4 = 32000.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 4;

	/**
	 * Speak token held for uploading audio; -1 means none is held.
	 */
	int _iToken = -1;

	String _strUrl;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	/**
	 * Header lines for each new playback request: an Authorization line (cached Digest value, else
	 * Basic, else none), Connection: Keep-Alive, and the blank line that ends the request.
	 */
	byte _bytesAuth[];

	/**
	 * Request line built once from strPath and written just before _bytesAuth.
	 */
	byte _bytesGet[];

	byte _in_buf[];
	short _out_buf[];

	byte _record_out_buf[];
	short _record_in_buf[];
	/**
	 * Length in bytes written into each upload header at offset 8. Each block reads _iDataBytes*2
	 * values from the microphone.
	 */
	int _iDataBytes;
	
	/**
	 * 28-byte template, copied per upload connection: the token goes little-endian into bytes 0-3,
	 * _iDataBytes into bytes 8-9 and _iSequence into bytes 20-23. All other bytes are sent as they
	 * are.
	 */
	static final byte AUDIO_RECORD_HEADER[] = {
		// first 4 bytes is _iToken
		(byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x02, (byte)0x01, 
		// 64 0x1f for 8 khz
		64, (byte)31, 
		// next 2 bytes is _iDataBytes
		(byte)0xe8, (byte)0x03, (byte)0x10, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		// next 4 bytes is _iSequence
		(byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
	};
	
	/**
	 * Incremented before each block is sent, so the first block after construction carries 1. It
	 * is not reset when the upload reconnects.
	 */
	int _iSequence;
	byte _bufHeader[];
	
	/**
	 * The playback URL is root plus path. strUrlRecord serves both as the POST target and as the
	 * base for the token requests.
	 */
	public AudioDlinkDcs6815(String strUrlRoot, String strPath, String strUrlRecord, String strUsername, String strPassword) {
		_strUrl=strUrlRoot + strPath;
		_strUrlRecord = strUrlRecord;
		_strUsername=strUsername;
		_strPassword=strPassword;
		_bytesGet = ("GET " + strPath + " HTTP/1.0\r\n").getBytes();
		_iDataBytes = 1000;
	}
	
	public void run() {
		// Reset to true after setup on each pass, and cleared once a playback request or the
		// record POST has been sent. It decides whether the outer loop retries and whether failure
		// or stop is reported at the end.
		boolean bInitialPlayFailed = true;

		WebCamUtils.CreateSocketResponse playbackSocketResponse = null;
		AudioTrack play = null;
		InputStream is = null;
		OutputStream os = null;
		
		// Passed to getNextBoundaryBlock and then searched for x-mulaw to pick the codec.
		StringBuilder stringbuilderBufHeader = new StringBuilder();
		
		Socket recordSocket = null;
		AudioRecord record = null;
		OutputStream recordOutputStream = null;
		
		Thread currThread = Thread.currentThread();

		// Each pass opens fresh audio devices and connections, and the finally releases them.
		// Another pass follows only if a request went out and playback or recording is still
		// wanted.
		do {
			try {
				int iPlaybackBufferBytes;
				int nChunkSize;
				int iAvailableBytes;
				
				iAvailableBytes=0;
				
				iPlaybackBufferBytes = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// Example: a minimum of 3000 bytes is raised to 8000, which is half a second at
				// 8000 Hz with 2-byte mono samples.
				int iBufferSizeInBytes = iPlaybackBufferBytes>8000?iPlaybackBufferBytes:8000;
				play = new AudioTrack(
						AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, iBufferSizeInBytes,
						AudioTrack.MODE_STREAM);
		
				play.play();
				NativeLib nativeLib=NativeLib.getNativeLib();

				// recording is only set up when the device has a microphone
				if (SystemFeatureUtils.hasSystemFeatureUsingCache("android.hardware.microphone")) {
					int iRecordBufferBytes = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// With the default _iDataBytes of 1000, the record buffer is at least 2000.
					iRecordBufferBytes = Math.max(_iDataBytes*2, iRecordBufferBytes);
					_record_in_buf = AudioUtils.getRecordInputBuffer(iRecordBufferBytes);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(iRecordBufferBytes/2);
					record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iRecordBufferBytes);
					record.startRecording();
					if (record.getState() != AudioRecord.STATE_INITIALIZED) {
						// This break leaves the do-while itself, so no retry happens; the finally
						// still runs.
						break;
					}
					// Uses the same 32000 setting as the decoder (8000 * 4). The state lives in a
					// static NativeLib field that RecordPart also uses.
					NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, 32000, 0, 2);
				}

				bInitialPlayFailed = true;
				// -1 means no codec has been chosen yet. It is reset each pass, so a new
				// connection's first block decides again.
				int g726Mode = -1;
		
				// Now handle the play loop
				while (!currThread.isInterrupted()) {
					// The playback side runs whenever recording is off, and always in full duplex.
					if ((!_bIsRecordOn) || _bFullDuplex) {
						// Switching from recording to playback in half duplex drops the upload and
						// hands back the token, so the record branch later fetches a new one.
						if (recordSocket != null && !_bFullDuplex) {
							CloseUtils.close(recordOutputStream);
							recordOutputStream = null;
							CloseUtils.close(recordSocket);
							recordSocket = null;
							_iToken = giveUpSpeakToken(_iToken, _strUrlRecord, _strUsername, _strPassword);
						}
						if (_bIsPlaybackOn) {
							if (playbackSocketResponse == null) {
								// One playback connection per pass. A non-2xx status breaks the
								// inner loop, so the finally and the outer condition take over.
								playbackSocketResponse = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
								if (playbackSocketResponse.getStatusCode() < 200 || playbackSocketResponse.getStatusCode() > 299) {
									break;
								}
								// create auth
								StringBuilder stringbuilder = new StringBuilder();
								// A Digest value already cached for this URL is reused; otherwise
								// Basic is used when getBasicAuthString gives a value.
								String strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(_strUrl, _strUsername, _strPassword, "GET");
								String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
								if (strDigestHeaderValue != null) {
									stringbuilder.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
								} else {
									String authString = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
									
									if (authString != null) {
										stringbuilder.append("Authorization: Basic ").append(authString).append("\r\n");
									}
								}
								stringbuilder.append("Connection: Keep-Alive" + "\r\n");
								stringbuilder.append("\r\n");
								String strAuth = stringbuilder.toString();
								_bytesAuth = strAuth.getBytes();
								
								is = playbackSocketResponse.getInputStream();

								os = playbackSocketResponse.getOutputStream();
								// The request line, then the headers, are written on the
								// connection createSocketResponse opened.
								os.write(_bytesGet, 0, _bytesGet.length);
								os.write(_bytesAuth, 0, _bytesAuth.length);
								
								bInitialPlayFailed = false;
							}
						}

						if (playbackSocketResponse != null) {
							is = playbackSocketResponse.getInputStream();
							
							Ptr<Integer> iPtril = ThreadLocalVariables.getPtrInteger();
							// The header text is appended to stringbuilderBufHeader and the
							// payload size is returned through iPtril. A null block ends the inner
							// loop.
							_in_buf = AudioUtils.getNextBoundaryBlock(is, 0, iPtril, stringbuilderBufHeader);
							if (_in_buf == null) {
								break;
							}
							nChunkSize=iPtril.get().intValue();
							if (_out_buf == null || g726Mode == -1) {
								// determine if using G711 or G726
								g726Mode = 1;
								if (stringbuilderBufHeader != null && stringbuilderBufHeader.toString().contains("x-mulaw")) {
									g726Mode = 0;
								}
								if (g726Mode == 1) {
									// G.726 gets twice the room, since at SOURCE_DEC_BITS = 4 each
									// input byte holds two samples.
									_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackBufferBytes*2);
									NativeLib._g726DecoderState = nativeLib.g726_init(
													NativeLib._g726DecoderState, SOURCE_SAMPLE_RATE
													* SOURCE_DEC_BITS, 0, 2);
								} else {
									_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackBufferBytes);
								}
							}						

							if (_bIsPlaybackOn) {
								if (g726Mode == 1) {
									// Without audio focus the block is still read but dropped, so
									// the stream keeps being consumed while nothing plays.
									if (_bAudioFocusGained) {
										// The decoder returns how many values it wrote to
										// _out_buf, and that count is the length passed to write.
										iAvailableBytes = nativeLib
												.g726_decode(
														NativeLib._g726DecoderState,
														_out_buf, _in_buf, 0,
														nChunkSize);
										play.write(
												_out_buf,
												0,
												iAvailableBytes);
									}
								} else {
									if (_bAudioFocusGained) {
										// Mu-law is one byte per sample, so nChunkSize input bytes
										// become nChunkSize shorts.
										nativeLib.g711_ulaw2linearBlock(
												_in_buf,
												0, nChunkSize,
												_out_buf);
										play.write(_out_buf, 0,
												nChunkSize);
									}
								}
							}
						}
					}
					
					// now record stream if needed
					if (_bIsRecordOn && record != null) {
						// In half duplex, recording takes over and the playback connection is
						// closed; playback reconnects once recording is off.
						if (playbackSocketResponse != null && !_bFullDuplex) {
							WebCamUtils.close(playbackSocketResponse);
							playbackSocketResponse = null;
						}
						if (recordSocket == null) {
							// establish token
							String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/vb.htm?getspeaktoken");
							String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, 15000);
							String strValue = StringUtils.getValueBetween(strHtml, "getspeaktoken=", "\n");
							// A missing or non-numeric value gives -1.
							_iToken = StringUtils.toint(strValue,  -1);
					
							// Breaking before any request was sent leaves bInitialPlayFailed true,
							// so the outer loop ends and failure is reported.
							if (_iToken < 0) {
								// if no token just abort the whole thing
								break;
							}

							String strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(strUrl, _strUsername, _strPassword, "GET");
							String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
							if (strDigestHeaderValue != null) {
								// Stores the Digest value cached for the token GET as if the
								// record URL had answered with it, so the POST below finds a
								// Digest cache entry.
								String strFakeResponseHeader = "WWW-Authenticate: Digest " + strDigestHeaderValue + "\r\n\r\n";
								DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecord, _strUsername, _strPassword, "POST", strFakeResponseHeader);
							}
							_bufHeader = new byte[AUDIO_RECORD_HEADER.length];
							System.arraycopy(AUDIO_RECORD_HEADER, 0, _bufHeader, 0, AUDIO_RECORD_HEADER.length);
							// Example: 1000 is written as E8 03, the same bytes the template
							// already holds.
							ByteUtils.writeIntTo2BytesLittleEndian(_iDataBytes, _bufHeader, 8);
							ByteUtils.writeIntTo4BytesLittleEndian(_iToken, _bufHeader, 0);
							
							URL url = new URL(_strUrlRecord);
							// A protocol starting with https means a TLS socket, and a URL without
							// a port falls back to 443 or 80 accordingly.
							boolean bSsl = url.getProtocol().startsWith("https");
							String strIp = url.getHost();
							int iPort = url.getPort();
							if (iPort < 0) {
								if (bSsl) {
									iPort = 443;
								} else {
									iPort = 80;
								}
							}
							String strPath = url.getPath();
							// The POST goes out with Content-Length: 0. The encoded blocks are
							// then written on the same connection without any response being read.
							recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
							recordOutputStream = recordSocket.getOutputStream();
							
							StringBuilder sb = new StringBuilder();
							sb.append("POST " + strPath + " HTTP/1.1\r\n");
							sb.append("User-Agent: InetURL/1.0\r\n");
							sb.append("Host: " + strIp + ":" + iPort + "\r\n");
							sb.append("Content-Length: 0\r\n");
							sb.append("Connection: Keep-Alive\r\n");
							sb.append("Cache-Control: no-cache\r\n");
							strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "POST");
							strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
							if (strDigestHeaderValue != null) {
								sb.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
							} else {
								String authString = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
								if (authString != null) {
									sb.append("Authorization: Basic ").append(authString).append("\r\n");
								}
							}
							sb.append("\r\n");
							String s = sb.toString();
							recordOutputStream.write(s.getBytes());
							
							bInitialPlayFailed = false;
						}

						if (recordSocket != null) {
							// The read must fill exactly iLeft values, or the inner loop ends.
							int iLeft = _iDataBytes * 2;
							int iOffset = AudioStub.audioRecordReadShort(record, this, _record_in_buf, iLeft);
							if (iOffset != iLeft) {
								break;
							}
							try {
								// A failure while encoding or writing only reports a record
								// failure and skips this block; the loop keeps going.
								int iBytes = nativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, _iDataBytes*2);
								_iSequence++;
								ByteUtils.writeIntTo4BytesLittleEndian(_iSequence, _bufHeader, 20);
								recordOutputStream.write(_bufHeader);
								recordOutputStream.write(_record_out_buf, 0, iBytes);
							} catch(Exception ex) {
								// encode failed somehow, just skip recording that block
								notifyRecordFailed();
							}
						}					
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			} finally {
				// Errors from stopping and releasing the audio devices are ignored, so the rest of
				// the cleanup still runs.
				WebCamUtils.close(playbackSocketResponse);
				playbackSocketResponse = null;

				if (play != null) {
					try {
						play.stop();
						play.release();
					} catch(Exception ex) {}
					play=null;
				}
				if (record != null) {
					try {
						record.stop();
						record.release();
					} catch(Exception ex) {}
					record=null;
				}
				
				CloseUtils.close(recordOutputStream);
				recordOutputStream = null;
				CloseUtils.close(recordSocket);
				recordSocket = null;

				// Runs even when the thread was interrupted, so the speak token is handed back.
				_iToken = giveUpSpeakToken(_iToken, _strUrlRecord, _strUsername, _strPassword);
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

		// if the initial play at first not successful, just let error code be
		// set and quit

		if (bInitialPlayFailed) {
			// Both directions are reported, whichever was in use.
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
	
	/**
	 * Hands a held speak token back to the camera; -1 once it is handed back, else iToken. The
	 * thread-cancelled flag is ignored for the request and cleared in the finally whatever the
	 * request does.
	 */
	static int giveUpSpeakToken(int iToken, String strUrlRecord, String strUsername, String strPassword) {
		// A negative token means none is held, and it is returned unchanged with no request made.
		if (iToken >= 0) {
			// ignore thread cancellation so the token can still be released
			try {
				WebCamUtils.setIgnoreThreadCancelled(true);
				String strUrl = "/vb.htm?giveupspeaktoken=" + iToken;
				strUrl = WebCamUtils.replaceUrlPath(strUrlRecord, strUrl);
				// If this request throws, the exception propagates after the flag is cleared and
				// the token is not set to -1.
				WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
				iToken = -1;
			} finally {
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
		}
		return iToken;
	}

	/**
	 * Record-only upload driven by the caller. Each recordSocketPlay call sends one block, setting
	 * up the token, the microphone and the connection first when none is open.
	 */
	public static class RecordPart implements RecordOnlyDelegate {		
		int _iDataBytes;
		NativeLib _recordNativeLib;
		byte _record_out_buf[];
		short _record_in_buf[];

		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioRecord _record = null;
		int _iToken = -1;
		String _strUrlRecord;
		String _strUsername;
		String _strPassword;
		int _iSequence;
		byte _bufHeader[];
		/**
		 * Passed to audioRecordReadShort in place of the enclosing driver.
		 */
		AudioStub _parent;
		
		public RecordPart(String strUrlRecord, String strUsername, String strPassword, AudioStub parent){
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_parent = parent;
			setDataBytes(1000);
		}
		
		/**
		 * Takes effect only for the header built on the next connection and for buffers sized when
		 * the microphone is next created.
		 */
		void setDataBytes(int iByteLength) {
			_iDataBytes = iByteLength;
		}
		
		/**
		 * Does no work; the microphone is opened lazily in recordSocketPlay.
		 */
		public void recordAudioInitialize(AudioStub audioStub) {
			
		}

		/**
		 * Returns false when no token is granted, the microphone fails to initialize or a read
		 * comes up short. Encoder and socket exceptions propagate to the caller, unlike in run.
		 */
		public boolean recordSocketPlay() throws Exception {
			if (_recordNativeLib == null) {
				_recordNativeLib=NativeLib.getNativeLib();
			}

			// Runs once per connection; recordSocketStop clears _recordSocket, so the next call
			// repeats it with a new token.
			if (_recordSocket == null) {
				// establish token
				String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/vb.htm?getspeaktoken");
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, 15000);
				String strValue = StringUtils.getValueBetween(strHtml, "getspeaktoken=", "\n");
				_iToken = StringUtils.toint(strValue,  -1);
		
				if (_iToken < 0) {
					// if no token just abort the whole thing
					return false;
				}

				String strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(strUrl, _strUsername, _strPassword, "GET");
				String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
				if (strDigestHeaderValue != null) {
					String strFakeResponseHeader = "WWW-Authenticate: Digest " + strDigestHeaderValue + "\r\n\r\n";
					DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecord, _strUsername, _strPassword, "POST", strFakeResponseHeader);
				}
				_bufHeader = new byte[AUDIO_RECORD_HEADER.length];
				System.arraycopy(AUDIO_RECORD_HEADER, 0, _bufHeader, 0, AUDIO_RECORD_HEADER.length);
				ByteUtils.writeIntTo2BytesLittleEndian(_iDataBytes, _bufHeader, 8);
				ByteUtils.writeIntTo4BytesLittleEndian(_iToken, _bufHeader, 0);

				// The microphone is created only once. It survives recordSocketStop and is
				// released by recordAudioDispose. Returning false below leaves the token held
				// until recordSocketStop hands it back.
				if (_record == null) {
					int iRecordBufferBytes = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
					iRecordBufferBytes = Math.max(_iDataBytes*2, iRecordBufferBytes);
					_record_in_buf = AudioUtils.getRecordInputBuffer(iRecordBufferBytes);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(iRecordBufferBytes/2);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iRecordBufferBytes);
					_record.startRecording();
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						return false;
					}
					// This is the same static encoder state that run initializes.
					NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, 0, 2);
				}
				
				URL url = new URL(_strUrlRecord);
				boolean bSsl = url.getProtocol().startsWith("https");
				String strIp = url.getHost();
				int iPort = url.getPort();
				if (iPort < 0) {
					if (bSsl) {
						iPort = 443;
					} else {
						iPort = 80;
					}
				}
				String strPath = url.getPath();
				_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
				_recordOutputStream = _recordSocket.getOutputStream();
				
				StringBuilder sb = new StringBuilder();
				sb.append("POST " + strPath + " HTTP/1.1\r\n");
				sb.append("User-Agent: InetURL/1.0\r\n");
				sb.append("Host: " + strIp + ":" + iPort + "\r\n");
				sb.append("Content-Length: 0\r\n");
				sb.append("Connection: Keep-Alive\r\n");
				sb.append("Cache-Control: no-cache\r\n");
				strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "POST");
				strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
				if (strDigestHeaderValue != null) {
					sb.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
				} else {
					String authString = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					if (authString != null) {
						sb.append("Authorization: Basic ").append(authString).append("\r\n");
					}
				}
				sb.append("\r\n");
				String s = sb.toString();
				_recordOutputStream.write(s.getBytes());
			}

			int iTotal;
			// The read must fill exactly _iDataBytes*2 values, or the call reports failure.
			if ((iTotal=AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, _iDataBytes * 2)) != _iDataBytes * 2) {
				return false;
			}
			
			int iBytes = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, _iDataBytes*2);
			_iSequence++;
			ByteUtils.writeIntTo4BytesLittleEndian(_iSequence, _bufHeader, 20);
			_recordOutputStream.write(_bufHeader);
			_recordOutputStream.write(_record_out_buf, 0, iBytes);
			return true;
		}

		/**
		 * Does nothing when no connection is open and no token is held. Otherwise it closes the socket and returns the
		 * token, but leaves the microphone running.
		 */
		public void recordSocketStop(){
			if (_recordOutputStream != null || _recordSocket != null || _iToken >= 0) {
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
				_iToken = giveUpSpeakToken(_iToken, _strUrlRecord, _strUsername, _strPassword);
			}
		}

		/**
		 * Closes only the microphone. The connection and the token are left to recordSocketStop.
		 */
		public void recordAudioDispose(){
			if (_record != null) {
				try {
					_record.stop();
					_record.release();
				} catch(Exception ex) {}
				_record=null;
			}
			
		}
		
	}
	
}
