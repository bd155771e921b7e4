/*
 * Checks the outgoing side of contacts. The signed-in account finds another account by e-mail in
 * the contact search and sends it a request. The test then accepts that request from the other
 * account's phone, after which the contact must be stored locally and listed in the contacts tab.
 * Adding by id is then tried with a known id, an unknown one and one already listed. listedName,
 * showsBob and contactsTab are package-visible and reused by the request test; all of them read
 * the contacts tab's adapter.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.OtherPhone.publishAs;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.fragments.ContactsFragment;
import com.torrevex.cashewnut.model.ContactsModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Contacts: a request found by e-mail in the contact search, accepted by the other account, lists it in the contacts tab; add by cashew id. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void acceptedRequestShowsTheContactInTheContactsTab() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		bob.username = "Bob Stone";
		final MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);

		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.searchcontact));
		// Screens.next takes the activity that the navigation item started.
		Activity search = Screens.next(tabs);
		((TextView) search.findViewById(R.id.emailorphone)).setText("bob@mail.example");
		search.findViewById(R.id.searchContact).performClick();
		final ListView found = (ListView) search.findViewById(R.id.listview);
		// Search results arrive asynchronously, so the test polls until the single match is shown.
		Screens.waitFor("search result", () -> found.getAdapter().getCount() == 1);
		View row = found.getAdapter().getView(0, null, found);
		assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.name)).getText().toString());
		row.findViewById(R.id.inviteButton).performClick();
		// The invite must reach the server before its id can be read below.
		Screens.waitFor("request on the server", () -> store.requests.size() == 1);
		Store.Request r = store.requests.values().iterator().next();
		// Joining from and to with a space checks both fields in one assertion.
		assertEquals("alice1 bobby1", r.from + " " + r.to);

		// Bob answers the request's own id with status 1; showsBob then requires bob to be stored
		// and listed, so this answer must count as acceptance.
		publishAs(bob, "bobby1", "{\"cmd\":4,\"data\":{\"id\":\"" + r.id + "\",\"status\":1}}");
		final ContactsFragment contacts = contactsTab(tabs);
		showsBob(contacts);

		// add by cashew id: an existing id is added, an unknown one and one already listed are refused
		Screens.user(store, "carol@mail.example", "carol1").username = "Carol";
		addById(contacts, "carol1");
		// Polls until carol is both stored in the local contacts table and listed in the tab.
		Screens.waitFor("Carol in the contacts tab", () -> "Carol".equals(DBContactsMapper.getInstance().getContact("carol1").getFirstName())
				&& "Carol".equals(listedName(contacts, "carol1")));
		addById(contacts, "nobody1");
		Screens.waitFor("unknown id refused", () -> "This contact does not exist.".equals(ShadowToast.getTextOfLatestToast()));
		addById(contacts, "bobby1");
		// There is no wait here and the previous toast had other text, so the duplicate refusal
		// must be shown during the click itself.
		assertEquals("This contact is already in your list.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the add-by-id dialog from the floating button, types the id and confirms; the click
	 * must show the dialog, since the latest dialog is taken at once.
	 */
	private static void addById(ContactsFragment contacts, String id) {
		Screens.click(contacts, R.id.fab_add_by_id);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.add_contact)).setText(id);
		dialog.findViewById(R.id.dialogButtonOK).performClick();
	}

	/** The first name the contacts tab lists for a cashew id, or null. */
	static String listedName(ContactsFragment contacts, String cashewId) {
		StickyListHeadersAdapter list = ((StickyListHeadersListView) contacts.getView().findViewById(R.id.list)).getAdapter();
		// Returns the first row carrying that id; every adapter item must be a ContactsModel for
		// the cast to hold.
		for (int i = 0; i < list.getCount(); i++) {
			if (cashewId.equals(((ContactsModel) list.getItem(i)).getCashewnutId())) {
				return ((ContactsModel) list.getItem(i)).getFirstName();
			}
		}
		// Returns null while the contact is not listed, which keeps the callers' waits polling.
		return null;
	}

	static void showsBob(final ContactsFragment contacts) throws Exception {
		// Waits for bob's profile in the local contacts table before looking at the list.
		Screens.waitFor("Bob's profile stored", () -> "Bob Stone".equals(DBContactsMapper.getInstance().getContact("bobby1").getFirstName()));
		ViewPager pager = (ViewPager) contacts.getActivity().findViewById(R.id.viewpager);
		// Moving to the first tab and back to the third shows the contacts tab again, after which
		// its list is expected to carry the stored name.
		pager.setCurrentItem(0);
		pager.setCurrentItem(2);
		Screens.waitFor("Bob in the contacts tab", () -> "Bob Stone".equals(listedName(contacts, "bobby1")));
	}

	static ContactsFragment contactsTab(FragmentActivity a) {
		// Returns the first ContactsFragment the activity's fragment manager holds, and fails the
		// test with an AssertionError when there is none.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) {
				return (ContactsFragment) f;
			}
		}
		throw new AssertionError("no contacts tab");
	}
}
