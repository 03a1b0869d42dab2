/*
 * Decodes encoded audio blocks pushed in by a caller and plays them as 8 kHz mono 16-bit PCM on an
 * AudioTrack, using the native G.711, G.726 and ADPCM routines or an ffmpeg decoder for AMR and
 * AAC. initialize sizes the input and output buffers for the chosen encoding. run, on the worker
 * thread, obtains an encoding through SetupCallback if none is set, then creates the track and
 * decoder state. It then loops while playback or record is on, forwarding all record work to an
 * optional RecordOnlyDelegate. Encoding, buffers, track and decoder state are read and written
 * under the lock on the shared NativeLib instance, which addPlaybackBlock also takes; blocks
 * pushed before run has created the track are dropped.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

public class AudioPushBlocks extends AudioStub implements AudioStub.RecordOnlyDelegate {
	static final String TAG = AudioPushBlocks.class.getPackage().getName();
    public static enum ENCODING {
    	PCM_16BIT,
    	G711,
    	G711a,
		G726_16K,
		G726_16K_LEFT,
		G726_24K,
		G726_32K,
    	AMR_NB,
    	AMR_WB,
    	AAC,
    	ADPCM_ORIG
    };
    
    /**
     * Null means not initialized; getPlaybackInBuf, isInitialized and addPlaybackBlock all test
     * this before touching the buffers.
     */
    ENCODING _encoding;
    /**
     * Also the lower bound for the AudioTrack buffer size chosen in run.
     */
    int _iPlaybackInBufSize;
    byte []_playback_in_buf;
    short []_playback_out_buf;
    byte []_bufExtraData;
    int _iChannels;
    int _iSampleRate;
    int _iBitsPerSample;
    
	/**
	 * Single shared instance used as the lock for every field here, and for the static decoder
	 * states NativeLib holds.
	 */
	com.obmetra.audio.NativeLib nativeLib = NativeLib.getNativeLib();
	/**
	 * Created lazily by initialize, only for AMR_NB, AMR_WB and AAC.
	 */
	com.obmetra.libffmpeg.NativeLib ffmpegLib = null;

	/**
	 * Native ffmpeg decoder handle, 0 when none exists; it is created in run and freed after run's
	 * loop ends.
	 */
	long _lAudioDecoderCtx = 0;

	/**
	 * Created once by run after an encoding is known and reused on later passes; addPlaybackBlock
	 * drops every block while it is null.
	 */
	AudioTrack track = null;

	/**
	 * When null, the record methods below do nothing and recordSocketPlay reports success.
	 */
	RecordOnlyDelegate _recordOnlyDelegate;
	
	SetupCallback _setupCallback;

	/**
	 * Leaves the encoding null, so initialize must be called before run, or run must get it
	 * through SetupCallback.
	 */
	public AudioPushBlocks() {
		super();
		_iThreadPriority = 1;
	}

	public AudioPushBlocks(ENCODING encoding, int iSampleRate, int iBitsPerSample, int iChannels, int iPlaybackInBufSize, byte []bufExtraData) {
		super();
		_iThreadPriority = 1;
		initialize(encoding, iSampleRate, iBitsPerSample, iChannels, iPlaybackInBufSize, bufExtraData);
	}
	
	public void setSetupCallback(SetupCallback setupCallback) { _setupCallback = setupCallback; }
	
	public ENCODING getEncoding() { return _encoding; }
	public boolean isInitialized() { return _encoding != null; }
	/**
	 * Precondition: encoding must be non-null, because switching on a null enum throws
	 * NullPointerException. Output sizes follow the bits per sample: G.726 at 16 kbit/s and 8000
	 * samples/s carries 2 bits per sample, so one input byte gives 4 samples. For example, a
	 * 160-byte input asks for 640 from the output helper.
	 */
	public void initialize(ENCODING encoding, int iSampleRate, int iBitsPerSample, int iChannels, int iPlaybackInBufSize, byte []bufExtraData) {
		// Taking the shared lock keeps a buffer swap from interleaving with a decode in
		// addPlaybackBlock or with the track setup in run.
		synchronized (nativeLib) {
			_encoding = encoding;
			_iPlaybackInBufSize = iPlaybackInBufSize;
			_bufExtraData = bufExtraData;
			_iChannels = iChannels;
			_iSampleRate = iSampleRate;
			_iBitsPerSample = iBitsPerSample;
			
			switch (_encoding) {
			case PCM_16BIT:
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
				break;
			case G711:
			case G711a:
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackInBufSize);
				break;
			case G726_16K:
			case G726_16K_LEFT:
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackInBufSize * 4);
				break;
			case G726_24K:
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
				// 24 kbit/s carries 3 bits per sample, about 2.67 samples per byte, rounded up to
				// 3.
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackInBufSize * 3);
				break;
			case G726_32K:
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
				// 32 kbit/s carries 4 bits per sample, so there are 2 samples per byte.
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackInBufSize * 2);
				break;
			case AMR_NB:
			case AMR_WB:
			case AAC:
				if (ffmpegLib == null) {
					ffmpegLib = new com.obmetra.libffmpeg.NativeLib();
				}
				
				// use the ffmpeg output buffer size as reference for the output buffer
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
				// Half of ffmpeg's output byte size gives its capacity in 16-bit samples. For
				// example, 4096 bytes against a 160-byte input gives max(1280, 2048) = 2048.
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(iPlaybackInBufSize * 8, ffmpegLib.getOutputBufByteSize() / 2));
				break;
			case ADPCM_ORIG:
				_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
				_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackInBufSize * 2);
				break;
			}
		}
	}

	/**
	 * Defaults are 8000 Hz, 0 bits, mono and no extra data; these values reach only the AMR/AAC
	 * decoder setup in run.
	 */
	public void initialize(ENCODING encoding, int iPlaybackInBufSize) {
		initialize(encoding, 8000, 0, 1, iPlaybackInBufSize, null);
	}
	
	public AudioPushBlocks(ENCODING encoding, int iPlaybackInBufSize) {
		this(encoding, 8000, 0, 1, iPlaybackInBufSize, null);
	}
	
	/**
	 * WARNING! do not use this call without a lock on NativeLib.getNativeLib()!!!
	 */
	public byte []getPlaybackInBuf() {
		return _encoding == null ? null : _playback_in_buf;
	}
	
	/**
	 * Decodes the given block with the current ENCODING and writes it to the audio track.
	 * 
	 * Does nothing if no ENCODING has been set.
	 */
	public void addPlaybackBlock(byte []buf, final int iOffset, final int iLength) {
		// This cheap check runs before the lock; the lock then guards the decode itself.
		if (_encoding == null) return;
		
		synchronized (nativeLib) {
			// In half duplex, incoming blocks are discarded while recording is active.
			if (_bIsRecordOn && !_bFullDuplex) return;
			if (track == null) return;
				
			switch (_encoding) {
			case PCM_16BIT:
				// Without audio focus, each case discards the block without running the decoder.
				if (_bAudioFocusGained) track.write(buf, iOffset, iLength);
				break;
			case G711:
				if (_bAudioFocusGained) {
					nativeLib.g711_ulaw2linearBlock(buf, iOffset, iLength, _playback_out_buf);
					// G.711 yields one 16-bit sample per input byte, so iLength is also the sample
					// count written.
					track.write(_playback_out_buf, 0, iLength);
				}
				break;
			case G711a:
				if (_bAudioFocusGained) {
					nativeLib.g711_alaw2linearBlock(buf, iOffset, iLength, _playback_out_buf);
					track.write(_playback_out_buf, 0, iLength);
				}
				break;
			case G726_16K:
			case G726_16K_LEFT:
				if (_bAudioFocusGained) {
					// The decoder returns how many samples it produced, and only that many are
					// written.
					final int iSamples = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, buf, iOffset, iLength);
					track.write(_playback_out_buf, 0, iSamples);
				}
				break;
			case G726_24K:
				if (_bAudioFocusGained) {
					final int iSamples = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, buf, iOffset, iLength);
					track.write(_playback_out_buf, 0, iSamples);
				}
				break;
			case G726_32K:
				if (_bAudioFocusGained) {
					final int iSamples = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, buf, iOffset, iLength);
					track.write(_playback_out_buf, 0, iSamples);
				}
				break;
			case AMR_NB:
			case AMR_WB:
			case AAC:
				if (_bAudioFocusGained) {
					int iCurr = iOffset;
					int iLeft = iLength;
					// One call may consume only part of the input, so decoding repeats from the
					// advanced offset. For example, a 300-byte block consumed as 120 and then 180
					// bytes gives two writes and ends with iLeft at 0. A result of 0 or less stops
					// the loop so it cannot spin on input it cannot consume.
					do {
						// The capacity is passed in bytes, which is twice the short count.
						int iBytesProcessed = ffmpegLib.decodeAudio(_lAudioDecoderCtx, buf, iCurr, iLeft, _playback_out_buf, 0, _playback_out_buf.length * 2);
						if (iBytesProcessed <= 0) break;
						
						int iSamples = ffmpegLib.getResampledShortSize(_lAudioDecoderCtx);
						if (iSamples > 0) track.write(_playback_out_buf, 0, iSamples);
						
						iCurr += iBytesProcessed;
						iLeft -= iBytesProcessed;
					} while (iLeft > 0);
				}
				
				break;
			case ADPCM_ORIG:
				if (_bAudioFocusGained) {
					final int iSamples = nativeLib.vox_adpcm2linearOrig(NativeLib._voxDecoderState, buf, iOffset, iLength, _playback_out_buf);
					track.write(_playback_out_buf, 0, iSamples);
				}
				break;
			}
		}
	}

	public void run() {
		// Stays true until a track is set up or a record send succeeds. It chooses between failed
		// and stopped notifications and ends the outer loop after the first pass.
		boolean bInitialPlayFailed = true;
		
		do {
			// RECORD !!!!!!!!!!
			recordAudioInitialize(this);
			Thread currThread = Thread.currentThread();
			try {
				synchronized (nativeLib) {
					if (_encoding == null) {
						if (_setupCallback == null) {
							Thread.sleep(1000);
							// Inside the do-while, continue jumps straight to the loop condition,
							// skipping the exit check. The thread therefore polls once a second,
							// running the finally cleanup each time, until an encoding appears.
							continue;
						}
						
						// we must perform a setup
						if (!_setupCallback.setupAudioPushBlocks()) {
							bInitialPlayFailed = false;
							break;
						}
					}

					if (track == null) {
						int minSize;
						switch (_encoding) {
						case PCM_16BIT:
							minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							// The track buffer is the larger of the input block size and the
							// platform minimum, with a floor of 8000 bytes. For example, a minimum
							// of 1024 with a 320-byte input gives 1024, which is raised to 8000.
							minSize = Math.max(_iPlaybackInBufSize, minSize);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
									AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000,
									AudioTrack.MODE_STREAM);
							track.play();
							break;
						case G711:
						case G711a:
							minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							minSize = Math.max(_iPlaybackInBufSize, minSize);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
									AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000,
									AudioTrack.MODE_STREAM);
							track.play();
							break;
						case G726_16K:
						case G726_16K_LEFT:
							minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							minSize = Math.max(_iPlaybackInBufSize, minSize);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
									AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000,
									AudioTrack.MODE_STREAM);
							track.play();

							// G726_16K_LEFT initializes the decoder with 1 channel and G726_16K
							// with 2.
							final int iG726Channels = _encoding == ENCODING.G726_16K_LEFT ? 1 : 2;
							NativeLib._g726DecoderState = 
								nativeLib.g726_init(NativeLib._g726DecoderState, 16000, 0, iG726Channels);
							break;
						case G726_24K:
							minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							minSize = Math.max(_iPlaybackInBufSize, minSize);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
									AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000,
									AudioTrack.MODE_STREAM);
							track.play();
							NativeLib._g726DecoderState = 
								nativeLib.g726_init(NativeLib._g726DecoderState, 24000, 0, 2);
							break;
						case G726_32K:
							minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							minSize = Math.max(_iPlaybackInBufSize, minSize);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
									AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000,
									AudioTrack.MODE_STREAM);
							track.play();
							NativeLib._g726DecoderState = 
								nativeLib.g726_init(NativeLib._g726DecoderState, 32000, 0, 2);
							break;
						case AMR_NB:
						case AMR_WB:
							minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							minSize = Math.max(_iPlaybackInBufSize, minSize);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
									AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000,
									AudioTrack.MODE_STREAM);
							track.play();
							// The first argument is 1 for AMR_NB and 2 for AMR_WB.
							_lAudioDecoderCtx = ffmpegLib.initAudioDecoder(_encoding == ENCODING.AMR_NB ? 1 : 2, 1, _iSampleRate, 0, 1, false);
							break;
						case AAC:
							minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							minSize = Math.max(_iPlaybackInBufSize, minSize);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
									AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000,
									AudioTrack.MODE_STREAM);
							track.play();
							// AAC uses the sample rate, bits, channels and extra data stored by
							// initialize.
							_lAudioDecoderCtx = ffmpegLib.initAudioDecoder(0, 0, _iSampleRate, _iBitsPerSample, _iChannels, false, _bufExtraData);
							break;
						case ADPCM_ORIG:
							minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							minSize = Math.max(_iPlaybackInBufSize, minSize);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
									AudioFormat.ENCODING_PCM_16BIT, minSize > 8000 ? minSize : 8000,
									AudioTrack.MODE_STREAM);
							track.play();
							NativeLib._voxDecoderState = nativeLib.vox_init(NativeLib._voxDecoderState);
							break;
						}
						// Once the track exists, a later error no longer counts as an initial
						// failure.
						bInitialPlayFailed = false;
					}
				}
				
				while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {
					// playback only, or full duplex: sleep here, stopping the record socket when not full duplex
					if (!_bIsRecordOn || _bFullDuplex) {
						if (!_bFullDuplex) recordSocketStop();
						Thread.sleep(1000);
					}

					if (_bIsRecordOn) {
						// A false result leaves the inner loop, so the finally block tears down
						// record resources before the outer retry check.
						if (!recordSocketPlay()) break;
						
						if (bInitialPlayFailed) bInitialPlayFailed = false;
					}
				}
			} catch (InterruptedException ex) {
				// Restores the interrupt flag so the exit check after cleanup sees it.
				currThread.interrupt();
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				try {
					// Record cleanup runs after every pass, and the inner finally resets the flag
					// even if cleanup throws.
					WebCamUtils.setIgnoreThreadCancelled(true);
					
					recordSocketStop();
					recordAudioDispose();
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
			
			// Another pass starts only when setup succeeded, playback or record is still on, and
			// the thread was not interrupted.
			if (bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted()) {
				break;
			}
		} while (true);
		
		synchronized (nativeLib) {
			if (track != null) {
				// stop() throws IllegalStateException on an uninitialized AudioTrack, so it is
				// called only in the initialized state.
				if (track.getState() == AudioTrack.STATE_INITIALIZED) track.stop();
				track.release();
				// Clearing these under the lock makes any later addPlaybackBlock drop its input.
				track = null;
			}
			if (_lAudioDecoderCtx != 0) {
				ffmpegLib.deallocAudioDecoder(_lAudioDecoderCtx);
				_lAudioDecoderCtx = 0;
			}
		}

		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
	
	public RecordOnlyDelegate getRecordOnlyDelegate() { return _recordOnlyDelegate; }
	public void setRecordOnlyDelegate(RecordOnlyDelegate recordOnlyDelegate) { _recordOnlyDelegate = recordOnlyDelegate; }

	// RECORD !!!
	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
		if (_recordOnlyDelegate != null) _recordOnlyDelegate.recordAudioInitialize(audioStub);	
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		// With no delegate, true keeps run's inner loop going.
		return _recordOnlyDelegate == null ? true : _recordOnlyDelegate.recordSocketPlay();
	}

	@Override
	public void recordSocketStop() {
		if (_recordOnlyDelegate != null) _recordOnlyDelegate.recordSocketStop();		
	}

	@Override
	public void recordAudioDispose() {
		if (_recordOnlyDelegate != null) _recordOnlyDelegate.recordAudioDispose();		
	}
	
	/**
	 * Called from the playback thread when no ENCODING has been set yet, so that initialize can be called.
	 */
	public interface SetupCallback {
		/**
		 * @return false to abort, true for okay
		 */
		public boolean setupAudioPushBlocks();
	}
}
