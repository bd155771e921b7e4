/*
 * Stores and reads contact request rows in table_contact_request_master, each holding a contact id
 * and an acceptance status, through one lazily created instance. The constructor opens writable
 * and readable handles kept in instance fields. insert, update and delete use the writable handle,
 * and the queries use the readable one. Update, lookup and delete all key rows by contact_id.
 */
package com.torrevex.cashewnut.contacts.database.mapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.model.ContactSuggestionsModel;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;

import java.util.Vector;

public class ContactSuggestionsMapper extends SQLiteAssetHelper {
	private static ContactSuggestionsMapper instance = null;

	SQLiteDatabase wdb = null;
	SQLiteDatabase rdb = null;

	private ContactSuggestionsMapper(Context context) {
		super(context, DatabaseHandler.DATABASE_NAME, null, 1);
		wdb = this.getWritableDatabase();
		rdb = this.getReadableDatabase();
	}

	/**
	 * Creates the instance on first use. A construction failure is printed, null is returned and
	 * the next call retries.
	 */
	public static ContactSuggestionsMapper getInstance() {
		try {
			if (instance == null)
				instance = new ContactSuggestionsMapper(CashewnutApplication.context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return instance;
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the row or the call throws.
	 */
	public long insert(ContactSuggestionsModel suggestionsModel) {
		ContentValues values = null;
		long success = -1;

		values = new ContentValues();
		values.put("contact_id",
				suggestionsModel.getContactId());
		values.put("acceptance_status",
				suggestionsModel.getAcceptanceStatus());

		try {
			success = wdb.insert("table_contact_request_master", null,
					values);

		} catch (Exception e) {
			Log.e("DBSettingsMapper", "Error while saving data");
		}
		return success;
	}

	/**
	 * Matches rows whose contact_id equals uniqueId and writes both columns from the model, so the
	 * stored contact_id itself can change. Returns the number of rows changed, or 0 on error.
	 */
	public int update(ContactSuggestionsModel suggestionsModel, String uniqueId) {

		ContentValues values = new ContentValues();
		values.put("contact_id",
				suggestionsModel.getContactId());
		values.put("acceptance_status",
				suggestionsModel.getAcceptanceStatus());
		int result = 0;

		try {
			result = wdb.update("table_contact_request_master", values,
					"contact_id = ?", new String[]{String.valueOf(uniqueId)});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ContactsMapper", "Error while updating data");
		}
		return result;
	}

	/**
	 * Rows whose acceptance_status is below 1: 0 or -1 qualify, but 1 does not. The caller owns
	 * and must close the Cursor, which is null if the query throws.
	 */
	public Cursor getContactsData() {
		Cursor cursor = null;

		String selectQuery = "SELECT  * FROM  table_contact_request_master WHERE acceptance_status < 1";
		try {
			cursor = rdb.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}


	public Vector<ContactSuggestionsModel> getContactFromPhoneId(String phoneId){

		String selectQuery = "select * from  table_contact_request_master  where contact_id  =  ?";
		return getContact(selectQuery, new String[] {phoneId});

	}

	private Vector<ContactSuggestionsModel> getContact(String selectQuery) {
		return getContact(selectQuery, null);
	}

	/**
	 * Reads contact_id from column 1 and acceptance_status from column 2, so the table's column
	 * order matters. If rawQuery throws, the Vector is never created and null is returned. No
	 * match gives an empty Vector.
	 */
	private Vector<ContactSuggestionsModel> getContact(String selectQuery, String[] selectionArgs) {
		Vector<ContactSuggestionsModel> contactSuggestions = null;
		Cursor cursor = null;
		try {
			cursor = rdb.rawQuery(selectQuery, selectionArgs);
			contactSuggestions = new Vector<ContactSuggestionsModel>();

			// looping through all rows and adding to list
			if (cursor != null && cursor.moveToFirst()) {
				do {
					ContactSuggestionsModel suggestionsModel = new ContactSuggestionsModel();
					suggestionsModel.setAcceptanceStatus(cursor.getInt(2));
					suggestionsModel.setContactId(cursor.getString(1));

					contactSuggestions.add(suggestionsModel);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(cursor != null) {
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return contactSuggestions;
	}

	/**
	 * Removes every row with this contact_id and returns how many went. Exceptions are not caught
	 * here.
	 */
	public int delete(String contactUId) {
		return wdb.delete("table_contact_request_master",
				"contact_id = ?",
				new String[] { String.valueOf(contactUId) });
	}
}
