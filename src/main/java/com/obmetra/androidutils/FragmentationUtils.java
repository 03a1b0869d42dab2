/*
 * Reports the Android API level of the device the app runs on.
 */
package com.obmetra.androidutils;

import android.os.Build;

public class FragmentationUtils
{
	//-------------------------------------------------
	public static int getSdkInt()
	{
		return Build.VERSION.SDK_INT;
	}
}
