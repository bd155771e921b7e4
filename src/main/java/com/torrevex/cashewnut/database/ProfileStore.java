/*
 * Routes every profile operation to one of two storage layouts according to the static
 * isProfileEnc flag: field-by-field calls on DBTorrevexDataMapper, or a single JSON string read
 * and written through DBTorrevexUserDataMapper. In the JSON layout, insert builds the full
 * document, getTorrevexData parses it back key by key, and each update method reads the current
 * string, overwrites only its own keys and writes the whole string back under the model's
 * torrevexId. getTorrevexData also copies a profile from the plain table into the JSON layout when
 * the JSON layout holds no torrevexId, calling insert and then clearing the plain table.
 */
package com.torrevex.cashewnut.database;

import com.torrevex.cashewnut.database.mappers.DBTorrevexDataMapper;
import com.torrevex.cashewnut.database.mappers.DBTorrevexUserDataMapper;
import com.torrevex.cashewnut.model.TorrevexDataModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile data is kept in one of two layouts, chosen by isProfileEnc: plain fields through
 * DBTorrevexDataMapper, or one JSON string per torrevexId through DBTorrevexUserDataMapper.
 */
public class ProfileStore {
	private static ProfileStore instance;
	/**
	 * Private and never reassigned in this class, so every method takes the JSON branch unless
	 * this initializer is changed.
	 */
	private static boolean isProfileEnc = true;

	public static ProfileStore getInstance() {
		if (null == instance) {
			try {
				instance = new ProfileStore();
			} catch (Exception e) {
				// If the constructor throws, the exception is printed and null is returned; the
				// next call tries to construct again.
				e.printStackTrace();
			}
		}
		return instance;
	}

	public long insert(TorrevexDataModel torrevexDataModel) {
		// Stays -1 when a JSONException is thrown before the mapper is called; otherwise the
		// mapper's result is returned.
		long id = -1;

		if (!isProfileEnc) {
			id = DBTorrevexDataMapper.getInstance().insert(torrevexDataModel);
		} else {
			DBTorrevexUserDataMapper torrevexUserDBTorrevexUserDataMapper = DBTorrevexUserDataMapper
					.getInstance();
			// Every model field is put, including null ones; org.json removes a key when put with
			// null, so such fields are simply absent and the has/isNull checks in getTorrevexData
			// skip them.
			JSONObject objJobj = new JSONObject();

			try {
				objJobj.put("username",
						torrevexDataModel.getUsername());
				objJobj.put("password",
						torrevexDataModel.getPassword());
				// The torrevexId is stored under "record1"; getTorrevexData reads it back under the
				// same key, so both sides must change together.
				objJobj.put("record1",
						torrevexDataModel.getTorrevexId());
				objJobj.put("email",
						torrevexDataModel.getEmail());
				objJobj.put("mobilenumber",
						torrevexDataModel.getMobileNumber());
				objJobj.put("countrycode",
						torrevexDataModel.getCountryCode());
				objJobj.put("country_abbr",
						torrevexDataModel.getCountryAbbr());
				objJobj.put("device_name",
						torrevexDataModel.getDeviceName());
				objJobj.put("device_id",
						torrevexDataModel.getDeviceId());
				objJobj.put("subscription_id",
						torrevexDataModel.getSubscriptionId());
				objJobj.put("subscription_type",
						torrevexDataModel.getSubscriptionType());
				objJobj.put("subscription_status",
						torrevexDataModel.getSubscriptionStatus());
				objJobj.put("start_date",
						torrevexDataModel.getStartDate());
				objJobj.put("end_date",
						torrevexDataModel.getEndDate());
				// The key is spelled audi_video_feature and must match the reads in
				// getTorrevexData and the two update methods that write it.
				objJobj.put("audi_video_feature",
						torrevexDataModel.getIsFeature());

				// The torrevexId is also passed separately as the row key, and the whole profile is
				// stored as one string.
				id = torrevexUserDBTorrevexUserDataMapper.insert(
						torrevexDataModel.getTorrevexId(), objJobj.toString());

			} catch (JSONException e) {
				// On a JSONException nothing is stored and -1 is returned.
				e.printStackTrace();
			}
		}
		return id;
	}

	public TorrevexDataModel getTorrevexData() {
		TorrevexDataModel model = null;
		String returnStr = null;
		if (!isProfileEnc) {
			// In the plain layout the mapper's result is returned as is, which may be null.
			model = DBTorrevexDataMapper.getInstance().getTorrevexData();
		} else {
			// The model is non-null even when nothing is stored; its torrevexId is then null, which
			// triggers the migration below.
			model = new TorrevexDataModel();
			DBTorrevexUserDataMapper torrevexUserDBTorrevexUserDataMapper = DBTorrevexUserDataMapper
					.getInstance();
			returnStr = torrevexUserDBTorrevexUserDataMapper.getTorrevexData();

			try {
				// A null, empty or whitespace-only string skips parsing and leaves every field of
				// the fresh model unset, which then leads into the migration check.
				if (null != returnStr && !returnStr.trim().equals("")) {
					// A string that is not a JSON object throws here, jumps to the catch below,
					// skips the migration as well, and the empty model is returned.
					JSONObject obj = new JSONObject(returnStr);
					// Each key is copied only when present and not JSON null, so a missing key
					// keeps the model's default; getString turns a number or boolean into its text
					// form.
					if (obj.has("username")
							&& !obj.isNull("username")) {
						model.setUsername(obj
								.getString("username"));
					}

					if (obj.has("password")
							&& !obj.isNull("password")) {
						model.setPassword(obj
								.getString("password"));
					}

					if (obj.has("record1")
							&& !obj.isNull("record1")) {
						model.setTorrevexId(obj
								.getString("record1"));
					}

					if (obj.has("email")
							&& !obj.isNull("email")) {
						model.setEmail(obj
								.getString("email"));
					}

					if (obj.has("mobilenumber")
							&& !obj.isNull("mobilenumber")) {
						model.setMobileNumber(obj
								.getString("mobilenumber"));
					}
					if (obj.has("countrycode")
							&& !obj.isNull("countrycode")) {
						model.setCountryCode(obj
								.getString("countrycode"));
					}

					if (obj.has("country_abbr")
							&& !obj.isNull("country_abbr")) {
						model.setCountryAbbr(obj
								.getString("country_abbr"));
					}

					if (obj.has("device_name")
							&& !obj.isNull("device_name")) {
						model.setDeviceName(obj
								.getString("device_name"));
					}

					if (obj.has("device_id")
							&& !obj.isNull("device_id")) {
						model.setDeviceId(obj
								.getString("device_id"));
					}

					if (obj.has("subscription_id")
							&& !obj.isNull("subscription_id")) {
						model.setSubscriptionId(obj
								.getString("subscription_id"));
					}

					if (obj.has("subscription_type")
							&& !obj.isNull("subscription_type")) {
						model.setSubscriptionType(obj
								.getString("subscription_type"));
					}

					if (obj.has("subscription_status")
							&& !obj.isNull("subscription_status")) {
						model.setSubscriptionStatus(obj
								.getString("subscription_status"));
					}

					if (obj.has("start_date")
							&& !obj.isNull("start_date")) {
						model.setStartDate(obj
								.getString("start_date"));
					}

					if (obj.has("end_date")
							&& !obj.isNull("end_date")) {
						model.setEndDate(obj
								.getString("end_date"));
					}

					if (obj.has("audi_video_feature")
							&& !obj.isNull("audi_video_feature")) {
						// The stored value is handed to setFeatureEnabled, while insert and the
						// updates read it through getIsFeature.
						model.setFeatureEnabled(obj
								.getString("audi_video_feature"));
					}

				}

				// Move data from the older plain table into the encrypted one
				if (null == model.getTorrevexId()
						|| model.getTorrevexId().trim().equals("")) {
					// The migration runs only when the JSON profile has no usable torrevexId.
					DBTorrevexDataMapper torrevexNDataMapper = DBTorrevexDataMapper
							.getInstance();

					// When the plain table does not exist, the model parsed from JSON is returned
					// unchanged.
					if (torrevexNDataMapper.isTableTorrevexDataExists()) {
						// model is replaced by the plain-layout result, so if that result is null
						// or lacks a torrevexId the caller receives it instead of the JSON-parsed
						// model.
						model = torrevexNDataMapper.getTorrevexData();

						if (null != model && model.getTorrevexId() != null
								&& !model.getTorrevexId().trim().equals("")) {
							// This insert takes the JSON branch because isProfileEnc is true here,
							// so the plain record is rewritten as one JSON string.
							long id = insert(model);
							// Plain rows are deleted only after a positive insert id, so a failed
							// copy leaves the old data in place for the next call to try again.
							if (id > 0) {
								torrevexNDataMapper.deleteAll();
							}
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return model;
	}

	public int updateTorrevexData(TorrevexDataModel model) {
		// Returns the mapper's result, or -1 when building or parsing the JSON fails.
		int col = 0;
		if (!isProfileEnc) {
			col = DBTorrevexDataMapper.getInstance().updateTorrevexData(model);
		} else {
			DBTorrevexUserDataMapper userMapper = DBTorrevexUserDataMapper
					.getInstance();
			// The stored string is read first so keys this method does not touch, such as
			// username, password and email, are written back unchanged.
			String iString = userMapper.getTorrevexData();
			JSONObject obj;
			try {
				obj = new JSONObject(iString);
				obj.put("device_name",
						model.getDeviceName());
				obj.put("device_id", model.getDeviceId());
				obj.put("subscription_id",
						model.getSubscriptionId());
				obj.put("subscription_type",
						model.getSubscriptionType());
				obj.put("subscription_status",
						model.getSubscriptionStatus());
				obj.put("start_date",
						model.getStartDate());
				obj.put("end_date", model.getEndDate());
				obj.put("audi_video_feature",
						model.getIsFeature());
				// The row is addressed by the model's torrevexId, not by the record1 value read
				// from the stored string.
				col = userMapper.updateTorrevexData(model.getTorrevexId(),
						obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				col = -1;
			}
		}
		return col;
	}

	public int updateTorrevexAccountPassword(TorrevexDataModel model) {
		int col = 0;

		if (!isProfileEnc) {
			col = DBTorrevexDataMapper.getInstance().updateTorrevexAccountPassword(
					model);
		} else {
			DBTorrevexUserDataMapper userMapper = DBTorrevexUserDataMapper
					.getInstance();
			String iString = userMapper.getTorrevexData();
			JSONObject obj;
			try {
				obj = new JSONObject(iString);
				// Only the password key changes; every other stored key is written back as read.
				obj.put("password", model.getPassword());
				col = userMapper.updateTorrevexData(model.getTorrevexId(),
						obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				col = -1;
			}
		}
		return col;
	}

	public int updateSubscriptionData(TorrevexDataModel model) {
		int col = 0;

		if (!isProfileEnc) {
			col = DBTorrevexDataMapper.getInstance()
					.updateSubscriptionData(model);
		} else {
			DBTorrevexUserDataMapper userMapper = DBTorrevexUserDataMapper
					.getInstance();
			String iString = userMapper.getTorrevexData();
			JSONObject obj;
			try {
				// Writes the same subscription and feature keys as updateTorrevexData but leaves
				// device_name and device_id as stored.
				obj = new JSONObject(iString);
				obj.put("subscription_type",
						model.getSubscriptionType());
				obj.put("subscription_status",
						model.getSubscriptionStatus());
				obj.put("start_date",
						model.getStartDate());
				obj.put("subscription_id",
						model.getSubscriptionId());
				obj.put("end_date", model.getEndDate());
				obj.put("audi_video_feature",
						model.getIsFeature());
				col = userMapper.updateTorrevexData(model.getTorrevexId(),
						obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				col = -1;
			}
		}

		return col;
	}

	public int updateProfileData(TorrevexDataModel model) {
		int col = 0;

		if (!isProfileEnc) {
			col = DBTorrevexDataMapper.getInstance()
					.updateSubscriptionData(model);
		} else {
			DBTorrevexUserDataMapper userMapper = DBTorrevexUserDataMapper
					.getInstance();
			String iString = userMapper.getTorrevexData();
			JSONObject obj;
			String username = null;
			String mobileNumber = null;
			try {
				obj = new JSONObject(iString);
				username = model.getUsername();
				// A null or blank username keeps the stored one; for example, a model whose
				// username is "  " leaves that key unchanged.
				if (null != username && !username.trim().equals("")) {
					obj.put("username", username);
				}
				mobileNumber = model.getMobileNumber();
				// Mobile number, country code and country abbreviation are replaced together, and
				// only when the mobile number is non-blank; a null code or abbreviation removes
				// that key.
				if (null != mobileNumber && !mobileNumber.trim().equals("")) {
					obj.put("mobilenumber",
							model.getMobileNumber());
					obj.put("countrycode",
							model.getCountryCode());
					obj.put("country_abbr",
							model.getCountryAbbr());
				}
				col = userMapper.updateTorrevexData(model.getTorrevexId(),
						obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				col = -1;
			}
		}

		return col;
	}
}
