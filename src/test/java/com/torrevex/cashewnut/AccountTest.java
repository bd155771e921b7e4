/*
 * Drives one signed-in account through the real screens against the back-end started by
 * BackendRule, with the Screens helpers opening each next activity and waiting on conditions. A
 * single test changes the password in a settings dialog, logs out and signs in again, looks at the
 * tutorial, about, info and diagnosis screens, and then runs a complete logout. The steps share
 * the activities they open, so they must run in this order: each screen is reached from the one
 * before it. confirm answers every confirmation dialog the flow raises.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.AboutUs;
import com.torrevex.cashewnut.activities.Diagnosis;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.TipsActivity;
import com.torrevex.cashewnut.activities.list.Info;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.fragments.AddAccountFragment;
import com.torrevex.cashewnut.fragments.LauncherFragment;
import com.torrevex.cashewnut.fragments.LoginFragment;
import com.torrevex.cashewnut.fragments.SigninFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account: a changed password is the one the back-end and the login screen take; complete logout leaves nothing behind. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Gives each test its own back-end; the test reads its store through backend.backend.store.
	 */
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void changedPasswordSignsInAndCompleteLogoutWipesTheAccount() throws Exception {
		// The account's cashew id is alice1; the old password typed below is secret1, so that is
		// the password this account starts with.
		final Store.User alice = Screens.user(backend.backend.store, "alice@mail.example", "alice1");
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);

		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		// next takes the activity that tabs started, so the menu selection must come first.
		final Activity settings = Screens.next(tabs);
		settings.findViewById(R.id.changepass_layout).performClick();
		// The dialog comes from the click on changepass_layout, so it is fetched only after that
		// click.
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.old_password)).setText("secret1");
		((TextView) d.findViewById(R.id.new_password)).setText("newpass9");
		((TextView) d.findViewById(R.id.repeat_password)).setText("newpass9");
		d.findViewById(R.id.dialogButtonOK).performClick();
		// The settings screen finishing is the signal that the change went through; only then is
		// the store's record checked.
		Screens.waitFor("password changed", () -> settings.isFinishing());
		// Compares against the back-end's own user record, not the phone's copy, so this proves
		// the server took the new password.
		assertEquals("newpass9", alice.password);

		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.logout));
		// Logout asks first; without confirm the launcher would never start.
		confirm();
		FragmentActivity launcher = (FragmentActivity) Screens.next(tabs);
		LoginFragment login = Screens.waitScreen(launcher, LoginFragment.class);
		Screens.type(login, R.id.et_password, "secret1");
		Screens.click(login, R.id.btn_login);
		// The old password must now fail: the latest toast has to be the incorrect-password text
		// before the new password is tried.
		Screens.waitFor("old password refused", () -> launcher.getString(R.string.login_incorrect_password).equals(ShadowToast.getTextOfLatestToast()));
		Screens.type(login, R.id.et_password, "newpass9");
		Screens.click(login, R.id.btn_login);
		final MainTabsActivity tabs2 = (MainTabsActivity) Screens.next(launcher);

		tabs2.onNavigationItemSelected(new RoboMenuItem(R.id.showtutorial));
		// A tutorial with no rows fails this check.
		assertTrue(((RecyclerView) Screens.next(tabs2).findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
		tabs2.onNavigationItemSelected(new RoboMenuItem(R.id.aboutus));
		assertEquals(AboutUs.class, Screens.next(tabs2).getClass());

		tabs2.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		final Activity settings2 = Screens.next(tabs2);
		settings2.findViewById(R.id.advanced_layout).performClick();
		final Activity info = Screens.next(settings2);
		assertEquals(Info.class, info.getClass());
		// The version text fills in later, so the test waits for it to start with chat-api instead
		// of reading it at once.
		Screens.waitFor("versions", () -> ((TextView) info.findViewById(R.id.version)).getText().toString().startsWith("chat-api"));
		assertEquals("Yes", ((TextView) info.findViewById(R.id.connect)).getText().toString());
		settings2.findViewById(R.id.diagonselayout).performClick();
		final Activity diag = Screens.next(settings2);
		assertEquals(Diagnosis.class, diag.getClass());
		// The first server check is awaited; the assertions below read the other fields once that
		// one has filled.
		Screens.waitFor("server checks", () -> "Yes".equals(((TextView) diag.findViewById(R.id.amqpConnection)).getText().toString()));
		assertEquals("Yes", ((TextView) diag.findViewById(R.id.sthithiServer)).getText().toString());
		assertEquals("Yes", ((TextView) diag.findViewById(R.id.cashewServer)).getText().toString());
		assertEquals("Connected", ((TextView) diag.findViewById(R.id.message_status)).getText().toString());

		settings2.findViewById(R.id.complete_logout_layout).performClick();
		confirm();
		Screens.waitFor("tabs closed", () -> tabs2.isFinishing());
		// After complete logout the tabs finish and the first screen is started from settings2,
		// not from the tabs.
		FragmentActivity first = (FragmentActivity) Screens.next(settings2);
		Screens.click(Screens.waitScreen(first, LauncherFragment.class), R.id.launcher_sign_in);
		// Clicking sign-in on the launcher must find the local profile with no id, which shows the
		// complete logout cleared it.
		assertEquals(null, ProfileStore.getInstance().getTorrevexData().getTorrevexId());
		SigninFragment signin = Screens.waitScreen(first, SigninFragment.class);
		Screens.type(signin, R.id.et_username, alice.email);
		Screens.type(signin, R.id.et_password, "newpass9");
		Screens.click(signin, R.id.btn_login);
		// The back-end still knows the account, but reaching AddAccountFragment instead of the
		// tabs shows the phone kept nothing of it.
		Screens.waitScreen(first, AddAccountFragment.class);
	}

	/** Presses OK in the confirmation the screen shows. */
	static void confirm() {
		// In a Robolectric AlertDialog, android.R.id.button1 is the positive button's view.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		// Runs the work the click posted to the main looper, so the next screen has started before
		// the caller goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
