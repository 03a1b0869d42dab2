/*
 * Plays a camera's HTTP audio stream through an AudioTrack and uploads microphone audio to the
 * camera as a long-running HTTP POST. run() works in passes: each pass opens the playback stream
 * and/or the record socket on demand, then repeats one step per iteration (read and decode one
 * playback block, then read, encode and send one microphone chunk). Everything opened in a pass is
 * released in its finally block, and another pass starts only if the previous one had connected.
 * RecordPart does the upload half by itself as a delegate that is driven from outside, one chunk
 * per call. Both share the static G.726 codec states held by the audio NativeLib.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;

/**
 * The flags _bIsPlaybackOn, _bIsRecordOn, _bFullDuplex and _bAudioFocusGained come from AudioStub.
 * run() reads them on every iteration, so changing them from another thread steers a pass that is
 * already running.
 */
public class AudioAxisSeries extends AudioStub {
	final static String TAG = AudioAxisSeries.class.getPackage().getName();

	/**
	 * Record setup calls this callback when the record URL or codec is missing. It gets one chance
	 * to fill them in, for example through initializeRecord, and then the check is repeated.
	 */
	public static interface SetupRecordCallback {
		public void setupRecordAudioAxis();
	}

	/**
	 * Codec codes used by playback detection and by the encoder choice. UNKNOWN makes playback
	 * setup end the pass and makes record setup consult the callback.
	 */
	final static int MIME_TYPE_UNKNOWN = 0;
	final static int MIME_TYPE_PCM = 1;
	final static int MIME_TYPE_BASIC = 2;
	final static int MIME_TYPE_32KADPCM = 3;
	final static int MIME_TYPE_G723 = 4;
	final static int MIME_TYPE_AAC = 5;

	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;

	/**
	 * Reused across reconnects. The playback pair is allocated only while the AudioTrack is being
	 * created, so a reconnect within the same pass keeps the sizes chosen at first connect.
	 */
	short[] _record_in_buf;
	byte[] _record_out_buf;
	short[] _playback_out_buf;
	byte[] _playback_in_buf;

	/**
	 * Upload defaults: 240 samples per chunk at the 8000 Hz capture rate is 30 ms of audio.
	 */
	int _iRecordMimeType = MIME_TYPE_32KADPCM;
	int _iRecordSampleSize = 240;

	SetupRecordCallback _setupRecordCallback;

	public AudioAxisSeries(String strUrlPlayback,
			String strUrlRecord,
			String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	public void setSetupRecordCallback(SetupRecordCallback setupRecordCallback) {
		_setupRecordCallback = setupRecordCallback;
	}

	/**
	 * Record setup re-reads these three fields right after invoking SetupRecordCallback, so the
	 * callback can supply them through this method.
	 */
	public void initializeRecord(String strUrlRecord, int iRecordMimeType, int iRecordSampleSize) {
		_strUrlRecord = strUrlRecord;
		_iRecordMimeType = iRecordMimeType;
		_iRecordSampleSize = iRecordSampleSize;
	}

	/**
	 * The ffmpeg wrapper is created lazily for the first AAC stream. Its decoder context is freed
	 * when a later AAC setup replaces it, and once more after the pass loop.
	 */
	NativeLib ffmpegLib = null;
	long _lAudioDecoderCtx = 0;

	public void run() {
		// Turns false on the first successful connect in either direction and never goes back. It
		// decides between the failed and stopped notifications and whether another pass may start.
		boolean bInitialPlayFailed = true;
		int iRead;
		int iCurr;
		int iRemaining;
		int iSamples;

		int iBytes;

		// thread playback

		int iMimeType;

		WebCamUtils.CreateSocketResponse playbackSocket = null;
		InputStream is = null;

		AudioTrack track = null;

		Socket recordSocket = null;
		OutputStream recordOutputStream = null;

		AudioRecord record = null;

		int minSize;
		int iBitRate;
		Ptr<Integer> pChannels = null;
		Ptr<Integer> pSampleRate = null;
		String strBitRate;
		int iAuHeaderLengthBits;
		int iLength;
		boolean bPassConnected;

		Thread currThread = Thread.currentThread();
		// Each pass of this loop opens everything fresh and releases it all in finally. The loop
		// repeats while the pass connected a stream, playback or record is still requested and the
		// thread is not interrupted.
		do {
			// Reset per pass, so that a pass which fails before connecting ends the outer loop.
			bPassConnected = false;
			iMimeType = MIME_TYPE_UNKNOWN;
			minSize = 0;
			iBitRate = 0;
			try {
				com.obmetra.audio.NativeLib nativeLib = com.obmetra.audio.NativeLib.getNativeLib();
				ThreadLocalVariables.getPtrInteger();
				playLoop:
				while (true) {
					//TODO do playback and record concurrently
					if (currThread.isInterrupted()) break playLoop;
					if (!_bIsRecordOn || _bFullDuplex) { //does two way only playback if this flag is on even though record is requested
						// In half-duplex mode the directions alternate: while record is off, any
						// open upload is closed before playback continues.
						if (recordSocket != null && !_bFullDuplex) {
							CloseUtils.close(recordOutputStream);
							recordOutputStream = null;
							CloseUtils.close(recordSocket);
							recordSocket = null;
						}

						// Opens playback lazily. The response's Content-Type header then picks the
						// decoder.
						if (_bIsPlaybackOn && playbackSocket == null) {
							playbackSocket = WebCamUtils.createSocketResponse(_strUrlPlayback,
									_strUsername, _strPassword,
									null, WebCamUtils.READ_TIMEOUT, null,
									false);
							is = playbackSocket.getInputStream();

							List<Header> headerList = playbackSocket.getResponseHeadersMap();

							String strMimeType = WebCamUtils.getHeaderValue(headerList,
									"Content-Type");
							byte[] bufConfig = null;
							pChannels = new Ptr<Integer>();
							pSampleRate = new Ptr<Integer>();


							// Content-Type matching: most names ignore case, but "audio/G726-32"
							// and "audio/G726-24" must match exactly. Any unmatched type leaves
							// iMimeType at UNKNOWN.
							if ("audio/raw".equalsIgnoreCase(strMimeType)) {
								iMimeType = MIME_TYPE_PCM;
							} else if ("audio/basic".equalsIgnoreCase(strMimeType)
									|| "audio/PCMU".equalsIgnoreCase(strMimeType)) {
								iMimeType = MIME_TYPE_BASIC;
							} else if ("audio/32KADPCM".equalsIgnoreCase(strMimeType)
									|| "audio/G726-32".equals(strMimeType)) {
								iMimeType = MIME_TYPE_32KADPCM;
							} else if ("audio/G723".equalsIgnoreCase(strMimeType)
									|| "audio/G726-24".equals(strMimeType)
									|| "audio/24kadpcm".equalsIgnoreCase(strMimeType)) {
								iMimeType = MIME_TYPE_G723;
							} else if (StringUtils.contains(strMimeType, "mode=AAC-hbr")) {
								// The terminating ';' lets getValueBetween also find the last
								// parameter. For example, a value ending in "bitrate=32000"
								// becomes "bitrate=32000;", so the bitrate parses as 32000.
								if (!strMimeType.endsWith(";")) {
									strMimeType += ";";
								}
								String strConfig = StringUtils.getValueBetween(strMimeType, "config=", ";");
								bufConfig = RtspUtils.getAacConfigInfo(strConfig, pChannels, pSampleRate, null);
								strBitRate = StringUtils.getValueBetween(strMimeType, "bitrate=", ";");
								iBitRate = StringUtils.toint(strBitRate);
								// AAC is chosen only if the config gave a positive sample rate and
								// the bitrate parsed as positive. Otherwise the type stays UNKNOWN
								// and the default branch ends the pass.
								if (pSampleRate.get() > 0 && iBitRate > 0) {
									iMimeType = MIME_TYPE_AAC;
								}
							}
							//TODO add support for other types

							if (track == null) {
								// Every branch opens an 8000 Hz mono 16-bit streaming track with
								// at least 8000 bytes of buffer. minSize then becomes the number
								// of encoded bytes read per block, which depends on the codec's
								// bits per sample.
								switch (iMimeType) {
									// An unsupported type leaves playLoop without connecting, so
									// the pass counts as not connected.
									default:
										Log.e(TAG, "audio format " + strMimeType + " not supported yet.");
										break playLoop;

									// PCM is copied as bytes straight into the track. With a
									// platform minimum of 1600, minSize becomes 2048 bytes, which
									// is 1024 samples.
									case MIME_TYPE_PCM: {
										minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 8000), AudioTrack.MODE_STREAM);

										track.play();
										minSize = Math.max(minSize, 1024*2);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
										break;
									}
									// µ-law uses one byte per sample, so input bytes and output
									// shorts are both minSize. For example, 1024 bytes in give
									// 1024 samples out.
									case MIME_TYPE_BASIC: {
										minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 8000), AudioTrack.MODE_STREAM);

										track.play();
										minSize = Math.max(minSize, 1024);
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
										break;
									}
									// At 32 kbit/s and 8000 Hz G.726 uses 4 bits per sample, two
									// samples per byte. minSize is rounded to even, the output
									// buffer gets minSize shorts and the input gets half as many
									// bytes: 1024 samples from 512 bytes.
									case MIME_TYPE_32KADPCM: {
										minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 8000), AudioTrack.MODE_STREAM);

										track.play();
										minSize = Math.max(minSize, 1024); //make it 1024*4 or maybe only 2x which is 2048
										//some 32kapdpcm might do 1520 budget bytes per push instead of 512s
										minSize = (minSize + 1)/2*2;
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
										minSize /= 2;
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
										com.obmetra.audio.NativeLib._g726DecoderState = nativeLib.g726_init(com.obmetra.audio.NativeLib._g726DecoderState, 32000, 0, 2);
										break;
									}
									// At 24 kbit/s it is 3 bits per sample. minSize is rounded up
									// to a multiple of 8, the output gets minSize shorts and the
									// input minSize/3 bytes: from 1024, the input is 341 bytes.
									case MIME_TYPE_G723: {
										minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 8000), AudioTrack.MODE_STREAM);

										track.play();
										minSize = Math.max(minSize, 1024); //make it 1024*4 or maybe only 2x which is 2048
										minSize = (minSize + 7)/8*8;
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
										minSize /= 3;
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
										com.obmetra.audio.NativeLib._g726DecoderState = nativeLib.g726_init(com.obmetra.audio.NativeLib._g726DecoderState, 24000, 0, 2);
										break;
									}
									// The AAC output buffer holds at least 4096 shorts and the
									// input buffer an eighth of that, for example 512 bytes. The
									// input size caps the largest frame a pass accepts.
									case MIME_TYPE_AAC: {
										minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 8000), AudioTrack.MODE_STREAM);

										track.play();
										minSize = Math.max(minSize, 1024*4);
										minSize = (minSize + 7)/8*8;
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
										minSize /= 8;
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
										if (ffmpegLib == null) {
											ffmpegLib = new NativeLib();
										}
										if (_lAudioDecoderCtx != 0) {
											ffmpegLib.deallocAudioDecoder(_lAudioDecoderCtx);
											_lAudioDecoderCtx = 0;
										}
										// Sample rate, channels and the config bytes come from the
										// Content-Type. The second rate argument is bitrate
										// divided by sample rate in integer arithmetic, for
										// example 32000/16000 = 2.
										_lAudioDecoderCtx = ffmpegLib.initAudioDecoder(0, 0, pSampleRate.get().intValue(), iBitRate/pSampleRate.get().intValue(), pChannels.get().intValue(), false, bufConfig); //AAC audio codec
										break;
									}
								}
							}

							// Set only after a successful connect and decoder setup, so an
							// exception before this point leaves the pass unconnected.
							bInitialPlayFailed = false;
							bPassConnected = true;
						}

						// The fixed-size codecs read exactly minSize bytes per block. AAC reads
						// one framed access unit per iteration instead.
						if (playbackSocket != null) {
							if (iMimeType != MIME_TYPE_AAC) {
								iCurr = 0;
								iRemaining = minSize;
								// A block is complete only when minSize bytes have arrived. A read
								// of 0 or less means the stream ended and stops the pass.
								while (iCurr < minSize) {
									iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, iCurr, iRemaining);
									if (iRead <= 0) break playLoop;

									if (currThread.isInterrupted()) {
										break playLoop;
									}
									iCurr += iRead;
									iRemaining -= iRead;
								}
							} else {
								// Each AAC unit is framed as a 16-bit big-endian count of header
								// bits, then a 16-bit header, then the payload. Any count other
								// than 16, meaning anything other than exactly one header, stops
								// the pass.
								iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, 2);
								if (iRead < 2) break;
								if (currThread.isInterrupted()) break;

								iAuHeaderLengthBits = ByteUtils.convert2BytesBigEndianToInt(_playback_in_buf, 0);
								if (iAuHeaderLengthBits != 16) break;
								iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, 2);
								if (iRead < 2) break;
								if (currThread.isInterrupted()) break;
								iLength = ByteUtils.convert2BytesBigEndianToInt(_playback_in_buf, 0);
								// The header's top 13 bits are the payload size in bytes; the
								// shift drops the low 3 bits. For example, 0x0C88 >> 3 is 401
								// bytes.
								iLength = iLength >> 3;
								// A frame larger than the input buffer cannot be read into it, so
								// the pass ends.
								if (iLength > _playback_in_buf.length) break;
								iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iLength);
								if (iRead < iLength) break;
								minSize = iRead;
							}

							switch (iMimeType) {
							case MIME_TYPE_PCM:
								// Without audio focus, blocks are still read so the stream keeps
								// advancing, but nothing reaches the track.
								if (_bAudioFocusGained) {
									track.write(_playback_in_buf, 0, minSize);
								}
								break;
							case MIME_TYPE_BASIC:
								if (_bAudioFocusGained) {
									nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, minSize, _playback_out_buf);
									track.write(_playback_out_buf, 0, minSize);
								}
								break;
							case MIME_TYPE_32KADPCM:
								if (_bAudioFocusGained) {
									// g726_decode returns the number of samples produced, and only
									// those are written.
									iSamples = nativeLib.g726_decode(com.obmetra.audio.NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, minSize);
									track.write(_playback_out_buf, 0, iSamples);
								}
								break;
							case MIME_TYPE_G723:
								if (_bAudioFocusGained) {
									iSamples = nativeLib.g726_decode(com.obmetra.audio.NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, minSize);
									track.write(_playback_out_buf, 0, iSamples);
								}
								break;
							case MIME_TYPE_AAC:
								if (_bAudioFocusGained) {
									iCurr = 0;
									iRemaining = minSize;
									do {
										// One unit may need several decode calls. Each call
										// consumes iBytes of input and leaves resampled shorts in
										// the output buffer; the capacity passed is the buffer's
										// size in bytes, twice its length in shorts. A result of
										// zero or less drops the rest of the unit.
										iBytes = ffmpegLib.decodeAudio(_lAudioDecoderCtx, _playback_in_buf, iCurr, iRemaining, _playback_out_buf, 0, _playback_out_buf.length*2);
										if (iBytes <= 0) break;
										iSamples = ffmpegLib.getResampledShortSize(_lAudioDecoderCtx);
										if (iSamples > 0) {
											track.write(_playback_out_buf, 0, iSamples);
										}
										iCurr += iBytes;
										iRemaining -= iBytes;
									} while (iRemaining > 0);
								}

								break;
							}
						}
					}

					// Record runs after playback in the same iteration. In half-duplex mode it
					// first closes the playback stream, so each iteration uses only one direction.
					if (_bIsRecordOn) {
						if (!_bFullDuplex && playbackSocket != null) {
							CloseUtils.close(is); is = null;
							WebCamUtils.close(playbackSocket); playbackSocket = null;
						}
						if (recordSocket == null) {
							// With the URL or codec still missing after the callback, the pass
							// ends as not connected, which also ends the outer loop.
							if (_strUrlRecord == null || _iRecordMimeType == MIME_TYPE_UNKNOWN) {
								if (_setupRecordCallback != null) {
									_setupRecordCallback.setupRecordAudioAxis();
								}
								if (_strUrlRecord == null || _iRecordMimeType == MIME_TYPE_UNKNOWN) {
									bPassConnected = false;
									break;
								}
							}

							// A GET to the parameter page on the same host fills the digest cache
							// with that server's challenge. The lookup is repeated afterwards
							// because loadWebCamTextManual is called only to fill the cache.
							String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/axis-cgi/view/param.cgi?camera=1&usergroup=anonymous&action=list&group=Audio,AudioSource,Properties.Audio");
							String strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(strUrl, _strUsername, _strPassword, "GET");
							String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
							if (strDigestHeaderValue == null) {
								WebCamUtils.loadWebCamTextManual(strUrl,
										_strUsername, _strPassword, 15000);
							}
							strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
							if (strDigestHeaderValue != null) {
								// Stores the GET challenge as if it were a response to a POST on
								// the record URL, so the lookup below can yield a Digest header
								// value for the upload request.
								String strFakeResponseHeader = "WWW-Authenticate: Digest " + strDigestHeaderValue + "\r\n\r\n";
								DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecord,
										_strUsername, _strPassword, "POST", strFakeResponseHeader);
							}

							URL url = new URL(_strUrlRecord);
							boolean bSsl = url.getProtocol().startsWith("https");
							String strIp = url.getHost();
							int iPort = url.getPort();
							// URL.getPort() gives -1 when the URL has no port, so the scheme's
							// default port is used.
							if (iPort < 0) {
								if (bSsl) iPort = 443;
								else iPort = 80;
							}
							String strPath = url.getPath();

							recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort,
									bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
							recordOutputStream = recordSocket.getOutputStream();

							int recMinSize;
							StringBuilder request = new StringBuilder();
							// The header is written once per connection, and the encoded chunks
							// that follow become the body on the same socket.
							request.append("POST " + strPath + " HTTP/1.1\r\n");
							request.append("Host: ").append(strIp).append(":").append(iPort).append("\r\n");
							request.append("User-Agent: Audio client\r\n");
							request.append("Content-Length: "
									+ "9995999" + "\r\n");
							request.append("Connection: Keep-Alive\r\n");
							request.append("Cache-Control: no-cache\r\n");
							// The 32 kbit/s type is named by path: "audio/32KADPCM" for
							// toserver.cgi, otherwise "audio/G726-32".
							if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
								String strContentType = strPath.contains("toserver.cgi") ? //G726-32 toserver.cgi audio/32KADPCM toserverd.cgi
										"audio/32KADPCM" : "audio/G726-32";
								request.append("Content-Type: " + strContentType + "\r\n");
							}

							// Digest is used whenever the cache holds a value for a POST on the
							// record URL. Otherwise Basic is used, and it is omitted if
							// getBasicAuthString returns null.
							strDigestHeaderValue = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "POST"));
							if (strDigestHeaderValue != null) {
								request.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
							} else {
								String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
								if (encoding != null) {
									request.append("Authorization: Basic ").append(encoding).append("\r\n");
								}
							}
							request.append("\r\n");
							recordOutputStream.write(request.toString().getBytes());

							// The microphone is opened once per pass, after the request header has
							// been sent. If it fails to initialize or the codec is neither
							// G.726-32 nor µ-law, the pass ends.
							if (record == null) {
								recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
								_record_in_buf = AudioUtils.getRecordInputBuffer(recMinSize);
								record = new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
										AudioFormat.ENCODING_PCM_16BIT, recMinSize);
								record.startRecording();

								// getState is checked after startRecording. Either way, the
								// finally block stops and releases the recorder.
								if (record.getState() != AudioRecord.STATE_INITIALIZED) {
									break;
								}
								if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
									_record_out_buf = AudioUtils.getRecordOutputBuffer(recMinSize);
									com.obmetra.audio.NativeLib._g726EncoderState = nativeLib.g726_init(com.obmetra.audio.NativeLib._g726EncoderState, 32000, 0, 2);
								} else if (_iRecordMimeType == MIME_TYPE_BASIC) {
									_record_out_buf = AudioUtils.getRecordOutputBuffer(recMinSize);
								} else {
									break;
								}
							}
							bInitialPlayFailed = false;
							bPassConnected = true;
						}
						// Only a full chunk is encoded and sent. At 4 bits per sample, 240 samples
						// make 120 bytes of G.726, while µ-law sends one byte per sample, 240
						// bytes.
						iSamples = AudioStub.audioRecordReadShort(record, this, _record_in_buf, _iRecordSampleSize);
						if (iSamples == _iRecordSampleSize) {
							iBytes = 0;
							if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
								iBytes = nativeLib.g726_encode(com.obmetra.audio.NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iSamples);
							} else if (_iRecordMimeType == MIME_TYPE_BASIC) {
								nativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iSamples, _record_out_buf);
								iBytes = iSamples;
							}
							recordOutputStream.write(_record_out_buf, 0, iBytes);
						} else {
							// A short read drops the chunk, and the loop tries again on the next
							// iteration.
							Log.e(TAG, "no audiorecord samples!");
						}
					}
				}
			}
			catch (Exception ex) {
				// Any I/O or codec exception ends only this pass. The outer loop may start another
				// one if this pass had connected.
				Log.e(TAG, "exception", ex);
			}
			finally {
				// Each release step swallows its own exception or is null-guarded, so one failure
				// cannot stop the others. Fields are nulled so the next pass reopens everything.
				CloseUtils.close(is); is = null;
				WebCamUtils.close(playbackSocket); playbackSocket = null;
				if (track != null) {
					try {track.stop(); track.release();}
					catch (Exception ex) {}
					track = null;
				}
				if (record != null) {
					try {record.stop(); record.release();}
					catch (Exception ex) {}
					record = null;
				}
				CloseUtils.close(recordOutputStream); recordOutputStream = null;
				CloseUtils.close(recordSocket); recordSocket = null;
			}
		} while (!bInitialPlayFailed && bPassConnected && (_bIsPlaybackOn || _bIsRecordOn) && !Thread.currentThread().isInterrupted());

		// An AAC decoder context is freed when a later pass replaces it; the last one is freed
		// here, after the last pass.
		if (_lAudioDecoderCtx != 0) {
			ffmpegLib.deallocAudioDecoder(_lAudioDecoderCtx);
			_lAudioDecoderCtx = 0;
		}

		// The failure notifications fire only when no pass ever connected. A run that connected at
		// least once reports stopped, even if a later pass failed.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	/**
	 * Drives the upload one chunk per recordSocketPlay call. The socket and request header are set
	 * up on the first call after construction or after recordSocketStop, and the microphone stays
	 * open until recordAudioDispose.
	 */
	public static class RecordPart implements RecordOnlyDelegate {
		AudioStub _parent;
		short[] _record_in_buf;
		byte[] _record_out_buf;

		com.obmetra.audio.NativeLib _recordNativeLib;

		String _strUrlRecord;
		String _strUsername;
		String _strPassword;

		int _iRecordMimeType = MIME_TYPE_32KADPCM;
		int _iRecordSampleSize = 240;

		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioRecord _record = null;

		public RecordPart(String strUrlRecord,
				String strUsername, String strPassword, AudioStub parent) {
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_parent = parent;
		}

		SetupRecordCallback _setupRecordCallback;
		public void setSetupRecordCallback(SetupRecordCallback setupRecordCallback) {
			_setupRecordCallback = setupRecordCallback;
		}

		public void initializeRecord(String strUrlRecord, int iRecordMimeType, int iRecordSampleSize) {
			_strUrlRecord = strUrlRecord;
			_iRecordMimeType = iRecordMimeType;
			_iRecordSampleSize = iRecordSampleSize;
		}

		/**
		 * Does nothing: the microphone and codec are set up lazily by the first recordSocketPlay.
		 */
		@Override
		public void recordAudioInitialize(AudioStub audioStub) {
		}

		/**
		 * Returns false only when the URL or codec is still missing after the callback, or when
		 * the microphone fails to initialize. The microphone is opened before the socket, unlike
		 * in run(). An exception thrown here leaves the socket fields as they were.
		 */
		@Override
		public boolean recordSocketPlay() throws Exception {
			if (_recordNativeLib == null) {
				_recordNativeLib = com.obmetra.audio.NativeLib.getNativeLib();
			}

			if (_recordSocket == null) {
				if (_strUrlRecord == null || _iRecordMimeType == MIME_TYPE_UNKNOWN) {
					if (_setupRecordCallback != null) {
						_setupRecordCallback.setupRecordAudioAxis();
					}
					if (_strUrlRecord == null || _iRecordMimeType == MIME_TYPE_UNKNOWN) {
						return false;
					}
				}

				if (_record == null) {
					int recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// The buffer holds at least one full chunk of _iRecordSampleSize samples.
					recMinSize = Math.max(recMinSize, _iRecordSampleSize);
					_record_in_buf = AudioUtils.getRecordInputBuffer(recMinSize);
					_record = new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, recMinSize);
					_record.startRecording();

					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						return false;
					}
					// Re-initializes the static encoder state, the same field that run() uses.
					if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
						_record_out_buf = AudioUtils.getRecordOutputBuffer(recMinSize);
						com.obmetra.audio.NativeLib._g726EncoderState = _recordNativeLib.g726_init(com.obmetra.audio.NativeLib._g726EncoderState, 32000, 0, 2);
					} else if (_iRecordMimeType == MIME_TYPE_BASIC) {
						_record_out_buf = AudioUtils.getRecordOutputBuffer(recMinSize);
					}
				}

				String strUrl = WebCamUtils.replaceUrlPath(_strUrlRecord, "/axis-cgi/view/param.cgi?camera=1&usergroup=anonymous&action=list&group=Audio,AudioSource,Properties.Audio");
				String strDigestCacheKey = DigestAuthUtils.getDigestCacheKeyMethod(strUrl, _strUsername, _strPassword, "GET");
				String strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
				if (strDigestHeaderValue == null) {
					WebCamUtils.loadWebCamTextManual(strUrl,
							_strUsername, _strPassword, 15000);
				}
				strDigestHeaderValue = DigestAuthUtils.getDigestCache(strDigestCacheKey);
				if (strDigestHeaderValue != null) {
					String strFakeResponseHeader = "WWW-Authenticate: Digest " + strDigestHeaderValue + "\r\n\r\n";
					DigestAuthUtils.storeDigestCacheForResponse(_strUrlRecord,
							_strUsername, _strPassword, "POST", strFakeResponseHeader);
				}

				URL url = new URL(_strUrlRecord);
				boolean bSsl = url.getProtocol().startsWith("https");
				String strIp = url.getHost();
				int iPort = url.getPort();
				if (iPort < 0) {
					if (bSsl) iPort = 443;
					else iPort = 80;
				}
				String strPath = url.getPath();

				_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort,
						bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
				_recordOutputStream = _recordSocket.getOutputStream();

				StringBuilder request = new StringBuilder();
				request.append("POST " + strPath + " HTTP/1.1\r\n");
				request.append("Host: ").append(strIp).append(":").append(iPort).append("\r\n");
				request.append("User-Agent: Audio client\r\n");
				request.append("Content-Length: "
						+ "9995999" + "\r\n");
				request.append("Connection: Keep-Alive\r\n");
				request.append("Cache-Control: no-cache\r\n");
				if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
					String strContentType = strPath.contains("toserver.cgi") ? //G726-32 toserver.cgi audio/32KADPCM toserverd.cgi
							"audio/32KADPCM" : "audio/G726-32";
					request.append("Content-Type: " + strContentType + "\r\n");
				} else if (_iRecordMimeType == MIME_TYPE_BASIC) {
					String strContentType = strPath.contains("toserverd.cgi") ? //G726-32 toserver.cgi audio/32KADPCM toserverd.cgi
							"audio/basic" : null;
					if (strContentType != null) {
						request.append("Content-Type: " + strContentType + "\r\n");
					}
				}

				strDigestHeaderValue = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(_strUrlRecord, _strUsername, _strPassword, "POST"));
				if (strDigestHeaderValue != null) {
					request.append("Authorization: Digest ").append(strDigestHeaderValue).append("\r\n");
				} else {
					String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					if (encoding != null) {
						request.append("Authorization: Basic ").append(encoding).append("\r\n");
					}
				}
				request.append("\r\n");
				_recordOutputStream.write(request.toString().getBytes());
			}

			// A short read drops the chunk but still returns true, so the caller keeps calling.
			int iSamples = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, _iRecordSampleSize);
			if (iSamples == _iRecordSampleSize) {
				int iBytes = 0;
				if (_iRecordMimeType == MIME_TYPE_32KADPCM) {
					iBytes = _recordNativeLib.g726_encode(com.obmetra.audio.NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iSamples);
				} else if (_iRecordMimeType == MIME_TYPE_BASIC) {
					_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iSamples, _record_out_buf);
					iBytes = iSamples;
				}
				_recordOutputStream.write(_record_out_buf, 0, iBytes);
			}

			return true;
		}

		/**
		 * Closes only the connection, so the next recordSocketPlay reconnects and resends the
		 * header while the microphone keeps running.
		 */
		@Override
		public void recordSocketStop() {
			if (_recordOutputStream != null || _recordSocket != null) {
				CloseUtils.close(_recordOutputStream); _recordOutputStream = null;
				CloseUtils.close(_recordSocket); _recordSocket = null;
			}
		}

		@Override
		public void recordAudioDispose() {
			if (_record != null) {
				try {_record.stop(); _record.release();}
				catch (Exception ex) {}
				_record = null;
			}
		}


	}
}
