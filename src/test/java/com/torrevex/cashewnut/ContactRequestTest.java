package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.ContactsTest.contactsTab;
import static com.torrevex.cashewnut.ContactsTest.showsBob;
import static com.torrevex.cashewnut.OtherPhone.publishAs;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.fragments.ContactsFragment;
import com.torrevex.cashewnut.model.ContactsModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Contacts, the other way: the other account asks, this one allows it in the requests screen. (A class of its own: each class is a fresh install.) */
@RunWith(RobolectricTestRunner.class)
public class ContactRequestTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void requestFromTheOtherAccountAcceptedInTheRequestsScreen() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		bob.username = "Bob Stone";
		final MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		final ContactsFragment contacts = contactsTab(tabs);

		publishAs(bob, "bobby1", "{\"cmd\":\"2\",\"data\":{\"header\":{\"client_params\":{\"email\":\"alice@mail.example\"},"
				+ "\"id\":\"new\",\"from\":\"bobby1\",\"to\":[\"alice1\"],\"type\":2,\"control_parameters\":{\"status\":0},\"comments\":\"\"}}}");
		((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(2);
		final StickyListHeadersListView list = (StickyListHeadersListView) contacts.getView().findViewById(R.id.list);
		Screens.waitFor("request in the contacts tab", () -> contacts.getRequestCount() == 1 && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ContactsModel) list.getAdapter().getItem(i)).getListItemType() == 2) {
				list.getWrappedList().performItemClick(null, i, 0);
				break;
			}
		}
		FragmentActivity requests = (FragmentActivity) Screens.next(tabs);
		final ListView pending = (ListView) requests.findViewById(R.id.friendrequestedlist);
		Screens.waitFor("request listed", () -> pending.getAdapter().getCount() == 1);
		pending.getAdapter().getView(0, null, pending).findViewById(R.id.allow).performClick();
		final Store.Request r = store.requests.values().iterator().next();
		Screens.waitFor("accepted on the server", () -> r.status == 1);
		showsBob(contacts);
	}
}
