/*
 * Registers a native-library listener that sets up native signal handling when a library first
 * loads and, after a native crash, schedules alarms to restart the background services and the
 * last shown screen. setup must run first to register the listener. NativeLibListener then calls
 * nativeLibLoaded and nativeLibCrashed on it.
 */
package com.belrator.fetchcam;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrator.fetchcam.background.BackgroundService;
import com.belrator.fetchcam.background.OnOffReceiver;
import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.audio.NativeLib;
import com.obmetra.libffmpeg.NativeLibListener;

public class NativeCrashRestart implements NativeLibListener.Listener {

	public static void setup(Context ctx) {
		// The listener is registered at most once per process, and only when isDebuggable is false.
		if (g_bSetupCalled)
			return;
		g_bSetupCalled = true;

		if (!ApplicationUtils.isDebuggable(ctx)) {
			// The given context is kept so that alarms can still be built after a crash.
			NativeLibListener.setListener(new NativeCrashRestart(ctx));
		}
	}

	NativeCrashRestart(Context ctx) {
		_applicationCtx = ctx;
	}

	@Override
	public void nativeLibLoaded(String strFriendlyName) {
		// Checked without the lock first and again inside it, so the handler is set up once even
		// when libraries load on several threads.
		if (_bSigInitialized)
			return;

		synchronized (NativeCrashRestart.class) {
			if (_bSigInitialized)
				return;

			int nRet = NativeLib.getNativeLib().sighandler_init();
			if (nRet != 0) {
				Log.e(NativeCrashRestart.class.getSimpleName(), "failed sighandler_init: " + nRet);
			}

			// Set even when initialization fails, so the failure is logged once and not retried.
			_bSigInitialized = true;
		}
	}

	@Override
	public boolean nativeLibCrashed(String strFriendlyName) {
		// trigger restart of activity.
		// ..trigger an immediate service start.

		Intent intent = new Intent();
		// A broadcast to OnOffReceiver with the boot action and the nativeCrashRestart extra, due
		// one second later, restarts the services as if the device had booted.
		intent.setClass(_applicationCtx, OnOffReceiver.class);
		intent.setAction("android.intent.action.BOOT_COMPLETED");
		intent.putExtra("nativeCrashRestart", true);
		PendingIntent pendingServicesIntent = PendingIntent.getBroadcast(_applicationCtx, 0, intent, 0);
		AlarmManager alarmMgr = (AlarmManager) _applicationCtx.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingServicesIntent);

		// ..trigger a restart of the activity that was last shown.
		if (BackgroundService.isAppActivitySet()) {
			intent = new Intent(_applicationCtx, WebCamViewerActivity.class);
			intent.putExtra("nativeCrashRestart", true);

			// The last shown activity class maps to a start view; any other class adds no
			// selectView extra.
			Class<? extends Activity> cls = BackgroundService.getAppActivityClass();
			Settings.START_ACTIVITY enumActivity = null;
			if (cls == GalleryViewActivity.class) {
				enumActivity = Settings.START_ACTIVITY.GALLERY_VIEW;
			} else if (cls == MatrixViewActivity.class) {
				enumActivity = Settings.START_ACTIVITY.MATRIX_VIEW;
			} else if (cls == RecordViewActivity.class) {
				enumActivity = Settings.START_ACTIVITY.RECORD_VIEW;
			}
			if (enumActivity != null) {
				intent.putExtra("selectView", enumActivity.toString());
			}

			intent.setAction("android.intent.action.MAIN");
			// These flags start the viewer in a new, cleared task. The two-second delay lets the
			// service broadcast fire first.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			pendingServicesIntent = PendingIntent.getActivity(_applicationCtx, 0, intent, 0);
			alarmMgr = (AlarmManager) _applicationCtx.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingServicesIntent);
		}

		return true;
	}

	Context _applicationCtx;
	boolean _bSigInitialized;
	static volatile boolean g_bSetupCalled;
}
