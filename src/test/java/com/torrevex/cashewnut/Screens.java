package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.fragments.AddAccountFragment;
import com.torrevex.cashewnut.fragments.LauncherFragment;
import com.torrevex.cashewnut.fragments.SigninFragment;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Drives the app's screens as a user does; network work runs on real threads, so steps wait. */
public class Screens {

	/** Starts the activity that the launcher intent of the manifest names. */
	public static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.torrevex.cashew");
		return start(intent);
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		bindServices();
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** An account made elsewhere: the back-end knows the user and its cashew id. */
	public static Store.User user(Store store, String email, String cashewId) {
		Store.User u = new Store.User();
		u.email = email;
		u.username = email.substring(0, email.indexOf('@'));
		u.password = "secret1";
		u.mobile = "15551234567";
		u.country = "US";
		u.cashewIds.add(cashewId);
		store.users.put(email, u);
		store.cashewIds.put(cashewId, email);
		return u;
	}

	/** Paid by the test alone (audio/video included): the back-end grants no subscription. */
	public static void paid(Store.User u) {
		long now = System.currentTimeMillis();
		u.sub = new Store.Subscription("S1", "P", "Active", now - 86400000L, now + 30 * 86400000L, "1");
	}

	/** Signs in from the first-run screen and picks the account's cashew id; returns the main tabs. */
	public static Activity signIn(Store.User u) throws Exception {
		final FragmentActivity a = (FragmentActivity) launch();
		click(waitScreen(a, LauncherFragment.class), R.id.launcher_sign_in);
		SigninFragment signin = waitScreen(a, SigninFragment.class);
		type(signin, R.id.et_username, u.email);
		type(signin, R.id.et_password, u.password);
		click(signin, R.id.btn_login);
		AddAccountFragment pick = waitScreen(a, AddAccountFragment.class);
		ListView other = (ListView) pick.getView().findViewById(R.id.add_account_other);
		assertEquals(u.cashewIds.iterator().next(), other.getAdapter().getItem(0));
		other.performItemClick(null, 0, 0);
		waitFor("main tabs", () -> shadowOf(a).peekNextStartedActivity() != null);
		Activity tabs = next(a);
		assertTrue(tabs instanceof MainTabsActivity);
		return tabs;
	}

	/** Hands the bound SinchService to binders, as the system does (Robolectric only does so when told). */
	static void bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SinchService.class),
				Robolectric.buildService(SinchService.class).create().get().onBind(null));
	}

	/** The next activity the given one started, started in turn. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			fail("no activity started from " + from.getClass().getSimpleName());
		}
		return start(intent);
	}

	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Boolean ok = false;
			try {
				ok = done.call();
			} catch (RuntimeException e) {
				// the screen is not there yet
			}
			if (Boolean.TRUE.equals(ok)) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
			Thread.sleep(50);
		}
	}

	/** Waits until the fragment in android.R.id.content is of the given class and returns it. */
	public static <T extends Fragment> T waitScreen(final FragmentActivity a, final Class<T> c) throws Exception {
		waitFor(c.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
				return c.isInstance(f) && f.getView() != null;
			}
		});
		return c.cast(a.getSupportFragmentManager().findFragmentById(android.R.id.content));
	}

	public static void type(Fragment f, int id, String text) {
		((TextView) f.getView().findViewById(id)).setText(text);
	}

	public static void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void menu(Fragment f, int id) {
		f.onOptionsItemSelected(new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws what the activity shows into a PNG. */
	public static void shot(Activity a, String path) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
