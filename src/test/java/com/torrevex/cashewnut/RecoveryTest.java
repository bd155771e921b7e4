/*
 * Tests password recovery on a fresh install. A first launcher activity sends a request for an
 * unknown address and is destroyed while the request may still be running. A second activity
 * repeats that request, gets the refusal toast, and then sends the real address. The key comes as
 * a link in the one mail file written to the rule's outbox. Passed to the live activity through
 * newIntent, the link fills the key field. After a new password is set, the old one is refused and
 * the new one reaches the account picker.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.fragments.AddAccountFragment;
import com.torrevex.cashewnut.fragments.EnterKeyFragment;
import com.torrevex.cashewnut.fragments.EnterPasswordFragment;
import com.torrevex.cashewnut.fragments.EnterUsernameFragment;
import com.torrevex.cashewnut.fragments.LauncherFragment;
import com.torrevex.cashewnut.fragments.SigninFragment;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgot password on a fresh install: an unknown e-mail refused; e-mail, the key through the mail's link, a new password, sign in. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void theMailedLinkLetsTheUserSetANewPassword() throws Exception {
		// Screens.user gives the account the password "secret1", which must be refused once the
		// reset is done.
		Store.User carol = Screens.user(backend.backend.store, "carol@mail.example", "carol1");
		// The manifest's launch intent is reused to build both launcher activities directly.
		Intent main = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.torrevex.cashew");
		// Activities here are built with Robolectric rather than through Screens.start, so the
		// service binding it would do has to be set up by hand.
		Screens.bindServices();
		// left while its request runs: the answer finds the screen gone
		ActivityController<LauncherActivity> left = Robolectric.buildActivity(LauncherActivity.class, main).setup();
		Screens.click(Screens.waitScreen(left.get(), LauncherFragment.class), R.id.launcher_sign_in);
		Screens.click(Screens.waitScreen(left.get(), SigninFragment.class), R.id.forgot_password);
		EnterUsernameFragment gone = Screens.waitScreen(left.get(), EnterUsernameFragment.class);
		Screens.type(gone, R.id.passwordUsername, "nobody@mail.example");
		Screens.menu(gone, R.id.done);
		// Destroys the first activity while its request may still be running. The run continues
		// only if a late answer for the gone screen breaks nothing.
		left.pause().stop().destroy();
		ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class, main).setup();
		final FragmentActivity a = c.get();
		Screens.click(Screens.waitScreen(a, LauncherFragment.class), R.id.launcher_sign_in);
		Screens.click(Screens.waitScreen(a, SigninFragment.class), R.id.forgot_password);
		EnterUsernameFragment name = Screens.waitScreen(a, EnterUsernameFragment.class);
		Screens.type(name, R.id.passwordUsername, "nobody@mail.example");
		Screens.menu(name, R.id.done);
		// The refusal is only a toast that names the typed address; the username screen stays so
		// it can be retried.
		Screens.waitFor("unknown e-mail refused", () -> "Could not send the link to nobody@mail.example".equals(ShadowToast.getTextOfLatestToast()));
		Screens.type(name, R.id.passwordUsername, carol.email);
		Screens.menu(name, R.id.done);
		Screens.waitScreen(a, EnterKeyFragment.class);

		File[] mails = backend.outbox().listFiles();
		// Exactly one mail: neither the unknown address nor the destroyed screen may have caused
		// one.
		assertEquals(1, mails.length);
		// Takes the first https URL in the mail text; \S+ ends the match at the first whitespace.
		Matcher m = Pattern.compile("https://\\S+").matcher(new String(Files.readAllBytes(mails[0].toPath()), "UTF-8"));
		assertTrue(m.find());
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(m.group()));
		// The manifest must route a view of this link to LauncherActivity, or tapping it in the
		// mail would not open the app.
		ResolveInfo to = a.getPackageManager().resolveActivity(link, 0);
		assertEquals(LauncherActivity.class.getName(), to.activityInfo.name);
		// A link without its query arrives first and must leave the key screen usable for the real
		// link that follows.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api-status.example/reset"))); // a link without its query
		c.newIntent(link);
		// The field must hold exactly the recovery key that the back-end stored for the user.
		Screens.waitFor("key from the link", () -> carol.recoveryKey.equals(((EditText) a.findViewById(R.id.key_value)).getText().toString()));
		Screens.menu(Screens.waitScreen(a, EnterKeyFragment.class), R.id.done);

		EnterPasswordFragment pw = Screens.waitScreen(a, EnterPasswordFragment.class);
		Screens.type(pw, R.id.enter_new_password, "fresh42");
		Screens.type(pw, R.id.et_password_register, "fresh42");
		Screens.menu(pw, R.id.done);

		SigninFragment signin = Screens.waitScreen(a, SigninFragment.class);
		Screens.type(signin, R.id.et_username, carol.email);
		// The old password must now be refused with the sign-in failure dialog.
		Screens.type(signin, R.id.et_password, "secret1");
		Screens.click(signin, R.id.btn_login);
		Screens.waitFor("refusal", () -> a.getString(R.string.sign_in_login_fail)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		Screens.type(signin, R.id.et_password, "fresh42");
		Screens.click(signin, R.id.btn_login);
		AddAccountFragment pick = Screens.waitScreen(a, AddAccountFragment.class);
		// The account's cashew id heads the picker, which shows that signing in with the new
		// password worked.
		assertEquals("carol1", ((ListView) pick.getView().findViewById(R.id.add_account_other)).getAdapter().getItem(0));
	}
}
