/*
 * Streams two-way audio with a network camera over HTTP. Playback reads framed packets from a
 * stream URL, decodes G.711 mu-law or G.726 with the native library, and writes PCM to an
 * AudioTrack. Recording captures microphone PCM, encodes it to mu-law and sends it in framed
 * packets over a raw socket. Both directions use packets with a 20-byte header whose payload
 * length sits at offset 12, shifted left one bit. run() drives everything, and the inherited
 * playback, record and full-duplex flags pick which direction is open; in half duplex, opening one
 * side closes the other.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioHunt
extends AudioStub
{
	/**
	 * Log tag taken from the package name rather than the class name.
	 */
	static final String TAG = AudioHunt.class.getPackage().getName();

	// header sent once after the talk request, before any audio packets
	static final byte[] RECORD_START_HEADER = new byte[] {
		0x33, 0x32, 0x39, 0x37, 0x14, 0x0b, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x02, 0x41, 0x00,
	};
	// header sent in front of every recorded audio packet
	static final byte[] RECORD_AUDIO_HEADER = new byte[] {
		0x33, 0x32, 0x39, 0x37, 0x14, 0x05, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00,
	};

	public static final int MIME_TYPE_UNKNOWN = 0;
	public static final int MIME_TYPE_G711_ULAW = 2;
	public static final int MIME_TYPE_G726_24K = 7;
	public static final int MIME_TYPE_G726_32K = 8;

	/**
	 * Codec buffers are allocated lazily in run() when the track or recorder is first created, and
	 * are sized from the platform minimum buffer sizes.
	 */
	byte[] _playback_in_buf;
	short[] _playback_out_buf;
	short[] _record_in_buf;
	byte[] _record_out_buf;

	/**
	 * Resolved once on the first pass of run() and kept across retries of the outer loop, so the
	 * camera is queried only while this is MIME_TYPE_UNKNOWN.
	 */
	int mimeType = MIME_TYPE_UNKNOWN;
	/**
	 * Used when the camera query fails or its answer cannot be parsed.
	 */
	int _mimeTypeDefault = MIME_TYPE_G711_ULAW;

	String _strUrlRoot;
	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
	

	/**
	 * Derives the playback stream URL and the talk URL from the camera root, so strUrlRoot should
	 * have no trailing slash.
	 */
	public AudioHunt(String strUrlRoot, String strUsername, String strPassword) {
		_strUrlRoot = strUrlRoot;
		_strUrlPlayback = _strUrlRoot + "/GetStream.cgi?Audio=0";
		_strUrlRecord = _strUrlRoot + "/Chatting.cgi?Chatting=1";
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	public void setDefaultMimeType(int iMimeType) {
		_mimeTypeDefault = iMimeType;
	}

	/**
	 * Reads one framed packet. It returns the payload length, or -1 on a short header or a marker
	 * mismatch, -9 if the payload exceeds bufSrc, and -10 if the stream ends mid-payload. Byte 5
	 * of the header is reported through pType.
	 */
	int getPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pType) 
	throws IOException
	{
		int iLength = -1;
		
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 20);
		if (iRead >= 20) {
			if (buf[0] == 0x33 && buf[1] == 0x32) {
				int iType = buf[5];
				if (pType != null) {
					pType.set(iType);
				}
				// payload length is stored shifted left by one bit
				int iLength1 = ByteUtils.convert4BytesLittleEndianToInt(buf, 12);
				// The 24-bit mask drops the high byte after the shift; for example, a raw value of
				// 0x500 gives a payload of 0x280, which is 640 bytes.
				iLength = (iLength1 >> 1) & 0x00ffffff;
				if (iLength > bufSrc.length) {
					iLength = -9;
				}
				else {
					iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
					if (iRead < iLength) {
						iLength = -10;						
					}
				}
			}
		}
		
		return iLength;
	}

	@Override
	public void run() 
	{
		boolean bInitialPlayFailed = true;
		WebCamUtils.CreateSocketResponse response = null;
		InputStream is = null;
		AudioTrack track = null;
		Socket recordSocket = null;
		OutputStream recordOutputStream = null;
		AudioRecord record = null;
		Thread currThread = Thread.currentThread();
		while(true) {
			try {
				NativeLib nativeLib = NativeLib.getNativeLib();
				int recMinBufSize = 0;
				if (mimeType == MIME_TYPE_UNKNOWN) {
					mimeType = _mimeTypeDefault;
					// Asks the camera for its audio codec. The text from the match position up to
					// the next '<' is parsed as an integer, and an unparsable value leaves
					// MIME_TYPE_UNKNOWN, which ends run() as a failure.
					String strTypeUrl = _strUrlRoot + "/GetMultimedia.cgi";
					String strHtml = WebCamUtils.loadWebCamTextManual(strTypeUrl, _strUsername, _strPassword, 15000);
					if (strHtml != null) {
						int iStart = StringUtils.indexOf(strHtml, "Audio_Type=", 0, true);
						if (iStart > 0) {
							int iEnd = strHtml.indexOf("<", iStart);
							if (iEnd >= 0) {
								strHtml = strHtml.substring(iStart, iEnd);
								mimeType = StringUtils.toint(strHtml, MIME_TYPE_UNKNOWN);
							}
						}
					}
				}
				// Leaves the outer loop with bInitialPlayFailed still true, so both failure
				// callbacks fire.
				if (mimeType == MIME_TYPE_UNKNOWN) {
					break;
				}

				ThreadLocalVariables.getPtrInteger();
				audioLoop:
				while(!currThread.isInterrupted()) {
					// The playback side runs when recording is off or full duplex is allowed; in
					// half duplex, turning recording on starves this branch.
					if (!_bIsRecordOn || _bFullDuplex) {
						// In half duplex, switching back to playback tears down the talk socket
						// first, but the AudioRecord is kept for reuse.
						if (recordSocket != null && !_bFullDuplex) {
							CloseUtils.close(recordOutputStream); recordOutputStream = null;
							CloseUtils.close(recordSocket); recordSocket = null;
						}
						if (!_bIsPlaybackOn && response != null) {
							CloseUtils.close(is); is = null;
							WebCamUtils.close(response); response = null;
						}
						if (_bIsPlaybackOn && response == null) {
							if (track == null) {
								switch(mimeType) {
									case MIME_TYPE_G711_ULAW:
									{
										final int SAMPLERATE = 8000;
										int minBufferSize = AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										track = new AudioTrack(AudioManager.STREAM_MUSIC,
												SAMPLERATE,
												AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT,
												minBufferSize > SAMPLERATE ? minBufferSize : SAMPLERATE, 
												AudioTrack.MODE_STREAM);

										track.play();
										minBufferSize = Math.max(minBufferSize, 2048);
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minBufferSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minBufferSize);
									}
									break;
									case MIME_TYPE_G726_24K:
									{
										final int SAMPLERATE = 8000;
										int minBufferSize = AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										track = new AudioTrack(AudioManager.STREAM_MUSIC,
												SAMPLERATE,
												AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT,
												minBufferSize > SAMPLERATE ? minBufferSize : SAMPLERATE, 
														AudioTrack.MODE_STREAM);

										track.play();
										// Rounds up to a multiple of 8. At 24 kbit/s and 8 kHz a
										// sample takes 3 bits, so the input buffer is a third of
										// the output; with 2048 this gives 682 input bytes.
										int recommendedSize = (minBufferSize + 7) / 8 * 8;
										recommendedSize = Math.max(recommendedSize, 2048);
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(recommendedSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(recommendedSize / 3);
										NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 24000, 0, 2);
									}
									break;
									case MIME_TYPE_G726_32K:
									{
										final int SAMPLERATE = 8000;
										int minBufferSize = AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										track = new AudioTrack(AudioManager.STREAM_MUSIC,
												SAMPLERATE,
												AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT,
												minBufferSize > SAMPLERATE ? minBufferSize : SAMPLERATE, 
												AudioTrack.MODE_STREAM);

										track.play();
										// At 32 kbit/s each byte holds two 4-bit samples, so 1024
										// input bytes decode into at most 2048 output samples.
										minBufferSize = (minBufferSize + 1) / 2 * 2;
										minBufferSize = Math.max(minBufferSize, 2048);
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minBufferSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minBufferSize / 2);

										NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 32000, 0, 2);
									}
									break;

									default:
									break audioLoop;
								}
							}
							// The stream is opened only after the track exists; the first packet
							// is read and dropped, and fewer than 21 bytes ends the inner loop.
							response = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, 
									WebCamUtils.READ_TIMEOUT, null, false);
							is = response.getInputStream();
							int iRead = getPacket(is, _playback_in_buf, null);
							if (iRead < 21) {
								break;
							}
							// Once any connection has succeeded, a later failure restarts the
							// outer loop instead of reporting failure.
							bInitialPlayFailed = false;
						}
						if (response != null) {
							// skip at most one non-audio packet
							Ptr<Integer> pType = new Ptr<Integer>();
							int iRead = -1;
							// Reads up to two packets, so one non-audio packet (type other than
							// 0x05) is skipped; two in a row end the inner loop.
							for(int ii = 0; ii < 2; ii++) {
								iRead = getPacket(is, _playback_in_buf, pType);
								if (iRead < 0 || pType.get() == 0x05) {
									break;
								}
							}
							if (iRead < 0) {
								break;
							}
							if (pType.get() != 0x05) {
								break;
							}
							switch(mimeType) {
								case MIME_TYPE_G711_ULAW:
									if (_bAudioFocusGained) {
										// Mu-law is one byte per sample, so iRead bytes produce
										// exactly iRead PCM samples to write.
										nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, iRead, _playback_out_buf);
										track.write(_playback_out_buf, 0, iRead);
									}
									break;
									
								case MIME_TYPE_G726_24K:
									if (_bAudioFocusGained) {
										// The decoder returns the sample count, which limits the
										// write so stale buffer contents are not played.
										int samples = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, iRead);
										track.write(_playback_out_buf, 0, samples);
									}
									break;
									
								case MIME_TYPE_G726_32K:
									if (_bAudioFocusGained) {
										int cb = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, iRead);
										track.write(_playback_out_buf, 0, cb);
									}
									break;
							}
						}
					}

					if (_bIsRecordOn) {
						// In half duplex, starting to talk closes the playback stream; the track
						// is kept so playback can resume without re-creating it.
						if (!_bFullDuplex && response != null) {
							CloseUtils.close(is); is = null;
							WebCamUtils.close(response); response = null;
						}
						if (recordSocket == null) {
							if (record == null) {
								int RECORDER_SAMPLERATE = 8000;
								int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
								int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;					
								recMinBufSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, 
										RECORDER_CHANNELS,
										RECORDER_AUDIO_ENCODING);

								// Enforces a floor of 1280 samples per read; the output buffer is
								// four times that, which is more than the one byte per sample
								// mu-law needs.
								if (recMinBufSize < 1280) {
									recMinBufSize = 1280;
								}

								_record_in_buf = AudioUtils.getRecordInputBuffer(recMinBufSize);
								_record_out_buf = AudioUtils.getRecordOutputBuffer(recMinBufSize * 4);
								record = new AudioRecord(AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS,
										RECORDER_AUDIO_ENCODING, recMinBufSize);
								record.startRecording();
								// An uninitialized recorder ends the inner loop, and the finally
								// block releases it.
								if (record.getState() != AudioRecord.STATE_INITIALIZED) {
									break;
								}
							}
							
							// The talk URL is split by hand because the request is written on a
							// raw socket; a missing port defaults to 443 for https and 80
							// otherwise.
							boolean bSsl = false;
							URL url = new URL(_strUrlRecord);
							String strProtocol = url.getProtocol();
							bSsl = strProtocol.startsWith("https");
							String strIp = url.getHost();
							int iPort = url.getPort();
							if (iPort < 0) {
								iPort = bSsl ? 443 : 80;
							}
							String query = url.getQuery() != null ? "?" + url.getQuery() : "";
							String strPath = url.getPath() + query;
							
							recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, 
									WebCamUtils.CONN_TIMEOUT, 15000);
							InputStream recordInputStream = recordSocket.getInputStream();
							recordOutputStream = recordSocket.getOutputStream();

							StringBuilder requestBuilder = new StringBuilder();
							requestBuilder.append("GET " + strPath + " HTTP/1.1\r\n");
							String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if (encoding != null) {
								requestBuilder.append("Authorization: Basic ").append(encoding).append("\r\n");
							}
							requestBuilder.append("\r\n");
							recordOutputStream.write(requestBuilder.toString().getBytes());
							byte[] readBuf = ResourceUtils.getReadBuf();
							// A single read consumes the start of the HTTP reply, discarding its
							// content, before the start header opens the audio session.
							recordInputStream.read(readBuf);
							recordOutputStream.write(RECORD_START_HEADER);
							bInitialPlayFailed = false;
						} // end of if record socket null

						// Blocks until microphone samples arrive; a non-positive count skips
						// sending this pass.
						int audioRecordReadShortRead = AudioStub.audioRecordReadShort(record, this, _record_in_buf, recMinBufSize);
						if (audioRecordReadShortRead > 0) {
							nativeLib.g711_linear2ulawBlock(_record_in_buf, 0, audioRecordReadShortRead, _record_out_buf);

							// The header is cloned because the length field is patched per packet
							// and the shared template must stay unchanged.
							byte[] audioHeader = RECORD_AUDIO_HEADER.clone();
							// payload length is stored shifted left by one bit, little endian
							ByteUtils.writeIntTo4BytesLittleEndian(audioRecordReadShortRead << 1, audioHeader, 12);
							recordOutputStream.write(audioHeader);
							recordOutputStream.write(_record_out_buf, 0, audioRecordReadShortRead);
						}

					} // end of if _bIsRecordOn							

				} // end of while

			} catch(Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				// Every resource is released on each exit from the try, so the next pass of the
				// outer loop reconnects from scratch and re-creates the track and recorder.
				CloseUtils.close(is); is = null;
				WebCamUtils.close(response); response = null;
				if (track != null) {
					try {
						track.stop();
						track.release();
					} catch(Exception ee){}
					track = null;
				}
				if (record != null) {
					try {
						record.stop();
						record.release();
					} catch(Exception ee){}
					record = null;
				}
				CloseUtils.close(recordOutputStream); recordOutputStream = null;
				CloseUtils.close(recordSocket); recordSocket = null;
			}
			// The outer loop retries after an error or a stream break, except when nothing ever
			// connected, both directions are off, or the thread was interrupted.
			if (bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted()) {
				break;
			}
		}

		// Reports failure only if no connection ever succeeded; otherwise it reports a normal stop
		// for both directions.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	} // end of run

}
