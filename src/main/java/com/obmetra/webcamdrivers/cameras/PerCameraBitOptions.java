package com.obmetra.webcamdrivers.cameras;

/**
 * The per-camera option bits. Used bits: 8, 32 (JPEG only), 128 (full-duplex audio), 512 (mirror),
 * ROTATE_90 and ROTATE_180 (together 270 degrees); 4194304 is set by default.
 */
public class PerCameraBitOptions
{
	public static final long ROTATE_90 = 1024L;
	public static final long ROTATE_180 = 2048L;

	//-------------------------------------------------
	public static boolean isOptionSet(long lOptions, long lCheckOption)
	{
		return (lOptions & lCheckOption) != 0;
	}

	//-------------------------------------------------
	public static long setOption(long lOptions, long lOption, boolean bSet)
	{
		return bSet ? (lOptions | lOption) : (lOptions & ~lOption);
	}

	//-------------------------------------------------
	/** Clockwise rotation in degrees: 0, 90, 180 or 270. */
	public static int getRotateOption(long lOptions)
	{
		int iRotate = 0;
		if (isOptionSet(lOptions, ROTATE_90)) iRotate += 90;
		if (isOptionSet(lOptions, ROTATE_180)) iRotate += 180;
		return iRotate;
	}
}
