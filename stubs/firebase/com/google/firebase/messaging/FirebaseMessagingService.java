// Stand-in for Firebase Cloud Messaging's service (not served): a started intent is a pushed message;
// its extras are the data, "from" the sender and "gcm.notification.body" the notification text.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
	private static final String BODY = "gcm.notification.body";

	public void onMessageReceived(RemoteMessage message) {
	}

	public void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		Map<String, String> data = new HashMap<String, String>();
		for (String key : extras.keySet()) {
			if (!key.equals("from") && !key.equals(BODY)) {
				data.put(key, String.valueOf(extras.get(key)));
			}
		}
		onMessageReceived(new RemoteMessage(extras.getString("from"), data, extras.getString(BODY)));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleIntent(intent);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
