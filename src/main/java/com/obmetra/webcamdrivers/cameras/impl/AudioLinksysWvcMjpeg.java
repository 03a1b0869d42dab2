/*
 * Streams two-way audio with a camera. `run` loops on a worker thread. Each pass opens an HTTP
 * stream, hands it to `readNextAudioBlock` and turns each block into 16-bit PCM for an
 * `AudioTrack`, picking the codec by block size. While recording is on, the same pass also encodes
 * microphone samples and writes them after an HTTP POST header on a second socket. Blocks too
 * large for audio are kept as an image, which `getBitmap` decodes. The two share `_lastBitmapBuf`
 * and `_bufImage` and signal each other through this object's monitor.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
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

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class AudioLinksysWvcMjpeg extends AudioStub {
	static final String TAG = AudioLinksysWvcMjpeg.class.getPackage().getName();
	
	String _strUrlPlayback, _strUrlRecord, _strUsername, _strPassword;
	ArrayList<Header> _headers;

	/**
	 * Used to size the playback buffer, while the track itself is built with a literal 8000 Hz
	 * rate.
	 */
	static public int SOURCE_SAMPLE_RATE = 8000;

	short[] _playback_out_buf;
	byte[] _playback_in_buf;

	short[] _record_in_buf;
	byte[] _record_out_buf;

	boolean _bDecodeBitmap;
	/**
	 * `_bufImage` is reused and only grows. A non-null `_lastBitmapBuf` marks an image not yet
	 * taken by `getBitmap`, which clears it under the same monitor.
	 */
	byte[] _bufImage, _lastBitmapBuf;

	public AudioLinksysWvcMjpeg(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword, boolean bDecodeBitmap) {
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_bDecodeBitmap = bDecodeBitmap;
	}

	public void run() {
		WebCamUtils.CreateSocketResponse response = null;
		AudioTrack track = null;
		InputStream is = null;
		
		Socket recordSocket = null;
		OutputStream recordOutputStream = null;
        AudioRecord record = null;
		
        NativeLib playbackNativeLib = null;
        NativeLib recordNativeLib = null;
		
		// Cleared once a decoder is set up or the record POST header is sent. If it is still true
		// after a pass, the loop stops retrying and failure callbacks fire instead of stopped
		// callbacks.
		boolean bPlaybackInitialStartFailed = true;
		
		Thread currThread = Thread.currentThread();
		
		// reconnect while audio is still wanted and the first start succeeded
		do {

			int RECORD_MIN_SIZE = 0;

			try {

				// Built once and reused on every reconnect.
				if (_headers == null) {
					_headers = new ArrayList<Header>();
					_headers.add(new Header("User-Agent", "Viewer"));
					_headers.add(new Header("Connection", "Keep-Alive"));
				}

				response = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, _headers, WebCamUtils.READ_TIMEOUT, null, false);
				is = response.getInputStream();

				int minSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// The track buffer is never smaller than 8000 bytes.
				track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, (minSize > 8000) ? minSize : 8000, AudioTrack.MODE_STREAM);
				track.play();
				// 1920 is the largest block accepted as audio. The output buffer is four times
				// this size, so a 1920-byte block gets 7680 shorts of room.
				minSize = Math.max(minSize, 1920);
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize * 4);

				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);

				while (_bIsPlaybackOn || _bIsRecordOn) {

					if (currThread.isInterrupted())
						break;

					int iBytesRead = readNextAudioBlock(is, _playback_in_buf);

					// In half duplex while recording, blocks are still read so the stream keeps
					// draining, but they are dropped.
					if (!_bIsRecordOn || _bFullDuplex) {
						
						// Block size picks the codec: 250, 800 and 1920 init G.726 with 16000, and
						// 500 with 32000. Decoder state is set up only on the first block, so
						// later blocks of another size reuse it.
						if (iBytesRead == 250 || iBytesRead == 800 || iBytesRead == 1920) {

							if (playbackNativeLib == null) {
								playbackNativeLib = NativeLib.getNativeLib();
								NativeLib._g726DecoderState = playbackNativeLib.g726_init(NativeLib._g726DecoderState, 16000, 0, 2);
								bPlaybackInitialStartFailed = false;
							}

							// Without audio focus the decoded data is discarded, but the stream is
							// still consumed.
							if (_bAudioFocusGained) {
								int iBytes = playbackNativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, iBytesRead);
								track.write(_playback_out_buf, 0, iBytes);
							}

						} else if (iBytesRead == 500) {

							if (playbackNativeLib == null) {
								playbackNativeLib = NativeLib.getNativeLib();
								NativeLib._g726DecoderState = playbackNativeLib.g726_init(NativeLib._g726DecoderState, 32000, 0, 2);
								bPlaybackInitialStartFailed = false;
							}

							if (_bAudioFocusGained) {
								int iBytes = playbackNativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, iBytesRead);
								track.write(_playback_out_buf, 0, iBytes);
							}

						} else if (iBytesRead == 1000) {
							
							if (playbackNativeLib == null)
							{
								playbackNativeLib = NativeLib.getNativeLib();
								bPlaybackInitialStartFailed = false;
							}
							
							if (_bAudioFocusGained) {
								// µ-law gives one sample per byte, so `iBytesRead` is also the
								// sample count written.
								playbackNativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, iBytesRead, _playback_out_buf);
								track.write(_playback_out_buf, 0, iBytesRead);
							}
						}
					}
					
					if (!_bIsRecordOn)
						continue;
						
					
					// Recorder and POST connection are created lazily the first time recording is
					// on and live until the finally block.
					if (recordSocket == null) {
						
						if (record == null) {
	 						RECORD_MIN_SIZE = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	 						// At least 1200 samples per read. The encoded-output buffer is four
	 						// times that.
	 						RECORD_MIN_SIZE = Math.max(1200, RECORD_MIN_SIZE);
	
	 						_record_in_buf = AudioUtils.getRecordInputBuffer(RECORD_MIN_SIZE);
	 						_record_out_buf = AudioUtils.getRecordOutputBuffer(RECORD_MIN_SIZE * 4);
	 						
	 						record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, RECORD_MIN_SIZE);
	 						record.startRecording();
							// A recorder that failed to initialize ends this pass; the finally
							// block still releases it.
							if (record.getState() != AudioRecord.STATE_INITIALIZED) {
								break;
							}
							
							if (recordNativeLib == null) {
								recordNativeLib = NativeLib.getNativeLib();
								NativeLib._g726EncoderState = recordNativeLib.g726_init(NativeLib._g726EncoderState, 16000, 0, 2);
							}
						}
						
						URL url = new URL(_strUrlRecord);

						boolean bSsl = url.getProtocol().startsWith("https");
						String strIp = url.getHost();
						int iPort = url.getPort();
						
						// With no port in the URL, 443 is used for https and 80 otherwise.
						if (iPort < 0)
							iPort = (bSsl ? 443 : 80);
						
						String query = (url.getQuery() != null) ? "?" + url.getQuery() : "";
						String strPath = url.getPath() + query;
					        
						recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
						recordOutputStream = recordSocket.getOutputStream();
						
						StringBuilder buf = new StringBuilder();

						buf.append("POST " + strPath + " HTTP/1.1\r\n");
					    buf.append("User-Agent: HttpSendRequestEx\r\n");
					    buf.append("Host: " + strIp + ":" + iPort + "\r\n");
					    buf.append("Content-Length: 0\r\n");
					    buf.append("Cache-Control: no-cache\r\n");

						String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
						if (encoding != null)
							buf.append("Authorization: Basic ").append(encoding).append("\r\n");
						
						// The blank line ends the headers. Encoded audio is then written as raw
						// bytes on the same socket.
						buf.append("\r\n");
								
						recordOutputStream.write(buf.toString().getBytes());
						bPlaybackInitialStartFailed = false;
					}
					
					// Reads up to `RECORD_MIN_SIZE` samples. Nothing is sent when the read returns
					// zero or less.
					int samples = AudioStub.audioRecordReadShort(record, this, _record_in_buf, RECORD_MIN_SIZE);
					if (samples > 0) {
						int bytes = recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, samples);
						recordOutputStream.write(_record_out_buf, 0, bytes);
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				
				// Every resource is torn down each pass so the next iteration reconnects from
				// scratch. Errors from stopping the track or recorder are swallowed so the rest of
				// the cleanup still runs.
				CloseUtils.close(is);
				is = null;
				WebCamUtils.close(response);
				response = null;
				if (track != null) {
					try {
						track.stop();
						track.release();
					} catch (Exception e) {
					}
					track = null;
				}
				
				if (record != null) {
					try {
						record.stop();
						record.release();
					} catch (Exception e) {
					}
					record = null;
				}
				
				CloseUtils.close(recordOutputStream);
				recordOutputStream = null;
				CloseUtils.close(recordSocket);
				recordSocket = null;
			}
		} while (!bPlaybackInitialStartFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

		if (bPlaybackInitialStartFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	/**
	 * Returns the byte count of the next audio payload copied into `in_buf`. Returns -1 when
	 * interrupted or when a skip or image read fails, and throws `EOFException` if the stream ends
	 * between headers.
	 */
	int readNextAudioBlock(InputStream is, byte[] in_buf) throws Exception {
		int iRead = -1;
		byte b;
		Thread currThread = Thread.currentThread();
		try {
			// scan the stream for the "MJPG" block header
			scan:
			while (true) {

				if (currThread.isInterrupted())
					break;

				b = (byte) is.read();
				while (true) {
					if (b == 0x4D) {
						b = (byte) is.read();
						if (b == 0x4A) {
							b = (byte) is.read();
							if (b == 0x50) {
								b = (byte) is.read();
								if (b == 0x47) {
									// The length is little-endian. For example, bytes 0x20 0x03
									// 0x00 0x00 give 800.
									int iNumAudioBytes = (is.read() & 0xff) | ((is.read() & 0xff) << 8) | ((is.read() & 0xff) << 16) | ((is.read() & 0xff) << 24);
									int iSkipped = ResourceUtils.skipBytes(is, 40);
									if (iSkipped < 0)
										break scan;
									if (iNumAudioBytes < 0) {
										break;
									}
									// Blocks too large for audio are stored as an image only when
									// decoding is on and the last image has been taken. Otherwise
									// they are skipped.
									if (iNumAudioBytes > 1920 || iNumAudioBytes > in_buf.length) {
										if (_bDecodeBitmap && !_bInGetBitmap && _lastBitmapBuf == null) {
											synchronized(this) {
												if (_bufImage == null || _bufImage.length < iNumAudioBytes) {
													// Grows to 1.5 times the length, using long math
													// clamped to `Integer.MAX_VALUE`. A 40000-byte frame
													// allocates 60000.
													_bufImage = new byte[(int) Math.min((long) iNumAudioBytes + iNumAudioBytes / 2, Integer.MAX_VALUE)];
												}
													
												iSkipped = ResourceUtils.readIntoBuffer(is, _bufImage, 0, iNumAudioBytes);
												_lastBitmapBuf = (iSkipped > 0) ? _bufImage : null;
												// Wakes a `getBitmap` caller waiting on this
												// monitor.
												notifyAll();
												if (_lastBitmapBuf == null) {
													break scan;
												}
											}
										} else {
											iSkipped = ResourceUtils.skipBytes(is, iNumAudioBytes);
											if (iSkipped < 0)
												break scan;
										}
										// Leaves only the inner loop, so scanning resumes for the
										// next header.
										break;
									} else {
										iRead = ResourceUtils.readIntoBuffer(is, in_buf, 0, iNumAudioBytes);
										break scan;
									}
								}
							}
						}
						// the mismatched byte may start the next header, so check it again
					} else {
						// A byte that is not 'M' is dropped and the next one is read; -1 here
						// means end of stream.
						int iNext = is.read();
						if (iNext < 0)
							throw new EOFException();
						b = (byte) iNext;
						if (currThread.isInterrupted())
							break scan;
					}
				}
			}
		} finally {
			// Notifying here also wakes a waiting `getBitmap` when reading ends by exception or
			// interruption.
			synchronized(this) {
				notifyAll();
			}
		}
		return iRead;
	}

	
	/**
	 * Volatile because the reader thread checks it without holding the lock.
	 */
	volatile boolean _bInGetBitmap;
	
	/**
	 * Waits up to three seconds for any notify from the reader, then decodes the stored image, if
	 * there is one, and clears it so the reader can store the next. Returns null when decoding is
	 * off, the wait is interrupted, or no image is pending.
	 */
	public Bitmap getBitmap(int iScaleDown) {
		Bitmap retval = null;
		if (_bDecodeBitmap) {
			_bInGetBitmap = true;
			synchronized(this) {
				try { wait(3000); } catch (InterruptedException e) {
                    _bInGetBitmap = false;
                    return null;
                }
                if (_lastBitmapBuf != null) {
                    retval = WebCamUtils.decodeBitmapFromBuf(_lastBitmapBuf, iScaleDown);
	                _lastBitmapBuf = null;
                }
			}
			_bInGetBitmap = false;
		}
		return retval;
	}
}
