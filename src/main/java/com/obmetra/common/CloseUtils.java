package com.obmetra.common;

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

}
