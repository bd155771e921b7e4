/*
 * Holds JSON key names and reads the last_sync_time value from a message.
 */
package com.torrevex.cashewnut.jsonReceiverModel;

import com.torrevex.cashewnut.util.TorrevexLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Header {
	private static final String TAG = "Header ";
	public static final String BODY_DATA = "body_data";
	public static final String ATT_DATA = "att_data";
	public static final String LAST_SYNC_TIME = "last_sync_time";

	public static String getLastMessageSyncTime(String message) {
		try {
			// Returns an empty string both when the key is absent and when the text is not a JSON
			// object.
			return new JSONObject(message).optString(LAST_SYNC_TIME, "");
		} catch (JSONException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return "";
	}
}
