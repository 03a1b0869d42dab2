package com.obmetra.common;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.io.Closeable;

/**
 * Closes quietly: null is ignored and close failures are swallowed.
 */
public class CloseUtils
{
	//-------------------------------------------------
	public static void close(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	//-------------------------------------------------
	/**
	 * Stops and releases the track.
	 */
	public static void close(AudioTrack track)
	{
		if (track != null)
		{
			try
			{
				track.stop();
			}
			catch (Exception e)
			{
			}
			track.release();
		}
	}

	//-------------------------------------------------
	/**
	 * Stops and releases the recorder.
	 */
	public static void close(AudioRecord record)
	{
		if (record != null)
		{
			try
			{
				record.stop();
			}
			catch (Exception e)
			{
			}
			record.release();
		}
	}
}
