package com.torrevex.cashewnut;

import backend.Store;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.enc.Key;
import com.torrevex.cashewnut.model.RecipientModel;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Vector;

/** Plays another account's phone for the tests, over the back-end's protocol. */
final class OtherPhone {
	private OtherPhone() {
	}

	/** A message header from one account to one other. */
	static JsonObject header(String clientId, String from, String to, String group, String thread, String subject, int type,
			int parts, long time) {
		JsonObject h = new JsonObject();
		h.addProperty("client_id", clientId);
		h.addProperty("from", from);
		JsonArray a = new JsonArray();
		a.add(to);
		h.add("to", a);
		h.addProperty("group_id", group);
		h.addProperty("thread_id", thread);
		h.addProperty("subject", subject);
		h.addProperty("version", CashewnutMessageCrypter.HEADER_VERSION);
		h.addProperty("type", type);
		h.addProperty("parts", parts);
		h.addProperty("creation_time", time);
		return h;
	}

	/** The key of a one-to-one message with this header, from one account to one other. */
	static Key key(JsonObject header, String from, String to) throws Exception {
		Vector<RecipientModel> recipients = new Vector<>();
		RecipientModel r = new RecipientModel();
		r.setRecepientCashewnutId(to);
		recipients.add(r);
		return CashewnutMessageCrypter.getMessageKey(header.get("version").getAsString(), from,
				header.get("subject").getAsString(), recipients, "");
	}

	/** The cmd 1 request with this header and the text encrypted as the app does (a group message by its group alone). */
	static String message(JsonObject h, String text) throws Exception {
		String from = h.get("from").getAsString();
		String group = h.get("group_id").getAsString();
		Key k = group.isEmpty() ? key(h, from, h.getAsJsonArray("to").get(0).getAsString())
				: CashewnutMessageCrypter.getMessageKey(h.get("version").getAsString(), from, h.get("subject").getAsString(), null, group);
		JsonObject data = new JsonObject();
		data.add("header", h);
		data.addProperty("body_data", new CashewnutMessageCrypter().encryptToBase64(text, k));
		JsonObject request = new JsonObject();
		request.addProperty("cmd", 1);
		request.add("data", data);
		return request.toString();
	}

	/** The back-end's key: B64(email):B64(password):B64(cashew id):B64(device). */
	static String authKey(Store.User u, String cashewId) {
		Base64.Encoder b = Base64.getEncoder();
		return b.encodeToString(u.email.getBytes(StandardCharsets.UTF_8)) + ":"
				+ b.encodeToString(u.password.getBytes(StandardCharsets.UTF_8)) + ":"
				+ b.encodeToString(cashewId.getBytes(StandardCharsets.UTF_8)) + ":"
				+ b.encodeToString("bob-phone".getBytes(StandardCharsets.UTF_8));
	}

	/** A request on the back-end's queue, authenticated by the account's key. */
	static void publishAs(Store.User u, String cashewId, String body) throws Exception {
		ConnectionFactory f = new ConnectionFactory();
		f.setHost("127.0.0.1");
		try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
			ch.basicPublish("", "cashew.requests", new AMQP.BasicProperties.Builder().correlationId("t1")
					.headers(Collections.singletonMap("key", (Object) authKey(u, cashewId))).build(), body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
