/*
 * Tests one-to-one messaging against the in-memory back-end and its message queue. A chat screen
 * is opened directly for alice to bobby1 with a thread id from ThreadIdGenerator; a send that
 * cannot store its body is shown to go nowhere, then a real send reaches the store, where it is
 * decrypted with the one-to-one key OtherPhone derives. OtherPhone then publishes bob's reply on
 * the queue with the same thread id, and the test waits for it in the chat list and for a
 * notification. A message from carol, who is not a contact, finally checks the notification title
 * falls back to her id.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.OtherPhone.header;
import static com.torrevex.cashewnut.OtherPhone.key;
import static com.torrevex.cashewnut.OtherPhone.message;
import static com.torrevex.cashewnut.OtherPhone.publishAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import java.io.File;
import java.util.Collections;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** One-to-one text: the chat screen sends encrypted text to the other account and shows its reply, with a notification. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void textReachesTheOtherAccountAndItsReplyShowsInTheChat() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		// now is read once and used as the creation time of both incoming messages.
		long now = System.currentTimeMillis();
		Screens.paid(alice);
		Activity tabs = Screens.signIn(alice);

		// The thread id is built from the sender and recipient list and reused in bob's reply
		// header, so the reply lands in this chat.
		String thread = ThreadIdGenerator.getThreadId("alice1", new Vector<>(Collections.singletonList("bobby1")));
		// An empty groupId opens the screen as a one-to-one chat.
		Intent open = new Intent(tabs, ConversationViewActivity.class).putExtra("from", "alice1")
				.putExtra("to", "bobby1").putExtra("threadId", thread).putExtra("groupId", "");
		final Activity chat = Screens.start(open);
		// a text whose body can't be stored (a file holds the folder's place) is not sent
		File bodies = new File(Helper.getCashewnutFolderPath("body"));
		// delete succeeds only on an empty folder; a plain file then takes its path, so storing
		// the next send's body fails.
		assertTrue(bodies.delete() && bodies.createNewFile());
		((TextView) chat.findViewById(R.id.conversation_text)).setText("lost");
		chat.findViewById(R.id.conversation_send).performClick();
		// Removing the file lets the next send store its body; the wait below for exactly one
		// server message shows "lost" never went out.
		assertTrue(bodies.delete());
		((TextView) chat.findViewById(R.id.conversation_text)).setText("hello bob");
		chat.findViewById(R.id.conversation_send).performClick();
		Screens.waitFor("message on the server", () -> store.messages.size() == 1);
		Store.Msg sent = store.messages.values().iterator().next();
		assertEquals("[bobby1]", sent.to.toString());
		// Decrypting with the key built from the sent header for alice1 to bobby1 shows the app
		// encrypted the body with the one-to-one key.
		assertEquals("hello bob", new CashewnutMessageCrypter().decryptFromBase64(sent.body, key(sent.header, "alice1", "bobby1")));

		// Bob's phone publishes to the request queue under his auth key; the header has an empty
		// group and this chat's thread id.
		publishAs(bob, "bobby1", message(header("bob-phone-1", "bobby1", "alice1", "", thread, "", 0, 2, now), "hi alice"));

		final ListView list = (ListView) chat.findViewById(R.id.conversation_list);
		// Each adapter row is built and scanned for the reply text, since its position in the list
		// is not fixed.
		Screens.waitFor("reply in the chat", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				TextView body = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message_body);
				if ("hi alice".equals(body.getText().toString())) {
					return true;
				}
			}
			return false;
		});
		// notified with no task in front: bob by his name; carol, not among the contacts, by her id
		final ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
		// Exactly one notification, for bob's reply, must appear.
		Screens.waitFor("notification", () -> notifications.getAllNotifications().size() == 1);
		assertEquals("bob", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		// carol is created only on the server and never added to alice's contacts.
		Store.User carol = Screens.user(store, "carol@mail.example", "carol1");
		String carolThread = ThreadIdGenerator.getThreadId("carol1", new Vector<>(Collections.singletonList("alice1")));
		publishAs(carol, "carol1", message(header("carol-phone-1", "carol1", "alice1", "", carolThread, "", 0, 2, now), "hi"));
		// The wait reads the first listed notification until its title shows carol's id.
		Screens.waitFor("carol's notification", () -> "carol1".equals(notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
	}
}
