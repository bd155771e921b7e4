/*
 * Resends a stored message body over AMQP and reacts to the server's answer. send tags each
 * request with a token mapped to the given id. listenForResponse acts only on tokens in that map
 * and loads the header by the mapped id. Depending on status and part count, it either continues
 * sending parts or stores the new server message id and marks every part sent.
 */
package com.torrevex.cashewnut.sender;

import com.torrevex.cashewnut.database.HeaderStore;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.util.NotificationCenter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendMessageSender implements SendServerRespListener {
	private HashMap<String, Integer> tokenMapper = new HashMap<String, Integer>();

	/**
	 * Registers with Sender so server responses can reach listenForResponse.
	 */
	public ResendMessageSender() {
		try {
			Sender.getInstance().addSenderListener(this);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	public void send(String body, int oldServerMsgId) {
		try {
			String token = "resend-" + Sender.getInstance().getToken();
			// The token links the later response back to oldServerMsgId.
			tokenMapper.put(token, oldServerMsgId);
			Sender.getInstance().sendAmqp(body, token, 0, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void listenForResponse(String serverToken, String response) {
		try {
			if (tokenMapper.containsKey(serverToken)) {
				int newMessageId = -1;
				// The mapped id is used as a local header id for the lookup.
				int oldServMessageId = Integer.parseInt("" + tokenMapper.get(serverToken));
				HeaderModel headerModel = new HeaderStore().getHeaderById(oldServMessageId, true);
				JSONObject object = new JSONObject(response);
				if (object.has("status")) {
					// Status 0 with a message_id means success. Incomplete headers with more than
					// two body parts continue with the next part. All others store the new server
					// id and set sendParts to the full part count.
					if ((Integer) object.get("status") == 0) {
						if (object.has("message_id")) {
							newMessageId = Integer.parseInt("" + object.getString("message_id"));
							if (headerModel != null && headerModel.getLocalHeaderId() != -1) {
								if (headerModel.getSendParts() != headerModel.getNumberOfBodyparts() && headerModel.getNumberOfBodyparts() > 2) {
									new MessageSender().sendNextPart(headerModel.getLocalHeaderId());
									NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
								} else {
									headerModel.setServerMessageId(newMessageId);
									headerModel.setSendParts(headerModel.getNumberOfBodyparts());
									new HeaderStore().updateHeaderById(headerModel, headerModel.getLocalHeaderId());
									NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
								}
							}
						}
					} else {
						// Any nonzero status calls sendNextPart again from the stored counter.
						if (headerModel != null && headerModel.getLocalHeaderId() != -1) {
							new MessageSender().sendNextPart(headerModel.getLocalHeaderId());
							NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
						}
					}
				}
				// The token is dropped after every parsed response, whatever its status, so each
				// token is handled once. A JSONException thrown earlier leaves it mapped.
				tokenMapper.remove(serverToken);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
