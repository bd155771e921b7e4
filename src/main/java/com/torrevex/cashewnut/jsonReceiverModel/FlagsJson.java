/*
 * Serializes a message's id and status into a command-4 envelope of the form
 * {"cmd":4,"data":{"id":…,"status":…}}.
 */
package com.torrevex.cashewnut.jsonReceiverModel;

import com.torrevex.cashewnut.contacts.FlagsStatusModel;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FlagsJson {
	private static final String TAG = "FlagsJson ";

	public String getContactByID(FlagsStatusModel flagsStatusModel) {
		JSONObject json = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			data.put("id", flagsStatusModel.getMessageId());
			data.put("status", flagsStatusModel.getStatus());
			json.put("cmd", 4);
			json.put("data", data);
		} catch (JSONException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return json.toString();
	}
}
