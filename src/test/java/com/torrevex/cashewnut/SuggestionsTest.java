/*
 * Seeds Robolectric's contacts provider with one address-book contact, then creates alice and bob
 * in the fake back-end and signs alice in. From there it follows the suggestion flow that starts
 * on the contacts tab. OtherPhone.publishAs plays bob's device answering the request. The later
 * steps share the same ContactsFragment: showing bob, starring him, and refreshing to pull his new
 * name from the back-end.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.SuggestionsActivity;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.fragments.ContactsFragment;
import com.torrevex.cashewnut.model.ContactsModel;
import java.lang.reflect.Field;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** An address-book friend the back-end matches by phone is suggested; "add friend" sends him a request; once accepted, he is starred a favourite and a refresh of the contacts tab takes his new name from the back-end. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void suggestedAddressBookFriendGetsARequest() throws Exception {
		// InviteTest.AddressBook is registered under ContactsContract.AUTHORITY, so the app's
		// contact queries reach it.
		Robolectric.setupContentProvider(InviteTest.AddressBook.class, ContactsContract.AUTHORITY);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues c = new ContentValues();
		c.put(ContactsContract.Contacts.DISPLAY_NAME, "Bob");
		c.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
		// The contact row goes in first; the id parsed from its returned URI becomes the phone
		// row's CONTACT_ID.
		c.put(Phone.CONTACT_ID, ContentUris.parseId(cr.insert(ContactsContract.Contacts.CONTENT_URI, c)));
		c.put(Phone.NUMBER, "555-765-4321");
		// The same ContentValues is reused for the phone row, minus HAS_PHONE_NUMBER, leaving the
		// display name, contact id and number.
		c.remove(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		cr.insert(Phone.CONTENT_URI, c);

		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		bob.username = "Bob Stone";
		// The address book holds 555-765-4321 with no leading 1, while bob's mobile is
		// 15557654321; the suggestion below still expects bob, so the match must bridge the two
		// forms.
		bob.mobile = "15557654321";
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(2);
		ContactsFragment contacts = ContactsTest.contactsTab(tabs);
		Screens.click(contacts, R.id.fab_add_by_suggestion);
		// Confirms the dialog, then idles the main looper so the activity start is recorded before
		// Screens.next reads it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity suggestions = Screens.next(tabs);
		assertTrue(suggestions instanceof SuggestionsActivity);
		final ListView list = (ListView) suggestions.findViewById(R.id.list);
		// Exactly one suggestion, shown under the address-book name Bob rather than the back-end's
		// Bob Stone.
		Screens.waitFor("Bob suggested", () -> list.getAdapter().getCount() == 1
				&& "Bob".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.contact_names)).getText().toString()));
		list.getAdapter().getView(0, null, list).findViewById(R.id.inviteButton).performClick();
		Screens.waitFor("request on the server", () -> store.requests.size() == 1);
		Store.Request r = store.requests.values().iterator().next();
		// The request goes from alice's cashew id to bob's.
		assertEquals("alice1 bobby1", r.from + " " + r.to);

		// The message names the request by r.id, so it can only be built after the lookup above.
		OtherPhone.publishAs(bob, "bobby1", "{\"cmd\":4,\"data\":{\"id\":\"" + r.id + "\",\"status\":1}}");
		ContactsTest.showsBob(contacts);
		StickyListHeadersListView tab = (StickyListHeadersListView) contacts.getView().findViewById(R.id.list);
		// Rows are matched by cashew id because bob's position in the sticky-header list is not
		// fixed; the row view is built with the wrapped list as parent.
		for (int i = 0; i < tab.getAdapter().getCount(); i++) {
			if ("bobby1".equals(((ContactsModel) tab.getAdapter().getItem(i)).getCashewnutId())) {
				tab.getAdapter().getView(i, null, tab.getWrappedList()).findViewById(R.id.icon_fav).performClick();
			}
		}
		assertEquals("yes", DBContactsMapper.getInstance().getFavoriteStatus("bobby1"));
		bob.username = "Robert Stone";
		// SwipeRefreshLayout offers no public way to fire its listener, so reflection reads the
		// private mListener field and calls onRefresh directly; this depends on that field name in
		// the support library.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(contacts.getView().findViewById(R.id.activity_main_swipe_refresh_layout))).onRefresh();
		// The new back-end username arrives in the local contact's first name.
		Screens.waitFor("name synced", () -> "Robert Stone".equals(DBContactsMapper.getInstance().getContact("bobby1").getFirstName()));
	}
}
