package com.belrator.fetchcam;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The recording settings kept in the "SharedPrefs" preferences; one instance per process.
 */
public class RecordSettings {

	static final String KEY_RECORD_QUALITY = "recordQuality";
	static final String KEY_MOTION_EMAIL_ADDRESS = "recordMotionEmailAddress";
	static final String KEY_MOTION_EMAIL_COUNT_AVAILABLE = "recordMotionEmailCountAvailable";
	static final String KEY_MOTION_DETECTION = "recordMotionDetection";
	static final String KEY_RECORD_CAMERA = "recordCamera";

	static RecordSettings g_singleton;

	SharedPreferences _prefs;

	RecordSettings(Context ctx) {
		_prefs = ctx.getApplicationContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
	}

	public static synchronized RecordSettings getSingleton(Context ctx) {
		if (g_singleton == null) {
			g_singleton = new RecordSettings(ctx);
		}
		return g_singleton;
	}

	/** JPEG quality of recorded frames, 0 - 100. */
	public int getRecordQuality() {
		return _prefs.getInt(KEY_RECORD_QUALITY, 80);
	}

	/** With motion detection on, only frames around motion are kept. */
	public boolean isRecordMotionDetection() {
		return _prefs.getBoolean(KEY_MOTION_DETECTION, false);
	}

	public void setRecordMotionDetection(boolean bMotionDetection) {
		_prefs.edit().putBoolean(KEY_MOTION_DETECTION, bMotionDetection).apply();
	}

	/** The camera recorded (make/model, URL, user, password, channel), or null when recording is off. */
	public String[] getRecordCamera() {
		String str = _prefs.getString(KEY_RECORD_CAMERA, null);
		return (str == null) ? null : str.split("\n", -1);
	}

	public void setRecordCamera(String[] arrCamera) {
		_prefs.edit().putString(KEY_RECORD_CAMERA, (arrCamera == null) ? null : String.join("\n", arrCamera)).apply();
	}

	public String getRecordMotionEmailAddress() {
		return _prefs.getString(KEY_MOTION_EMAIL_ADDRESS, "");
	}

	public void setRecordMotionEmailAddress(String strAddress) {
		_prefs.edit().putString(KEY_MOTION_EMAIL_ADDRESS, strAddress).apply();
	}

	/** Keeps the count of motion e-mails left, as the notification server last reported it. */
	public static synchronized void setRecordMotionEmailCountAvailable(long lCount) {
		if (g_singleton != null) {
			g_singleton._prefs.edit().putLong(KEY_MOTION_EMAIL_COUNT_AVAILABLE, lCount).apply();
		}
	}
}
