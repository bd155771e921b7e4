/*
 * Checks two background paths of a signed-in phone. First the token stored at sign-in is erased on
 * both the back-end device record and the app's FirebaseToken preferences, and running the
 * token-refresh service must put the current token back in both. Then a message from bob is put
 * straight into the back-end store, where no message delivery carries it to the phone, and a push
 * delivered to the messaging service must bring it into the chat list. The second part relies on
 * the chat list not showing the message before the push.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.OtherPhone.header;
import static com.torrevex.cashewnut.OtherPhone.key;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.connection.amqp.CashewMessagingService;
import com.torrevex.cashewnut.connection.amqp.FirebaseInstanceIDService;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.fragments.ChatsFragment;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import java.util.Collections;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A refreshed push token reaches the chat API, and a push brings a message waiting on the back-end into the chat list. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * Fresh back-end per test.
	 */
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void tokenIsRegisteredAndAPushSyncsTheWaitingMessage() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Screens.user(store, "bob@mail.example", "bobby1");
		FragmentActivity tabs = (FragmentActivity) Screens.signIn(alice);

		// token refresh: the service registers the token of this device with the chat API (R11)
		final Store.Device device = alice.devices.get(0);
		final SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("FirebaseToken", Context.MODE_PRIVATE);
		// Waits until the sign-in's own registration has finished, so it cannot refill the values
		// after they are cleared below.
		Screens.waitFor("token of the sign-in", () -> device.pushToken != null && saved.getString("FirebaseToken", null) != null);
		// The back-end changes its records from its own threads, so the field is cleared under the
		// store's lock.
		synchronized (store) {
			device.pushToken = null;
		}
		// commit writes at once, so the service cannot read the old token.
		saved.edit().clear().commit();
		Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
		// The token the service should register is the one the instance currently reports.
		final String token = FirebaseInstanceId.getInstance().getToken();
		Screens.waitFor("token on the back-end", () -> token.equals(device.pushToken) && token.equals(saved.getString("FirebaseToken", null)));

		// a message from bob that the back-end holds for alice but has not handed over
		long now = System.currentTimeMillis();
		String thread = ThreadIdGenerator.getThreadId("bobby1", new Vector<>(Collections.singletonList("alice1")));
		JsonObject h = header("bob-phone-1", "bobby1", "alice1", "", thread, "", 0, 2, now);
		// Built by hand and put in the map, so only a sync from the phone can bring this message
		// over.
		Store.Msg m = new Store.Msg();
		// store.next() gives the id, so it cannot clash with ids the back-end hands out.
		m.id = store.next();
		m.clientId = "bob-phone-1";
		m.from = "bobby1";
		m.groupId = "";
		m.to.add("alice1");
		m.header = h;
		m.type = "0";
		m.parts = 2;
		// The body is encrypted with the key from this message's header, as it would arrive from
		// bob's phone.
		m.body = new CashewnutMessageCrypter().encryptToBase64("are you there?", key(h, "bobby1", "alice1"));
		m.created = m.updated = now;
		// Marked delivered as if bob's phone had finished sending.
		m.delivered = true;
		synchronized (store) {
			store.messages.put(m.id, m);
		}

		// The last ChatsFragment found is kept; with none, chats stays null and the next line
		// throws.
		ChatsFragment chats = null;
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChatsFragment) {
				chats = (ChatsFragment) f;
			}
		}
		final ListView list = (ListView) chats.getView().findViewById(R.id.chat_list_view);
		Screens.waitFor("chat list", () -> true);
		// Before the push the message must not be in the list, otherwise the last step would prove
		// nothing.
		assertEquals(0, count(list, "are you there?"));

		// the push, as Firebase delivers it to the app's messaging service
		Intent push = new Intent(RuntimeEnvironment.getApplication(), CashewMessagingService.class)
				.putExtra("from", "cashew-push").putExtra("gcm.notification.body", "New message");
		Robolectric.buildService(CashewMessagingService.class, push).create().startCommand(0, 1);
		Screens.waitFor("message in the chat list", () -> count(list, "are you there?") == 1);
	}

	/**
	 * Counts rows whose message text equals the given text exactly, building each row's view from
	 * the adapter.
	 */
	private static int count(ListView list, String text) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message)).getText().toString())) {
				n++;
			}
		}
		return n;
	}
}
