package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.EditUserNameActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.ReportActivity;
import com.torrevex.cashewnut.database.ProfileStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Own profile: the unpaid subscription as the back-end answers it, and a new name from the profile screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void settingsShowTheUnpaidSubscriptionAndTheProfileTakesANewName() throws Exception {
		final Store.User alice = Screens.user(backend.backend.store, "alice@mail.example", "alice1");
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		Screens.waitFor("subscription stored", () -> "Inactive".equals(ProfileStore.getInstance().getTorrevexData().getSubscriptionStatus()));

		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		Activity settings = Screens.next(tabs);
		assertEquals("Inactive", ((TextView) settings.findViewById(R.id.subscript_status)).getText().toString());
		assertEquals(android.view.View.GONE, settings.findViewById(R.id.subscription_end_date_Layout).getVisibility());

		settings.findViewById(R.id.reports_layout).performClick();
		Activity report = Screens.next(settings);
		assertEquals(ReportActivity.class, report.getClass());
		report.findViewById(R.id.edit_userName).performClick();
		Intent asked = shadowOf(report).peekNextStartedActivityForResult().intent;
		final Activity edit = Screens.next(report);
		assertEquals(EditUserNameActivity.class, edit.getClass());
		((TextView) edit.findViewById(R.id.reg_mobile)).setText("Alice Smith");
		edit.findViewById(R.id.btn_ok).performClick();
		Screens.waitFor("name sent", () -> edit.isFinishing());

		assertEquals("Alice Smith", alice.username);
		assertEquals("Alice Smith", ProfileStore.getInstance().getTorrevexData().getUsername());
		shadowOf(report).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("Alice Smith", ((TextView) report.findViewById(R.id.primary_name)).getText().toString());
	}
}
