package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;
import backend.Store;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** An auto-response set in the settings answers a received message, once a day per sender. */
@RunWith(RobolectricTestRunner.class)
public class AutoResponseTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void aMessageReceivedWhileAnAutoResponseIsSetIsAnsweredOncePerDay() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		long now = System.currentTimeMillis();
		// paid by the test alone: the back-end grants no subscription
		alice.sub = new Store.Subscription("S1", "P", "Active", now - 86400000L, now + 30 * 86400000L, "1");
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);

		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		Activity settings = Screens.next(tabs);
		settings.findViewById(R.id.autoresponse_checkbox).performClick();
		((TextView) settings.findViewById(R.id.auto_response)).setText("on holiday");
		settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

		String thread = ThreadIdGenerator.getThreadId("bobby1", new Vector<>(Collections.singletonList("alice1")));
		publishAs(bob, message("bob-phone-1", thread, "are you there?", now));
		Screens.waitFor("auto response on the server", () -> fromAlice(store).size() == 1);
		Store.Msg reply = fromAlice(store).get(0);
		assertEquals("[bobby1]", reply.to.toString());
		assertEquals("Auto Response Message: on holiday", new CashewnutMessageCrypter().decryptFromBase64(reply.body,
				CashewnutMessageCrypter.getMessageKey(reply.header.get("version").getAsString(), "alice1",
						reply.header.get("subject").getAsString(), recipients("bobby1"), "")));

		// a second message the same day gets no second answer
		publishAs(bob, message("bob-phone-2", thread, "hello?", now + 1));
		Screens.waitFor("second message on the phone", () -> fromBob() == 2);
		Thread.sleep(3000);
		assertEquals(1, fromAlice(store).size());
	}

	private static List<Store.Msg> fromAlice(Store store) {
		List<Store.Msg> l = new ArrayList<>();
		synchronized (store) {
			for (Store.Msg m : store.messages.values()) {
				if ("alice1".equals(m.from)) {
					l.add(m);
				}
			}
		}
		return l;
	}

	private static int fromBob() {
		int n = 0;
		for (int id : DBHeaderMapper.getInstance().getMessageHeaderIDs()) {
			if ("bobby1".equals(DBHeaderMapper.getInstance().getMessageHeaderById(id).getMessageFrom())) {
				n++;
			}
		}
		return n;
	}

	private static Vector<RecipientModel> recipients(String to) {
		Vector<RecipientModel> rs = new Vector<>();
		RecipientModel r = new RecipientModel();
		r.setRecepientCashewnutId(to);
		rs.add(r);
		return rs;
	}

	/** Bob's phone's cmd 1 request with a text to alice. */
	private static String message(String clientId, String thread, String text, long time) throws Exception {
		JsonObject h = new JsonObject();
		h.addProperty("client_id", clientId);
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
		h.addProperty("creation_time", time);
		JsonObject data = new JsonObject();
		data.add("header", h);
		data.addProperty("body_data", new CashewnutMessageCrypter().encryptToBase64(text,
				CashewnutMessageCrypter.getMessageKey(CashewnutMessageCrypter.HEADER_VERSION, "bobby1", "", recipients("alice1"), "")));
		JsonObject request = new JsonObject();
		request.addProperty("cmd", 1);
		request.add("data", data);
		return request.toString();
	}

	/** The other account's phone: a request on the back-end's queue, authenticated by its key. */
	private static void publishAs(Store.User u, String body) throws Exception {
		Base64.Encoder b = Base64.getEncoder();
		String key = b.encodeToString(u.email.getBytes(StandardCharsets.UTF_8)) + ":"
				+ b.encodeToString(u.password.getBytes(StandardCharsets.UTF_8)) + ":"
				+ b.encodeToString("bobby1".getBytes(StandardCharsets.UTF_8)) + ":"
				+ b.encodeToString("bob-phone".getBytes(StandardCharsets.UTF_8));
		ConnectionFactory f = new ConnectionFactory();
		f.setHost("127.0.0.1");
		try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
			ch.basicPublish("", "cashew.requests", new AMQP.BasicProperties.Builder().correlationId("t1")
					.headers(Collections.singletonMap("key", (Object) key)).build(), body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
