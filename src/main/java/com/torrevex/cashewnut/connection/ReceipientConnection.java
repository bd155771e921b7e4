/*
 * Looks up another user's name, phone and e-mail by cashew id on the account server and saves them
 * as a local contact. get starts a background task on the shared thread pool and returns at once.
 * The task signs the request with the stored profile's password and posts to a per-user URL. On
 * status 0 it updates the contact row, or inserts one when none was updated. Any exception is only
 * logged, so callers get neither a result nor an error.
 */
package com.torrevex.cashewnut.connection;

import android.os.AsyncTask;

import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sthithi.connection.TorrevexHttpConnection;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches the profile (name, phone, e-mail) of a cashew id from the account server and stores it
 * as a contact.
 */
public class ReceipientConnection {
	private static final String TAG = ReceipientConnection.class.getSimpleName() + " ";
	private static ReceipientConnection instance = null;

	/**
	 * Lazily creates the single instance; synchronized so two threads cannot each create one.
	 */
	public static synchronized ReceipientConnection getInstance() {
		if (instance == null) {
			instance = new ReceipientConnection();
		}
		return instance;
	}

	private ReceipientConnection() {
	}

	public void get(String cashewnutId) {
		// THREAD_POOL_EXECUTOR lets lookups run in parallel instead of waiting behind other
		// AsyncTasks on the default serial executor.
		new ProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cashewnutId);
	}

	private static class ProfileTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String cashewnutId = params[0];
			try {
				TorrevexDataModel profile = ProfileStore.getInstance().getTorrevexData();
				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("password", profile.getPassword()));
				String response = new TorrevexHttpConnection().sendPost(AppConfiguration.STHITHIAPI + "/user/"
						+ profile.getTorrevexId() + "/otheruser/cashewnut/" + cashewnutId + "/getprofile/", pairs);
				JSONObject json = new JSONObject(response);
				// Any other status leaves the contacts untouched; a response without "status"
				// throws and is only logged.
				if (json.getInt("status") == 0) {
					DBContactsMapper contacts = DBContactsMapper.getInstance();
					String name = json.optString("name"), phone = json.optString("phone"), email = json.optString("email");
					// A result below one is taken to mean there is no row for this id yet, so a
					// new one is inserted.
					if (contacts.update(cashewnutId, name, phone, email) < 1) {
						contacts.insert(cashewnutId, name, phone, email);
					}
				}
			} catch (Exception e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
			return null;
		}
	}
}
