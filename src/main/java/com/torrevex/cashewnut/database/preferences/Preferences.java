/*
 * Hands out one shared SharedPreferences file, opened in private mode the first time
 * getPreferences(Application) is called; later calls reuse it.
 */
package com.torrevex.cashewnut.database.preferences;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app-wide SharedPreferences file (lastMessageSyncTime, resendMessages, bodyPartsStoreInternal).
 */
public class Preferences {
	private static Preferences instance = null;
	private SharedPreferences preferences;

	private Preferences(Application app) {
		preferences = app.getSharedPreferences("CashewnutPreferences", Context.MODE_PRIVATE);
	}

	/**
	 * The app argument is used only on the first call; later calls ignore it and return the
	 * existing instance.
	 */
	public static Preferences getPreferences(Application app) {
		if (instance == null) {
			instance = new Preferences(app);
		}
		return instance;
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}
}
