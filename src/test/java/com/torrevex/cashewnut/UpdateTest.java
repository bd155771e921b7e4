/*
 * Signs alice in, opens settings through the navigation item, and fires the check-for-updates menu
 * item twice. Each check runs against the version the fake store publishes for the app's package.
 * The first check must leave ShadowDialog's latest dialog as the same object. The second, at a
 * higher minor version, must show the update alert with its exact text.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Check for updates: the app's own version in the store shows no alert, a higher minor version does. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void higherPublishedVersionShowsTheUpdateAlert() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		// Per the class comment, 3.2.2 is the app's own version, so this check expects no alert.
		store.published.put("com.torrevex.cashew", "3.2.2");
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		Activity settings = Screens.next(tabs);
		// Captured so a new dialog can be told apart by identity, whether or not an earlier one
		// exists.
		final Dialog before = ShadowDialog.getLatestDialog();
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.checkforupdates));
		// Since the expected outcome is no dialog, there is no event to wait for; the test waits
		// instead until AsyncTask's pool has no active or queued task.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Screens.waitFor("version checks done", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		// Runs what those tasks posted back to the main thread, so a late alert would appear
		// before the assertSame.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(before, ShadowDialog.getLatestDialog());

		store.published.put("com.torrevex.cashew", "3.3.0");
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.checkforupdates));
		// Here a dialog is expected, so waiting for a different latest dialog is enough.
		Screens.waitFor("update alert", () -> ShadowDialog.getLatestDialog() != before);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Version 3.3.0 is available. Please update.", message.getText().toString());
	}
}
