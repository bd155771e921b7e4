// Stand-in for Firebase Analytics (not served): events are kept in memory, nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;
	private final List<Pair<String, Bundle>> events = new ArrayList<Pair<String, Bundle>>();

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public synchronized void logEvent(String name, Bundle params) {
		events.add(new Pair<String, Bundle>(name, params));
	}

	/** The events logged so far. */
	public synchronized List<Pair<String, Bundle>> getEvents() {
		return new ArrayList<Pair<String, Bundle>>(events);
	}

	public static class Event {
		public static final String SELECT_CONTENT = "select_content";
	}

	public static class Param {
		public static final String ITEM_ID = "item_id";
		public static final String ITEM_NAME = "item_name";
		public static final String CONTENT_TYPE = "content_type";
	}
}
