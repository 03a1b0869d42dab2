/*
 * Plays an audio stream from a URL on a worker thread and can also keep the latest decoded video
 * frame for callers to collect. run() takes a fixed URL, or asks a callback for one, and
 * getRealRtspDriver decides whether a manual RTSP driver over TCP or HTTP handles it or the native
 * container decoder does. The decoder path reads packets, writes decoded 8 kHz PCM to an
 * AudioTrack and hands off RGB_565 frames. The driver path takes bitmaps from the driver.
 * Recording is forwarded to a RecordOnlyDelegate. The outer loop releases everything in its
 * finally block and starts over unless the first play failed, both playback and record are off, or
 * the thread was interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioFfmpeg extends AudioStub implements com.obmetra.audio.AudioStub.RecordOnlyDelegate, AudioPlaybackListener
{
	static final String TAG = AudioFfmpeg.class.getPackage().getName();

	public static interface PlaybackUrlCallback
	{
		public String getRtspPlaybackUrl();
	}

	boolean _bForceRtspManualDriver;
	String _strPlayback;
	PlaybackUrlCallback _callback;
	String _strUsername, _strPassword;
	boolean _bRetrieveVideo;
	/**
	 * Set to true once a caller has taken the current frame. The worker decodes a new frame only
	 * when this is true or when no frame exists yet.
	 */
	volatile boolean _bLastVideoFrameRetrieved;
	volatile Bitmap _lastVideoFrame;
	ByteBuffer _videoBuffer;
	/**
	 * Size in kilobytes, 150 by default, passed both to the native decoder and to the manual
	 * drivers.
	 */
	int _iImageBufferKiloBytes;
	float _fMaxAnalyzeDurationMultiplier;
	boolean _bForceHttp10;

	/**
	 * Native decoder handle, where 0 means none is open. Each nonzero handle is counted in
	 * Mpeg4Utils.g_decoderInstanceCount until rtspDisconnectAndRelease.
	 */
	long _rtspDecoder;
	CameraInterface _realRtspDriver;
	ByteBuffer _playback_in_buf;

	public AudioFfmpeg(String strPlayback, String strUsername, String strPassword)
	{
		super();
		// Credentials are merged into the URL here. The callback constructor defers this step
		// until run() first fetches the URL.
		_strPlayback = postProcessPlaybackUrl(strPlayback, strUsername, strPassword);
		_callback = null;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_bRetrieveVideo = false;
		_bLastVideoFrameRetrieved = false;
		_lastVideoFrame = null;
		_iImageBufferKiloBytes = 150;
		_fMaxAnalyzeDurationMultiplier = 1.0f;
		_bForceHttp10 = false;
		_rtspDecoder = 0;
	}

	public AudioFfmpeg(PlaybackUrlCallback callback, String strUsername, String strPassword)
	{
		super();
		_strPlayback = null;
		_callback = callback;
		_strUsername = strUsername;
		_strPassword = strPassword;
		_bRetrieveVideo = false;
		_bLastVideoFrameRetrieved = false;
		_lastVideoFrame = null;
		_iImageBufferKiloBytes = 150;
		_fMaxAnalyzeDurationMultiplier = 1.0f;
		_bForceHttp10 = false;
		_rtspDecoder = 0;
	}

	void setImageBufferKiloBytes(int iImageBufferKiloBytes)
	{
		_iImageBufferKiloBytes = iImageBufferKiloBytes;
	}

	void setMaxAnalyzeDurationMultiplier(float fMaxAnalyzeDurationMultiplier)
	{
		_fMaxAnalyzeDurationMultiplier = fMaxAnalyzeDurationMultiplier;
	}

	void forceHttp10()
	{
		_bForceHttp10 = true;
	}

	protected String postProcessPlaybackUrl(String strUrl, String strUsername, String strPassword)
	{
		String strRet = CameraStubRtsp.addAuthToHttpUrl(strUrl, strUsername, strPassword);
		return strRet;
	}

	/**
	 * Has an effect only with a callback, so that the next connect fetches a fresh URL. A fixed
	 * URL is kept because nothing could rebuild it.
	 */
	public void resetPaths()
	{
		if (_callback != null)
			_strPlayback = null;
	}

	public void setRetrieveVideo(boolean bRetrieveVideo)
	{
		this._bRetrieveVideo = bRetrieveVideo;
	}

	public boolean getRetrieveVideo()
	{
		return _bRetrieveVideo;
	}

	/**
	 * Hands out each published frame once and then returns null until run() publishes another. It
	 * shares the monitor with the publishing blocks, so the frame and its flag change together.
	 */
	public synchronized Bitmap getLastVideoFrame()
	{
		Bitmap bmpRet;
		if (_bLastVideoFrameRetrieved)
			bmpRet = null;
		else
		{
			_bLastVideoFrameRetrieved = true;
			bmpRet = _lastVideoFrame;
		}
		return bmpRet;
	}

	/**
	 * Returns the newest frame whether or not it was already taken. It is null before the first
	 * frame.
	 */
	public Bitmap getLastGoodVideoFrame()
	{
		return _lastVideoFrame;
	}

	/**
	 * Zeroes the handle and decrements the count, so calling it again, as the finally block does,
	 * has no effect.
	 */
	void rtspDisconnectAndRelease(NativeLib nativeLib)
	{
		if (_rtspDecoder != 0)
		{
			nativeLib.disconnectContainer(_rtspDecoder);
			nativeLib.deallocContainer(_rtspDecoder);
			_rtspDecoder = 0;
			Mpeg4Utils.g_decoderInstanceCount--;
		}
	}

	public void setForceRtspManualDriver(boolean bForce)
	{
		this._bForceRtspManualDriver = bForce;
	}

	CameraInterface getRealRtspDriver(String strUrl)
	{
		CameraInterface ret = null;

		// -1 means the native decoder, 0 the manual TCP driver and 1 the manual HTTP driver.
		int iRtspType = -1;
		
		Ptr<String> pHost = new Ptr<String>();
		WebCamUtils.getHostAndPortFromUrl(strUrl, -1, pHost, null, null);
		// A host starting with '[' is an IPv6 literal.
		boolean bIPv6 = StringUtils.startsWith(pHost.get(), "[");

		if (strUrl.endsWith("?tcp") || strUrl.endsWith("&tcp"))
		{
			if (strUrl.startsWith("rtsps:") || bIPv6 || _bForceRtspManualDriver)
			{
				iRtspType = 0;
				strUrl = strUrl.substring(0, strUrl.length() - "?tcp".length());
			}
		}
		else if (strUrl.endsWith("?http") || strUrl.endsWith("&http"))
		{
			if (strUrl.startsWith("rtsps:") || bIPv6 || _bForceRtspManualDriver || strUrl.startsWith("https"))
			{
				iRtspType = 1;
				strUrl = strUrl.substring(0, strUrl.length() - "?http".length());
			}
		}
		else if ((bIPv6 || _bForceRtspManualDriver) && strUrl.startsWith("rtsp"))
			iRtspType = 0;
		else if ((bIPv6 || _bForceRtspManualDriver) && strUrl.startsWith("http"))
			iRtspType = 1;
		else if (strUrl.startsWith("rtsps://"))
			iRtspType = 0;
		else if (strUrl.startsWith("https://"))
			iRtspType = 1;

		if (iRtspType >= 0)
		{
			Ptr<String> pUsername = new Ptr<String>();
			Ptr<String> pPassword = new Ptr<String>();
			strUrl = CameraStubRtsp.removeAuthFromUrl(strUrl, pUsername, pPassword);
			CameraProviderInterface provider;

			switch (iRtspType)
			{
			case 0:
				provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over TCP (w/SSL)");
				CameraStubRtspManualOverTcp rtspOverTcp = new CameraStubRtspManualOverTcp(provider, strUrl, pUsername.get(), pPassword.get());
				rtspOverTcp.setImageBufferKiloBytes(_iImageBufferKiloBytes);
				rtspOverTcp.setAudioMode(getRetrieveVideo());
				ret = rtspOverTcp;
				break;
			case 1:
				provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over HTTPS");
				CameraStubRtspManualOverHttp rtspOverHttp = new CameraStubRtspManualOverHttp(provider, strUrl, pUsername.get(), pPassword.get());
				rtspOverHttp.setImageBufferKiloBytes(_iImageBufferKiloBytes);
				rtspOverHttp.setAudioMode(getRetrieveVideo());
				ret = rtspOverHttp;
				break;
			}
		}

		return ret;
	}

	@Override
	public void run()
	{
		AudioTrack at = null;
		NativeLib nativeLib = new NativeLib();
		// Stays true until a connection is set up or the record socket plays. If it is still true
		// when the inner loop ends, failure is reported and the thread exits instead of retrying.
		boolean bInitialPlayFailed = true;
		Thread thisThread = Thread.currentThread();
		do
		{
			recordAudioInitialize((AudioStub)this);
			try
			{
				{
					com.obmetra.audio.NativeLib.getNativeLib();
				}

				ThreadLocalVariables.getPtrInteger();

				while (_bIsPlaybackOn || _bIsRecordOn)
				{
					if (thisThread.isInterrupted())
						break;

					// In half duplex, an active recording suppresses playback work for this pass.
					if (_bIsRecordOn && !_bFullDuplex)
					{}
					else
					{
						if (!_bFullDuplex)
							recordSocketStop();

						// Both the decoder and the driver are unset only between connections, so
						// this setup runs once per connection.
						if (_bIsPlaybackOn &&
							_rtspDecoder == 0 &&
							_realRtspDriver == null)
						{
							if (_strPlayback == null &&
								_callback != null)
								_strPlayback = postProcessPlaybackUrl(_callback.getRtspPlaybackUrl(), _strUsername, _strPassword);
							// With no URL the inner loop ends. If nothing succeeded before, this
							// becomes a reported failure.
							if (_strPlayback == null)
								break;

							// The old driver is dropped without logout because it is about to be
							// replaced.
							discardRealRtspDriver(false);
							_realRtspDriver = getRealRtspDriver(_strPlayback);
							if (_realRtspDriver == null)
							{
								if (at == null)
								{
									// The arguments mean 8000 Hz, mono and 16-bit PCM, which is
									// 16000 bytes per second. The buffer is raised to at least
									// 8000 bytes, so a minimum of 640 becomes 8000, and the
									// playback buffer becomes max(8192, 8000) = 8192.
									int minSize = AudioTrack.getMinBufferSize(8000, 2, 2);
									if (minSize <= 8000)
										minSize = 8000;
									at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, 2, 2, minSize, AudioTrack.MODE_STREAM);
									at.play();

									_playback_in_buf = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(Math.max(8192,
																														minSize));
								}

								_rtspDecoder = nativeLib.initContainerPath(_strPlayback,
																			0,
																			0,
																			(_bRetrieveVideo) ? (0 - 1) : -9999,
																			0 - 1);
								nativeLib.setImageBufferKiloBytes(_rtspDecoder, _iImageBufferKiloBytes);
								{
									boolean bIsRtspOverTcpOrHttp = _strPlayback.startsWith("rtsp://") && !_strPlayback.endsWith("tcp") && !_strPlayback.endsWith("http");
									if (!bIsRtspOverTcpOrHttp)
										nativeLib.setDelayVideoUntilAudioEmptied(_rtspDecoder);
								}
								// Counted right after the handle is created, so the decrement in
								// rtspDisconnectAndRelease balances it.
								Mpeg4Utils.g_decoderInstanceCount++;
								nativeLib.setContainerDestVideoColorSpace(_rtspDecoder, 3);
								nativeLib.setMaxAnalyzeDurationMultiplier(_rtspDecoder, _fMaxAnalyzeDurationMultiplier);
								if (_bForceHttp10)
									nativeLib.forceHttp10(_rtspDecoder);

								int iConnectFlags = nativeLib.connectContainer(_rtspDecoder);
								// Connecting fails on a negative result or when bit 1 is clear.
								// Flags of 1 fail, while 2 or 3 succeed.
								if (iConnectFlags < 0 ||
									(iConnectFlags & (1<<1)) == 0)
								{
									rtspDisconnectAndRelease(nativeLib);
									break;
								}
							}
							else
							{
								boolean bConnectOk = false;
								if (_realRtspDriver instanceof CameraStubRtspManualOverHttp)
								{
									CameraStubRtspManualOverHttp rtspOverHttp = (CameraStubRtspManualOverHttp)_realRtspDriver;
									bConnectOk = rtspOverHttp.connect(640, 480, true);
								}
								else if (_realRtspDriver instanceof CameraStubRtspManualOverTcp)
								{
									CameraStubRtspManualOverTcp rtspOverTcp = (CameraStubRtspManualOverTcp)_realRtspDriver;
									bConnectOk = rtspOverTcp.connect(640, 480, true);
								}
								if (!bConnectOk)
								{
									discardRealRtspDriver(true);
									break;
								}
								// This object is passed as the AudioPlaybackListener. Its
								// playbackFailed method turns playback off, which ends the loop.
								_realRtspDriver.turnMicrophoneOn(this);
							}
							bInitialPlayFailed = false;
						}

						if (_rtspDecoder != 0)
						{
							int ret;

							{
								// Reads one packet per pass. An error releases the decoder and
								// leaves the inner loop, so the outer loop can reconnect.
								ret = nativeLib.readNextPacket(_rtspDecoder);
								if (ret < 0)
								{
									rtspDisconnectAndRelease(nativeLib);
									break;
								}
							}

							// The non-short-circuit & means isAudioReady is called even when the
							// thread is interrupted.
							while ((ret = nativeLib.isAudioReady(_rtspDecoder)) > 0 &
									!thisThread.isInterrupted())
							{
								// While half-duplex recording is active, decoded audio is
								// discarded so it does not pile up in the decoder.
								if (!_bIsRecordOn || _bFullDuplex)
								{
									if (_bAudioFocusGained)
									{
										int iBytesReceived;
										// Decodes straight into a direct buffer with zero offset,
										// or otherwise into its array. at.write reads array() in
										// both cases, so the buffer must expose an array.
										if (_playback_in_buf.isDirect() &&
											_playback_in_buf.arrayOffset() == 0)
											iBytesReceived = nativeLib.getDecodedAudioDirect(_rtspDecoder, _playback_in_buf);
										else
										{
											byte[] arr = _playback_in_buf.array();
											iBytesReceived = nativeLib.getDecodedAudio(_rtspDecoder, arr, arr.length);
										}

										at.write(_playback_in_buf.array(), 0, iBytesReceived);
									}
								}
								else
									nativeLib.clearDecodedAudio(_rtspDecoder);
							}

							// A new frame is decoded only when none exists or the last one was
							// taken, so a frame nobody has read is never replaced.
							if (_bRetrieveVideo &&
								(_lastVideoFrame == null ||
								 _bLastVideoFrameRetrieved) &&
								nativeLib.isVideoReady(_rtspDecoder) &&
								!thisThread.isInterrupted() &&
								!nativeLib.isContainerVideoStale(_rtspDecoder))
							{
								if (_lastVideoFrame == null)
								{
									int w = nativeLib.getDecodedVideoWidth(_rtspDecoder);
									int h = nativeLib.getDecodedVideoHeight(_rtspDecoder);
									// RGB_565 uses two bytes per pixel, so 640x480 needs 614400
									// bytes. The buffer and bitmap size come from the first frame
									// only.
									int iCapacity = w * h * 2;
									_videoBuffer = ByteBuffer.allocateDirect(iCapacity);
									_videoBuffer.order(ByteOrder.nativeOrder());
									_lastVideoFrame = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
								}
								_videoBuffer.position(0);
								int ret2 = nativeLib.getDecodedVideoRGBDirect(_rtspDecoder, _videoBuffer);
								if (ret2 > 0)
								{
									// A fresh bitmap is used for each frame, so a bitmap a caller
									// already holds is not rewritten.
									Bitmap bmpFrame = Bitmap.createBitmap(_lastVideoFrame.getWidth(), _lastVideoFrame.getHeight(), Bitmap.Config.RGB_565);
									bmpFrame.copyPixelsFromBuffer(_videoBuffer);
									synchronized (this)
									{
										_lastVideoFrame = bmpFrame;
										_bLastVideoFrameRetrieved = false;
									}
								}
							}
						}

						if (_realRtspDriver != null)
						{
							// With video wanted, a null bitmap ends the inner loop, and the outer
							// loop reconnects.
							Bitmap bitmap = _realRtspDriver.getBitmap(640, 480, true);
							if (bitmap == null &&
								_bRetrieveVideo)
								break;
							if (bitmap != null)
							{
								synchronized (this)
								{
									_lastVideoFrame = bitmap;
									_bLastVideoFrameRetrieved = false;
								}
							}
						}
					}

					// A successful record play counts as an initial success. A failure is reported
					// while playback continues, and without playback it ends the loop.
					if (_bIsRecordOn)
					{
						if (recordSocketPlay())
						{
							if (bInitialPlayFailed)
								bInitialPlayFailed = false;
						}
						else if (_bIsPlaybackOn)
							notifyRecordFailed();
						else
							break;
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception", e);
			}
			finally
			{
				// Runs on every exit from the inner loop, exceptions included, so each
				// connection's decoder, AudioTrack, driver and record socket are released before a
				// retry.
				WebCamUtils.setIgnoreThreadCancelled(true);

				rtspDisconnectAndRelease(nativeLib);
				if (at != null)
				{
					try
					{
						at.stop();
						at.release();
					}
					catch (Exception ex)
					{}
					at = null;
				}
				discardRealRtspDriver(true);
				recordSocketStop();
				recordAudioDispose();

				WebCamUtils.setIgnoreThreadCancelled(false);
			}

			// Stops retrying once the first attempt has failed, and reports the failure for both
			// directions.
			if (bInitialPlayFailed)
			{
				notifyPlaybackFailed();
				notifyRecordFailed();
				break;
			}

			if (!(_bIsPlaybackOn || _bIsRecordOn))
			{
				notifyPlaybackStopped();
				notifyRecordStopped();
				break;
			}
			if (thisThread.isInterrupted())
			{
				notifyPlaybackStopped();
				notifyRecordStopped();
				break;
			}
		} while (true);
	}

	/**
	 * Logs out only on final cleanup or a failed connect. A replacement in run() passes false.
	 */
	void discardRealRtspDriver(boolean bLogout)
	{
		if (_realRtspDriver != null)
		{
			CameraUtils.disconnect(_realRtspDriver, true, true);
			if (bLogout)
				CameraUtils.logout(_realRtspDriver);
			CameraUtils.discard(_realRtspDriver);
			_realRtspDriver = null;
		}
	}

	/* --------------------------------------- */
	/* RECORD ONLY DELEGATE                    */
	/* --------------------------------------- */

	RecordOnlyDelegate _recordOnlyDelegate;
	public void setRecordOnlyDelegate(RecordOnlyDelegate recordOnlyDelegate)
	{
		_recordOnlyDelegate = recordOnlyDelegate;
	}
	/**
	 * With no delegate these record calls do nothing, and recordSocketPlay returns false.
	 */
	public void recordAudioInitialize(AudioStub audioStub)
	{
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordAudioInitialize(audioStub);
	}
	public boolean recordSocketPlay()
			throws Exception
	{
		return (_recordOnlyDelegate != null) ? _recordOnlyDelegate.recordSocketPlay() : false;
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

	/* PLAYBACK LISTENER */

	@Override
	public void playbackFailed()
	{
		// Clearing the flag ends run()'s inner loop once recording is also off.
		_bIsPlaybackOn = false;
	}

	@Override
	public void playbackStopped()
	{}

}
