package com.obmetra.audio;

import android.media.AudioRecord;

/**
 * Base of the audio drivers. Playback is the camera's sound played here, record the microphone's
 * sound sent to the camera. While either is on, one worker thread runs the subclass's run(),
 * which serves both directions by watching _bIsPlaybackOn, _bIsRecordOn, _bFullDuplex and its
 * thread's interrupt, and ends with notify*Failed() (nothing ever connected) or notify*Stopped().
 */
public abstract class AudioStub implements Runnable
{
	/** The record direction of a driver, run step by step on the worker of its AudioStub. */
	public interface RecordOnlyDelegate
	{
		public void recordAudioInitialize(AudioStub audioStub);
		/** Sends one block, connecting first when needed; false when recording cannot go on. */
		public boolean recordSocketPlay() throws Exception;
		public void recordSocketStop();
		public void recordAudioDispose();
	}

	protected volatile boolean _bIsPlaybackOn;
	protected volatile boolean _bIsRecordOn;
	protected volatile boolean _bFullDuplex;
	/** True while the worker runs: sound read meanwhile is played. */
	protected volatile boolean _bAudioFocusGained;
	/** java.lang.Thread priority of the worker. */
	protected int _iThreadPriority = Thread.MAX_PRIORITY;

	AudioPlaybackListener _playbackListener;
	AudioRecordListener _recordListener;
	Thread _thread;

	//-------------------------------------------------
	public synchronized void startPlayback(AudioPlaybackListener playbackListener)
	{
		_playbackListener = playbackListener;
		_bIsPlaybackOn = true;
		startWorker();
	}

	//-------------------------------------------------
	public synchronized void startRecord(AudioRecordListener recordListener)
	{
		_recordListener = recordListener;
		_bIsRecordOn = true;
		startWorker();
	}

	//-------------------------------------------------
	/** Does not wait for the worker: the notify* callbacks call this from the worker itself. */
	public synchronized void stopPlayback()
	{
		_bIsPlaybackOn = false;
		_playbackListener = null;
		stopWorkerIfIdle();
	}

	//-------------------------------------------------
	/** Does not wait for the worker, as stopPlayback. */
	public synchronized void stopRecord()
	{
		_bIsRecordOn = false;
		_recordListener = null;
		stopWorkerIfIdle();
	}

	//-------------------------------------------------
	public boolean isPlaybackOn() { return _bIsPlaybackOn; }

	//-------------------------------------------------
	public boolean isRecordOn() { return _bIsRecordOn; }

	//-------------------------------------------------
	/** Playback goes on while recording (otherwise recording pauses playback). */
	public void setFullDuplex() { _bFullDuplex = true; }

	//-------------------------------------------------
	void startWorker()
	{
		if (_thread == null)
		{
			_bAudioFocusGained = true;
			_thread = new Thread(this, getClass().getSimpleName());
			_thread.setPriority(_iThreadPriority);
			_thread.start();
		}
	}

	//-------------------------------------------------
	/** With both directions off, the worker is interrupted and let go. */
	void stopWorkerIfIdle()
	{
		if (!_bIsPlaybackOn && !_bIsRecordOn && _thread != null)
		{
			_bAudioFocusGained = false;
			if (_thread != Thread.currentThread())
				_thread.interrupt();
			_thread = null;
		}
	}

	//-------------------------------------------------
	/**
	 * Ends the playback direction on behalf of the worker and returns its listener to tell (null
	 * when there is none, or when called from a worker already let go).
	 */
	synchronized AudioPlaybackListener endPlayback()
	{
		AudioPlaybackListener output = null;
		if (_thread == Thread.currentThread())
		{
			output = _playbackListener;
			_playbackListener = null;
			_bIsPlaybackOn = false;
			stopWorkerIfIdle();
		}
		return output;
	}

	//-------------------------------------------------
	synchronized AudioRecordListener endRecord()
	{
		AudioRecordListener output = null;
		if (_thread == Thread.currentThread())
		{
			output = _recordListener;
			_recordListener = null;
			_bIsRecordOn = false;
			stopWorkerIfIdle();
		}
		return output;
	}

	//-------------------------------------------------
	protected void notifyPlaybackFailed()
	{
		AudioPlaybackListener listener = endPlayback();
		if (listener != null)
			listener.playbackFailed();
	}

	//-------------------------------------------------
	protected void notifyPlaybackStopped()
	{
		AudioPlaybackListener listener = endPlayback();
		if (listener != null)
			listener.playbackStopped();
	}

	//-------------------------------------------------
	protected void notifyRecordFailed()
	{
		AudioRecordListener listener = endRecord();
		if (listener != null)
			listener.recordFailed();
	}

	//-------------------------------------------------
	protected void notifyRecordStopped()
	{
		AudioRecordListener listener = endRecord();
		if (listener != null)
			listener.recordStopped();
	}

	//-------------------------------------------------
	/**
	 * Reads iCount samples into buf, looping over short reads. Stops early, returning what it
	 * has, on a read error, when audioStub's recording is switched off or when the thread is
	 * interrupted.
	 */
	public static int audioRecordReadShort(AudioRecord record, AudioStub audioStub, short[] buf, int iCount)
	{
		int iTotal = 0;
		while (iTotal < iCount)
		{
			int iRead = record.read(buf, iTotal, iCount - iTotal);
			if (iRead <= 0)
				break;
			iTotal += iRead;
			if ((audioStub != null && !audioStub._bIsRecordOn) || Thread.currentThread().isInterrupted())
				break;
		}
		return iTotal;
	}
}
