/*
 * Sends the header-and-body request (cmd 1) of a stored outgoing message and records the server's
 * acceptance of it. clientParams builds the JSON data that SenderHandler.constructMessage also
 * uses, so a first send and a resend carry the same shape. send reloads the header, rebuilds that
 * data, stores it back and posts it through Sender under a "header-" token, keeping the
 * token-to-header mapping in tokenMapper. Sender hands every reply to each listener, so
 * listenForResponse acts only on tokens in its own map, then records the server id and passes
 * control to MessageSender for the next part.
 */
package com.torrevex.cashewnut.sender;

import com.torrevex.cashewnut.ResendMessagesTaskClass;
import com.torrevex.cashewnut.database.HeaderStore;
import com.torrevex.cashewnut.jsonReceiverModel.Header;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Sends a stored message's header together with its encrypted body (cmd 1, the data kept in the
 * header's client params). The reply's server id counts header and body as sent; then the
 * attachments follow through MessageSender.
 */
public class HeaderSender implements SendServerRespListener {
	private static final String TAG = HeaderSender.class.getSimpleName() + " ";
	/**
	 * Maps each outstanding request token to the local header id it was sent for; entries are
	 * removed when the matching reply arrives, so a repeated reply for the same token is ignored.
	 */
	private final Hashtable<String, Integer> tokenMapper = new Hashtable<String, Integer>();

	/**
	 * Registers with Sender so this instance sees every reply; Sender skips the add if this same
	 * instance is already registered.
	 */
	HeaderSender() {
		Sender.getInstance().addSenderListener(this);
	}

	/** The cmd 1 data: header fields and the encrypted body (Base64). */
	static String clientParams(HeaderModel headerModel, JSONArray to, String clientId, String bodyData) throws JSONException {
		JSONObject header = new JSONObject();
		header.put("client_id", clientId);
		header.put("from", headerModel.getMessageFrom());
		header.put("to", to);
		header.put("group_id", headerModel.getGroupId());
		header.put("thread_id", headerModel.getThreadId());
		header.put("subject", headerModel.getSubject());
		header.put("version", headerModel.getHeaderVersion());
		header.put("type", headerModel.getMessageType());
		header.put("priority", headerModel.getPriority());
		header.put("restricted", headerModel.getRestricted());
		header.put("ack", headerModel.getMessageAck());
		header.put("expiry", headerModel.getExpiry());
		header.put("schedule_time", headerModel.getScheduleTime());
		header.put("creation_time", headerModel.getCreationTime());
		header.put("parts", headerModel.getNumberOfBodyparts());
		JSONObject data = new JSONObject();
		data.put("header", header);
		data.put(Header.BODY_DATA, bodyData);
		return data.toString();
	}

	public void send(int localHeaderId) {
		try {
			HeaderModel headerModel = new HeaderStore().getHeaderById(localHeaderId, true);
			if (headerModel == null) {
				return;
			}
			// The data is rebuilt from the stored header, which may have changed since the message was
			// constructed (type, schedule), and kept for a resend.
			JSONObject old = new JSONObject(headerModel.getClientParams());
			JSONObject oldHeader = old.getJSONObject("header");
			String data = clientParams(headerModel, oldHeader.getJSONArray("to"), oldHeader.getString("client_id"),
					old.getString(Header.BODY_DATA));
			headerModel.setClientParams(data);
			// The rebuilt data is stored before sending, so a later resend reads this version.
			new HeaderStore().updateHeaderById(headerModel, localHeaderId);
			JSONObject request = new JSONObject();
			request.put("cmd", 1);
			request.put("data", new JSONObject(data));
			// Produces tokens such as "header-s<millis>-<count>"; the prefix keeps them apart from
			// the "group-" tokens of SenderHandler.
			String token = "header-" + Sender.getInstance().getToken();
			tokenMapper.put(token, localHeaderId);
			Sender.getInstance().sendAmqp(request.toString(), token, headerModel.getPriority(), null);
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	@Override
	public void listenForResponse(String token, String response) {
		// Replies to other senders' tokens return null here and are dropped.
		Integer localHeaderId = tokenMapper.remove(token);
		if (localHeaderId == null) {
			return;
		}
		try {
			JSONObject reply = new JSONObject(response);
			// On refusal the token is already removed and the stored header is left as it was.
			if (reply.getInt("status") != 0) {
				TorrevexLog.i(TAG + "header " + localHeaderId + " refused: " + response);
				return;
			}
			HeaderStore headerStore = new HeaderStore();
			HeaderModel headerModel = headerStore.getHeaderById(localHeaderId, true);
			if (headerModel == null) {
				return;
			}
			// A non-numeric msg_id throws and is logged by the catch below, so nothing is stored
			// for this reply.
			headerModel.setServerMessageId(Integer.parseInt(reply.getString("msg_id")));
			// Keeps the current update time when the reply has none.
			headerModel.setLastUpdateTime(reply.optLong("last_update_time", headerModel.getLastUpdateTime()));
			// Header and body count as two parts; constructMessage sets the total to 2 plus one
			// per attachment.
			headerModel.setSendParts(2);
			headerStore.updateHeaderById(headerModel, localHeaderId);
			// With no attachments the total is 2, so the message is complete now; with two
			// attachments it is 4, and this check fails until those parts are sent.
			if (headerModel.getSendParts() == headerModel.getNumberOfBodyparts()) {
				ResendMessagesTaskClass.getInstance().updateSentMessages(localHeaderId, headerModel);
			}
			NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
			// The header is stored before the notification and the next part are triggered.
			new MessageSender().sendNextPart(localHeaderId);
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}
}
