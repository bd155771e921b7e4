/*
 * Drives the login screen against the fake back-end held by BackendRule, with the Screens helpers
 * launching activities, typing, clicking and waiting. After bob has been signed in once with
 * Screens.signIn, each later Screens.launch comes up on LoginFragment. The test checks three
 * outcomes in order: a wrong password is refused, the right one opens the main tabs, and a
 * password changed in the back-end's store is accepted on the next launch.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.fragments.LoginFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign in on a second install with an account made elsewhere; later starts ask for the password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void signInPicksTheExistingCashewIdAndLaterStartsCheckThePassword() throws Exception {
		// The third argument is bob's cashew id, not a password; the password typed later is
		// secret1.
		Store.User bob = Screens.user(backend.backend.store, "bob@mail.example", "bobby1");
		Screens.signIn(bob);

		final FragmentActivity again = (FragmentActivity) Screens.launch();
		LoginFragment login = Screens.waitScreen(again, LoginFragment.class);
		Screens.type(login, R.id.et_password, "wrong12");
		Screens.click(login, R.id.btn_login);
		Screens.waitFor("refusal", () -> again.getString(R.string.login_incorrect_password).equals(ShadowToast.getTextOfLatestToast()));
		// A null next-started activity shows the refusal toast came without any move away from the
		// login screen.
		assertEquals(null, shadowOf(again).peekNextStartedActivity());

		Screens.type(login, R.id.et_password, "secret1");
		Screens.click(login, R.id.btn_login);
		assertTrue(Screens.next(again) instanceof MainTabsActivity);

		// the password was changed on another device: the server takes the new one and the login goes on
		bob.password = "secret2";
		// A fresh launch, so this login runs against the password now held in the store rather
		// than anything this install saw.
		final FragmentActivity third = (FragmentActivity) Screens.launch();
		login = Screens.waitScreen(third, LoginFragment.class);
		Screens.type(login, R.id.et_password, "secret2");
		Screens.click(login, R.id.btn_login);
		// Waits until a started activity is recorded before Screens.next takes it.
		Screens.waitFor("main tabs", () -> shadowOf(third).peekNextStartedActivity() != null);
		assertTrue(Screens.next(third) instanceof MainTabsActivity);
	}
}
