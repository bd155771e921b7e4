package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.enc.Key;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One-to-one text: the chat screen sends encrypted text to the other account and shows its reply. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void textReachesTheOtherAccountAndItsReplyShowsInTheChat() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		long now = System.currentTimeMillis();
		// paid by the test alone: the back-end grants no subscription
		alice.sub = new Store.Subscription("S1", "P", "Active", now - 86400000L, now + 30 * 86400000L, "1");
		Activity tabs = Screens.signIn(alice);

		String thread = ThreadIdGenerator.getThreadId("alice1", new Vector<>(Collections.singletonList("bobby1")));
		Intent open = new Intent(tabs, ConversationViewActivity.class).putExtra("from", "alice1")
				.putExtra("to", "bobby1").putExtra("threadId", thread).putExtra("groupId", "");
		final Activity chat = Screens.start(open);
		((TextView) chat.findViewById(R.id.conversation_text)).setText("hello bob");
		chat.findViewById(R.id.conversation_send).performClick();
		Screens.waitFor("message on the server", () -> store.messages.size() == 1);
		Store.Msg sent = store.messages.values().iterator().next();
		assertEquals("[bobby1]", sent.to.toString());
		assertEquals("hello bob", new CashewnutMessageCrypter().decryptFromBase64(sent.body, key(sent.header, "alice1", "bobby1")));

		JsonObject h = new JsonObject();
		h.addProperty("client_id", "bob-phone-1");
		h.addProperty("from", "bobby1");
		JsonArray to = new JsonArray();
		to.add("alice1");
		h.add("to", to);
		h.addProperty("group_id", "");
		h.addProperty("thread_id", thread);
		h.addProperty("subject", "");
		h.addProperty("version", CashewnutMessageCrypter.HEADER_VERSION);
		h.addProperty("type", 0);
		h.addProperty("parts", 2);
		h.addProperty("creation_time", now);
		JsonObject data = new JsonObject();
		data.add("header", h);
		data.addProperty("body_data", new CashewnutMessageCrypter().encryptToBase64("hi alice", key(h, "bobby1", "alice1")));
		JsonObject request = new JsonObject();
		request.addProperty("cmd", 1);
		request.add("data", data);
		publishAs(bob, "bobby1", request.toString());

		final ListView list = (ListView) chat.findViewById(R.id.conversation_list);
		Screens.waitFor("reply in the chat", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				TextView body = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message_body);
				if ("hi alice".equals(body.getText().toString())) {
					return true;
				}
			}
			return false;
		});
	}

	private static Key key(JsonObject header, String from, String to) throws Exception {
		Vector<RecipientModel> recipients = new Vector<>();
		RecipientModel r = new RecipientModel();
		r.setRecepientCashewnutId(to);
		recipients.add(r);
		return CashewnutMessageCrypter.getMessageKey(header.get("version").getAsString(), from,
				header.get("subject").getAsString(), recipients, "");
	}

	/** The other account's phone: a request on the back-end's queue, authenticated by its key. */
	private static void publishAs(Store.User u, String cashewId, String body) throws Exception {
		Base64.Encoder b = Base64.getEncoder();
		String key = b.encodeToString(u.email.getBytes(StandardCharsets.UTF_8)) + ":"
				+ b.encodeToString(u.password.getBytes(StandardCharsets.UTF_8)) + ":"
				+ b.encodeToString(cashewId.getBytes(StandardCharsets.UTF_8)) + ":"
				+ b.encodeToString("bob-phone".getBytes(StandardCharsets.UTF_8));
		ConnectionFactory f = new ConnectionFactory();
		f.setHost("127.0.0.1");
		try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
			ch.basicPublish("", "cashew.requests", new AMQP.BasicProperties.Builder().correlationId("t1")
					.headers(Collections.singletonMap("key", (Object) key)).build(), body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
