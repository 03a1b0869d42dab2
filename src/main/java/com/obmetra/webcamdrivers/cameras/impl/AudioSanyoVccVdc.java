/*
 * Streams two-way audio with a network camera over HTTP on a worker thread. run opens the camera's
 * audio GET stream and reads a header block that picks the sample rate and codec. It then loops,
 * reading data blocks through readNextBlock and decoding them into an AudioTrack. While recording
 * is on, it lazily starts microphone capture and a second socket that posts G.726-encoded audio as
 * the request body. Session buffers and codec state live in fields, and the playback, record,
 * duplex and focus flags come from AudioStub; when a session ends it reconnects while audio is
 * still wanted, then reports failure or stop.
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
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class AudioSanyoVccVdc extends AudioStub {
	final static String TAG = AudioSanyoVccVdc.class.getPackage().getName();

	String _strUrlRecord;
	String _strUrlPlayback;
	String _strUsername;
	String _strPassword;
	
	/**
	 * Buffers are sized per session in run. The playback pair comes from the track's minimum size,
	 * at least 2950. The record pair comes from the recorder's minimum size, at least 1200, with
	 * the encoded output four times larger.
	 */
	byte[] _playback_in_buf;
	short[] _playback_out_buf;
	short[] _record_in_buf;
	byte[] _record_out_buf;

	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_PCM = 1;
	static final int MIME_TYPE_G711_ULAW = 2;
	static final int MIME_TYPE_G726 = 3;
	static final int MIME_TYPE_G711_ALAW = 4;
	
	/**
	 * Set from header byte 15 in each session. It stays UNKNOWN for any codec byte other than 0,
	 * 6, 7 or 8, which ends run.
	 */
	int _mimeType = MIME_TYPE_UNKNOWN;
	
	ArrayList<Header> _headers;
	
	/**
	 * Both endpoint URLs are built by appending fixed CGI paths to strUrlRoot, so a trailing slash
	 * on the root would yield a double slash.
	 */
	public AudioSanyoVccVdc(String strUrlRoot, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlRoot + "/cgi-bin/get_audio.cgi";
		_strUrlRecord = strUrlRoot + "/cgi-bin/post_audio.cgi";
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	@Override
	public void run() {
		// Stays true until the first session reaches audioTrack.play(). If it is still true when
		// the loop exits, both failure callbacks fire and no reconnect is tried.
		boolean bInitialPlayFailed = true;
		
		AudioTrack  audioTrack = null;

		OutputStream os2 = null;
		WebCamUtils.CreateSocketResponse socketResponse = null;
		Socket socket2 = null;

		AudioRecord audioRecord = null; 
		InputStream is = null;
		int recMinSize = 0;
		NativeLib nativeLib = NativeLib.getNativeLib();
		Thread currentThread = Thread.currentThread();
		try {
			while (true) {
				try {
					socketResponse = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
					is = socketResponse.getInputStream();
					byte[] readBuf = ResourceUtils.getReadBuf();
					
					// header block describes sample rate and audio format
					int iLen = readNextBlock(is, readBuf);
					// These breaks sit in the outer loop, not SEG, so a bad header ends run
					// outright instead of reconnecting. A header needs at least 46 bytes and type
					// byte 3 equal to 2.
					if (iLen < 46)
						break;
					if (readBuf[3] != 2)
						break;
					int iSampleRate = -1;
					// Byte 13 indexes the rate table, for example 5 gives 44100 Hz; any other
					// value leaves -1 and ends run.
					switch (readBuf[13]) {
						case 0: iSampleRate = 8000; break;
						case 1: iSampleRate = 12000; break;
						case 2: iSampleRate = 16000; break;
						case 3: iSampleRate = 24000; break;
						case 4: iSampleRate = 32000; break;
						case 5: iSampleRate = 44100; break;
						case 6: iSampleRate = 48000; break;
					}
					if (iSampleRate < 0)
						break;
					
					switch (readBuf[15]) {
						case 0:
							_mimeType = MIME_TYPE_PCM;
							// The value is passed as the AudioTrack encoding: byte 11 equal to 1
							// selects ENCODING_PCM_16BIT (2), anything else ENCODING_PCM_8BIT (3).
							int depth = readBuf[11]==1?2:3;
							int minBufferSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, depth);
							// The track buffer is never smaller than 8000 bytes, whatever the
							// platform minimum.
							audioTrack  = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, depth, (minBufferSize > 8000) ? minBufferSize : 8000, AudioTrack.MODE_STREAM);
							minBufferSize = Math.max(minBufferSize, 2950);
							_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minBufferSize);
							_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minBufferSize);
							break;
						case 6:
							_mimeType = MIME_TYPE_G711_ALAW;
							minBufferSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, 2);
							audioTrack  = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, 2, (minBufferSize > 8000) ? minBufferSize : 8000, AudioTrack.MODE_STREAM);
							minBufferSize = Math.max(minBufferSize, 2950);
							_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minBufferSize);
							_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minBufferSize);
							break;
						case 7:
							_mimeType = MIME_TYPE_G726;
							minBufferSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, 2);
							audioTrack  = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, 2, (minBufferSize > 8000) ? minBufferSize : 8000, AudioTrack.MODE_STREAM);
							minBufferSize = Math.max(minBufferSize, 2950);
							// G.726 packs several samples into each byte, so decoding can emit
							// more samples than iRead bytes; the output buffer is doubled and the
							// count g726_decode returns is what gets written.
							_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minBufferSize * 2);
							_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minBufferSize);
							NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, iSampleRate * 4, 0, 2); 
							break;
						case 8:
							_mimeType = MIME_TYPE_G711_ULAW;
							minBufferSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, 2);
							audioTrack  = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, 2, (minBufferSize > 8000) ? minBufferSize : 8000, AudioTrack.MODE_STREAM);
							minBufferSize = Math.max(minBufferSize, 2950);
							_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minBufferSize);
							_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minBufferSize);
							break;
						default:
							_mimeType = MIME_TYPE_UNKNOWN;
							break;
					}
					
					if (_mimeType == MIME_TYPE_UNKNOWN)
						break;
					
					audioTrack.play();
					
					bInitialPlayFailed = false;


					SEG:
					while (true) {
						// Each pass ends the session when both directions are off or the thread is
						// interrupted. The reconnect check after finally tests the same
						// conditions, so such a stop does not reopen the stream.
						if (!_bIsPlaybackOn && !_bIsRecordOn)
							break;
						if (currentThread.isInterrupted())
							break;
						
						iLen = readNextBlock(is, readBuf);
						// Data blocks must be at least 20 bytes with type byte 3 equal to 0. Bytes
						// 18-19 give the payload size, read straight after the block; for example
						// 0x01 0x40 means 320 bytes.
						if (iLen < 20)
							break;
						if (readBuf[3] != 0)
							break;
						// payload length follows the block header
						int iDataLength = ((readBuf[18] & 0xff) << 8) | (readBuf[19] & 0xff);
						// A payload larger than the buffer, or one cut short, ends the session
						// rather than resyncing.
						if (iDataLength > _playback_in_buf.length)
							break;
						int iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iDataLength);
						if (iRead < iDataLength)
							break;
						
						// In half-duplex mode the payload is still consumed, keeping the stream
						// aligned, but it is not played while recording.
						if (_bIsRecordOn && !_bFullDuplex) {
							//do nothing
						}
						else {
							int sampleCount;
							// Blocks arriving while audio focus is lost are dropped, not queued.
							switch (_mimeType) {
								case MIME_TYPE_PCM:
									if (_bAudioFocusGained)
										audioTrack.write(_playback_in_buf, 0, iRead);
									break;
								// G.711 yields one 16-bit sample per byte, so iRead bytes become
								// iRead shorts.
								case MIME_TYPE_G711_ULAW:
									if (_bAudioFocusGained) {
										nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, iRead, _playback_out_buf);
										audioTrack.write(_playback_out_buf, 0, iRead);
									}
									break;
								case MIME_TYPE_G711_ALAW:
									if (_bAudioFocusGained) {
										nativeLib.g711_alaw2linearBlock(_playback_in_buf, 0, iRead, _playback_out_buf);
										audioTrack.write(_playback_out_buf, 0, iRead);
									}
									break;
								case MIME_TYPE_G726:
									if (_bAudioFocusGained) {
										sampleCount = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, iRead);
										audioTrack.write(_playback_out_buf, 0, sampleCount);
									}
									break;
							}
						}
						

						if (_bIsRecordOn) {
							// Capture and upload start lazily on the first block read with
							// recording on, and then persist for the rest of the session.
							if (socket2 == null) {
								if (audioRecord == null) {
									recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
									recMinSize = Math.max(1200, recMinSize);
									_record_in_buf = AudioUtils.getRecordInputBuffer(recMinSize);
									_record_out_buf = AudioUtils.getRecordOutputBuffer(recMinSize * 4);
										
									// Capture is fixed at 8000 Hz mono 16-bit regardless of the
									// playback rate.
									audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recMinSize);
									audioRecord.startRecording();
									
									// A recorder that failed to initialize ends the whole session
									// via SEG, stopping playback too.
									if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
										break SEG;
									
									NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, 16000, 0, 2); 
								}
								

								URL url = new URL(_strUrlRecord);
								boolean ssl = url.getProtocol().startsWith("https");
								String host = url.getHost();
								int port = url.getPort();
								// Without an explicit port the URL scheme decides: 443 for https,
								// 80 otherwise.
								if (port < 0)
									port = ssl ? 443 : 80;
								String strParams = url.getQuery() != null ? ("?" + url.getQuery()) : "";
								String path2 = url.getPath() + strParams;
								
								socket2 = WebCamUtils.createSocketAndConnect(host, port, ssl, WebCamUtils.CONN_TIMEOUT, 15000);
								socket2.getInputStream();
								os2 = socket2.getOutputStream();
								
								// open-ended POST, encoded audio is streamed as the body
								StringBuilder sb = new StringBuilder();
								sb.append("POST " + path2 + " HTTP/1.1\r\n");
								String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
								if (strAuth != null)
									sb.append("Authorization: Basic ").append(strAuth).append("\r\n");
								sb.append("Content-Length: 9999999\r\n");
								sb.append("\r\n");
								os2.write(sb.toString().getBytes());
								
								bInitialPlayFailed = false;
								
							}
							
							// One record read happens per received block, so upload pacing follows
							// the playback stream. Each read is G.726-encoded and written to the
							// open request body.
							int iRead2 = AudioStub.audioRecordReadShort(audioRecord, this, _record_in_buf, recMinSize);
							if (iRead2 > 0) {
								int sizeEncoded = nativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iRead2);
								os2.write(_record_out_buf, 0, sizeEncoded);
							}
						}

					} //while (true)
					

				}
				catch (Exception ex) {
					Log.e(TAG, "exception", ex);
				}
				finally {
					// Everything is closed and nulled here so the next attempt starts fresh and
					// the outer finally does not release it twice.
					CloseUtils.close(is);
					is = null;
					WebCamUtils.close(socketResponse);
					socketResponse = null;
					if (audioTrack != null) {
						try {
							audioTrack.stop();
							audioTrack.release();
						} catch (Exception ex) {}
						audioTrack = null;
					}
					if (audioRecord != null) {
						try {
							audioRecord.stop();
							audioRecord.release();
						} catch (Exception ex) {}
						audioRecord = null;
					}
					CloseUtils.close(os2);
					os2 = null;
					CloseUtils.close(socket2);
					socket2 = null;
				}
				
				// reconnect only while audio is still wanted
				if (bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currentThread.isInterrupted())
					break;
			} //while (true)
		}
		finally {
			// Releases whatever is still set if the loop is left by a throwable the inner catch
			// does not take.
			CloseUtils.close(is);
			WebCamUtils.close(socketResponse);
			if (audioTrack != null) {
				try {
					audioTrack.stop();
					audioTrack.release();
				} catch (Exception ex) {}
			}
			if (audioRecord != null) {
				try {
					audioRecord.stop();
					audioRecord.release();
				} catch (Exception ex) {}
			}
			CloseUtils.close(os2);
			CloseUtils.close(socket2);
		}

		// Listeners hear failure only if no session ever started playback; otherwise they get a
		// normal stop.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	// each block starts with a 2-byte big-endian length that includes the length field itself
	int readNextBlock(InputStream is, byte[] buf) throws Exception {
		// Returns -1 on a short read at either step, or on a declared length below 2 or beyond
		// buf. For example, bytes 0x00 0x2E give 46, and 44 more bytes fill buf from index 2,
		// leaving the whole block, length field included, in buf.
		int iLen = -1;
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 2);
		if (iRead == 2) {
			iLen = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
			if (iLen < 2 || iLen > buf.length)
				return -1;
			iRead = ResourceUtils.readIntoBuffer(is, buf, 2, iLen - 2);
			if (iRead != (iLen - 2))
				iLen = -1;
		}
		return iLen;
	}

}
