/*
 * Checks that settings show what the back-end and the local store hold. A device is added to the
 * signed-in user on the back-end, and the settings screen must fetch the count and list it. A
 * priority and acknowledgement chosen there are stored on leaving through the home button. The
 * next chat message must carry them in its header and show the priority label in its info line.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.DeviceList;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.database.SettingsStore;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import java.util.Collections;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Settings: the account's other device from the back-end, and message defaults stored, used by the next message and shown in the chat. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void devicesComeFromTheBackEndAndSavedDefaultsGoWithTheNextMessage() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Screens.user(store, "bob@mail.example", "bobby1");
		Screens.paid(alice);
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		// The device is added after sign-in, so only the settings screen's own fetch can show it.
		Store.Device old = new Store.Device();
		old.id = "77";
		old.deviceId = "old-phone";
		old.name = "Old phone";
		old.os = "Android 8";
		// The back-end serves requests on other threads, so the list is changed under the store's
		// lock.
		synchronized (store) {
			alice.devices.add(old);
		}

		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		Activity settings = Screens.next(tabs);
		final TextView count = (TextView) settings.findViewById(R.id.no_of_devices);
		// The count arrives asynchronously after the settings screen opens.
		Screens.waitFor("device count", () -> "1".equals(count.getText().toString()));
		settings.findViewById(R.id.button_devices).performClick();
		Activity devices = Screens.next(settings);
		assertEquals(DeviceList.class, devices.getClass());
		ListView list = (ListView) devices.findViewById(R.id.device_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Old phone", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.device_name)).getText().toString());

		((SeekBar) settings.findViewById(R.id.priority_spinner)).setProgress(15);
		settings.findViewById(R.id.ack_Checkbox).performClick();
		// Leaving through home saves the settings; the reads right after this show that the save
		// is synchronous.
		settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(3, new SettingsStore().getSettingsData().getPriority());
		assertEquals(1, new SettingsStore().getSettingsData().getAcknowledge());

		String thread = ThreadIdGenerator.getThreadId("alice1", new Vector<>(Collections.singletonList("bobby1")));
		Activity chat = Screens.start(new Intent(tabs, ConversationViewActivity.class).putExtra("from", "alice1")
				.putExtra("to", "bobby1").putExtra("threadId", thread).putExtra("groupId", ""));
		((TextView) chat.findViewById(R.id.conversation_text)).setText("hello bob");
		chat.findViewById(R.id.conversation_send).performClick();
		Screens.waitFor("message on the server", () -> store.messages.size() == 1);
		Store.Msg sent = store.messages.values().iterator().next();
		// Header values travel as strings, so they are compared as "3" and "1".
		assertEquals("3", sent.header.get("priority").getAsString());
		assertEquals("1", sent.header.get("ack").getAsString());
		ListView messages = (ListView) chat.findViewById(R.id.conversation_list);
		String info = ((TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.message_info)).getText().toString();
		// The info text is passed as the failure message, so a mismatch shows what was displayed.
		assertTrue(info, info.contains(" · Low · "));
	}
}
