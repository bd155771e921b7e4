/*
 * Drives the group flow end to end under Robolectric: a signed-in, paid account stores two local
 * contacts, opens the groups page of the tab pager and creates a group on its create screen. Each
 * step is checked both on screen and in the in-memory back-end store held by BackendRule, whose
 * groups and messages maps are the state the assertions read. Server replies arrive
 * asynchronously, so checks go through Screens.waitFor. Later steps reuse the group id, the chat
 * intent and the groups list view captured earlier, so the steps must run in this order.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.EditGroupNameActivity;
import com.torrevex.cashewnut.activities.GroupCreateActivity;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.fragments.GroupFragment;
import com.torrevex.cashewnut.model.GroupModel;
import java.util.TreeSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** A group made from two contacts shows in the groups tab, takes a message for both and is renamed. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void groupIsCreatedMessagedAndRenamed() throws Exception {
		// The back-end store is shared with the app's server calls; reading its groups and
		// messages maps below checks what the app actually sent.
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Screens.user(store, "bob@mail.example", "bobby1");
		Screens.user(store, "carol@mail.example", "carol1");
		// Only alice is marked paid and signed in; bob and carol exist just as server accounts, so
		// they can be real group members.
		Screens.paid(alice);
		final FragmentActivity tabs = (FragmentActivity) Screens.signIn(alice);
		// accepted contacts, stored as the app stores them
		DBContactsMapper.getInstance().insert("bobby1", "Bob", "15550000001", "bob@mail.example");
		DBContactsMapper.getInstance().insert("carol1", "Carol", "15550000002", "carol@mail.example");

		((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
		// The loop keeps the last GroupFragment the manager holds; it must already be attached
		// after switching to page 1, or the click below receives null.
		GroupFragment groups = null;
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (f instanceof GroupFragment) {
				groups = (GroupFragment) f;
			}
		}
		Screens.click(groups, R.id.fab);
		final Activity create = Screens.next(tabs);
		assertTrue(create instanceof GroupCreateActivity);
		((TextView) create.findViewById(R.id.groupname)).setText("Friends");
		ListView pick = (ListView) create.findViewById(R.id.list);
		// Exactly the two inserted contacts are offered; the loop ticks both by clicking the
		// checkbox of each freshly built row view.
		assertEquals(2, pick.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			((CheckBox) pick.getAdapter().getView(i, null, pick).findViewById(R.id.cbBox)).performClick();
		}
		create.onOptionsItemSelected(new RoboMenuItem(R.id.next));
		// Creating the group goes through the server, so the chat is not started at once; the wait
		// polls until an activity start is queued.
		Screens.waitFor("chat of the new group", () -> shadowOf(create).peekNextStartedActivity() != null);
		Intent open = shadowOf(create).getNextStartedActivity();
		final String gid = open.getStringExtra("groupId");
		assertTrue(gid, gid.matches("GRP_\\d+"));
		// TreeSet sorts the ids so the check does not depend on map order; the creator alice1 is a
		// member alongside both picked contacts.
		assertEquals("[alice1, bobby1, carol1]", new TreeSet<>(store.groups.get(gid).members.keySet()).toString());

		final ListView list = (ListView) groups.getView().findViewById(R.id.list);
		// Row 0 must hold the new group, with its server id and the name typed on the create
		// screen.
		Screens.waitFor("group in the groups tab", () -> gid.equals(((GroupModel) list.getAdapter().getItem(0)).getServerGroupId())
				&& "Friends".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString()));

		Activity chat = Screens.start(open);
		((TextView) chat.findViewById(R.id.conversation_text)).setText("hello all");
		chat.findViewById(R.id.conversation_send).performClick();
		Screens.waitFor("group message on the server", () -> store.messages.size() == 1);
		Store.Msg sent = store.messages.values().iterator().next();
		assertEquals(gid, sent.groupId);
		// The sender is left out of the recipients: only bobby1 and carol1 are addressed by the
		// group message.
		assertEquals("[bobby1, carol1]", new TreeSet<>(sent.to).toString());

		// The rename screen is opened directly with the extras it reads, not through a menu.
		final Activity rename = Screens.start(new Intent(tabs, EditGroupNameActivity.class).putExtra("CashewID", "alice1")
				.putExtra("GroupID", gid).putExtra("GroupName", "Friends"));
		((TextView) rename.findViewById(R.id.groupname)).setText("Old friends");
		rename.findViewById(R.id.btn_ok).performClick();
		// The wait requires both the screen closing and the server's record changing before the
		// tab is checked.
		Screens.waitFor("renamed group", () -> rename.isFinishing() && "Old friends".equals(store.groups.get(gid).name));
		// The tab is not reopened, so the same list view must now render the new name in row 0.
		Screens.waitFor("new name in the groups tab", () -> "Old friends".equals(
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString()));
	}
}
