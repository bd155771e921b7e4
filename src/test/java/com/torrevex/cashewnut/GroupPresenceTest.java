/*
 * Checks group presence in both directions. A group made by another account includes this one.
 * Choosing busy for it from the groups tab must reach the server, and a presence sent by the other
 * member must be stored locally and shown in the group profile. Each member's row must show that
 * member's own status. The long-press item builder from the admin test picks the action on the
 * group row.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.GroupAdminTest.rowItem;
import static com.torrevex.cashewnut.OtherPhone.publishAs;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.list.GroupProfileActivity;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.fragments.GroupFragment;
import com.torrevex.cashewnut.model.ContactsModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Presence: set for a group from the groups tab, and another member's presence shown in the group profile. */
@RunWith(RobolectricTestRunner.class)
public class GroupPresenceTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void presenceIsSentFromTheGroupsTabAndAnotherMembersPresenceShows() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		Screens.paid(alice);
		FragmentActivity tabs = (FragmentActivity) Screens.signIn(alice);
		DBContactsMapper.getInstance().insert("bobby1", "Bob", "15550000001", "bob@mail.example");
		publishAs(bob, "bobby1", "{\"cmd\":3,\"data\":{\"operation\":0,\"group_id\":\"\",\"local_group_id\":1,"
				+ "\"group_name\":\"Team\",\"members\":[\"alice1\"],\"admins\":[],\"feature\":[]}}");
		Screens.waitFor("group on the server", () -> store.groups.size() == 1);
		// The server assigns the group id, and it is the only key.
		final String gid = store.groups.keySet().iterator().next();

		((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
		// Keeps the last GroupFragment the manager holds; if there were none it would stay null
		// and the next line would throw.
		GroupFragment groups = null;
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (f instanceof GroupFragment) {
				groups = (GroupFragment) f;
			}
		}
		final ListView list = (ListView) groups.getView().findViewById(R.id.list);
		Screens.waitFor("group in the groups tab", () -> list.getAdapter().getCount() == 1);
		// Row 0 is the only group, and the action is chosen by its menu title.
		groups.onContextItemSelected(rowItem(0, tabs.getString(R.string.group_busy)));
		// After busy is chosen, the server stores alice's presence as "2".
		Screens.waitFor("alice busy on the server", () -> "2".equals(store.groups.get(gid).members.get("alice1")));
		publishAs(bob, "bobby1", "{\"cmd\":3,\"data\":{\"operation\":11,\"group_id\":\"" + gid
				+ "\",\"members\":[\"bobby1\"],\"member_status\":\"unavailable\"}}");
		// The local member list is searched as text for the quoted value "3" that bob's
		// unavailable status arrives as.
		Screens.waitFor("bob unavailable on this phone", () -> DBGroupsMapper.getInstance().getGroup(gid, true).getMembers().toString().contains("\"3\""));

		GroupProfileActivity profile = (GroupProfileActivity) Screens.start(
				new Intent(tabs, GroupProfileActivity.class).putExtra("GROUP_ID", gid));
		ListView members = (ListView) profile.findViewById(R.id.list);
		Screens.waitFor("members listed", () -> members.getAdapter().getCount() == 2);
		// Row order is not assumed: each row's expected status is chosen by its id, which also
		// serves as the assertion message.
		for (int i = 0; i < 2; i++) {
			ContactsModel m = (ContactsModel) members.getAdapter().getItem(i);
			assertEquals(m.getCashewnutId(), "bobby1".equals(m.getCashewnutId()) ? "Unavailable" : "busy", m.getMemberStatus());
		}
		// The exit button is expected to be hidden in this profile.
		assertEquals(View.GONE, profile.findViewById(R.id.exit).getVisibility());
	}

}
