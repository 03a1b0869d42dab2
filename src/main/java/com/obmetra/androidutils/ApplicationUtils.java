package com.obmetra.androidutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ApplicationUtils
{
	//-------------------------------------------------
	/**
	 * Whether this is a debuggable build of the app.
	 */
	public static boolean isDebuggable(Context ctx)
	{
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
