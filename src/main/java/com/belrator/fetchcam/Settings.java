/*
 * Holds the snapshot folder in memory: createFromSharedPreferences reads it under the
 * "snapshotDir" key, setSnapshotDir changes only this object, and saveToSharedPreferences writes
 * it back; a static check tests the device maker by name.
 */
package com.belrator.fetchcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

/**
 * The app's settings kept in the "SharedPrefs" preferences.
 */
public class Settings {

	/** The views the app can start in. */
	public enum START_ACTIVITY {
		GALLERY_VIEW,
		MATRIX_VIEW,
		RECORD_VIEW
	}

	static final String KEY_SNAPSHOT_DIR = "snapshotDir";

	String _strSnapshotDir;

	public static Settings createFromSharedPreferences(SharedPreferences prefs) {
		Settings settings = new Settings();
		// When the key is absent, the default is the path of the shared public Pictures folder.
		settings._strSnapshotDir = prefs.getString(KEY_SNAPSHOT_DIR,
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
		return settings;
	}

	public void saveToSharedPreferences(SharedPreferences prefs) {
		// apply() writes in the background without waiting.
		prefs.edit().putString(KEY_SNAPSHOT_DIR, _strSnapshotDir).apply();
	}

	public String getSnapshotDir() {
		return _strSnapshotDir;
	}

	public void setSnapshotDir(String strDir) {
		_strSnapshotDir = strDir;
	}

	/** True on Amazon devices. */
	public static boolean isAmazonDevice(Context ctx) {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
