package com.obmetra.webcamdrivers;

/**
 * State of the app's native libraries.
 */
public class NativeLibUtils
{
	/** True once the native libraries have been loaded; gates the native frame buffers. */
	public static boolean _bNativeLoaded;
}
