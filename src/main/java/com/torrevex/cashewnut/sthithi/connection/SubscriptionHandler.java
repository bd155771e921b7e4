/*
 * Keeps the signed-in account's subscription in the stored profile and answers whether it is
 * currently active. getSubscriptionDataFromSthithi fetches it through AccountHandler,
 * checkSubscription runs that fetch on the thread pool and acts on the status code, and
 * subscriptionStatus copies the answer's fields into the profile. getSubscriptionStatusFromDB
 * reads only the stored copy, so it reflects the last successful refresh.
 */
package com.torrevex.cashewnut.sthithi.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Subscription of the signed-in account: fetched from the account server, kept in the profile.
 */
public class SubscriptionHandler {
	private static final String TAG = SubscriptionHandler.class.getSimpleName() + " ";
	private static SubscriptionHandler instance = null;

	public static synchronized SubscriptionHandler getInstance() {
		if (instance == null) {
			instance = new SubscriptionHandler();
		}
		return instance;
	}

	private SubscriptionHandler() {
	}

	/** True while the stored subscription is "Active" and its end date has not passed. */
	public boolean getSubscriptionStatusFromDB() {
		try {
			TorrevexDataModel profile = ProfileStore.getInstance().getTorrevexData();
			// An end date shorter than ten characters counts as inactive.
			if (profile != null && "Active".equals(profile.getSubscriptionStatus()) && profile.getEndDate() != null
					&& profile.getEndDate().trim().length() >= 10) {
				// Only the "yyyy-MM-dd" prefix is parsed, in the device's default time zone,
				// giving that day's midnight.
				long end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(profile.getEndDate().trim().substring(0, 10)).getTime();
				// Adding one day keeps the subscription active through the whole end day.
				return end + 24L * 60 * 60 * 1000 > System.currentTimeMillis();
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return false;
	}

	/** Blocking; null when the server cannot be reached. */
	public JSONObject getSubscriptionDataFromSthithi() {
		// Throws when no profile or account is stored; checkSubscription catches that and treats
		// it as no answer.
		TorrevexDataModel profile = ProfileStore.getInstance().getTorrevexData();
		return AccountHandler.toJson(AccountHandler.getInstance().post(profile.getTorrevexId(), "subscription",
				"password", AccountHandler.storedPassword(),
				"cashew_id", DBAccountsMapper.getInstance().getAccount().getCashewnutId(),
				"device_id", AccountHandler.getInstance().getDeviceID()));
	}

	/**
	 * Refreshes the subscription in the background. A device that is not the account's active one
	 * leaves an activation request (ISACTIVATE, ACTIVATE_COMMENT) for the next start; a wiped one
	 * is logged out (remoteWipe).
	 */
	public void checkSubscription() {
		// Uses the shared thread pool so this fetch does not wait behind other AsyncTasks.
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					return getSubscriptionDataFromSthithi();
				} catch (Exception e) {
					TorrevexLog.i(TAG + e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				// onPostExecute runs on the main thread; a null result gives -1, which matches no
				// branch and leaves the preferences unchanged.
				int status = AccountHandler.status(result);
				SharedPreferences.Editor editor = CashewnutApplication.app.getSharedPreferences(
						CashewnutActivity.ActivatePreferences, Context.MODE_PRIVATE).edit();
				if (status == 0) {
					// A successful answer clears any earlier activation request before the
					// subscription is stored.
					editor.remove("ISACTIVATE").commit();
					subscriptionStatus(result, true);
				} else if (status == 20003) {
					// The server's comment is kept alongside the flag for showing at the next
					// start.
					editor.putBoolean("ISACTIVATE", true).putString("ACTIVATE_COMMENT", result.optString("comments")).commit();
				} else if (status == 20004) {
					// The whole server answer is passed with the remoteWipe notification.
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.remoteWipe, result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Stores the subscription of a server answer; notify posts updateSubscription. */
	public void subscriptionStatus(JSONObject result, boolean notify) {
		// Fields missing from the answer are stored as empty strings; a missing profile throws and
		// is only logged.
		try {
			TorrevexDataModel profile = ProfileStore.getInstance().getTorrevexData();
			profile.setSubscriptionId(result.optString("subscription_id"));
			profile.setSubscriptionType(result.optString("subscription_type"));
			profile.setSubscriptionStatus(result.optString("subscription_status"));
			profile.setStartDate(result.optString("start_date"));
			profile.setEndDate(result.optString("end_date"));
			profile.setFeatureEnabled(result.optString("audio_video_feature"));
			ProfileStore.getInstance().updateSubscriptionData(profile);
			if (notify) {
				NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateSubscription, profile);
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}
}
