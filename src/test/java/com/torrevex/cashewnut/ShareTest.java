/*
 * Signs in once, then relaunches the app. The login screen asks for the password, and ticking
 * "remember" there leads to the main tabs. A send intent with text and a file is resolved through
 * the package manager to the activity that takes shares, and it leads to the contact picker.
 * Picking the only contact opens a chat that already holds the text and the attachment. Sending
 * puts one message and one file on the back-end, and the body is decrypted with a key rebuilt from
 * its header. A second text-only share goes through the picker's "New message" screen and must
 * land in the new chat's input.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.ContactsFragment;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.NewMessageActivity;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.enc.Key;
import com.torrevex.cashewnut.fragments.LoginFragment;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.RecipientModel;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Text and a file shared from another app to a remembered account go through the contact picker into a chat and out; shared text reaches a recipient picked through "New message" too. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void sharedTextAndFileAreSentToThePickedContact() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Screens.user(store, "bob@mail.example", "bobby1");
		Screens.paid(alice);
		Screens.signIn(alice);
		// the next start asks for the password; the user ticks "remember" there
		FragmentActivity again = (FragmentActivity) Screens.launch();
		LoginFragment login = Screens.waitScreen(again, LoginFragment.class);
		Screens.click(login, R.id.remember_password);
		Screens.type(login, R.id.et_password, alice.password);
		Screens.click(login, R.id.btn_login);
		assertTrue(Screens.next(again) instanceof MainTabsActivity);
		// Bob exists only in the local contacts, which makes him the picker's single row.
		DBContactsMapper.getInstance().insert("bobby1", "Bob", "15550000001", "bob@mail.example");

		File notes = new File(System.getProperty("java.io.tmpdir"), "notes.txt");
		Files.write(notes.toPath(), "shopping list".getBytes(StandardCharsets.UTF_8));
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes));
		// The package manager finds which activity claims text/plain shares. The component is then
		// set because Screens.start loads the activity class by the component's name.
		ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
		send.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
		Activity launcher = Screens.start(send);
		// The share target hands the intent on to the contact picker rather than opening a chat
		// itself.
		final FragmentActivity tabs = (FragmentActivity) Screens.next(launcher);
		assertTrue(tabs instanceof ContactTabsActivity);
		ContactsFragment contacts = null;
		// The tab fragments are searched for the contacts list; if none is found, contacts stays
		// null and the next line throws.
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) {
				contacts = (ContactsFragment) f;
			}
		}
		ListView list = (ListView) contacts.getView().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Activity chat = Screens.next(tabs);
		assertTrue(chat instanceof ConversationViewActivity);
		assertEquals("look at this", ((TextView) chat.findViewById(R.id.conversation_text)).getText().toString());
		assertTrue(((TextView) chat.findViewById(R.id.conversation_attachment)).getText().toString().contains("notes.txt"));
		chat.findViewById(R.id.conversation_send).performClick();
		// The file is stored on the back-end apart from the message, so both maps must fill before
		// the checks.
		Screens.waitFor("message and file on the server", () -> store.messages.size() == 1 && store.attachments.size() == 1);
		Store.Msg sent = store.messages.values().iterator().next();
		assertEquals("[bobby1]", sent.to.toString());
		Vector<RecipientModel> to = new Vector<>();
		RecipientModel bob = new RecipientModel();
		bob.setRecepientCashewnutId("bobby1");
		to.add(bob);
		// The message key is rebuilt from the header's version and subject, the sender id and the
		// one recipient. Decrypting the body with it must give back the shared text.
		Key key = CashewnutMessageCrypter.getMessageKey(sent.header.get("version").getAsString(), "alice1",
				sent.header.get("subject").getAsString(), to, "");
		assertEquals("look at this", new CashewnutMessageCrypter().decryptFromBase64(sent.body, key));
		// shared again, to a recipient picked through the picker's "New message"
		send.removeExtra(Intent.EXTRA_STREAM);
		Activity launcher2 = Screens.start(send.putExtra(Intent.EXTRA_TEXT, "and this"));
		FragmentActivity tabs2 = (FragmentActivity) Screens.next(launcher2);
		for (Fragment f : tabs2.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) {
				// Selects "New message" on the contacts fragment, so the recipient is picked on
				// another screen.
				f.onOptionsItemSelected(new RoboMenuItem(R.id.contacts_new));
			}
		}
		Activity newMessage = Screens.next(tabs2);
		assertTrue(newMessage instanceof NewMessageActivity);
		ListView recipients = (ListView) newMessage.findViewById(R.id.list);
		// The recipient list may hold more rows, so Bob's row is found by its cashew id.
		for (int i = 0; i < recipients.getAdapter().getCount(); i++) {
			if ("bobby1".equals(((ContactsModel) recipients.getAdapter().getItem(i)).getCashewnutId())) {
				recipients.performItemClick(null, i, 0);
			}
		}
		Activity chat2 = Screens.next(newMessage);
		// The shared text must reach the new chat's input field as well.
		assertEquals("and this", ((TextView) chat2.findViewById(R.id.conversation_text)).getText().toString());
	}
}
