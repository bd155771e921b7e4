/*
 * Checks that invites from the device address book carry the signed-in account's id. A throwaway
 * ContentProvider stands in for the contacts authority with three in-memory SQLite tables, and the
 * test fills it with one contact, Dave, with a mobile number and a home e-mail. After sign-in the
 * invite screen shows a text naming alice1 and opens the invite tabs. pickFirst is run once per
 * tab: it waits for Dave's row, ticks it, presses invite and takes the started intent, which must
 * be a SENDTO to Dave's number or address with a body naming alice1.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.InviteFriendsActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.contacts.ui.InviteEmailFragment;
import com.torrevex.cashewnut.contacts.ui.InviteFriendsTabs;
import com.torrevex.cashewnut.contacts.ui.InvitePhoneFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Friends from the address book are invited by SMS and by mail with a text naming the own cashew id. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void addressBookFriendsAreInvitedBySmsAndMail() throws Exception {
		// Registers AddressBook under the contacts authority, so both the inserts below and the
		// app's address-book queries reach its in-memory tables.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// The contact row goes in first; its returned row id ties the phone and e-mail rows to
		// Dave through contact_id.
		long dave = ContentUris.parseId(cr.insert(ContactsContract.Contacts.CONTENT_URI, person(null, "Dave")));
		ContentValues phone = person(dave, "Dave");
		// Phone.NUMBER and Phone.TYPE are the data1 and data2 columns, which the phones table
		// declares.
		phone.put(Phone.NUMBER, "5550002222");
		phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
		// Phone.CONTENT_URI ends in phones, so the provider writes to the phones table;
		// Email.CONTENT_URI below ends in emails in the same way.
		cr.insert(Phone.CONTENT_URI, phone);
		ContentValues mail = person(dave, "Dave");
		mail.put(Email.ADDRESS, "dave@mail.example");
		mail.put(Email.TYPE, Email.TYPE_HOME);
		cr.insert(Email.CONTENT_URI, mail);

		Store.User alice = Screens.user(backend.backend.store, "alice@mail.example", "alice1");
		Activity tabs = Screens.signIn(alice);
		((MainTabsActivity) tabs).onNavigationItemSelected(new RoboMenuItem(R.id.invitefriends));
		Activity invite = Screens.next(tabs);
		assertTrue(invite instanceof InviteFriendsActivity);
		// The invite text names alice1, the signed-in account's id.
		assertTrue(((TextView) invite.findViewById(R.id.invite_text)).getText().toString().contains("alice1"));
		invite.findViewById(R.id.choose_contacts).performClick();
		final FragmentActivity friends = (FragmentActivity) Screens.next(invite);
		assertTrue(friends instanceof InviteFriendsTabs);

		Intent sms = pickFirst(friends, InvitePhoneFragment.class);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS intent addresses Dave's mobile number, and its sms_body extra names alice1.
		assertTrue(sms.getDataString(), sms.getDataString().startsWith("smsto:5550002222"));
		assertTrue(sms.getStringExtra("sms_body").contains("alice1"));
		// The second call reuses the same tabs activity; the SMS intent was already taken off the
		// queue, so the next started intent is the e-mail one.
		Intent email = pickFirst(friends, InviteEmailFragment.class);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertTrue(email.getDataString(), email.getDataString().startsWith("mailto:dave@mail.example"));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("alice1"));
	}

	/** Ticks the first friend a tab lists, presses "invite" and returns the intent it starts. */
	private static Intent pickFirst(final FragmentActivity tabs, Class<? extends Fragment> c) throws Exception {
		// The last fragment of the requested class wins; that tab must already be attached, since
		// a null tab fails at getView.
		Fragment tab = null;
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f)) {
				tab = f;
			}
		}
		final ListView list = (ListView) tab.getView().findViewById(R.id.list);
		// The list loads asynchronously, so the wait requires exactly one row, named Dave, before
		// ticking it.
		Screens.waitFor("Dave in " + c.getSimpleName(), () -> list.getAdapter().getCount() == 1
				&& "Dave".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString()));
		// getView with no recycled view builds row 0 afresh; clicking its checkbox is what marks
		// Dave for the invite.
		list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox).performClick();
		Screens.menu(tab, R.id.invite);
		// getNextStartedActivity also removes the intent from the queue, so each call returns only
		// the intent this invite started.
		return shadowOf(tabs).getNextStartedActivity();
	}

	/**
	 * With no contact id the values form a contact row flagged as having a phone number; with one
	 * they form a data row tied to that contact. Both carry the display name.
	 */
	private static ContentValues person(Long contactId, String name) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		if (contactId == null) {
			v.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
		} else {
			v.put(Phone.CONTACT_ID, contactId);
		}
		return v;
	}

	/** The device's address book: contacts, their phone rows and their e-mail rows. */
	public static class AddressBook extends ContentProvider {
		/**
		 * In-memory database made in onCreate, living as long as this provider instance.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) opens a memory-only database with no cursor factory, so
			// each run starts from empty tables.
			db = SQLiteDatabase.create(null);
			// Table and column names match the ContactsContract constants used: display_name,
			// has_phone_number, contact_id, data1 for the number or address and data2 for its
			// type.
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER)");
			db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI's last path segment picks the table, so a query on Phone.CONTENT_URI reads
			// phones; no grouping or having is applied.
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the request URI, which is how ContentUris.parseId in
			// the test gets Dave's id back.
			return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
		}

		@Override
		public String getType(Uri uri) {
			// No MIME type is reported for any URI.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(uri.getLastPathSegment(), selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Update and delete use the same segment-to-table mapping and return the number of
			// rows affected.
			return db.update(uri.getLastPathSegment(), values, selection, args);
		}
	}
}
