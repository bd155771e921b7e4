/*
 * Checks group administration from the side of an added member. Another account's phone creates a
 * group with this account and a third user, then makes this account an admin. Once that reaches
 * local storage, the group profile must offer to step down, add a contact through the picker,
 * remove a member from the row's long-press menu, give up the admin role and leave the group.
 * Server state and profile rows are polled after each step. rowItem builds the long-press menu
 * item and is also used by the presence test.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.OtherPhone.publishAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.GroupCreateActivity;
import com.torrevex.cashewnut.activities.list.GroupProfileActivity;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.model.ContactsModel;
import java.util.TreeSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * A group made by another account reaches this phone; once that owner makes this account admin, the
 * group profile adds a member, removes one, gives up the admin role and exits the group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void adminAddsAndRemovesMembersThenExits() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		Screens.user(store, "carol@mail.example", "carol1");
		Screens.user(store, "dave@mail.example", "dave1");
		Screens.paid(alice);
		Activity tabs = Screens.signIn(alice);
		// These contacts feed the picker, which later offers only the one not yet in the group.
		DBContactsMapper.getInstance().insert("bobby1", "Bob", "15550000001", "bob@mail.example");
		DBContactsMapper.getInstance().insert("carol1", "Carol", "15550000002", "carol@mail.example");
		DBContactsMapper.getInstance().insert("dave1", "Dave", "15550000003", "dave@mail.example");

		// bob's phone makes the group and then makes alice an admin
		publishAs(bob, "bobby1", "{\"cmd\":3,\"data\":{\"operation\":0,\"group_id\":\"\",\"local_group_id\":1,"
				+ "\"group_name\":\"Team\",\"members\":[\"alice1\",\"carol1\"],\"admins\":[],\"feature\":[]}}");
		// The server assigns the group id, so the test waits for the group and takes the only key.
		Screens.waitFor("group on the server", () -> store.groups.size() == 1);
		final String gid = store.groups.keySet().iterator().next();
		// The second message names alice1 among the admins of the group just created.
		publishAs(bob, "bobby1", "{\"cmd\":3,\"data\":{\"operation\":6,\"group_id\":\"" + gid + "\",\"admins\":[\"alice1\"]}}");
		// Polls the local group record until its admins include alice1.
		Screens.waitFor("alice admin on this phone", () -> DBGroupsMapper.getInstance().getGroup(gid, true).getAdmins().toString().contains("alice1"));

		final GroupProfileActivity profile = (GroupProfileActivity) Screens.start(
				new Intent(tabs, GroupProfileActivity.class).putExtra("GROUP_ID", gid));
		final ListView list = (ListView) profile.findViewById(R.id.list);
		final Button exit = (Button) profile.findViewById(R.id.exit);
		// Alice, carol and bob, the creator, make three rows; bob stays a member to the end.
		Screens.waitFor("members listed", () -> list.getAdapter().getCount() == 3);
		// For an admin, the exit button offers to step down rather than to leave.
		assertEquals("Change to member", exit.getText().toString());

		// add dave through the contact picker
		profile.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		// The intent is peeked, not taken, so Screens.next still starts the picker and the same
		// intent can be handed back with a result later.
		Intent add = shadowOf(profile).peekNextStartedActivity();
		Activity pick = Screens.next(profile);
		assertTrue(pick instanceof GroupCreateActivity);
		ListView contacts = (ListView) pick.findViewById(R.id.list);
		// Bob and carol are already members, so dave is the only contact offered.
		assertEquals(1, contacts.getAdapter().getCount());
		((CheckBox) contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.cbBox)).performClick();
		pick.onOptionsItemSelected(new RoboMenuItem(R.id.add_member));
		// The picker closes once the addition is sent, and the server must list dave.
		Screens.waitFor("dave added", () -> pick.isFinishing() && store.groups.get(gid).members.containsKey("dave1"));
		Screens.waitFor("dave on this phone", () -> DBGroupsMapper.getInstance().getGroup(gid, true).getMembers().toString().contains("dave1"));

		// remove carol from her row's menu
		shadowOf(profile).receiveResult(add, Activity.RESULT_OK, null);
		Screens.waitFor("four members", () -> list.getAdapter().getCount() == 4);
		// Carol's row is found by id, and the remove action is chosen by its menu title.
		profile.onContextItemSelected(rowItem(list, "carol1", profile.getString(R.string.remove_member)));
		Screens.waitFor("carol removed", () -> !store.groups.get(gid).members.containsKey("carol1") && list.getAdapter().getCount() == 3);

		// give up the admin role, then exit
		exit.performClick();
		Screens.waitFor("alice a plain member", () -> !store.groups.get(gid).admins.contains("alice1")
				&& "Exit group".equals(exit.getText().toString()));
		// The second click asks for confirmation, which the dialog's positive button accepts.
		exit.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Leaving must both remove alice on the server and show the not-a-member view.
		Screens.waitFor("alice out", () -> !store.groups.get(gid).members.containsKey("alice1")
				&& profile.findViewById(R.id.not_group_member).getVisibility() == View.VISIBLE);
		// A TreeSet sorts the remaining ids, so the comparison does not depend on map order.
		assertEquals("[bobby1, dave1]", new TreeSet<>(store.groups.get(gid).members.keySet()).toString());
	}

	/** The long-press menu item of the member row with the given id. */
	private static RoboMenuItem rowItem(ListView list, String cid, String title) {
		// Keeps the last matching row, or -1 when no row has the id.
		int pos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (cid.equals(((ContactsModel) list.getAdapter().getItem(i)).getCashewnutId())) {
				pos = i;
			}
		}
		return rowItem(pos, title);
	}

	static RoboMenuItem rowItem(int pos, String title) {
		// The context info carries the row position as both position and id, with no view.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, pos);
		// getMenuInfo is overridden because a plain item carries no context info, and the handler
		// reads the row from it.
		RoboMenuItem item = new RoboMenuItem(R.id.list) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		item.setTitle(title);
		return item;
	}
}
