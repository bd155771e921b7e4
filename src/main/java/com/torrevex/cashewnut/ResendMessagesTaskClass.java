/*
 * Keeps a record of outgoing messages that still have unsent parts and replays them. The record is
 * a JSON object stored in SharedPreferences under "resendMessages", mapping each local header id
 * to its client params. insertSendingMessages adds an entry, and updateSentMessages removes one
 * once all of its parts are sent. reSendMessages walks the stored ids on a new thread, reloads
 * each header from the database and resends it or clears its entry. The two write methods are
 * synchronized on the single instance, and the replay thread reaches the store through
 * updateSentMessages.
 */
package com.torrevex.cashewnut;

import android.content.SharedPreferences;

import com.torrevex.cashewnut.database.HeaderStore;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.database.preferences.Preferences;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.sender.MessageSender;
import com.torrevex.cashewnut.sender.ResendMessageSender;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendMessagesTaskClass {
	private static ResendMessagesTaskClass instance = null;
	private static TreeMap<String, String> tokenMapper = new TreeMap<String, String>();

	public static ResendMessagesTaskClass getInstance() {
		try {
			if (instance == null) {
				instance = new ResendMessagesTaskClass();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	private ResendMessagesTaskClass() {

	}

	/**
	 * Rewrites the stored map with this message's id and client params added. The existing entries
	 * are copied only while the passed message still has unsent parts and is not deleted. For
	 * example, with {"12":"p12"} stored and message 15 at 1 of 3 parts, the result is
	 * {"12":"p12","15":"p15"}. If the message is finished or deleted, updateSentMessages runs once
	 * for each stored key instead.
	 */
	public synchronized void insertSendingMessages(HeaderModel sendingMessage) throws JSONException {
		SharedPreferences settings = Preferences
				.getPreferences(CashewnutApplication.app).getPreferences();
		TreeMap<String, String> tokenMapper = new TreeMap<String, String>();
		if (settings != null) {
			String obj = settings.getString("resendMessages", new JSONObject().toString());
			JSONObject messageObj = new JSONObject(obj);
			Iterator<String> iter = messageObj.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (sendingMessage != null) {
					if (sendingMessage.getSendParts() != sendingMessage.getNumberOfBodyparts() && sendingMessage.getDeleteStatus() < 1) {
						String value = (String) messageObj.get(key);
						if (value == null) {
							value = sendingMessage.getClientParams();
						}
						tokenMapper.put(key, value);
					} else {
						updateSentMessages(sendingMessage.getLocalHeaderId(), sendingMessage);
					}
				}
			}
		}
		SharedPreferences.Editor edits = settings.edit();
		tokenMapper.put(sendingMessage.getLocalHeaderId() + "", sendingMessage.getClientParams());

		// Serialised with org.json.simple's JSONObject; the other methods read and write with
		// org.json.
		edits.putString("resendMessages",
				new org.json.simple.JSONObject(tokenMapper).toString());
		edits.commit();
	}

	/**
	 * Reads every stored entry, removes the one whose key is this id only when the sent part count
	 * equals the number of body parts, and writes the map back. It writes back even when nothing
	 * is removed. For example, id 15 at 3 of 3 parts is removed, while 2 of 3 leaves the map as it
	 * was.
	 */
	public synchronized void updateSentMessages(int sendingMessagesLocalId, HeaderModel sendingMessage)
			throws JSONException {
		SharedPreferences settings = Preferences
				.getPreferences(CashewnutApplication.app).getPreferences();
		LinkedHashMap<String, String> tokenMapperTemp = new LinkedHashMap<String, String>();
		Set<String> locaLHeaderIds = new LinkedHashSet<String>();
		if (settings != null) {
			String obj = settings.getString("resendMessages", new JSONObject().toString());
			JSONObject messageObj = new JSONObject(obj);
			String sentKey = null;
			Iterator<String> iter = messageObj.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				tokenMapperTemp.put(key, (String) messageObj.get(key));
				if (key.equalsIgnoreCase(sendingMessagesLocalId + "")) {
					if (sendingMessage.getSendParts() == sendingMessage.getNumberOfBodyparts()) {
						locaLHeaderIds.add(key);
						sentKey = key;
					}
				}
			}
			if (sentKey != null) {
				tokenMapperTemp.remove(sentKey);
			}
			JSONObject json = new JSONObject(tokenMapperTemp);
			SharedPreferences.Editor edits = settings.edit();
			edits.putString("resendMessages", json.toString());
			edits.commit();
		}
	}

	/**
	 * Replays stored messages on a new thread, so the caller is not blocked. Keys are visited in
	 * TreeMap string order, so id "100" is handled before "15". Any exception, such as a key that
	 * is not a number, ends the rest of the pass.
	 */
	public void reSendMessages() {

		new Thread() {
			@Override
			public void run() {
				SharedPreferences settings = Preferences.getPreferences(CashewnutApplication.app)
						.getPreferences();
				if (settings != null) {
					try {

						TreeMap<String, String> tokenMapperTemp = new TreeMap<String, String>();
						String obj = settings.getString("resendMessages",
								new JSONObject().toString());
						JSONObject messageObj = new JSONObject(obj);
						Iterator<String> iter = messageObj.keys();
						while (iter.hasNext()) {
							String key = (String) iter.next();
							tokenMapperTemp.put(key, (String) messageObj.get(key));
						}
						Map<String, String> info = new TreeMap<String, String>(tokenMapperTemp);
						if (info.size() > 0) {
							Set<Map.Entry<String, String>> set = info.entrySet();

							for (Map.Entry<String, String> sentMessage : set) {
								String mgsId = (String) sentMessage.getKey();
								HeaderModel sendingMessage = null;
								sendingMessage = DBHeaderMapper.getInstance()
										.getMessageHeaderById(Integer.parseInt(mgsId));
								// When no header is found for an id, its entry stays stored and no
								// pause follows.
								if (sendingMessage != null) {
									// Headers with fewer than two parts sent are reset to
									// INITIAL_SEND_STATUS and saved before the completion check
									// below.
									if (sendingMessage.getSendParts() < 2) {
										sendingMessage
												.setSendParts(MessageModel.INITIAL_SEND_STATUS);
										HeaderStore messagetable = new HeaderStore();
										messagetable.updateHeaderById(sendingMessage,
												sendingMessage.getLocalHeaderId());
									}

									if (sendingMessage.getSendParts() != sendingMessage
											.getNumberOfBodyparts()
											&& sendingMessage.getDeleteStatus() < 1) {
										// With non-empty client params, the message is resent as
										// {"data": params, "cmd": 15}; with empty params, the next
										// part is sent from the stored header.
										if (!sendingMessage.getClientParams().equalsIgnoreCase("")
												&& sendingMessage.getClientParams().length() >= 1) {
											JSONObject params = new JSONObject();
											params.put("data", sendingMessage.getClientParams());
											params.put("cmd", 15);
											new ResendMessageSender().send(params.toString(),
													sendingMessage.getLocalHeaderId());

										} else {
											new MessageSender().sendNextPart(sendingMessage
													.getLocalHeaderId());

										}
									} else {
										// Removal happens only when all parts are sent, so a
										// deleted message that is still unfinished stays stored
										// and is visited again on the next pass.
										updateSentMessages(sendingMessage.getLocalHeaderId(),
												sendingMessage);
									}
									try {
										// Waits 1.5 seconds after each header that was found, so
										// the messages are sent one at a time.
										Thread.sleep(1500);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

}
