package com.torrevex.cashewnut.util;

import android.util.Log;

/**
 * The app's log: android.util.Log.i under one tag, only while logging is enabled.
 */
public class TorrevexLog {
	private static final String TAG = "Cashew";
	public static boolean isLoggingEnabled = false;

	public static void setLoggingEnabled(boolean enabled) {
		isLoggingEnabled = enabled;
	}

	public static void i(String message) {
		if (isLoggingEnabled) {
			Log.i(TAG, String.valueOf(message));
		}
	}

	public static void i(String tag, String message) {
		if (isLoggingEnabled) {
			Log.i(String.valueOf(tag), String.valueOf(message));
		}
	}
}
