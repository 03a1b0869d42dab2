package com.obmetra.androidutils;

import android.app.ActivityThread;
import android.app.Application;

import java.util.concurrent.ConcurrentHashMap;

public class SystemFeatureUtils
{
	static final ConcurrentHashMap<String, Boolean> g_cache = new ConcurrentHashMap<String, Boolean>();

	//-------------------------------------------------
	/**
	 * Whether the device has the feature (PackageManager.FEATURE_*), asked once per feature of the
	 * running application's package manager. False while no application runs.
	 */
	public static boolean hasSystemFeatureUsingCache(String strFeature)
	{
		Boolean bHas = g_cache.get(strFeature);
		if (bHas == null)
		{
			Application app = ActivityThread.currentApplication();
			if (app == null)
				return false;
			bHas = app.getPackageManager().hasSystemFeature(strFeature);
			g_cache.put(strFeature, bHas);
		}
		return bHas;
	}
}
