/*
 * Parses a group JSON string into a GroupModel. Both public entry points share one parser, which
 * returns null if the text is not a JSON object or lacks group_id.
 */
package com.torrevex.cashewnut.jsonReceiverModel;

import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupModelJson {
	private static final String TAG = "GroupModelJson ";

	public static GroupModel getGroupConfig(String json) {
		return getGroup(json);
	}

	public static GroupModel getGroupDataType6(String json) {
		return getGroup(json);
	}

	private static GroupModel getGroup(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			GroupModel model = new GroupModel();
			model.setOperation(obj.optInt("operation"));
			// group_id is the only required field: getString throws when it is missing, and the
			// whole parse then returns null.
			model.setServerGroupId(obj.getString("group_id"));
			model.setGroupName(obj.optString("group_name", ""));
			model.setOwner(obj.optString("owner", null));
			model.setFrom(obj.optString("from", null));
			model.setStatus(obj.optString("member_status", null));
			// Arrays are set only when present, so absent ones keep the model's empty default
			// arrays.
			JSONArray members = obj.optJSONArray("members");
			if (members != null) {
				model.setMembers(members);
			}
			JSONArray admins = obj.optJSONArray("admins");
			if (admins != null) {
				model.setAdmins(admins);
			}
			JSONArray feature = obj.optJSONArray("feature");
			if (feature != null) {
				model.setFeature(feature);
			}
			model.setCreationTime(obj.optLong("creation_time"));
			model.setLastUpdateTime(obj.optLong("last_update_time"));
			// A missing msg_id gives -1, the same as the model's default.
			model.setMsgID(obj.optInt("msg_id", -1));
			return model;
		} catch (JSONException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return null;
	}
}
