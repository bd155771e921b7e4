/*
 * Checks device management across two phones of one account. The signed-in phone lists two devices
 * added on the server, deactivates the first and remote-wipes the second from the device list
 * screen. postAs then acts as another phone calling the account API: it activates itself and wipes
 * this phone. The next launch and sign-in here must clear the local account and contacts, remove
 * this device from the server and return to the launcher. Signing in again marks this phone for
 * activation; the following start asks for the password and makes it the active device, and with
 * the server stopped the question must stay open.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.DeviceList;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.fragments.LauncherFragment;
import com.torrevex.cashewnut.fragments.LoginFragment;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Devices: this phone deactivates and wipes other devices; another phone wipes this one, whose next start clears it; signed in again it asks to be activated. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void otherDevicesAreDeactivatedAndWipedAWipeFromAnotherPhoneClearsThisOneAndASecondDeviceIsActivated() throws Exception {
		final Store store = backend.backend.store;
		final Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.Device old = device("77", "old-phone", "Old phone");
		Store.Device tablet = device("78", "tablet", "Tablet");
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		// The devices join the account only after sign-in; the store's monitor is held while the
		// list it shares with the running backend changes.
		synchronized (store) {
			alice.devices.add(old);
			alice.devices.add(tablet);
		}
		// Waits until the subscription check has stored its result, which is Inactive for this
		// account.
		Screens.waitFor("subscription check", () -> "Inactive".equals(ProfileStore.getInstance().getTorrevexData().getSubscriptionStatus()));
		// A local contact that the later wipe must remove.
		DBContactsMapper.getInstance().insert("bobby1", "Bob", "15550000001", "bob@mail.example");

		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		Activity settings = Screens.next(tabs);
		final TextView count = (TextView) settings.findViewById(R.id.no_of_devices);
		// The count comes from the server, so the test polls until it reads 2.
		Screens.waitFor("device count", () -> "2".equals(count.getText().toString()));
		settings.findViewById(R.id.button_devices).performClick();
		final DeviceList devices = (DeviceList) Screens.next(settings);
		final ListView list = (ListView) devices.findViewById(R.id.device_list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the old phone, added first, as the assertion after deactivation confirms.
		check(list, 0);
		devices.onOptionsItemSelected(new RoboMenuItem(R.id.device_deactivate));
		Screens.waitFor("old phone deactivated", () -> list.getAdapter().getCount() == 1);
		assertFalse(alice.devices.contains(old));
		// After deactivation the tablet is the only row, again at position 0.
		check(list, 0);
		devices.onOptionsItemSelected(new RoboMenuItem(R.id.remote_wipe));
		Screens.waitFor("tablet wiped", () -> list.getAdapter().getCount() == 0);
		assertTrue(tablet.wiped);
		// The success text is read from the platform's message view in the latest dialog.
		assertEquals(devices.getString(R.string.remote_wipe_status_applied_successfully),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

		// the other phone takes over as the active device and wipes this one; the next start of this one meets the wipe
		final String me = AccountHandler.getInstance().getDeviceID();
		// A reply status of 0 is taken as success for both calls.
		assertEquals(0, postAs(alice, "device/activate", "device_id", "other-phone", "name", "Other phone", "os", "Android 9").getInt("status"));
		assertEquals(0, postAs(alice, "device/wipe", "device_id", me).getInt("status"));
		// A fresh launch stands for the next start of this phone, which must meet the pending wipe
		// during sign-in.
		FragmentActivity again = (FragmentActivity) Screens.launch();
		LoginFragment login = Screens.waitScreen(again, LoginFragment.class);
		Screens.type(login, R.id.et_password, alice.password);
		Screens.click(login, R.id.btn_login);
		final Activity main = Screens.next(again);
		assertTrue(main instanceof MainTabsActivity);
		// The wipe finishes the main screen; the launcher it queued is checked through the next
		// started intent.
		Screens.waitFor("wipe", () -> main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
		// After the wipe the stored account has an empty id, the local contacts are gone and the
		// server lists no device with this id.
		assertEquals("", DBAccountsMapper.getInstance().getAccount().getCashewnutId());
		assertTrue(DBContactsMapper.getInstance().getCashewIdList().isEmpty());
		assertNull(alice.device(me));
		// Starts the queued launcher intent and waits for its first screen.
		Screens.waitScreen((FragmentActivity) Screens.start(next), LauncherFragment.class);

		// the first tabs, still open, went to the launcher too
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		// signed in again, this phone is not the active one; its next start asks to activate it
		Screens.signIn(alice);
		final SharedPreferences activation = RuntimeEnvironment.getApplication().getSharedPreferences(CashewnutActivity.ActivatePreferences, 0);
		// Polls the preference until sign-in has set the activation flag that the next start
		// reads.
		Screens.waitFor("activation request", () -> activation.getBoolean("ISACTIVATE", false));
		FragmentActivity third = (FragmentActivity) Screens.launch();
		login = Screens.waitScreen(third, LoginFragment.class);
		Screens.type(login, R.id.et_password, alice.password);
		Screens.click(login, R.id.btn_login);
		Activity fourth = Screens.next(third);
		assertTrue(fourth instanceof MainTabsActivity);
		// The activation question is the latest dialog, shown as the main tabs open.
		Dialog ask = ShadowDialog.getLatestDialog();
		// The dialog names the currently active device, Other phone, followed by the fixed text.
		assertEquals("Other phone" + third.getString(R.string.activate_device_text),
				((TextView) ask.findViewById(R.id.activateDeviceText)).getText().toString());
		((TextView) ask.findViewById(R.id.et_password)).setText(alice.password);
		ask.findViewById(R.id.dialogButtonActivate).performClick();
		// Activating with the password makes this phone active on the server and the other phone
		// inactive.
		assertTrue(alice.device(me).active);
		assertFalse(alice.device("other-phone").active);

		// with the server gone the call fails: the question stays up and the app runs on
		backend.backend.stop();
		// Asks again directly with the same active-device name, now that the server is stopped.
		CashewnutActivity.activateDevice(fourth, "Other phone");
		ask = ShadowDialog.getLatestDialog();
		((TextView) ask.findViewById(R.id.et_password)).setText(alice.password);
		ask.findViewById(R.id.dialogButtonActivate).performClick();
		assertTrue(ask.isShowing());
	}

	/**
	 * Builds a server-side device record; alice.device looks devices up by deviceId, not by id, as
	 * the calls with "other-phone" show.
	 */
	private static Store.Device device(String id, String deviceId, String name) {
		Store.Device d = new Store.Device();
		d.id = id;
		d.deviceId = deviceId;
		d.name = name;
		d.os = "Android 8";
		return d;
	}

	/** Ticks the row's box as the user does. */
	private static void check(ListView list, int row) {
		// Builds a fresh row for the position and clicks its box rather than setting it, so the
		// row's listener runs as it would on a user's tap.
		View v = list.getAdapter().getView(row, null, list);
		v.findViewById(R.id.checkBox).performClick();
	}

	/** The other phone's call to the account API. */
	private static JSONObject postAs(Store.User u, String op, String... kv) throws Exception {
		// The password goes first, then each pair from kv with its value URL-encoded; for example
		// ("device_id", "x y") appends "&device_id=x+y". kv must hold an even number of entries,
		// because each step reads kv[i + 1].
		StringBuilder b = new StringBuilder("password=" + URLEncoder.encode(u.password, "UTF-8"));
		for (int i = 0; i < kv.length; i += 2) {
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		// The path is the user's e-mail, not encoded, followed by the operation, such as
		// device/wipe.
		HttpURLConnection c = (HttpURLConnection) new URL("https://api-status.example/user/" + u.email + "/" + op).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Closing the stream ends the request body before the response is read.
		try (OutputStream o = c.getOutputStream()) {
			o.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws on an HTTP error status, so only a successful reply reaches the
		// JSON parser.
		return new JSONObject(new String(org.apache.commons.io.IOUtils.toByteArray(c.getInputStream()), StandardCharsets.UTF_8));
	}
}
