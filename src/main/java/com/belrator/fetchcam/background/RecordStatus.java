package com.belrator.fetchcam.background;

import android.util.Log;

/**
 * Status of a recording: where its errors go.
 */
public class RecordStatus {

	public static class Logger {
		public void logError(String strTag, String strMessage, Throwable e) {
			Log.e(strTag, strMessage, e);
		}
	}

	final Logger _logger = new Logger();

	public Logger getLogger() {
		return _logger;
	}
}
