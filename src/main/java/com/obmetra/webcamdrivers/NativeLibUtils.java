package com.obmetra.webcamdrivers;

import com.obmetra.audio.NativeLib;

/**
 * State of the app's native libraries.
 */
public class NativeLibUtils
{
	/** True once the native libraries have been loaded; gates the native frame buffers. */
	public static boolean _bNativeLoaded = load();

	//-------------------------------------------------
	static boolean load()
	{
		try
		{
			return NativeLib.getNativeLib() != null;
		}
		catch (LinkageError e)
		{
			return false;
		}
	}
}
