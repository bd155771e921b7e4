/*
 * Builds outgoing messages and contact requests and sends group operations for this device. The
 * singleton owns one HeaderSender and one AttachmentSender, and registers itself with Sender, as
 * HeaderSender does, so both receive every reply. constructMessage resolves recipients, fills the
 * header, encrypts the body and prepares the cmd 1 data; send then hands the model to
 * MessageSender. Group requests are matched to their replies through groupTokens, and result feeds
 * raw socket lines that carry a token into Sender's listeners.
 */
package com.torrevex.cashewnut.sender;

import com.torrevex.cashewnut.contacts.ContactSender;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.enc.Key;
import com.torrevex.cashewnut.model.AttachmentModel;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageControlParameters;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Entry point for everything this device sends: messages (through MessageSender and the header
 * and attachment senders), contact requests and group operations.
 */
public class SenderHandler implements SendServerRespListener {
	private static final String TAG = SenderHandler.class.getSimpleName() + " ";
	private static SenderHandler instance = null;
	private final ContactSender contactSender = new ContactSender();
	private final HeaderSender headerSender = new HeaderSender();
	private final AttachmentSender attachmentSender = new AttachmentSender();
	/**
	 * Maps a group request token to the operation code it was sent with, so the reply handler
	 * knows which operation answered.
	 */
	private final Hashtable<String, Integer> groupTokens = new Hashtable<String, Integer>();

	public static synchronized SenderHandler getInstance() {
		if (instance == null) {
			instance = new SenderHandler();
		}
		return instance;
	}

	private SenderHandler() {
		Sender.getInstance().addSenderListener(this);
	}

	public HeaderSender getHeaderSender() {
		return headerSender;
	}

	public AttachmentSender getAttachmentSender() {
		return attachmentSender;
	}

	/**
	 * A message from one id to a cashew id, a comma separated list of them, or a server group id.
	 * The body is kept encrypted under the message key; attachInfo maps each attachment's file
	 * path to its MIME type.
	 */
	public MessageModel constructMessage(String from, String to, String subject, String body,
										 HashMap<String, String> attachInfo, MessageControlParameters controlParameters) {
		MessageModel messageModel = new MessageModel();
		try {
			HeaderModel headerModel = messageModel.getHeaderModel();
			// The recipient is treated as a group only when the looked-up group's server id equals
			// the given string exactly; otherwise it is read as a list of cashew ids.
			GroupModel group = DBGroupsMapper.getInstance().getGroup(to, true);
			boolean isGroup = to.equals(group.getServerGroupId());
			Vector<String> toIds = new Vector<String>();
			if (isGroup) {
				JSONArray members = group.getMembers();
				for (int i = 0; i < members.length(); i++) {
					Object member = members.get(i);
					// Members may be JSON objects carrying "cashew_id" or plain values; the sender
					// is left out, compared ignoring case.
					String id = member instanceof JSONObject ? ((JSONObject) member).getString("cashew_id") : "" + member;
					if (!id.equalsIgnoreCase(from)) {
						toIds.add(id);
					}
				}
			} else {
				// Blank entries are dropped and the rest trimmed: "a, b,," yields the ids "a" and
				// "b".
				for (String id : to.split(",")) {
					if (id.trim().length() > 0) {
						toIds.add(id.trim());
					}
				}
			}
			Vector<RecipientModel> recipients = new Vector<RecipientModel>();
			for (String id : toIds) {
				RecipientModel recipient = new RecipientModel(messageModel);
				recipient.setRecepientCashewnutId(id);
				recipients.add(recipient);
			}
			messageModel.setReceipient(recipients);

			headerModel.setMessageFrom(from);
			headerModel.setGroupId(isGroup ? to : "");
			// Group messages use the group id as their thread; others get a thread derived from
			// the sender and the recipient list.
			headerModel.setThreadId(isGroup ? to : ThreadIdGenerator.getThreadId(from, toIds));
			headerModel.setSubject(subject);
			headerModel.setHeaderVersion(CashewnutMessageCrypter.HEADER_VERSION);
			// Control values that are null or not numeric become 0 through toInt.
			headerModel.setPriority(toInt(controlParameters.getPriority()));
			headerModel.setRestricted(toInt(controlParameters.getRestricted()));
			headerModel.setMessageAck(toInt(controlParameters.getMessageAck()));
			headerModel.setExpiry(toInt(controlParameters.getExpiry()));
			headerModel.setCreationTime(System.currentTimeMillis());
			headerModel.setLastUpdateTime(headerModel.getCreationTime());
			headerModel.setMessageFromThisDevice(2);
			headerModel.setSendParts(MessageModel.INITIAL_SEND_STATUS);

			Vector<AttachmentModel> attachments = new Vector<AttachmentModel>();
			for (Map.Entry<String, String> entry : attachInfo.entrySet()) {
				File file = new File(entry.getKey());
				AttachmentModel attachment = new AttachmentModel(messageModel);
				attachment.setAttachmentName(file.getName());
				attachment.setAttachmentType(entry.getValue());
				// File.length gives 0 for a file that does not exist, so such an attachment is
				// stored with size 0.
				attachment.setAttachmentSize((int) file.length());
				attachment.setAttachmentFilePath(file.getPath());
				attachment.setAttachmentOriginalFilePath(file.getPath());
				attachments.add(attachment);
			}
			messageModel.setAttachments(attachments);
			// Header and body are parts one and two, plus one per attachment; three attachments
			// give 5 parts.
			headerModel.setNumberOfBodyparts(2 + attachments.size());

			// The key for a group message is derived without the recipient list.
			Key key = CashewnutMessageCrypter.getMessageKey(headerModel.getHeaderVersion(), from, subject,
					isGroup ? null : recipients, headerModel.getGroupId());
			// The body must be set before clientParams, which reads it back from the header model.
			headerModel.setBody(new CashewnutMessageCrypter().encryptToBase64(body, key));
			headerModel.setClientParams(HeaderSender.clientParams(headerModel, new JSONArray(isGroup ? new Vector<String>() : toIds),
					AccountHandler.getInstance().getDeviceID() + "-" + Sender.getInstance().getToken(), headerModel.getBody()));
		} catch (Exception e) {
			// On any failure the partly filled model is still returned.
			TorrevexLog.i(TAG + e.getMessage());
		}
		return messageModel;
	}

	/**
	 * Trims before parsing, so " 3 " gives 3; null or non-numeric text gives 0.
	 */
	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** A contact request from one cashew id to another, found by phone number or e-mail. */
	public ContactMessageModel constructMessage(String from, String to, String phoneOrEmail, String serverName, boolean isPhone) {
		ContactMessageModel model = new ContactMessageModel();
		model.setFrom(from);
		model.setTo(to);
		// Type 1 marks a phone lookup and 2 an e-mail lookup, matching the field the value is
		// stored in.
		model.setType(isPhone ? 1 : 2);
		model.setStatus(0);
		model.setComments("");
		if (isPhone) {
			model.setPhoneNumber(phoneOrEmail);
		} else {
			model.setEmailId(phoneOrEmail);
		}
		model.setServerName(serverName);
		model.setCreationTime(System.currentTimeMillis());
		model.setLastUpdateTime(System.currentTimeMillis());
		return model;
	}

	/** Stores and sends the message; returns its local header id (-1 when it could not be stored). */
	public int send(MessageModel messageModel) {
		return new MessageSender().SendMessage(messageModel);
	}

	public void sendContact(ContactMessageModel contactMessageModel, int localId) {
		contactSender.sendContact(contactMessageModel, localId);
	}

	/** Sends a group operation (cmd 3); the model's operation code says which. */
	public void sendGroup(GroupModel groupModel) {
		try {
			JSONObject group = new JSONObject();
			group.put("operation", groupModel.getOperation());
			// A group that has no server id yet is sent with an empty group_id.
			group.put("group_id", groupModel.getServerGroupId() == null ? "" : groupModel.getServerGroupId());
			group.put("local_group_id", groupModel.getGroupId());
			group.put("group_name", groupModel.getGroupName());
			group.put("owner", groupModel.getOwner());
			group.put("members", groupModel.getMembers());
			group.put("admins", groupModel.getAdmins());
			group.put("feature", groupModel.getFeature());
			// Member status is sent only for operation 11.
			if (groupModel.getOperation() == 11) {
				group.put("member_status", groupModel.getStatus());
			}
			JSONObject request = new JSONObject();
			request.put("cmd", 3);
			request.put("data", group);
			// The "group-" prefix keeps these tokens apart from HeaderSender's "header-" tokens.
			String token = "group-" + Sender.getInstance().getToken();
			groupTokens.put(token, groupModel.getOperation());
			Sender.getInstance().sendAmqp(request.toString(), token, 0, null);
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	/**
	 * A created group gets its server id on the local row the creator keeps. The creation event
	 * comes before this reply and may already have stored the group under the server id; that row
	 * is folded into the local one.
	 */
	@Override
	public void listenForResponse(String token, String response) {
		// Removing the token means each reply is handled once; tokens of other senders give null
		// and are ignored.
		Integer operation = groupTokens.remove(token);
		if (operation == null) {
			return;
		}
		try {
			JSONObject reply = new JSONObject(response);
			if (reply.getInt("status") != 0) {
				TorrevexLog.i(TAG + "group operation " + operation + " refused: " + response);
				return;
			}
			// Only operation 0 changes local data; replies to every other operation are only
			// checked for refusal.
			if (operation == 0) {
				DBGroupsMapper groups = DBGroupsMapper.getInstance();
				String serverGroupId = reply.getString("group_id");
				// The reply echoes the local group id sent in the request, so the creator's row
				// can be found.
				GroupModel local = groups.getGroup(reply.getString("local_group_id"), false);
				GroupModel stored = groups.getGroup(serverGroupId, true);
				// When a row already exists under the server id, it takes over the local id and
				// status and the server-keyed row is deleted, leaving one row; otherwise the local
				// row just gains the server id.
				if (serverGroupId.equals(stored.getServerGroupId())) {
					stored.setGroupId(local.getGroupId());
					stored.setStatus(local.getStatus());
					groups.deleteGroup(serverGroupId);
					local = stored;
				} else {
					local.setServerGroupId(serverGroupId);
				}
				groups.updateGroup(local, false);
				NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGroup, local);
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	/**
	 * Every line the socket path reads. Replies that carry no msg_id (which the reader does not
	 * dispatch itself) go to the Sender listeners here.
	 */
	public void result(String line) {
		try {
			// Only trimmed lines that begin with "{" are parsed; other lines are skipped without
			// logging.
			if (line != null && line.trim().startsWith("{")) {
				JSONObject json = new JSONObject(line.trim());
				// Lines that carry msg_id are dispatched by the reader itself, so only token-only
				// replies are forwarded here.
				if (json.has("token") && !json.has("msg_id")) {
					Sender.getInstance().fireSenderListener(json.getString("token"), line.trim());
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}
}
