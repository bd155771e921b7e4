/*
 * Wraps the account server's form-POST API for registration, sign-in, devices, profile edits and
 * contact lookups. Nearly every public call goes through post, then toJson and status, so an
 * unreachable server or a non-JSON answer turns into code -1 or a null object. Some calls also
 * write local state: isValidUser replaces or updates the stored profile, addAccount resets the
 * accounts table, and getAllContactsFromSthithi updates stored contacts. Most calls authenticate
 * with the stored password and this device's id, which getDeviceID works out once and caches.
 */
package com.torrevex.cashewnut.sthithi.connection;

import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.content.Context;

import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.connection.amqp.RPCClientReceiver;
import com.torrevex.cashewnut.connection.amqp.RPCClientSender;
import com.torrevex.cashewnut.contacts.database.mapper.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBTorrevexUserDataMapper;
import com.torrevex.cashewnut.model.AccountsModel;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Account, device and contact calls of the account/status API ({STHITHIAPI}/user/{e-mail}/...).
 * Every method is blocking and is called from background threads. Codes: the server's status, -1
 * when it cannot be reached or answers no JSON.
 */
public class AccountHandler {
	private static final String TAG = AccountHandler.class.getSimpleName() + " ";
	private static AccountHandler instance = null;
	/**
	 * Cached device id; set only inside the synchronized getDeviceID and kept for the life of the
	 * process.
	 */
	private String deviceId = null;

	public static synchronized AccountHandler getInstance() {
		if (instance == null) {
			instance = new AccountHandler();
		}
		return instance;
	}

	private AccountHandler() {
	}

	/** POSTs the pairs (name, value, name, value...) to {STHITHIAPI}/user/{email}/{path}. */
	String post(String email, String path, String... pairs) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]));
		}
		String response = new TorrevexHttpConnection().sendPost(AppConfiguration.STHITHIAPI + "/user/" + email + "/" + path, params);
		// A null response becomes "", which toJson turns into null and status into -1.
		return response == null ? "" : response;
	}

	/**
	 * Blank or unparsable text gives null; a parse error is logged.
	 */
	static JSONObject toJson(String response) {
		try {
			if (response != null && !response.trim().equals("")) {
				return new JSONObject(response);
			}
		} catch (JSONException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return null;
	}

	static int status(JSONObject json) {
		// Both a missing answer and an answer without "status" give -1.
		return json == null ? -1 : json.optInt("status", -1);
	}

	static String storedPassword() {
		TorrevexDataModel profile = ProfileStore.getInstance().getTorrevexData();
		// Without a stored profile or password, calls are made with an empty password.
		return profile == null || profile.getPassword() == null ? "" : profile.getPassword();
	}

	private static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public int register(String userName, String password, String countryAbbr, String mobileNumber, String email) {
		return status(toJson(post(email, "register", "username", userName, "password", password,
				"country", countryAbbr, "mobile", mobileNumber)));
	}

	/**
	 * Checks the password and, on success, stores the profile the server returns (replacing the
	 * profile of another user).
	 */
	public int isValidUser(String email, String password) {
		// The status is returned even when storing the profile fails, since that failure is only
		// logged.
		JSONObject json = toJson(post(email, "authenticate", "password", password));
		int status = status(json);
		if (status == 0) {
			try {
				ProfileStore profileStore = ProfileStore.getInstance();
				TorrevexDataModel stored = profileStore.getTorrevexData();
				TorrevexDataModel profile = new TorrevexDataModel(json.optString("username"), password, email,
						json.optString("email", email), json.optString("mobile"), json.optString("country_code"),
						json.optString("country"), getDeviceName());
				// The same e-mail, compared ignoring case, keeps the stored id and updates that
				// profile in place.
				if (stored != null && email.equalsIgnoreCase(stored.getTorrevexId())) {
					profile.setTorrevexId(stored.getTorrevexId());
					profileStore.updateProfileData(profile);
					profileStore.updateTorrevexAccountPassword(profile);
				} else {
					// Any other stored user data is deleted before the new profile is inserted.
					DBTorrevexUserDataMapper.getInstance().deleteAll();
					profileStore.insert(profile);
				}
			} catch (Exception e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
		}
		return status;
	}

	/** Registers this device with the account and keeps its id and name in the profile. */
	public boolean addDevice(String email) {
		JSONObject json = toJson(post(email, "device/add", "password", storedPassword(), "device_id", getDeviceID(),
				"name", getDeviceName(), "os", "Android " + Build.VERSION.RELEASE));
		if (status(json) != 0) {
			return false;
		}
		try {
			TorrevexDataModel profile = ProfileStore.getInstance().getTorrevexData();
			// The device id and name are kept only when a profile with an id exists.
			if (profile != null && profile.getTorrevexId() != null) {
				profile.setDeviceId(getDeviceID());
				profile.setDeviceName(getDeviceName());
				ProfileStore.getInstance().updateTorrevexData(profile);
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return true;
	}

	public String getAccountsForValidUser(String email) {
		return post(email, "accounts", "password", storedPassword(), "device_id", getDeviceID());
	}

	/**
	 * Binds the cashew id to the account and this device and makes it the signed-in account.
	 */
	public boolean addAccount(String cashewnutId, String email) {
		if (status(toJson(post(email, "cashewid/add", "password", storedPassword(), "cashew_id", cashewnutId,
				"device_id", getDeviceID()))) != 0) {
			return false;
		}
		DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
		// Clearing the table first leaves this cashew id as the only stored account.
		accountsMapper.deleteAll();
		AccountsModel account = new AccountsModel();
		// Lower-cased with Locale.US so the result does not depend on the device locale.
		account.setCashewnutId(cashewnutId.toLowerCase(Locale.US));
		account.setCreationDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		account.setStatus(1);
		accountsMapper.insert(account);
		RPCClientReceiver.setReplyQueueName("");
		return true;
	}

	/** IMEI, or ANDROID_ID on devices without telephony (or without the permission), else HARDWARE+DEVICE. */
	public synchronized String getDeviceID() {
		if (deviceId == null) {
			try {
				TelephonyManager teleManager = (TelephonyManager) CashewnutApplication.app.getSystemService(Context.TELEPHONY_SERVICE);
				// The IMEI is tried only on devices with a phone type; a missing permission
				// throws, and that is caught and logged.
				if (teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
					deviceId = teleManager.getDeviceId();
				}
			} catch (Exception e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
			// Each fallback applies when the previous value is null or blank.
			if (deviceId == null || deviceId.trim().equals("")) {
				deviceId = Settings.Secure.getString(CashewnutApplication.app.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			if (deviceId == null || deviceId.trim().equals("")) {
				deviceId = Build.HARDWARE + Build.DEVICE;
			}
		}
		return deviceId;
	}

	public JSONObject getDeviceList(String email, String cashewnutId) {
		return toJson(post(email, "devices", "password", storedPassword(), "cashew_id", cashewnutId));
	}

	/** ids: the server ids ("id") of the devices, comma separated. */
	public JSONObject deviceDeactivate(String email, String ids) {
		return toJson(post(email, "device/deactivate", "password", storedPassword(), "id", ids));
	}

	public JSONObject getRemoteWipe(String email, String deviceId) {
		return toJson(post(email, "device/wipe", "password", storedPassword(), "device_id", deviceId));
	}

	/** Makes this device the active one of the account. */
	public String activateDevice(String email) {
		return post(email, "device/activate", "password", storedPassword(), "device_id", getDeviceID());
	}

	public boolean editUserName(String email, String userName) {
		return status(toJson(post(email, "profile/name", "password", storedPassword(), "username", userName))) == 0;
	}

	/** number without the country code. */
	public boolean editPhoneNumber(String email, String number, String countryCode, String countryAbbr) {
		return status(toJson(post(email, "profile/phone", "password", storedPassword(), "mobile", number,
				"country_code", countryCode, "country", countryAbbr))) == 0;
	}

	/** Refreshes name, phone and e-mail of the stored contacts with these cashew ids. */
	public boolean getAllContactsFromSthithi(String email, String password, ArrayList<String> cashewnutIds) {
		// The ids are sent as one JSON array string, for example ["a","b"].
		JSONObject json = toJson(post(email, "contacts", "password", password, "cashew_ids", new JSONArray(cashewnutIds).toString()));
		if (status(json) != 0) {
			return false;
		}
		ArrayList<ContactsModel> contacts = new ArrayList<ContactsModel>();
		JSONArray array = json.optJSONArray("contacts");
		// A reply without a "contacts" array gives an empty list, and the call still returns true.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			ContactsModel contact = new ContactsModel();
			contact.setCashewnutId(item.optString("cashew_id"));
			contact.setFirstName(item.optString("name"));
			contact.setPhone(item.optString("phone"));
			contact.setEmailId(item.optString("email"));
			contacts.add(contact);
		}
		DBContactsMapper.getInstance().bulkUpdateOfContacts(contacts);
		return true;
	}

	/** query: {"phone":[..],"email":[..]}; the reply text, "" when there is none. */
	public String getCashewId1(String email, String password, JSONObject query) {
		// Only converts the query to text; the request is the same as getCashewId.
		return getCashewId(email, password, query.toString());
	}

	public String getCashewId(String email, String password, String query) {
		return post(email, "contacts/match", "password", password, "query", query);
	}

	/**
	 * Fetches the name of the other party of a contact request and keeps it with the request.
	 * Returns the name, or null.
	 */
	public String getOnlyNameFromSthithi(String email, String password, String cashewnutId, ContactMessageModel request) {
		// The other party is whichever side of the request is not this cashew id; with from "a",
		// to "b" and cashewnutId "a" it is "b", and when cashewnutId matches neither side it is
		// the sender.
		String other = cashewnutId.equals(request.getFrom()) ? request.getTo() : request.getFrom();
		JSONObject json = toJson(post(email, "otheruser/cashewnut/" + other + "/getprofile/", "password", password));
		if (status(json) != 0) {
			return null;
		}
		request.setServerName(json.optString("name"));
		// The fetched name is saved with the request, found by its server id.
		ContactMessageMapper.getInstance().update(request, request.getServerId(), false);
		return request.getServerName();
	}

	/** Sent, received and self message counts of this cashew id, from the chat API. */
	public JSONObject messagesCount() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Authenticates with the messaging auth key instead of the account password, and posts to
		// its own URL rather than through post.
		params.add(new BasicNameValuePair("auth_key", RPCClientSender.getInstance().getAuthKey()));
		return toJson(new TorrevexHttpConnection().sendPost(AppConfiguration.MESSAGES_STATATICS_URL, params));
	}
}
