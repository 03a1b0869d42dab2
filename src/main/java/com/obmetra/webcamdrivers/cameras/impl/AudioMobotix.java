/*
 * Streams a camera's audio both ways on a worker thread. run reads multipart stream blocks over
 * HTTP, finds the A-law audio near the end of each block, decodes it to 16-bit PCM and plays it
 * through an AudioTrack. When video is requested, it also keeps one JPEG frame for
 * getLastVideoFrame. Speaking goes through the RecordOnlyDelegate methods: they open a raw socket
 * POST, then push A-law encoded microphone samples on each recordSocketPlay call. Unless full
 * duplex is set, playback and recording take turns, and each closes the other's connection before
 * using its own.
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
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.List;

public class AudioMobotix extends AudioStub implements AudioStub.RecordOnlyDelegate {
	static final String TAG = AudioMobotix.class.getPackage().getName();
	/**
	 * The two paths differ only in iframerefresh (0 here, 1 below); run picks one per connection
	 * from _bRetrieveVideo.
	 */
	static final String URL_PATH_AUDIO = "/control/faststream.jpg?stream=MxPEG&fps=1.00&needlength&iframerefresh=0";
	static final String URL_PATH_AUDIO_WITH_VIDEO = "/control/faststream.jpg?stream=MxPEG&fps=1.00&needlength&iframerefresh=1";

	String _strUrlRoot;
	String _strUsername, _strPassword;
	/**
	 * PCM sample buffer filled by the A-law decoder, sized from the AudioTrack buffer each time a
	 * connection opens.
	 */
	short[] _playback_out_buf;

	public AudioMobotix(String strUrlRoot, String strUsername, String strPassword) {
		_strUrlRoot = strUrlRoot;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	@Override
	public void run() {
		WebCamUtils.CreateSocketResponse conn = null;
		byte[] endMarker = null;
		AudioTrack at = null;
		// Stays true until playback or recording starts once; it decides whether the outer loop
		// may repeat and whether failure or stop is reported.
		boolean bInitialPlayFailed = true;

		recordAudioInitialize(this);

		Thread currThread = Thread.currentThread();
		outer:
		do {
			try {
				NativeLib nativeLib = NativeLib.getNativeLib();
				int iMaxRetries = 10;
				// Iterations that play audio or send recorded audio reset the counter to -1, so
				// the limit of ten counts only consecutive iterations without progress, such as
				// blocks skipped as video-only.
				for (int iRetryCount=0; iRetryCount<iMaxRetries && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted(); iRetryCount++) {
					// half duplex recording takes over the connection
					if (!_bIsRecordOn || _bFullDuplex) {
						if (!_bFullDuplex) {
							recordSocketStop();
						}
						if (_bIsPlaybackOn && conn == null) {
							String strUrl = _strUrlRoot + (_bRetrieveVideo ? URL_PATH_AUDIO_WITH_VIDEO : URL_PATH_AUDIO);
							// 15 * 1000 = 15000 ms timeout.
							int iTimeout = 0xf * 1000;
							conn = WebCamUtils.createSocketResponse(strUrl, _strUsername, _strPassword, null, iTimeout, null, true);
							int iStatusCode = conn.getStatusCode();
							if (iStatusCode != HttpURLConnection.HTTP_OK) {
								// A non-200 reply leaves the retry loop; finally closes conn, and
								// the outer loop repeats only if something played earlier.
								break;
							}
							List<Header> headerList = conn.getResponseHeadersMap();
							endMarker = CameraUtils.getEndMarkerFromHeaders(headerList, CameraInterface.END_MARKER);
							// AUDIO_SIZE serves both as the 8000 Hz sample rate and as the byte
							// floor of the track buffer.
							final int iPlaybackBufSize = Math.max(AudioTrack.getMinBufferSize(AUDIO_SIZE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT), AUDIO_SIZE);
							// Releases a track left from an earlier connection in this session
							// before creating a new one.
							if (at != null) {
								at.release();
							}
							at = new AudioTrack(
									AudioManager.STREAM_MUSIC
									, AUDIO_SIZE
									, AudioFormat.CHANNEL_CONFIGURATION_MONO
									, AudioFormat.ENCODING_PCM_16BIT
									, iPlaybackBufSize
									, AudioTrack.MODE_STREAM);
							at.play();

							_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackBufSize);
							bInitialPlayFailed = false;
						}

						if (conn != null) {
							InputStream is = conn.getInputStream();
							// Caps a single block at 2097152 bytes (2 MiB).
							ByteArrayOutputStream baos = MjpegUtils.getNextBoundaryBlock(is, endMarker, 2097152, null);
							if (baos != null) {
								byte[] buf = baos.toByteArray();
								// A new frame is decoded only after the previous one was taken by
								// getLastVideoFrame.
								if (_bRetrieveVideo && _lastBitmap == null) {
									// this is MxPEG; look for MJPEG buffer
									if (buf[26] == 'M' && buf[27] == '1') {
										_lastBitmap = WebCamUtils.decodeBitmapFromBuf(buf, 1);
									}
								}
								// 0xff 0xd9 is the JPEG end-of-image marker, so a block ending
								// with it carries no trailing audio.
								if (buf[buf.length-2] == (byte)0xff && buf[buf.length-1] == (byte)0xd9) {
									// appears to just end with MJPEG; skip
									continue;
								}
								// look for audio start as 0xff 0xed
								int iMaxAudioOffs = buf.length-2;
								// Scans backward from the second-to-last byte for the last 0xff
								// 0xed pair; -1 means none was found.
								int i = iMaxAudioOffs;
								iMaxAudioOffs = -1;
								for (; i>=0; i--) {
									if (buf[i] == (byte)0xff) {
										if (buf[i+1] == (byte)0xed) {
											iMaxAudioOffs = i;
											break;
										}
									} else if (buf[i] != (byte)0xed) {
										i--;
									}
								}
								// A block without an audio marker ends the whole session through
								// break outer; finally still releases everything, and the do-while
								// condition is not checked.
								if (0 <= iMaxAudioOffs) {
									// The audio payload is taken from 16 bytes past the marker to
									// the end of the block.
									i = iMaxAudioOffs+16;
									while (i<buf.length && _bIsPlaybackOn && !currThread.isInterrupted()) {
										// convert
										int iConvert = buf.length-i;
										// One A-law byte decodes to one sample, so iConvert counts
										// both. For example, 12000 audio bytes are played as 8000,
										// then 4000.
										if (iConvert > AUDIO_SIZE)
											iConvert = AUDIO_SIZE;
										// Without audio focus, the chunk is still consumed but
										// dropped, so the stream keeps moving.
										if (_bAudioFocusGained) {
											nativeLib.g711_alaw2linearBlock(buf, i, iConvert, _playback_out_buf);
											at.write(_playback_out_buf, 0, iConvert);
										}
										i += iConvert;
									}
									iRetryCount = -1; // reset retry count; the loop increments it back to 0
								} else {
									// no audio in this block; stop entirely
									break outer;
								}
							} else {
								break;
							}
						}
					}
					if (_bIsRecordOn) {
						// In half duplex, the playback stream is closed before speaking; when
						// playback resumes, conn is null and a new stream is opened.
						if (!_bFullDuplex && conn != null) {
							// cleanup first
							WebCamUtils.close(conn);
							conn = null;
						}
						if (recordSocketPlay()) {
							iRetryCount = -1; // reset retry count; the loop increments it back to 0
							if (bInitialPlayFailed) {
								bInitialPlayFailed = false;
							}
						} else {
							// If the recorder fails to start, the retry loop ends.
							break;
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				WebCamUtils.close(conn);
				conn = null;
				if (at != null) {
					try {
						at.stop();
						at.release();
					} catch (Exception e) {
						;
					}
					at = null;
				}
				try {
					// The flag is set only around the record cleanup and cleared in an inner
					// finally, so it is reset even if that cleanup throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					recordSocketStop();
					recordAudioDispose();
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());
		// No successful start at all is reported as failure of both directions; otherwise both are
		// reported as stopped.
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	static final int AUDIO_SIZE = 8000;
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	AudioRecord _record = null;
	int _recMinSize;
	NativeLib _recordNativeLib;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	/**
	 * Number of samples read and encoded per recordSocketPlay call; the recorder buffer is never
	 * smaller than this.
	 */
	static final int RECORD_BYTE_SIZE = 1430;

	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
		;
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		if (_recordNativeLib == null) {
			_recordNativeLib = NativeLib.getNativeLib();
		}
		if (_recordSocket == null) {
			if (_record == null) {
				_recMinSize = AudioRecord.getMinBufferSize(AUDIO_SIZE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				_recMinSize = Math.max(RECORD_BYTE_SIZE, _recMinSize);

				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SIZE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
				_record.startRecording();
				// The state is checked after startRecording; false here leaves _record set, so a
				// later call skips creating it.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
					return false;
				}
			}
			URL url = new URL(_strUrlRoot);
			boolean bSsl = url.getProtocol().startsWith("https"); 
			String strIp = url.getHost();
			int iPort = url.getPort();
			// A URL without an explicit port uses 443 for https and 80 otherwise.
			if (iPort < 0) {
				if (bSsl) {
					iPort = 443;
				} else {
					iPort = 80;
				}
			}
			String query = url.getQuery();
			String strQuery = query != null ? "?"+query : "";
			String strPathQuery = new StringBuilder(url.getPath()).append(strQuery).toString();
			_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15 * 1000);
			InputStream is = _recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();
			StringBuilder sb = new StringBuilder();
			// The raw HTTP/1.0 request has no Content-Length; its body is the open-ended A-law
			// stream written by later calls.
			sb.append("POST /control/ddspeaker HTTP/1.0\r\n");
			String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
			if (strBasicAuth != null) {
				sb.append("Authorization: Basic ").append(strBasicAuth).append("\r\n");
			}
			sb.append("Accept: multipart/x-mixed-replace,*/*\r\n");
			sb.append("User-Agent: MxPEG-ActiveX\r\n");
			sb.append("Host: " + strIp + ":" + iPort + "\r\n");
			sb.append("\r\n");
			_recordOutputStream.write(sb.toString().getBytes());
		}
		int iSamples = AudioStub.audioRecordReadShort(_record, this, _record_in_buf, RECORD_BYTE_SIZE);
		if (iSamples > 0) {
			// A-law uses one byte per sample, so iSamples bytes are written.
			_recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, iSamples, _record_out_buf);
			_recordOutputStream.write(_record_out_buf, 0, iSamples);
		}
		return true;
	}

	@Override
	public void recordSocketStop() {
		// Closing twice is harmless, because both fields are nulled after closing.
		if (_recordOutputStream != null || _recordSocket != null) {
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}

	@Override
	public void recordAudioDispose() {
		// Stop or release errors are ignored so that _record is always cleared.
		if (_record != null) {
			try {
				_record.stop();
				_record.release();
			} catch (Exception e) {
				;
			}
			_record = null;
		}
	}

	boolean _bRetrieveVideo;
	Bitmap _lastBitmap;

	public void setRetrieveVideo(boolean bRetrieveVideo) {
		_bRetrieveVideo = bRetrieveVideo;
	}

	/**
	 * Hands over the pending frame and clears it, so each frame is returned at most once and run
	 * can decode the next.
	 */
	public Bitmap getLastVideoFrame() {
		Bitmap bitmap = _lastBitmap;
		if (bitmap != null) {
			_lastBitmap = null;
		}
		return bitmap;
	}

}
