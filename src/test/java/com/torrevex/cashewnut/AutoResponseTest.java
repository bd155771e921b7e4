/*
 * Turns on an auto-response in alice's settings, then plays bob's phone publishing two messages
 * into the same thread. The first must make alice's phone put one reply on the back-end, addressed
 * to bob and readable with the key from the reply's header. The second, sent the same day, must
 * reach the phone without producing a second reply. fromAlice reads the back-end store and fromBob
 * reads the phone's local database, so each step can be checked on its own side.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.OtherPhone.header;
import static com.torrevex.cashewnut.OtherPhone.key;
import static com.torrevex.cashewnut.OtherPhone.message;
import static com.torrevex.cashewnut.OtherPhone.publishAs;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import java.util.ArrayList;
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
	/**
	 * A fresh back-end for the test.
	 */
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void aMessageReceivedWhileAnAutoResponseIsSetIsAnsweredOncePerDay() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		// Both of bob's headers use this one timestamp, the second one millisecond later, so both
		// messages fall on the same day.
		long now = System.currentTimeMillis();
		Screens.paid(alice);
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);

		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		Activity settings = Screens.next(tabs);
		// The checkbox and the text must both be set before leaving the screen with home.
		settings.findViewById(R.id.autoresponse_checkbox).performClick();
		((TextView) settings.findViewById(R.id.auto_response)).setText("on holiday");
		settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

		String thread = ThreadIdGenerator.getThreadId("bobby1", new Vector<>(Collections.singletonList("alice1")));
		// Here bob's id comes first in the thread id because he is the sender.
		publishAs(bob, "bobby1", message(header("bob-phone-1", "bobby1", "alice1", "", thread, "", 0, 2, now), "are you there?"));
		Screens.waitFor("auto response on the server", () -> fromAlice(store).size() == 1);
		Store.Msg reply = fromAlice(store).get(0);
		// The recipient list must be exactly bob; its toString prints as [bobby1].
		assertEquals("[bobby1]", reply.to.toString());
		// The reply decrypts to the typed text with a fixed prefix.
		assertEquals("Auto Response Message: on holiday", new CashewnutMessageCrypter().decryptFromBase64(reply.body,
				key(reply.header, "alice1", "bobby1")));

		// a second message the same day gets no second answer
		publishAs(bob, "bobby1", message(header("bob-phone-2", "bobby1", "alice1", "", thread, "", 0, 2, now + 1), "hello?"));
		// Waits until the phone holds both of bob's messages, so the second has been processed
		// before the reply count is checked.
		Screens.waitFor("second message on the phone", () -> fromBob() == 2);
		// Gives any second reply time to reach the back-end; still one reply after that shows none
		// was sent.
		Thread.sleep(3000);
		assertEquals(1, fromAlice(store).size());
	}

	private static List<Store.Msg> fromAlice(Store store) {
		List<Store.Msg> l = new ArrayList<>();
		// Locks on the store while copying, since the back-end changes the messages map from its
		// own threads.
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
		// Each local header is loaded by id and counted when it came from bobby1.
		for (int id : DBHeaderMapper.getInstance().getMessageHeaderIDs()) {
			if ("bobby1".equals(DBHeaderMapper.getInstance().getMessageHeaderById(id).getMessageFrom())) {
				n++;
			}
		}
		return n;
	}
}
