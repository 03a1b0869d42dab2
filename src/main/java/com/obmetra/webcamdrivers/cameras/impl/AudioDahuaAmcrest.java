/*
 * Plays a camera's audio stream on the device and can send microphone audio back to the camera.
 * run() opens the playback URL, picks a decoder from the response Content-Type (raw PCM, G.711
 * A-law or µ-law, or G.726), and writes 16-bit, 8000 Hz mono samples to an AudioTrack in
 * fixed-size packets. While recording is on, RecordPart captures the microphone, encodes it as
 * A-law and streams it to the record URL. Without full duplex, each direction closes the other's
 * socket. The outer loop reconnects after a stream ends, as long as one connection has returned a
 * known type and playback or recording is still on.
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
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class AudioDahuaAmcrest extends AudioStub {
	static final String TAG = AudioDahuaAmcrest.class.getPackage().getName();
	/**
	 * Bytes read per packet; G.726 reads half of this, 724 bytes.
	 */
	static final int PLAYBACK_PACKET_SIZE_BYTES = 1448;
	
	ArrayList<Header> _headers;
	String _strUrlPlayback;
	String _strUsername;
	String _strPassword;
	
	RecordPart _recordPart;
	/**
	 * Chosen again from Content-Type on each connection and selects the decode branch in the loop.
	 */
	int _mimeType = MIME_TYPE_UNKNOWN;
	static final int MIME_TYPE_UNKNOWN  = 0;
	static final int MIME_TYPE_PCM = 1;
	static final int MIME_TYPE_G711A = 2;
	static final int MIME_TYPE_G711U = 3;
	static final int MIME_TYPE_G726 = 4;
	
	public AudioDahuaAmcrest(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword;
		
		_recordPart = new RecordPart(this, strUrlRecord, strUsername, strPassword);
	}
	
	/**
	 * Reused across packets; each connection reassigns them with sizes that suit the current
	 * codec.
	 */
	byte[] _playback_in_buf;
	short[] _playback_out_buf;
	@Override
	public void run() {
        WebCamUtils.CreateSocketResponse playbackSocket = null;
        InputStream is = null;
        AudioTrack track = null;
		// Stays true until a connection returns a recognized type; then it allows reconnecting and
		// chooses the stopped rather than failed notifications.
		boolean bInitialPlayFailed = true;
		int minSize = 0;
        NativeLib nativeLib = NativeLib.getNativeLib();

		if(_recordPart != null) {
			_recordPart.recordAudioInitialize(this);
		}

        Thread currThread = Thread.currentThread();
        do {
            try {
                playbackSocket = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
				is = playbackSocket.getInputStream();
				String strType = playbackSocket.getContentType();
				_mimeType = MIME_TYPE_UNKNOWN;
				if(StringUtils.equals(strType, "Audio/PCM")) {
					_mimeType = MIME_TYPE_PCM;
					int sr = 8000;
					minSize = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, minSize > sr ? minSize : sr, AudioTrack.MODE_STREAM);
					track.play();
					// PCM bytes go to the track unchanged, so only an input buffer is needed.
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(Math.max(minSize, PLAYBACK_PACKET_SIZE_BYTES));
				}
				else if(StringUtils.equals(strType, "Audio/G.711A") || StringUtils.equals(strType, "Audio/G.711Mu")) {
					_mimeType = StringUtils.equals(strType, "Audio/G.711A") ? MIME_TYPE_G711A : MIME_TYPE_G711U;
					int sr = 8000;
					minSize = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, minSize > sr ? minSize : sr, AudioTrack.MODE_STREAM);
					track.play();
					// G.711 gives one 16-bit sample per byte, so the input and output buffers hold
					// the same count.
					minSize  = Math.max(minSize, PLAYBACK_PACKET_SIZE_BYTES);
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
				}
				else if(StringUtils.equals(strType, "Audio/G.726")) {
					_mimeType = MIME_TYPE_G726;
					int sr = 8000;
					minSize = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, minSize > sr ? minSize : sr, AudioTrack.MODE_STREAM);
					track.play();
					// Rounds up to an even size, e.g. 1449 becomes 1450 and 1448 stays 1448; the
					// byte input buffer is half that.
					minSize = (Math.max(minSize, PLAYBACK_PACKET_SIZE_BYTES)+1)/2*2; // 2 byte align
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize/2);

					// The decoder state lives in a static field of NativeLib and is initialized
					// again for each connection.
					NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState,
							8000 * 4, 0, 2);
				}

				// An unknown or missing type leaves the outer loop; on the first connection this
				// reports failure.
				if(_mimeType == MIME_TYPE_UNKNOWN) {
					break;
				}
                
                int iLength = _mimeType == MIME_TYPE_G726 ? PLAYBACK_PACKET_SIZE_BYTES/2 : PLAYBACK_PACKET_SIZE_BYTES;
                bInitialPlayFailed = false;
                while((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {
                    int iRead = 0;
                    if(is != null) {
                        // Any read shorter than a full packet, such as at end of stream, ends this
                        // connection and the outer loop reconnects.
                        iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iLength);
                        if(iRead < iLength) {
                            break;
                        }
                    }
                    else if(!_bIsRecordOn) {
                        break;
                    }
					if(!_bIsRecordOn) {
						// In half duplex the microphone socket is closed before playing;
						// recordSocketPlay opens it again later.
						if(!_bFullDuplex) {
							/// close mic
							_recordPart.recordSocketStop();
						}
						switch (_mimeType) {
							case MIME_TYPE_PCM: {
								// Without audio focus, packets are still read and dropped, so the
								// stream keeps moving.
								if(_bAudioFocusGained) {
									track.write(_playback_in_buf,0,iRead);
								}
								break;
							}
							case MIME_TYPE_G711A: {
								if(_bAudioFocusGained) {
									nativeLib.g711_alaw2linearBlock(_playback_in_buf, 0, iRead, _playback_out_buf);
									// iRead bytes decode to iRead samples.
									track.write(_playback_out_buf, 0, iRead);
								}
								break;
							}
							case MIME_TYPE_G711U: {
								if(_bAudioFocusGained) {
									nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, iRead, _playback_out_buf);
									track.write(_playback_out_buf, 0, iRead);
								}
								break;
							}
							case MIME_TYPE_G726: {
								if(_bAudioFocusGained) {
									// G.726 yields more samples than input bytes, so the decoder's
									// returned count is what gets written.
									int nsamples = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, iRead);
									track.write(_playback_out_buf, 0, nsamples);
								}
								break;
							}
						}
					}

					if(_bIsRecordOn) {
						// The playback socket stays closed for the rest of this connection; once
						// recording stops the stream is null and the loop exits, so the outer loop
						// reconnects.
						if(!_bFullDuplex) {
							/// free playback socket
							if(playbackSocket != null) {
								CloseUtils.close(is); is = null;
								WebCamUtils.close(playbackSocket); playbackSocket = null;
							}
						}
						// A false result, from a recorder that would not start or a 400 status
						// from the camera, ends this connection.
						if(_recordPart.recordSocketPlay()) {
							if(bInitialPlayFailed) {
								bInitialPlayFailed = false;
							}
						}
						else {
							break;
						}
					}
                }
            }
            catch (Exception e3) {
                Log.e(TAG, "exception",e3);
            }
            finally {
                // clean up
				CloseUtils.close(is); is = null;
				WebCamUtils.close(playbackSocket); playbackSocket = null;

				if(track != null) {
					try {
						track.stop();
						track.release();
					}
					catch (Exception e) {
					}
					track = null;
				}

				try {
					// The flag is set only around stopping and disposing the microphone and is
					// always cleared afterward.
					WebCamUtils.setIgnoreThreadCancelled(true);
					_recordPart.recordSocketStop();
					_recordPart.recordAudioDispose();
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
            }
        } while(!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());
        // Both directions are reported together, because one thread serves playback and recording.
        if(bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
        }
        else {
			notifyPlaybackStopped();
			notifyRecordStopped();
        }
    }

	/**
	 * Sends the microphone half of the audio. recordSocketPlay creates the AudioRecord and the
	 * POST connection on first use and then sends one packet per call. recordSocketStop drops only
	 * the connection, so the next call reconnects and sends the header again. recordAudioDispose
	 * releases the recorder.
	 */
	public static class RecordPart implements RecordOnlyDelegate {
		static final int PACKET_SIZE = 1448;
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		short[] _record_in_buf;
		byte[] _record_out_buf;
		AudioRecord _record = null;
		AudioStub _parent;
		String _strUrlRecord;
		String _strUsername;
		String _strPassword;

		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword) {
			_parent = parent;
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}

		NativeLib _recordNativeLib;
		int _recMinSize;
		boolean _bCheckError;
		long _lConnectionStarted;
		@Override
		public void recordAudioInitialize(AudioStub audioStub) {
		}

		@Override
		public boolean recordSocketPlay() throws Exception {
			if(_recordNativeLib == null) {
				_recordNativeLib = NativeLib.getNativeLib();
			}

			if(_recordSocket == null) {
				if(_record == null) {
					_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// At least PACKET_SIZE samples, so one full packet always fits. The byte
					// output buffer is requested at twice this size.
					_recMinSize = Math.max(PACKET_SIZE, _recMinSize);
					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
			        _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize*2);

					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
					_record.startRecording();
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						return false;
					}
				}

				boolean bSsl;
				String strIp;
				int iPort;
				String strPath;

				// A URL without a port gets 443 for https and 80 otherwise; the query string stays
				// on the request path.
				URL url = new URL(_strUrlRecord);
				bSsl = url.getProtocol().startsWith("https");
				strIp = url.getHost();
				if((iPort=url.getPort()) < 0) {
					iPort = bSsl ? 443 : 80;
				}
				{
					String s = url.getQuery() != null ? ("?" + url.getQuery()) : "";
					strPath = url.getPath() + s;
				}

				StringBuilder str = new StringBuilder();
				str.append("POST "+strPath+" HTTP/1.1\r\n");
				str.append("Content-Type: Audio/G.711A\r\n");
				// The request declares a large fixed length and no body follows, so encoded audio
				// can be written on the same stream for as long as the connection lasts.
				str.append("Content-Length: 9999999\r\n");
				String auth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
				if(auth != null) {
					str.append("Authorization: Basic "+auth+"\r\n");
				}
				str.append("\r\n");

				_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
				_recordSocket.getInputStream();
				_recordOutputStream = _recordSocket.getOutputStream();
				_recordOutputStream.write(str.toString().getBytes());

				// Marks the start so the status check below waits 5 seconds of streaming.
				_lConnectionStarted = System.currentTimeMillis();
				_bCheckError = true;
			}

			/// record audio and send to camera's mic
			int iRead = audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);
			if(iRead > 0) {
				_recordNativeLib.g711_linear2alawBlock(_record_in_buf,0,iRead,_record_out_buf);

				_recordOutputStream.write(_record_out_buf,0,iRead);

				/// check status code only after streaming for awhile
				if(_bCheckError && System.currentTimeMillis() - _lConnectionStarted > 5 * 1000) {
					InputStream recordInputStream = _recordSocket.getInputStream();
					if(recordInputStream.available() > 0 && WebCamUtils.readStatusCode(recordInputStream) == 400) {
						return false;
					}
					_bCheckError = false;
				}
			}
			return true;
		}

		@Override
		public void recordSocketStop() {
			// Both fields are cleared so that the next recordSocketPlay reconnects; the recorder
			// stays open.
			if(_recordOutputStream != null || _recordSocket != null) {
				CloseUtils.close(_recordOutputStream); _recordOutputStream = null;
				CloseUtils.close(_recordSocket); _recordSocket = null;
			}
		}

		@Override
		public void recordAudioDispose() {
			// Errors while stopping or releasing are ignored and the recorder is always dropped,
			// so the next play creates a new one.
			if(_record != null) {
				try {
					_record.stop();
					_record.release();
				}
				catch (Exception e) {
				}
				_record = null;
			}
		}
	}
}
