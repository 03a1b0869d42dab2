package com.obmetra.common;

/**
 * Sleeps without throwing: an interruption ends the sleep and stays set on the thread.
 */
public class ThreadUtils
{
	//-------------------------------------------------
	public static void sleep(long lMillis)
	{
		try
		{
			Thread.sleep(lMillis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
