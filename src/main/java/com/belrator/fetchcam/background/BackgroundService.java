package com.belrator.fetchcam.background;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background service; keeps which of the app's activities was shown last.
 */
public class BackgroundService extends Service {

	static volatile Class<? extends Activity> g_appActivityClass;

	/** Called by each of the app's screens when it is shown. */
	public static void setAppActivityClass(Class<? extends Activity> cls) {
		g_appActivityClass = cls;
	}

	public static boolean isAppActivitySet() {
		return g_appActivityClass != null;
	}

	public static Class<? extends Activity> getAppActivityClass() {
		return g_appActivityClass;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
