/*
 * Walks the sign-up screens in the order the app shows them. Each screen is reached with
 * Screens.waitScreen after the previous screen's done menu item or click. Between the steps, the
 * test reads the fake back-end's user map directly to check what registration wrote there. One
 * refused e-mail is tried before the accepted one, and one refused cashew id before the accepted
 * one.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.fragments.CountrySearchFragment;
import com.torrevex.cashewnut.fragments.LauncherFragment;
import com.torrevex.cashewnut.fragments.SignUpCashewIdFragment;
import com.torrevex.cashewnut.fragments.SignUpFragment;
import com.torrevex.cashewnut.fragments.SignUpPhoneNumberFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign up from the first-run screen: name, e-mail/phone/password with the country picker, cashew id, main tabs. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void signUpRegistersTheAccountAndOpensTheMainTabs() throws Exception {
		FragmentActivity a = (FragmentActivity) Screens.launch();
		Screens.click(Screens.waitScreen(a, LauncherFragment.class), R.id.launcher_sign_up);

		SignUpFragment name = Screens.waitScreen(a, SignUpFragment.class);
		Screens.type(name, R.id.et_username_register, "Alice");
		Screens.menu(name, R.id.done);

		SignUpPhoneNumberFragment phone = Screens.waitScreen(a, SignUpPhoneNumberFragment.class);
		Screens.click(phone, R.id.country_code);
		CountrySearchFragment countries = Screens.waitScreen(a, CountrySearchFragment.class);
		Screens.type(countries, R.id.search, "germany");
		// The filtered country list is read from the fragment's own view, so the search typed
		// above has already narrowed it.
		ListView list = (ListView) countries.getView().findViewById(R.id.listview);
		// Clicks the first row by building its view from the adapter; this picks the country and
		// returns to the phone screen awaited next.
		list.getAdapter().getView(0, null, list).performClick();
		phone = Screens.waitScreen(a, SignUpPhoneNumberFragment.class);
		// an e-mail that has an account already: refused, and no profile of it stays on this phone
		Screens.user(backend.backend.store, "bob@mail.example", "bobby1");
		Screens.type(phone, R.id.et_email_register, "bob@mail.example");
		Screens.type(phone, R.id.et_password_register, "secret1");
		Screens.type(phone, R.id.reg_mobile, "1701234567");
		Screens.menu(phone, R.id.done);
		// The refusal is read from the latest dialog's message view and compared with the
		// email_registered string resource.
		Screens.waitFor("refusal", () -> a.getString(R.string.email_registered)
				.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
		assertNull(ProfileStore.getInstance().getTorrevexData().getTorrevexId());
		// All three fields are typed again, so the second attempt does not depend on the screen
		// keeping the earlier values.
		Screens.type(phone, R.id.et_email_register, "alice@mail.example");
		Screens.type(phone, R.id.et_password_register, "secret1");
		Screens.type(phone, R.id.reg_mobile, "1701234567");
		Screens.menu(phone, R.id.done);

		SignUpCashewIdFragment id = Screens.waitScreen(a, SignUpCashewIdFragment.class);
		// The back-end keys users by e-mail, so this is the account just made.
		Store.User user = backend.backend.store.users.get("alice@mail.example");
		assertEquals("Alice", user.username);
		// The picked country prefixes the typed number: Germany's 49 plus 1701234567 gives
		// 491701234567.
		assertEquals("491701234567", user.mobile);
		Screens.type(id, R.id.et_messengerid_register, "leil"); // 4 characters: refused, and the rule says so
		Screens.menu(id, R.id.done);
		// The rule is shown as the TextInputLayout's error, and only its opening words are pinned.
		assertTrue(((TextInputLayout) id.getView().findViewById(R.id.cashewidtextinput)).getError().toString().startsWith("Use 5 to 25 "));
		Screens.type(id, R.id.et_messengerid_register, "alice1");
		Screens.menu(id, R.id.done);

		// The main tabs start asynchronously, so the test waits for a recorded start before taking
		// it.
		Screens.waitFor("main tabs", () -> org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() != null);
		Activity tabs = Screens.next(a);
		assertTrue(tabs instanceof MainTabsActivity);
		// The accepted id is recorded on the back-end user, in its cashewIds collection.
		assertTrue(user.cashewIds.contains("alice1"));
	}
}
