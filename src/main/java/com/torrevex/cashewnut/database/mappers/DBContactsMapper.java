/*
 * Maps rows of the contacts table to and from ContactsModel objects, in a database opened through
 * SQLiteAssetHelper. One lazily built instance opens a writable and a readable handle in its
 * constructor. Every insert, update, query and delete method goes through those two handles.
 * Writes build ContentValues from arguments or a model. Queries run raw SQL, copy each cursor row
 * into a model or string list, and close the cursor in a finally block. Most methods print or log
 * exceptions and return -1, 0, an empty list, an empty model or null; only the field-based insert
 * posts a NotificationCenter event.
 */
package com.torrevex.cashewnut.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Passes the database name from DatabaseHandler and version 1 to the helper, so every mapper built
 * this way opens that same database file.
 */
public class DBContactsMapper extends SQLiteAssetHelper {

	/** static reference to {@link DBContactsMapper} */
	private static DBContactsMapper 	instance = null;

	/**
	 * Opened once in the constructor and shared by every insert, update and delete method below.
	 */
	SQLiteDatabase wdb = null;
	/**
	 * Used by every query method; the cursor that getContacts returns is also built on it.
	 */
	SQLiteDatabase rdb = null;

	private DBContactsMapper(Context context) {
		super(context, DatabaseHandler.DATABASE_NAME, null, 1);
		// Both handles are opened eagerly, so building the instance already opens the database,
		// and a failure here lands in the catch in getInstance.
		wdb = this.getWritableDatabase();
		rdb = this.getReadableDatabase();
	}

	/**
	 * Provides Singleton instance of {@link DBContactsMapper}
	 * @return {@link DBContactsMapper}
	 */
	public static DBContactsMapper getInstance() {
		if (instance == null) {
			try {
				// Takes the context from CashewnutApplication, so callers never pass one.
				instance = new DBContactsMapper(CashewnutApplication.context);
			} catch (Exception e) {
				// After a failure instance is still null and is returned as such, so callers must
				// be ready for null.
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Inserts a contact and posts an add-contact notification.
	 *
	 * @param cashewnutId
	 * @param firstName
	 * @param phone
	 * @param email
	 * @return row id, or -1 on error
	 */
	public long insert(String cashewnutId,String firstName, String phone, String email) {
		// This model is only the payload of the add-contact notification below; the stored row
		// comes from the ContentValues.
		ContactsModel contact = new ContactsModel();
		contact.setCashewnutId(cashewnutId);
		contact.setFirstName(firstName);
		contact.setEmailId(email);
		contact.setPhone(phone);
		// -1 is also what SQLiteDatabase.insert returns when it rejects a row, so a thrown
		// exception and a failed insert look the same to the caller.
		long id = -1;
		ContentValues row = new ContentValues();

		row.put("first_name", firstName);
		row.put("cashewnut_id", cashewnutId);
		row.put("phone", phone);
		row.put("email", email);

		try {

			id = wdb.insert("contacts", null, row);
		} catch (Exception e) {
			Log.e("DbContactsMapper", "Error while saving data");
		}
		// The notification is posted only after the row has been stored.
		if (id != -1) {
			NotificationCenter.getInstance().postNotificationName(
					NotificationCenter.addContact, contact);
		}
		return id;
	}

	/**
	 * Update data to database.
	 *
	 * @param cashewnutId
	 * @param firstName
	 * @param phone
	 * @param email
	 * @return number of rows updated, or 0 on error
	 */
	public long update(String cashewnutId,String firstName, String phone, String email) {
		// Stays 0 when update throws, which the caller cannot tell apart from no row matching
		// cashewnutId.
		int id = 0;
		ContentValues row = new ContentValues();
		row.put("first_name", firstName);
		// Written back with the same value used in the where clause, so the key of the row never
		// changes here.
		row.put("cashewnut_id", cashewnutId);
		row.put("phone", phone);
		row.put("email", email);

		try {
			id = wdb.update("contacts", row,
					"cashewnut_id = ?",
					new String[] { cashewnutId });
		} catch (Exception e) {
			Log.e("Update ContactsMapper", "Error while updating data");
		}

		return id;
	}
	/**
	 * Updates each ContactsModel in contactList by its cashewnut_id inside one transaction. If any
	 * step throws, the transaction ends without being marked successful and none of the updates
	 * are kept. Every element must be a ContactsModel, or the cast throws and the whole batch is
	 * dropped.
	 */
	public void bulkUpdateOfContacts(ArrayList contactList){
			try{
				wdb.beginTransaction();
				for (int i = 0;i<contactList.size();i++){
					ContactsModel mContactModel = (ContactsModel) contactList.get(i);
					ContentValues row = new ContentValues();
					row.put("first_name", mContactModel.getFirstName());
					row.put("cashewnut_id", mContactModel.getCashewnutId());
					row.put("phone", mContactModel.getPhone());
					row.put("email", mContactModel.getEmailId());
					// A model whose cashewnut_id matches no row changes nothing and does not stop
					// the loop.
					wdb.update("contacts", row,
							"cashewnut_id = ?",
							new String[]{mContactModel.getCashewnutId()});
				}
				// Must come before endTransaction; only then does endTransaction commit instead of
				// rolling back.
				wdb.setTransactionSuccessful();
				wdb.endTransaction();
			}catch (Exception e){
				e.printStackTrace();
				// don't leave a failed transaction open
				if (wdb.inTransaction()) {
					wdb.endTransaction();
				}
			}
	}

	/**
	 * Gets firstname, phone and email from database using given cashewnutid
	 *
	 * @param cashewnutId
	 * @return {@link ContactsModel}
	 */
	public ContactsModel getContact(String cashewnutId) {
		// Returned even for a null, blank or unknown id, so callers must check its fields, not
		// test for null.
		ContactsModel contact = new ContactsModel();

		if (cashewnutId != null && cashewnutId.trim().length() > 0) {

			Cursor cursor = null;
			try {
				String query = "SELECT first_name,phone,email FROM  contacts  where cashewnut_id  =  ?";

				cursor = rdb.rawQuery(query, new String[] { cashewnutId });

				// Only the first matching row is read, and the model's cashewnut id is not filled
				// in.
				if (cursor != null && cursor.moveToFirst()) {
					contact.setFirstName(cursor.getString(0));
					contact.setPhone(cursor.getString(1));
					contact.setEmailId(cursor.getString(2));

				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
		return contact;
	}

	/**
	 * Gets contact id, first name, cashewnut id and phone, ordered by first name ascending.
	 *
	 * @return {@link ArrayList} of {@link ContactsModel}
	 */
	public ArrayList<ContactsModel> getContactNameAndIDList() {

		Cursor cursor = null;
		// DISTINCT only removes rows equal in all four columns. Column 0 is cashewnut_id under the
		// alias contact_id, so getInt(0) below stores cashewnut_id's integer value as the contact
		// id.
		String selectQuery = "SELECT DISTINCT (cashewnut_id) contact_id,first_name,cashewnut_id,phone FROM  contacts ORDER BY first_name ASC";

		cursor = rdb.rawQuery(selectQuery, null);

		ArrayList<ContactsModel> detailsList = new ArrayList<ContactsModel>();
		try {

			if (cursor.moveToFirst()) {
				do {
					ContactsModel contactsModel = new ContactsModel();
					contactsModel.setContactId(cursor.getInt(0));
					contactsModel.setFirstName(cursor.getString(1));
					contactsModel.setCashewnutId(cursor.getString(2));
					contactsModel.setPhone(cursor.getString(3));
					detailsList.add(contactsModel);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return detailsList;
	}

	/**
	 * Stores every mapped field, contact_id included, so the caller supplies the key. Returns the
	 * new row id, or -1 when the insert fails or throws. Unlike the field-based insert, it posts
	 * no notification.
	 */
	public long insert(ContactsModel contactsModel) {
		long id = -1;
		ContentValues row = new ContentValues();


		row.put("contact_id", contactsModel.getContactId());
		row.put("contact_server_id", contactsModel.getContactServerId());
		row.put("contact_linked_id", contactsModel.getContactLinkedId());
		row.put("first_name", contactsModel.getFirstName());
		row.put("walnut_id", contactsModel.getWalnutId());
		row.put("cashewnut_id", contactsModel.getCashewnutId());
		row.put("peanut_id", contactsModel.getPeanutId());
		row.put("phone", contactsModel.getPhone());
		row.put("email", contactsModel.getEmailId());
		row.put("photo_url", contactsModel.getPhotoUrl());
		row.put("photo", contactsModel.getPhotoExist());
		row.put("notes", contactsModel.getNotes());
		row.put("last_update_date", contactsModel.getLastUpdateDate());

		try {

			id = wdb.insert("contacts", null, row);
		} catch (Exception e) {
			Log.e("DbContactsMapper", "Error while saving data");
		}

		return id;

	}


	/**
	 * Returns an open cursor over all columns of every row; the caller owns it and must close it,
	 * as getMessageHeaderList does.
	 */
	public Cursor getContacts() {
		// Select All Query
		String selectQuery = "SELECT  * FROM  contacts";
		Cursor cursor = rdb.rawQuery(selectQuery, null);
		return cursor;
	}

	/**
	 * Maps every contact by column position, so the indices below depend on the table's column
	 * order. An empty table gives an empty list.
	 */
	public List<ContactsModel> getMessageHeaderList() {

		List<ContactsModel> messageHeaders = new ArrayList<ContactsModel>();
		Cursor cursor = getContacts();

		try {

			if (cursor.moveToFirst()) {
				do {
					ContactsModel contactsModel = new ContactsModel();
					contactsModel.setContactId(cursor.getInt(0));
					contactsModel.setContactServerId(cursor.getInt(1));
					contactsModel.setContactLinkedId(cursor.getString(2));
					contactsModel.setFirstName(cursor.getString(3));
					contactsModel.setWalnutId(cursor.getString(4));
					contactsModel.setCashewnutId(cursor.getString(5));
					contactsModel.setPeanutId(cursor.getString(6));
					contactsModel.setPhone(cursor.getString(7));
					contactsModel.setEmailId(cursor.getString(8));
					contactsModel.setPhotoUrl(cursor.getString(9));
					contactsModel.setPhotoExist(cursor.getInt(10));
					contactsModel.setNotes(cursor.getString(11));
					contactsModel.setLastUpdateDate(cursor.getString(12));
					contactsModel.setFavorite(cursor.getString(14));

					messageHeaders.add(contactsModel);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}

		}

		return messageHeaders;
	}

	/**
	 * Same positional mapping as the no-argument overload, limited to rows whose contact_id
	 * matches; an empty list means no match.
	 */
	public List<ContactsModel> getMessageHeaderList(int contactId) {

		List<ContactsModel> messageHeaders = new ArrayList<ContactsModel>();
		String selectQuery = "SELECT  * FROM  contacts  where contact_id  =  '" + contactId + "'";

		Cursor cursor = rdb.rawQuery(selectQuery, null);
		try {

			if (cursor.moveToFirst()) {
				do {
					ContactsModel contactsModel = new ContactsModel();
					contactsModel.setContactId(cursor.getInt(0));
					contactsModel.setContactServerId(cursor.getInt(1));
					contactsModel.setContactLinkedId(cursor.getString(2));
					contactsModel.setFirstName(cursor.getString(3));
					contactsModel.setWalnutId(cursor.getString(4));
					contactsModel.setCashewnutId(cursor.getString(5));
					contactsModel.setPeanutId(cursor.getString(6));
					contactsModel.setPhone(cursor.getString(7));
					contactsModel.setEmailId(cursor.getString(8));
					contactsModel.setPhotoUrl(cursor.getString(9));
					contactsModel.setPhotoExist(cursor.getInt(10));
					contactsModel.setNotes(cursor.getString(11));
					contactsModel.setLastUpdateDate(cursor.getString(12));
					contactsModel.setFavorite(cursor.getString(14));

					messageHeaders.add(contactsModel);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}

		return messageHeaders;
	}

	/**
	 * Returns every phone value in table order, duplicates included; an empty table gives an empty
	 * list.
	 */
	public List<String> getPhoneList() {
		List<String> phoneList = new ArrayList<String>();
		String selectQuery = "SELECT  phone FROM contacts";

		Cursor cursor = rdb.rawQuery(selectQuery, null);
		try {

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					phoneList.add(cursor.getString(0).toString());

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}

		return phoneList;
	}

	/**
	 * Returns every cashewnut_id in table order, duplicates included, read the same way as
	 * getPhoneList.
	 */
	public List<String> getCashewIdList() {
		List<String> cashewNutsList = new ArrayList<String>();
		String selectQuery = "SELECT  cashewnut_id FROM contacts";

		Cursor cursor = rdb.rawQuery(selectQuery, null);
		try {

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					cashewNutsList.add(cursor.getString(0).toString());
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}
		return cashewNutsList;
	}

	/**
	 * Returns every email in table order, duplicates included, read the same way as getPhoneList.
	 */
	public List<String> getEmailList() {
		List<String> emailList = new ArrayList<>();
		String selectQuery = "SELECT  email FROM contacts";

		Cursor cursor = rdb.rawQuery(selectQuery, null);
		try {

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					emailList.add(cursor.getString(0).toString());
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}

		return emailList;
	}


	/**
	 * isContactId picks the column to match: true uses contact_id, false uses contact_server_id.
	 * For example getContactById(7, false) selects the row whose contact_server_id is 7. Returns
	 * null when nothing matches; if several rows match, only the first is read.
	 */
	public ContactsModel getContactById(int contactId,boolean isContactId) {

		Cursor cursor = null;
		String selectQuery="";
		if(!isContactId)
		{
			selectQuery = "select * from  contacts  where contact_server_id  =  "
					+ contactId;
		}else {
			 selectQuery = "select * from  contacts  where contact_id  =  "
					+ contactId;
		}

		cursor = rdb.rawQuery(selectQuery, null);

		ContactsModel contactsModel = null;

		try {

			if (cursor.moveToNext()) {
				contactsModel = new ContactsModel();
                contactsModel.setContactId(cursor.getInt(0));
                contactsModel.setContactServerId(cursor.getInt(1));
                contactsModel.setContactLinkedId(cursor.getString(2));
                contactsModel.setFirstName(cursor.getString(3));
                contactsModel.setWalnutId(cursor.getString(4));
                contactsModel.setCashewnutId(cursor.getString(5));
                contactsModel.setPeanutId(cursor.getString(6));
                contactsModel.setPhone(cursor.getString(7));
                contactsModel.setEmailId(cursor.getString(8));
                contactsModel.setPhotoUrl(cursor.getString(9));
                contactsModel.setPhotoExist(cursor.getInt(10));
                contactsModel.setNotes(cursor.getString(11));
                contactsModel.setLastUpdateDate(cursor.getString(12));
                contactsModel.setFavorite(cursor.getString(14));

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}

		return contactsModel;

	}


	/**
	 * Collects every row with the given contact_id into a Vector, using the same positional
	 * mapping as getContactById; an empty list means no match.
	 */
	public List<ContactsModel> getMessageListById(int contactId) {
		String selectQuery = "select * from  contacts  where contact_id  =  "
				+ contactId;
		Cursor cursor = null;
		cursor = rdb.rawQuery(selectQuery, null);
		Vector<ContactsModel> contactList = new Vector<>();
		try {

			while (cursor.moveToNext()) {
				ContactsModel contactsModel = new ContactsModel();
				contactsModel.setContactId(cursor.getInt(0));
				contactsModel.setContactServerId(cursor.getInt(1));
				contactsModel.setContactLinkedId(cursor.getString(2));
				contactsModel.setFirstName(cursor.getString(3));
				contactsModel.setWalnutId(cursor.getString(4));
				contactsModel.setCashewnutId(cursor.getString(5));
				contactsModel.setPeanutId(cursor.getString(6));
				contactsModel.setPhone(cursor.getString(7));
				contactsModel.setEmailId(cursor.getString(8));
				contactsModel.setPhotoUrl(cursor.getString(9));
				contactsModel.setPhotoExist(cursor.getInt(10));
				contactsModel.setNotes(cursor.getString(11));
				contactsModel.setLastUpdateDate(cursor.getString(12));
				contactsModel.setFavorite(cursor.getString(14));

				contactList.add(contactsModel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}

		return contactList;

	}

	/**
	 * Overwrites all mapped columns, contact_id included, in rows whose contact_id equals id. A
	 * model carrying a different contact id therefore moves the row to that id. Returns the number
	 * of rows changed, or 0 when none match or the update throws.
	 */
	public int update(ContactsModel contactsModel, int id) {
		int eid = 0;
		ContentValues row = new ContentValues();
		row.put("contact_id", contactsModel.getContactId());
		row.put("contact_server_id", contactsModel.getContactServerId());
		row.put("contact_linked_id", contactsModel.getContactLinkedId());
		row.put("first_name", contactsModel.getFirstName());
		row.put("walnut_id", contactsModel.getWalnutId());
		row.put("cashewnut_id", contactsModel.getCashewnutId());
		row.put("peanut_id", contactsModel.getPeanutId());
		row.put("phone", contactsModel.getPhone());
		row.put("email", contactsModel.getEmailId());
		row.put("photo_url", contactsModel.getPhotoUrl());
		row.put("photo", contactsModel.getPhotoExist());
		row.put("notes", contactsModel.getNotes());
		row.put("last_update_date", contactsModel.getLastUpdateDate());

		try {
			eid = wdb.update("contacts", row,
					"contact_id = ?",
					new String[] { String.valueOf(id) });
		} catch (Exception e) {
			Log.e("Update ContactsMapper", "Error while updating data");
		}

		return eid;
	}

	/**
	 * Changes only the favorites column in rows with the given cashewnut_id and leaves the other
	 * columns as they are. Returns the number of rows changed, or 0 when none match or the update
	 * throws.
	 */
	public int updateFavorite(String isFavorite, String cashewNutID) {

		int eid = 0;
		ContentValues row = new ContentValues();

		row.put("favorites", isFavorite);

		try {
			eid = wdb.update("contacts", row,
					"cashewnut_id = ?",
					new String[] { String.valueOf(cashewNutID) });
		} catch (Exception e) {
			Log.e("Update ContactsMapper", "Error while updating data");
		}

		return eid;
	}

	/**
	 * Reads the favorite value by column position from the rows matching cashewNutID. When several
	 * rows share the id, the last one read wins. No match gives "no".
	 */
	public String getFavoriteStatus(String cashewNutID) {


		String selectQuery = "SELECT  * FROM contacts WHERE cashewnut_id = ?";

		String favorite = "no";
	    Cursor cursor = rdb.rawQuery(selectQuery, new String[] { String.valueOf(cashewNutID) });
		try {
			while (cursor.moveToNext()) {
				favorite= cursor.getString(14);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}

		}
		// Covers a stored NULL, which getString returns as null, so callers always get a non-null
		// value.
		if(favorite == null)
			favorite = "no";
		return favorite;
	}



	/**
	 * Returns the number of rows removed. Unlike most methods here, it does not catch exceptions,
	 * so a failure from delete reaches the caller.
	 */
	public int deleteById(int contactId) {

		return wdb.delete("contacts",
				"contact_id = ?",
				new String[] { String.valueOf(contactId) });
	}



	public int deleteAll() {

		// A null where clause removes every row of contacts but keeps the table itself.
		return wdb.delete("contacts", null, null);
	}

}
