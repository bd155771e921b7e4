/*
 * Stores the messages and read or ack flags that reach this device, and keeps the newest sync time
 * they carry. Building the singleton creates the contact, group and body receivers and registers
 * this handler with Receiver, so every token Receiver fires reaches listenForResponse. A sync
 * request sends command 6 under a token remembered in syncTokens; its reply is matched by removing
 * that token, and only a status of 0 moves the stored sync time. An incoming message is saved
 * first, its attachments are downloaded to files named by local header id and index, and then it
 * is announced and, unless this account sent it, notified.
 */
package com.torrevex.cashewnut.receiver;

import android.content.SharedPreferences;

import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.connection.amqp.RPCClientSender;
import com.torrevex.cashewnut.contacts.ContactReceiver;
import com.torrevex.cashewnut.contacts.FlagsContactStatusReceiver;
import com.torrevex.cashewnut.database.MessageStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.database.preferences.Preferences;
import com.torrevex.cashewnut.ethereum.NotaryManager;
import com.torrevex.cashewnut.jsonReceiverModel.Header;
import com.torrevex.cashewnut.model.AttachmentModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.sender.Sender;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * Receiving side: owns the receivers of contact requests, groups and bodies, stores incoming
 * messages ("cashew_message") and read/ack flags ("cashew_status"), and asks the server to re-send
 * what changed since the last sync (cmd 6).
 */
public class ReceiverHandler implements ReceiveServerRespListener {
	private static final String TAG = ReceiverHandler.class.getSimpleName() + " ";
	public static final String RECEIVED_MESSAGE_TOKEN_AMQP = "cashew_message";
	public static final String RECEIVED_STATUS_TOKEN_AMQP = "cashew_status";
	/**
	 * The preferences key that requestInitialSync clears and saveLastMessageSyncTime writes. The
	 * stored time is read back through ContactReceiver.getLastMessageSyncTime.
	 */
	private static final String LAST_SYNC_KEY = "lastMessageSyncTime";
	private static ReceiverHandler instance = null;
	private final FlagsContactStatusReceiver flagContact;
	/**
	 * Tokens of sync requests that have not been answered yet. A token leaves the set on its first
	 * reply, and its "sync-" prefix never equals the two fixed tokens, so a repeated reply with
	 * the same token is ignored.
	 */
	private final Set<String> syncTokens = Collections.synchronizedSet(new HashSet<String>());

	public static synchronized ReceiverHandler getInstance() {
		if (instance == null) {
			instance = new ReceiverHandler();
		}
		return instance;
	}

	/**
	 * The three receivers are created but not kept; only flagContact stays reachable, through
	 * getFlagContact.
	 */
	private ReceiverHandler() {
		new ContactReceiver();
		new GroupReceiver();
		new BodyReceiver();
		flagContact = new FlagsContactStatusReceiver();
		Receiver.getInstance().addReceiverListener(this);
	}

	public FlagsContactStatusReceiver getFlagContact() {
		return flagContact;
	}

	/** Asks for everything changed since the last sync. */
	public void syncMessages() {
		requestMsgSync(false);
	}

	/** fromStart asks for everything the server keeps, whatever the last sync time. */
	public void requestMsgSync(boolean fromStart) {
		try {
			JSONObject data = new JSONObject();
			// With fromStart, or with a null or blank stored time, last_sync_time is left out. The
			// request is then {"cmd":6,"data":{}}; otherwise data holds that one time.
			String last = ContactReceiver.getLastMessageSyncTime();
			if (!fromStart && last != null && !last.trim().equals("")) {
				data.put(Header.LAST_SYNC_TIME, last);
			}
			JSONObject request = new JSONObject();
			request.put("cmd", 6);
			request.put("data", data);
			// The token looks like "sync-r<millis>-<count>". It is added to syncTokens before
			// sending, so a reply that arrives quickly still finds it.
			String token = "sync-" + Receiver.getInstance().getToken();
			syncTokens.add(token);
			Sender.getInstance().sendAmqp(request.toString(), token, 0, null);
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	/** A full sync; resetSyncTime also forgets the stored last sync time first. */
	public void requestInitialSync(boolean resetSyncTime) {
		if (resetSyncTime) {
			// commit writes synchronously, so the cleared value is stored before the sync request
			// goes out.
			Preferences.getPreferences(CashewnutApplication.app).getPreferences().edit().putString(LAST_SYNC_KEY, "").commit();
		}
		requestMsgSync(true);
	}

	@Override
	public void listenForResponse(String token, String response) {
		try {
			// Sync replies are checked first. A reply that parses but has a non-zero status is
			// dropped silently; an unparsable one is logged by the catch.
			if (syncTokens.remove(token)) {
				if (new JSONObject(response).getInt("status") == 0) {
					saveLastMessageSyncTime(response);
				}
			} else if (token.equals(RECEIVED_MESSAGE_TOKEN_AMQP)) {
				// The sync time moves only after saveMessage returns. If saving throws, the time
				// stays behind and a later sync can deliver the message again.
				saveMessage(new JSONObject(response));
				saveLastMessageSyncTime(response);
			} else if (token.equals(RECEIVED_STATUS_TOKEN_AMQP)) {
				saveStatus(new JSONObject(response));
				saveLastMessageSyncTime(response);
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	private void saveMessage(JSONObject message) throws Exception {
		JSONObject header = message.getJSONObject("header");
		int serverId = header.getInt("id");
		// A header already found for this server id ends the call. This makes a message delivered
		// twice, once pushed and once by sync, a no-op the second time.
		if (DBHeaderMapper.getInstance().getMessageHeaderById(serverId, false) != null) {
			return;
		}
		// This account's own id serves as the fallback recipient and decides below whether the
		// message needs a notification.
		String cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
		MessageModel messageModel = new MessageModel();
		HeaderModel headerModel = messageModel.getHeaderModel();
		headerModel.setServerMessageId(serverId);
		headerModel.setMessageFrom(header.getString("from"));
		headerModel.setGroupId(header.optString("group_id"));
		headerModel.setThreadId(header.optString("thread_id"));
		headerModel.setSubject(header.optString("subject"));
		headerModel.setHeaderVersion(header.optString("version"));
		headerModel.setMessageType(header.optInt("type"));
		headerModel.setPriority(header.optInt("priority"));
		headerModel.setRestricted(header.optInt("restricted"));
		headerModel.setMessageAck(header.optInt("ack"));
		// Fields missing from the JSON take defaults. Expiry and schedule_time become -1 and parts
		// becomes 2; the other optInt calls give 0 and optString gives "".
		headerModel.setExpiry(header.optInt("expiry", -1));
		headerModel.setScheduleTime(header.optLong("schedule_time", -1));
		headerModel.setCreationTime(header.optLong("creation_time"));
		headerModel.setLastUpdateTime(header.optLong("last_update_time"));
		// Both counts get the same value, so a received message already meets the sendParts ==
		// numberOfBodyparts test that AttachmentSender uses to finish a sent message.
		headerModel.setNumberOfBodyparts(header.optInt("parts", 2));
		headerModel.setSendParts(header.optInt("parts", 2));
		headerModel.setClientParams("");
		headerModel.setBody(message.optString(Header.BODY_DATA));
		messageModel.setMessageType(headerModel.getMessageType());

		Vector<RecipientModel> recipients = new Vector<RecipientModel>();
		JSONArray to = header.optJSONArray("to");
		for (int i = 0; to != null && i < to.length(); i++) {
			RecipientModel recipient = new RecipientModel();
			recipient.setRecepientCashewnutId(to.getString(i));
			recipients.add(recipient);
		}
		// A missing or empty "to" list stores this account as the only recipient, so every stored
		// message has at least one recipient.
		if (recipients.isEmpty()) {
			RecipientModel recipient = new RecipientModel();
			recipient.setRecepientCashewnutId(cashewnutId);
			recipients.add(recipient);
		}
		messageModel.setReceipient(recipients);

		Vector<AttachmentModel> attachments = new Vector<AttachmentModel>();
		JSONArray attachmentsJson = header.optJSONArray("attachments");
		for (int i = 0; attachmentsJson != null && i < attachmentsJson.length(); i++) {
			JSONObject item = attachmentsJson.getJSONObject(i);
			AttachmentModel attachment = new AttachmentModel(messageModel);
			attachment.setAttachmentName(item.optString("name"));
			attachment.setAttachmentType(item.optString("type"));
			attachment.setAttachmentSize(item.optInt("size"));
			attachment.setPadding(item.optInt("padding"));
			// A received attachment has no original file; only the encrypted download below is
			// kept.
			attachment.setAttachmentOriginalFilePath("");
			attachments.add(attachment);
		}
		messageModel.setAttachments(attachments);

		// The message is saved before downloading because the file names need its local header id.
		// A negative id skips the downloads, the announcement and the notification.
		int localHeaderId = new MessageStore().saveMessage(messageModel);
		if (localHeaderId < 0) {
			return;
		}
		for (int i = 0; attachmentsJson != null && i < attachmentsJson.length(); i++) {
			JSONObject item = attachmentsJson.getJSONObject(i);
			// The path is <attachment folder><localHeaderId>_<index>.txt, the same pattern
			// AttachmentSender uses for its sent copy. For example, header 42 and a second
			// attachment with no "index" give 42_1.txt. A failed download is only logged, and the
			// loop goes on.
			download(item.getString("id"), new File(Helper.getCashewnutFolderPath("attachment") + localHeaderId + "_" + item.optInt("index", i) + ".txt"));
		}
		NotificationCenter.getInstance().postNotificationName(NotificationCenter.addMessage, headerModel);
		// Messages sent from this account, compared ignoring case, are stored and announced but
		// raise no notification and get no contract handling.
		if (!headerModel.getMessageFrom().equalsIgnoreCase(cashewnutId)) {
			if (headerModel.getSubject().startsWith("CONTRACT-TRUE-")) {
				// The prefix is cut off and the rest is passed on: the subject "CONTRACT-TRUE-abc"
				// passes "abc".
				NotaryManager.handleContractMessage(headerModel.getSubject().substring("CONTRACT-TRUE-".length()));
			}
			CashewnutApplication.getInstance().createNotification(messageModel, 1);
		}
	}

	/** The encrypted attachment as uploaded by the sender. */
	private void download(String attachmentId, File file) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(AppConfiguration.UPLOADDOWNLOADAPI + "/download.php?id="
					+ URLEncoder.encode(attachmentId, "UTF-8") + "&auth_key="
					+ URLEncoder.encode(RPCClientSender.getInstance().getAuthKey(), "UTF-8")).openConnection();
			// Only a 200 reply writes the file, and the whole body is read into memory first. Any
			// other code leaves no file and logs nothing.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				FileUtils.writeByteArrayToFile(file, IOUtils.toByteArray(in));
				in.close();
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** A recipient read or acknowledged one of this account's messages. */
	private void saveStatus(JSONObject status) {
		// A missing message_id becomes -1. When no header is found, nothing is updated and no
		// notification is posted.
		HeaderModel headerModel = DBHeaderMapper.getInstance().getMessageHeaderById(status.optInt("message_id", -1), false);
		if (headerModel == null) {
			return;
		}
		Vector<RecipientModel> recipients = DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(headerModel.getLocalHeaderId());
		for (RecipientModel recipient : recipients) {
			// Every stored recipient whose id matches "from" is updated. The flag "ack" sets the
			// ack field to 1; any other flag value marks the message read.
			if (recipient.getRecepientCashewnutId().equalsIgnoreCase(status.optString("from"))) {
				if (status.optString("flag").equals("ack")) {
					recipient.setReceipientAck(1);
				} else {
					recipient.setReceipientReadStatus(MessageModel.RECIPIENT_STATUS_READ);
				}
				DBRecipientMapper.getInstance().update(recipient, recipient.getRecepientLocalId());
			}
		}
		// Posted whenever the header exists, even if no recipient matched.
		NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
	}

	/** Keeps the newest "last_sync_time" a message carries. */
	private void saveLastMessageSyncTime(String message) {
		try {
			String time = Header.getLastMessageSyncTime(message);
			String present = ContactReceiver.getLastMessageSyncTime();
			// A time replaces the stored one only when the stored one is blank or the new one is
			// strictly later, so the stored time never moves back. Example on the same day: stored
			// 10:00:00, incoming 09:59:59, and the stored value is kept. An unparsable time
			// throws, is logged, and leaves the value unchanged.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			if (time != null && !time.trim().equals("") && (present == null || present.trim().equals("")
					|| format.parse(time).after(format.parse(present)))) {
				SharedPreferences.Editor editor = Preferences.getPreferences(CashewnutApplication.app).getPreferences().edit();
				editor.putString(LAST_SYNC_KEY, time);
				editor.commit();
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}
}
