/*
 * Runs an audio session over an RTSP-over-HTTPS camera stub on a worker thread and can keep the
 * newest video frame from that session. run() takes turns between the playback session and a
 * record delegate that shares the socket. An outer loop reconnects until playback and record are
 * both off, the thread is interrupted, or nothing ever started. The playback URL is either fixed
 * at construction or fetched lazily from a callback. Frames are written by run() and read by other
 * threads through volatile fields.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

/**
 * This wraps a CameraStubRtspManualOverHttp session for audio. It can also retrieve cached
 * video frames.
 *
 */
public class AudioRtspHttps extends AudioStub
	implements AudioStub.RecordOnlyDelegate, AudioPlaybackListener {

	final static String TAG=AudioRtspHttps.class.getPackage().getName();
	AudioFfmpeg.PlaybackUrlCallback _callback;
	AudioStub.RecordOnlyDelegate _recordOnlyDelegate;
	String _strPlayback;
	String _strUsername, _strPassword;
	private CameraStubRtspManualOverHttp _rtspOverHttps;
	boolean _bRetrieveVideo;
	/**
	 * Marks whether the current _lastVideoFrame has already been handed out by getLastVideoFrame;
	 * run() clears it whenever it stores a new frame.
	 */
	volatile boolean _bLastVideoFrameRetrieved;
	volatile Bitmap _lastVideoFrame;

	public AudioRtspHttps(String strPlayback, String strUsername, String strPassword)
	{
		_strPlayback = strPlayback;
		_callback = null;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_rtspOverHttps = null;
		_bRetrieveVideo = false;
		_bLastVideoFrameRetrieved = false;
		_lastVideoFrame = null;
	}
	
	public AudioRtspHttps(AudioFfmpeg.PlaybackUrlCallback callback, String strUsername, String strPassword)
	{
		_strPlayback = null;
		_callback = callback;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_rtspOverHttps = null;
		_bRetrieveVideo = false;
		_bLastVideoFrameRetrieved = false;
		_lastVideoFrame = null;
	}

	/**
	 * This is used if the playback URL is handled by a callback and might be different after reconnecting.
	 */
	public void resetPaths()
	{
		if (_callback != null)
		{
			// Only callback-based instances forget their URL, so the next connect asks the
			// callback again; a fixed URL is kept.
			_strPlayback = null;
		}
	}
	
	public void setRetrieveVideo(boolean bRetrieveVideo)
	{
		_bRetrieveVideo = bRetrieveVideo;
	}
	
	public boolean getRetrieveVideo()
	{
		return _bRetrieveVideo;
	}
	
	/**
	 * Returns each new frame at most once: the first call after run() stores a frame returns it
	 * and sets the flag, and later calls return null until another frame arrives.
	 */
	public Bitmap getLastVideoFrame()
	{
		Bitmap result;
		if (_bLastVideoFrameRetrieved)
		{
			result = null;
		}
		else
		{
			_bLastVideoFrameRetrieved = true;
			result = _lastVideoFrame;
		}
		return result;
	}
	
	public Bitmap getLastGoodVideoFrame()
	{
		return _lastVideoFrame;
	}
	
	@Override
	public void run() {
		// Stays true until a connect or a record play succeeds; if it is still true when the loops
		// end, failures are reported instead of stops and the outer loop does not retry.
		boolean bInitialPlayFailed=true;
		Thread currThread = Thread.currentThread();
		do {
			recordAudioInitialize(this);
			try {
				// Keep the session open while playing; leaving this loop tears it down.
				do {
					// break INNER skips the playback work but still reaches the record step below,
					// while the plain breaks inside exit the inner loop.
					INNER: {
						// Should we use the shared socket ?
						if (_bIsRecordOn && !_bFullDuplex)
							break INNER;

						// Tell the other thread the socket is available.
						if (!_bFullDuplex)
							recordSocketStop();

						// A session is opened only once per outer pass and reused on later inner
						// passes.
						if (_bIsPlaybackOn && _rtspOverHttps == null)
						{
							if (_strPlayback == null && _callback != null)
								_strPlayback = _callback.getRtspPlaybackUrl();
							
							if (_strPlayback == null)
								break;  //Give up
							
							CameraProviderInterface provider = CameraFactory.getSingleton()
									.getProvider(" Generic RTSP over HTTPS");
							_rtspOverHttps = new CameraStubRtspManualOverHttp(provider,
																				_strPlayback,
																				_strUsername, _strPassword);
							_rtspOverHttps.setAudioMode(getRetrieveVideo());
							// If the connect fails, the stub is fully torn down, including logout,
							// and the inner loop ends.
							boolean bOK=_rtspOverHttps.connect(640, 480, true);
							if (!bOK)
							{
								CameraUtils.disconnect(_rtspOverHttps, true, true);
								CameraUtils.logout(_rtspOverHttps);
								CameraUtils.discard(_rtspOverHttps);
								_rtspOverHttps = null;
								break;
							}
							_rtspOverHttps.turnMicrophoneOn(this);
							bInitialPlayFailed = false;
						}
						
						if (_rtspOverHttps != null)
						{
							// A null frame ends the inner loop only in retrieve-video mode; the
							// finally block then drops the session and the outer loop reconnects.
							Bitmap b=_rtspOverHttps.getBitmap(640, 480, true);
							if (b == null && _bRetrieveVideo)
							{
								//If we're retrieving video, not getting a bitmap is no good.
								break;
							}
							if (b != null)
							{
								_lastVideoFrame = b;
								_bLastVideoFrameRetrieved = false;
							}
						}
					}

					// Switch to record the audio encoder and start its play method.
					if (_bIsRecordOn) {
						if (recordSocketPlay())
						{
							bInitialPlayFailed=false;
						}
						else {
							if (_bIsPlaybackOn) {
								// Recording failed while playback goes on.
								notifyRecordFailed();
							} else {
								break;
							}
						}
					}
				} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && 
						!currThread.isInterrupted());
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				try
				{
					// Cleanup runs with the ignore-thread-cancelled setting on; the inner finally
					// turns it off again even if a cleanup step throws.
					WebCamUtils.setIgnoreThreadCancelled(true);

					discardRealRtspDriver();
			
					recordSocketStop();
					recordAudioDispose();
				}
				finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && 
				!currThread.isInterrupted());

		if (bInitialPlayFailed)
		{
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else
		{
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
	
	/**
	 * Unlike the connect-failure path in run(), this disconnects and discards but does not log
	 * out.
	 */
	void discardRealRtspDriver()
	{
		if (_rtspOverHttps != null)
		{
			CameraUtils.disconnect(_rtspOverHttps, true, true);
			CameraUtils.discard(_rtspOverHttps);
			_rtspOverHttps = null;
		}
	}
	
	public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate delegate)
	{
		_recordOnlyDelegate = delegate;
	}

	/* RecordOnlyDelegate */
	public void recordAudioInitialize(AudioStub audioStub)
	{
		// Each RecordOnlyDelegate method forwards to the delegate from setRecordOnlyDelegate; with
		// no delegate they do nothing, and recordSocketPlay returns false.
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordAudioInitialize(audioStub);
	}
	
	public boolean recordSocketPlay() throws Exception
	{
		if (_recordOnlyDelegate != null)
			return _recordOnlyDelegate.recordSocketPlay();
		return false;
	}
	
	public void recordSocketStop()
	{
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordSocketStop();
	}
	
	public void recordAudioDispose()
	{
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordAudioDispose();
	}

	/* AudioPlaybackListener */
	public void playbackFailed()
	{
		// Clearing the playback flag lets both loop conditions end the session once recording is
		// off as well.
		_bIsPlaybackOn=false;
	}

	public void playbackStopped()
	{
	}
}
