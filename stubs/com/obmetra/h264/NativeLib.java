/*
 * Stand-in for the native H.264 still decoder (JNI class com.obmetra.h264.NativeLib), which can't
 * be had. Only the members the app calls. The decoding is not done yet: the conversion reports
 * failure (non-zero) and writes no file.
 */
package com.obmetra.h264;

public class NativeLib
{
	static final NativeLib g_nativeLib = new NativeLib();

	// loaded: the app's listener is told, as the native library does on load
	static
	{
		com.obmetra.libffmpeg.NativeLibListener.loaded("h264");
	}

	//-------------------------------------------------
	public static NativeLib getNativeLib()
	{
		return g_nativeLib;
	}

	//-------------------------------------------------
	/**
	 * Decodes the first picture of the Annex-B file strRawPath, starting iStartOffset bytes in,
	 * into the BMP file strBmpPath. 0 = success.
	 */
	public int extractRawH264StillToBmp(String strRawPath, String strBmpPath, int iStartOffset)
	{
		return -1;
	}
}
