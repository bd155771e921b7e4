/*
 * Exercises the idle lock against the in-memory back-end: after signing in, the settings screen is
 * opened, the fingerprint switch is shown to be refused on a host with no sensor, and a hibernate
 * time is picked. The test then advances Robolectric's main-looper clock and moves the app's
 * static last-touch time back so the idle check fires and starts the launcher as a lock screen.
 * Static flags on CashewnutActivity are the shared state read between steps. A wrong password
 * keeps the lock; the right one with remember me unlocks in place, and a fresh launch then skips
 * the login.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Spinner;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.fragments.LoginFragment;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Idle lock: after the hibernate time the app asks for the password; remember me skips the login on the next start. */
@RunWith(RobolectricTestRunner.class)
public class IdleLockTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void idleAppLocksUntilTheRightPasswordAndRememberMeSkipsTheNextLogin() throws Exception {
		Store.User alice = Screens.user(backend.backend.store, "alice@mail.example", "alice1");
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		Activity settings = Screens.next(tabs);

		// no fingerprint sensor here: turning fingerprint login on is refused
		SwitchCompat finger = (SwitchCompat) settings.findViewById(R.id.fingerPrint_Checkbox);
		// Clicking the switch on a host without a sensor shows a dialog with the
		// fingerPrint_no_option text; confirming it leaves the switch off.
		finger.performClick();
		AlertDialog noSensor = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.fingerPrint_no_option), shadowOf(noSensor).getMessage().toString());
		noSensor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the dialog button posts before the switch state is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(finger.isChecked());

		((Spinner) settings.findViewById(R.id.hibernate_spinner)).setSelection(1);
		settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// The empty loop drains every activity start queued so far, so the later peek and next see
		// only what the idle check starts.
		while (shadowOf(tabs).getNextStartedActivity() != null) {
		}
		// the idle check runs on Robolectric's clock; the last touch it compares with is wall time, set back here
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Ten seconds of clock alone start nothing, because the wall-time last touch is still
		// recent.
		assertNull(shadowOf(tabs).peekNextStartedActivity());
		// Moving the stored last touch back by 61000 ms (61 s) makes the next idle pass find the
		// app idle past the selected hibernate time.
		CashewnutActivity.idleTime -= 61000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(CashewnutActivity.isHibernate);
		final FragmentActivity lock = (FragmentActivity) Screens.next(tabs);
		assertEquals(LauncherActivity.class, lock.getClass());
		// The lock screen is a LauncherActivity carrying an EXTRA_INTENT extra.
		assertTrue(lock.getIntent().hasExtra(Intent.EXTRA_INTENT));

		LoginFragment login = Screens.waitScreen(lock, LoginFragment.class);
		// The fingerprint button is hidden, matching the switch left off above.
		assertEquals(View.GONE, login.getView().findViewById(R.id.fingerPrint).getVisibility());
		Screens.type(login, R.id.et_password, "wrong12");
		Screens.click(login, R.id.btn_login);
		Screens.waitFor("refusal", () -> lock.getString(R.string.login_incorrect_password).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(CashewnutActivity.isHibernate);
		// A wrong password shows the incorrect-password toast, keeps the app hibernating and
		// leaves the lock screen open.
		assertFalse(lock.isFinishing());

		Screens.click(login, R.id.remember_password);
		Screens.type(login, R.id.et_password, "secret1");
		Screens.click(login, R.id.btn_login);
		// With remember me ticked and the right password, unlocking happens at once: the flag
		// clears and the lock screen finishes without starting another screen.
		assertFalse(CashewnutActivity.isHibernate);
		assertTrue(lock.isFinishing());
		assertNull(shadowOf(lock).peekNextStartedActivity());

		// A fresh launch finishes itself straight away and opens the tabs, skipping the login
		// because remember me was set.
		Activity restart = Screens.launch();
		assertTrue(restart.isFinishing());
		assertTrue(Screens.next(restart) instanceof MainTabsActivity);
	}
}
