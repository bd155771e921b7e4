/*
 * Checks the incoming side of contact requests from end to end. Two other accounts publish
 * requests to the signed-in account. The app must post a notification on a registered channel,
 * show a Requests row with a badge of 2 above the contacts header, and list both requests in the
 * requests screen. Allowing one request and ignoring the other must reach the server, put the
 * allowed sender in the contacts tab and set the Requests row to None. After that, tapping the row
 * opens nothing and a dialog appears instead. staticRow and openRequests find the fixed rows by
 * list item type and rescan the adapter on every call.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.ContactsTest.contactsTab;
import static com.torrevex.cashewnut.ContactsTest.showsBob;
import static com.torrevex.cashewnut.OtherPhone.publishAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.fragments.ContactsFragment;
import com.torrevex.cashewnut.model.ContactsModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Contacts, the other way: two accounts ask, this one is notified, allows one and ignores the other in the requests screen. (A class of its own: each class is a fresh install.) */
@RunWith(RobolectricTestRunner.class)
public class ContactRequestTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void requestsFromOtherAccountsAllowedAndIgnoredInTheRequestsScreen() throws Exception {
		// The backend rule's store holds the server state the app talks to, and the waits below
		// poll it directly.
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		Store.User carol = Screens.user(store, "carol@mail.example", "carol1");
		// Set after creation so that the name shown for bob differs from his id; showsBob looks
		// for this name.
		bob.username = "Bob Stone";
		final MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		final ContactsFragment contacts = contactsTab(tabs);

		// Each request is published from the sender's own phone, with that sender's id in the from
		// field that request builds.
		publishAs(bob, "bobby1", request("bobby1"));
		publishAs(carol, "carol1", request("carol1"));
		((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(2);
		final StickyListHeadersListView list = (StickyListHeadersListView) contacts.getView().findViewById(R.id.list);
		// Waits until the fragment counts both requests and the adapter holds rows, because
		// staticRow returns null on an empty list.
		Screens.waitFor("requests in the contacts tab", () -> contacts.getRequestCount() == 2 && list.getAdapter().getCount() > 0);
		NotificationManager notices = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		assertEquals("You have a new contact request", notice.extras.getString(Notification.EXTRA_TEXT));
		// A null channel id maps to null, so the assertion fails rather than looking up a null
		// channel.
		assertNotNull("a channel, without which Android 8 and later drop the notice",
				notice.getChannelId() == null ? null : notices.getNotificationChannel(notice.getChannelId()));
		// staticRow joins the label and its badge with a space, so "Requests 2" is the label
		// Requests with a badge of 2.
		assertEquals("Requests 2", staticRow(list, 2));
		assertEquals("Cashew contacts", staticRow(list, 3));
		FragmentActivity requests = (FragmentActivity) openRequests(tabs, list);
		final ListView pending = (ListView) requests.findViewById(R.id.friendrequestedlist);
		Screens.waitFor("requests listed", () -> pending.getAdapter().getCount() == 2);
		// Each getView call builds a new row for position 0, so both clicks act through the
		// adapter's listeners; showsBob then expects the allowed request to be bob's.
		pending.getAdapter().getView(0, null, pending).findViewById(R.id.allow).performClick();
		pending.getAdapter().getView(0, null, pending).findViewById(R.id.ignore).performClick();
		// Both requests start at status 0, so the sum reaches 3 only after both answers are
		// stored.
		Screens.waitFor("allowed and ignored on the server", () -> store.requests.values().stream().mapToInt(r -> r.status).sum() == 3);
		showsBob(contacts);

		// Once nothing is pending, the badge must read None rather than 0.
		Screens.waitFor("no request pending", () -> "Requests None".equals(staticRow(list, 2)));
		// With no pending request the tap starts no activity, so openRequests returns null and the
		// dialog is checked instead.
		assertNull(openRequests(tabs, list));
		assertEquals("There are no pending requests.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Builds the message a sender's phone publishes: addressed to alice1, with status 0, and with
	 * only the from field varying between calls.
	 */
	private static String request(String from) {
		return "{\"cmd\":\"2\",\"data\":{\"header\":{\"client_params\":{\"email\":\"alice@mail.example\"},"
				+ "\"id\":\"new\",\"from\":\"" + from + "\",\"to\":[\"alice1\"],\"type\":2,\"control_parameters\":{\"status\":0},\"comments\":\"\"}}}";
	}

	/** The text of the fixed row of the given type (2 Requests with its badge, 3 the contacts header). */
	private static String staticRow(StickyListHeadersListView list, int type) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ContactsModel) list.getAdapter().getItem(i)).getListItemType() == type) {
				View row = list.getAdapter().getView(i, null, list.getWrappedList());
				TextView badge = (TextView) row.findViewById(R.id.request_count);
				// Type 2 reads its label from a different view id than the other types; a row
				// without a badge view adds nothing, so the type 3 header yields its label alone.
				return ((TextView) row.findViewById(type == 2 ? R.id.static_contact_names : R.id.single_contact_names)).getText()
						+ (badge == null ? "" : " " + badge.getText());
			}
		}
		// Returns null while no row of that type exists, which keeps the callers' waits polling.
		return null;
	}

	/** Taps the Requests row; the requests screen it opens, or null. */
	private static Activity openRequests(MainTabsActivity tabs, StickyListHeadersListView list) throws Exception {
		// The loop has no break, so every row of type 2 gets clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ContactsModel) list.getAdapter().getItem(i)).getListItemType() == 2) {
				list.getWrappedList().performItemClick(null, i, 0);
			}
		}
		// peekNextStartedActivity leaves the intent queued, so Screens.next can still take it;
		// when no activity was started, the method returns null.
		return shadowOf(tabs).peekNextStartedActivity() == null ? null : Screens.next(tabs);
	}
}
