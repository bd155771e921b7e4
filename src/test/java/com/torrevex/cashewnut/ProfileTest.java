/*
 * Runs one end-to-end scenario against the back-end that the rule provides. After sign-in, the
 * settings screen shows the unpaid subscription. The report screen then takes a new name, a new
 * phone number and a gallery picture, and a contact's profile is opened from a chat. Each edit
 * screen is started with Screens.next, and its result is handed back to the report screen by hand
 * with receiveResult, because Robolectric delivers no activity results on its own. Uploads run on
 * real threads, so checks on the back-end's Store.User and on ProfileStore come only after
 * Screens.waitFor has polled for the finished request.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.CollapsingToolbarLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.CountrySearchActivity;
import com.torrevex.cashewnut.activities.EditPhoneNumberActivity;
import com.torrevex.cashewnut.activities.EditUserNameActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.ReportActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.ProfileActivity;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Own profile: the unpaid subscription as the back-end answers it; a new name, phone number (country picked from the list, then kept when only the number changes) and gallery picture; a contact's profile from the chat. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Gives the test a back-end whose store it fills with users beforehand and reads afterwards.
	 */
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void settingsShowTheUnpaidSubscriptionAndTheProfileTakesANewNamePhoneAndPicture() throws Exception {
		// The account starts with no subscription, which the settings screen is later expected to
		// show as "Inactive".
		final Store.User alice = Screens.user(backend.backend.store, "alice@mail.example", "alice1");
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		// The profile arrives asynchronously after sign-in, so settings is opened only once
		// ProfileStore holds the status it displays.
		Screens.waitFor("subscription stored", () -> "Inactive".equals(ProfileStore.getInstance().getTorrevexData().getSubscriptionStatus()));

		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		Activity settings = Screens.next(tabs);
		assertEquals("Inactive", ((TextView) settings.findViewById(R.id.subscript_status)).getText().toString());
		// An inactive subscription has no end date, so its row must be hidden rather than empty.
		assertEquals(android.view.View.GONE, settings.findViewById(R.id.subscription_end_date_Layout).getVisibility());

		settings.findViewById(R.id.reports_layout).performClick();
		Activity report = Screens.next(settings);
		assertEquals(ReportActivity.class, report.getClass());
		report.findViewById(R.id.edit_userName).performClick();
		// The request intent is read before Screens.next takes it off the started-activity queue,
		// because receiveResult later needs that same intent to match the request.
		Intent asked = shadowOf(report).peekNextStartedActivityForResult().intent;
		final Activity edit = Screens.next(report);
		assertEquals(EditUserNameActivity.class, edit.getClass());
		((TextView) edit.findViewById(R.id.reg_mobile)).setText("Alice Smith");
		edit.findViewById(R.id.btn_ok).performClick();
		// The edit screen finishes only after the upload has answered, so isFinishing marks the
		// end of the round trip.
		Screens.waitFor("name sent", () -> edit.isFinishing());

		assertEquals("Alice Smith", alice.username);
		assertEquals("Alice Smith", ProfileStore.getInstance().getTorrevexData().getUsername());
		// Only after this hand-delivered result does the report screen refresh its name view.
		shadowOf(report).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("Alice Smith", ((TextView) report.findViewById(R.id.primary_name)).getText().toString());

		report.findViewById(R.id.edit_mobilenumber).performClick();
		asked = shadowOf(report).peekNextStartedActivityForResult().intent;
		final Activity phone = Screens.next(report);
		assertEquals(EditPhoneNumberActivity.class, phone.getClass());
		phone.findViewById(R.id.country_code).performClick();
		// The same capture-then-start pattern is used one level deeper: the country search is
		// started for a result from the phone screen.
		Intent askedCountry = shadowOf(phone).peekNextStartedActivityForResult().intent;
		Activity search = Screens.next(phone);
		assertEquals(CountrySearchActivity.class, search.getClass());
		((TextView) search.findViewById(R.id.search)).setText("Germany");
		ListView list = (ListView) search.findViewById(R.id.listview);
		// Typing "Germany" filters the list so that row 0 is that country. Clicking it finishes
		// the search at once, with no network wait.
		list.getAdapter().getView(0, null, list).performClick();
		assertTrue(search.isFinishing());
		shadowOf(phone).receiveResult(askedCountry, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		// The field shows the dial prefix with a plus sign, while the stored code checked below
		// has no plus sign.
		assertEquals("+49", ((TextView) phone.findViewById(R.id.country_code)).getText().toString());
		((TextView) phone.findViewById(R.id.reg_mobile)).setText("9876543210");
		phone.findViewById(R.id.btn_ok).performClick();
		Screens.waitFor("phone sent", () -> phone.isFinishing());

		// The abbreviation "DE" was never typed; it comes from the picked country row and must
		// reach the server with the number.
		assertEquals("9876543210 49 DE", alice.mobile + " " + alice.countryCode + " " + alice.country);
		TorrevexDataModel stored = ProfileStore.getInstance().getTorrevexData();
		assertEquals("9876543210", stored.getMobileNumber());
		assertEquals("49", stored.getCountryCode());
		shadowOf(report).receiveResult(asked, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
		assertEquals("9876543210", ((TextView) report.findViewById(R.id.mobilenumber)).getText().toString());

		// only the number changed: the country stays
		report.findViewById(R.id.edit_mobilenumber).performClick();
		// No country is picked this time, so the phone screen must reuse the stored country and
		// the server must keep 49 and DE.
		final Activity phone2 = Screens.next(report);
		((TextView) phone2.findViewById(R.id.reg_mobile)).setText("9876500000");
		phone2.findViewById(R.id.btn_ok).performClick();
		Screens.waitFor("number sent", () -> phone2.isFinishing());
		assertEquals("9876500000 49 DE", alice.mobile + " " + alice.countryCode + " " + alice.country);
		assertEquals("DE", ProfileStore.getInstance().getTorrevexData().getCountryAbbr());

		// The gallery file is written as a 400 by 320 solid red PNG in the app's cache directory,
		// so its size and color can be checked after the app processes it.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		Bitmap picked = Bitmap.createBitmap(400, 320, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.RED);
		try (FileOutputStream o = new FileOutputStream(png)) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		report.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
		// The edit menu opens a dialog of picture sources. Item 1 must lead to an activity started
		// for a result with a chooser intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(report).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
		// Answers the chooser with the file's URI. The report screen handles it without any
		// network wait, so the checks follow at once.
		shadowOf(report).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The saved picture is named after the cashew id and keeps the full 400-pixel width of the
		// picked image.
		Bitmap saved = BitmapFactory.decodeFile(Helper.getCashewnutFolderPath("ProfilePics") + "alice1.jpg");
		assertEquals(400, saved.getWidth());
		Bitmap shown = ((BitmapDrawable) ((ImageView) report.findViewById(R.id.expandedImage)).getDrawable()).getBitmap();
		// The header view holds a different bitmap, 300 pixels wide. Pixel (150, 150) inside it
		// must still read as red, with a margin for compression.
		assertEquals(300, shown.getWidth());
		int px = shown.getPixel(150, 150);
		assertTrue(Color.red(px) > 200 && Color.green(px) < 60);

		// a contact's profile, opened from the chat with him
		DBContactsMapper.getInstance().insert("bobby1", "Bob", "15550000001", "bob@mail.example");
		// Uses the app's own thread-id generator, so the chat opens the thread between these two
		// ids.
		String thread = ThreadIdGenerator.getThreadId("alice1", new Vector<>(Collections.singletonList("bobby1")));
		Activity chat = Screens.start(new Intent(report, ConversationViewActivity.class).putExtra("from", "alice1")
				.putExtra("to", "bobby1").putExtra("threadId", thread).putExtra("groupId", ""));
		// The chat's options menu is built into a RoboMenu so that the contact-info item can be
		// looked up and selected by the id conversation_contactinfo.
		RoboMenu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		chat.onOptionsItemSelected(menu.findItem(R.string.conversation_contactinfo));
		Activity bob = Screens.next(chat);
		assertEquals(ProfileActivity.class, bob.getClass());
		assertEquals("bobby1", ((TextView) bob.findViewById(R.id.cashewnutId)).getText().toString());
		// The contact's name appears as the collapsing toolbar's title, and the cashew id appears
		// in its own text view.
		assertEquals("Bob", ((CollapsingToolbarLayout) bob.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
		TextView favorite = (TextView) bob.findViewById(R.id.icon_fav);
		// A click must flip the label and write "yes" to the contacts table straight away, since
		// nothing is awaited before the asserts.
		favorite.performClick();
		assertEquals("REMOVE FAVORITE", favorite.getText().toString());
		assertEquals("yes", DBContactsMapper.getInstance().getFavoriteStatus("bobby1"));
	}
}
