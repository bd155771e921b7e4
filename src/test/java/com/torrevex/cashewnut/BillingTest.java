package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import com.torrevex.cashewnut.activities.CreditCardActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.Payment;
import com.torrevex.cashewnut.activities.PaymentSuccess;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.inappbilling.InAppBillingActivity;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** An unpaid account: a card payment only shows its result, a purchase fails, and the send gate holds. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void unpaidAccountStaysUnpaidAndCannotSend() throws Exception {
		final Store store = backend.backend.store;
		final Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		Screens.waitFor("subscription fetched", () -> "Inactive".equals(ProfileStore.getInstance().getTorrevexData().getSubscriptionStatus()));

		// bob asks for a payment; alice pays it with a new card
		String thread = ThreadIdGenerator.getThreadId("alice1", new Vector<>(Collections.singletonList("bobby1")));
		publishAs(bob, paymentRequest(thread, "12.50"));
		final Activity chat = Screens.start(new Intent(tabs, ConversationViewActivity.class).putExtra("from", "alice1")
				.putExtra("to", "bobby1").putExtra("threadId", thread).putExtra("groupId", ""));
		final ListView list = (ListView) chat.findViewById(R.id.conversation_list);
		Screens.waitFor("payment request", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity card = Screens.next(chat);
		assertTrue(card instanceof CreditCardActivity);
		ViewGroup form = (ViewGroup) card.findViewById(R.id.cardList).getParent();
		form.getChildAt(form.getChildCount() - 1).performClick();
		Activity payment = Screens.next(card);
		assertTrue(payment instanceof Payment);
		((TextView) payment.findViewById(R.id.payment_card_holder)).setText("Alice");
		((TextView) payment.findViewById(R.id.payment_card_number)).setText("4111 1111 1111 1111");
		payment.findViewById(R.id.payment_pay).performClick();
		Activity receipt = Screens.next(payment);
		assertTrue(receipt instanceof PaymentSuccess);
		assertEquals("$12.50", ((TextView) receipt.findViewById(R.id.success_amount)).getText().toString());
		assertEquals("************1111", ((TextView) receipt.findViewById(R.id.success_card_number)).getText().toString());

		// settings show the account unpaid; the store's purchase fails
		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		final Activity settings = Screens.next(tabs);
		assertEquals("Inactive", ((TextView) settings.findViewById(R.id.subscript_status)).getText().toString());
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.inapp_purchase));
		Screens.waitFor("purchase screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
		final Activity buy = Screens.next(settings);
		assertTrue(buy instanceof InAppBillingActivity);
		Screens.waitFor("purchase button", () -> buy.findViewById(R.id.btn_purchase).getVisibility() == View.VISIBLE);
		buy.findViewById(R.id.btn_purchase).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, buy.findViewById(R.id.response_layout).getVisibility());
		assertNull(alice.sub);

		// the gate refuses to send
		((TextView) chat.findViewById(R.id.conversation_text)).setText("hello bob");
		chat.findViewById(R.id.conversation_send).performClick();
		Screens.waitFor("refusal", () -> chat.getString(R.string.compose_activate_subscription).equals(ShadowToast.getTextOfLatestToast()));
		Thread.sleep(1000);
		assertEquals(1, store.messages.size());
	}

	/** bob's request for a payment (message type 5, the amount as body), encrypted as the app does. */
	private static String paymentRequest(String thread, String amount) throws Exception {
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
		h.addProperty("type", 5);
		h.addProperty("parts", 2);
		h.addProperty("creation_time", System.currentTimeMillis());
		Vector<RecipientModel> recipients = new Vector<>();
		RecipientModel r = new RecipientModel();
		r.setRecepientCashewnutId("alice1");
		recipients.add(r);
		JsonObject data = new JsonObject();
		data.add("header", h);
		data.addProperty("body_data", new CashewnutMessageCrypter().encryptToBase64(amount,
				CashewnutMessageCrypter.getMessageKey(CashewnutMessageCrypter.HEADER_VERSION, "bobby1", "", recipients, "")));
		JsonObject request = new JsonObject();
		request.addProperty("cmd", 1);
		request.add("data", data);
		return request.toString();
	}

	/** bob's phone: a request on the back-end's queue, authenticated by its key. */
	private static void publishAs(Store.User u, String body) throws Exception {
		Base64.Encoder b = Base64.getEncoder();
		String key = b.encodeToString(u.email.getBytes(StandardCharsets.UTF_8)) + ":" + b.encodeToString(u.password.getBytes(StandardCharsets.UTF_8))
				+ ":" + b.encodeToString("bobby1".getBytes(StandardCharsets.UTF_8)) + ":" + b.encodeToString("bob-phone".getBytes(StandardCharsets.UTF_8));
		ConnectionFactory f = new ConnectionFactory();
		f.setHost("127.0.0.1");
		try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
			ch.basicPublish("", "cashew.requests", new AMQP.BasicProperties.Builder().correlationId("t1")
					.headers(Collections.singletonMap("key", (Object) key)).build(), body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
