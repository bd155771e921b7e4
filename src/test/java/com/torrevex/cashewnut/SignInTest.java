package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.fragments.AddAccountFragment;
import com.torrevex.cashewnut.fragments.LauncherFragment;
import com.torrevex.cashewnut.fragments.LoginFragment;
import com.torrevex.cashewnut.fragments.SigninFragment;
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
		Store store = backend.backend.store;
		Store.User bob = new Store.User();
		bob.email = "bob@mail.example";
		bob.username = "Bob";
		bob.password = "secret1";
		bob.mobile = "15551234567";
		bob.country = "US";
		bob.cashewIds.add("bobby1");
		store.users.put(bob.email, bob);
		store.cashewIds.put("bobby1", bob.email);

		final FragmentActivity a = (FragmentActivity) Screens.launch();
		Screens.click(Screens.waitScreen(a, LauncherFragment.class), R.id.launcher_sign_in);
		SigninFragment signin = Screens.waitScreen(a, SigninFragment.class);
		Screens.type(signin, R.id.et_username, bob.email);
		Screens.type(signin, R.id.et_password, "secret1");
		Screens.click(signin, R.id.btn_login);

		AddAccountFragment pick = Screens.waitScreen(a, AddAccountFragment.class);
		ListView other = (ListView) pick.getView().findViewById(R.id.add_account_other);
		assertEquals("bobby1", other.getAdapter().getItem(0));
		other.performItemClick(null, 0, 0);
		Screens.waitFor("main tabs", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(Screens.next(a) instanceof MainTabsActivity);

		final FragmentActivity again = (FragmentActivity) Screens.launch();
		LoginFragment login = Screens.waitScreen(again, LoginFragment.class);
		Screens.type(login, R.id.et_password, "wrong12");
		Screens.click(login, R.id.btn_login);
		Screens.waitFor("refusal", () -> again.getString(R.string.login_incorrect_password).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(again).peekNextStartedActivity());

		Screens.type(login, R.id.et_password, "secret1");
		Screens.click(login, R.id.btn_login);
		assertTrue(Screens.next(again) instanceof MainTabsActivity);
	}
}
