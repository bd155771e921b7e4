/*
 * Stores and reads contact message rows in table1_contact_message through one lazily created
 * instance that holds static writable and readable handles opened in its constructor. Writes go
 * through insert, update and the delete methods, and update also posts
 * NotificationCenter.updateRequests with the model. Single-row lookups close their cursors and
 * fall back to an empty model or -1. The list queries hand an open Cursor to the caller, who must
 * close it. getRequestMessageList filters on the account id captured at construction.
 */
package com.torrevex.cashewnut.contacts.database.mapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.util.NotificationCenter;

public class ContactMessageMapper extends SQLiteAssetHelper {
	private static ContactMessageMapper instance = null;
	/**
	 * Read once in the constructor, so a later account change is not seen by
	 * getRequestMessageList.
	 */
	private static String cashewnutId = "";
	/**
	 * Shared by every method. Both handles are set only by the constructor.
	 */
	static SQLiteDatabase wdb = null;
	static SQLiteDatabase rdb = null;

	private ContactMessageMapper(Context context) {
		super(context, DatabaseHandler.DATABASE_NAME, null, 1);
		wdb = this.getWritableDatabase();
		rdb = this.getReadableDatabase();
		cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
	}

	/**
	 * Builds the instance on first call with the application context. If construction throws, the
	 * exception is printed, null is returned and the next call tries again. No locking guards the
	 * null check.
	 */
	public static ContactMessageMapper getInstance() {
		try {
			if (instance == null)
				instance = new ContactMessageMapper(CashewnutApplication.context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	/**
	 * Maps every model field except the local id onto its column, leaving that id to SQLite.
	 * Returns the new row id, or -1 when the insert fails or throws.
	 */
	public long insert(ContactMessageModel messageModel) {
		ContentValues values = null;
		long success = -1;
		try {
			values = new ContentValues();
			values.put("server_id", messageModel.getServerId());
			values.put("message_from", messageModel.getFrom());
			values.put("message_to", messageModel.getTo());
			values.put("message_type", messageModel.getType());
			values.put("message_status", messageModel.getStatus());
			values.put("message_comments", messageModel.getComments());
			values.put("creation_time", messageModel.getCreationTime());
			values.put("last_updated_time", messageModel.getLastUpdateTime());
			values.put("phone_number", messageModel.getPhoneNumber());
			values.put("email_id", messageModel.getEmailId());
			values.put("server_name", messageModel.getServerName());

			success = wdb.insert("table1_contact_message", null, values);

		} catch (Exception e) {
			Log.e("DBSettingsMapper", "Error while saving data");
		}
		return success;
	}

	/**
	 * isLocal picks the key column: true matches local_id and false matches server_id. All eleven
	 * columns are overwritten, server_id included. Returns the number of rows changed, or 0 on
	 * error.
	 */
	public int update(ContactMessageModel messageModel,String id, boolean isLocal) {
		String clause = "";
		if(isLocal){
			clause = "local_id";
		}else{
			clause = "server_id";
		}

		// Built outside the try, so an exception thrown while reading the model reaches the caller
		// instead of yielding 0.
		ContentValues values = new ContentValues();
		values.put("server_id", messageModel.getServerId());
		values.put("message_from", messageModel.getFrom());
		values.put("message_to", messageModel.getTo().toString());
		values.put("message_type", messageModel.getType());
		values.put("message_status", messageModel.getStatus());
		values.put("message_comments", messageModel.getComments());
		values.put("creation_time", messageModel.getCreationTime());
		values.put("last_updated_time",messageModel.getLastUpdateTime());
		values.put("phone_number", messageModel.getPhoneNumber());
		values.put("email_id", messageModel.getEmailId());
		values.put("server_name", messageModel.getServerName());
		
		int result = 0;
		try {
			result = wdb.update("table1_contact_message", values,clause+" = ?", new String[] {String.valueOf(id)});
			// Posted whenever the update call returns without throwing, even when no row matched
			// and result is 0.
			NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateRequests,messageModel);
		} catch (Exception e) {
			Log.e("ContactsMapper", "Error while updating data");
		}
		return result;
	}

	/**
	 * With isLocal true and id "7", this runs the select on local_id with "7" bound. No match
	 * returns a model that the cursor never filled.
	 */
	public ContactMessageModel getContactHeaderById(String id, boolean isLocal){
		String clause = "";
		if(isLocal){
			clause = "local_id";
		}else{
			clause = "server_id";
		}
		String selectQuery = "select * from  table1_contact_message  where "+ clause +"  =  ?";
		return getContactHeaders(selectQuery, new String[] {id});
	}

	private ContactMessageModel getContactHeaders(String selectQuery) {
		return getContactHeaders(selectQuery, null);
	}

	/**
	 * Reads columns by position, so indexes 0 to 11 must follow the table's column order: local
	 * id, server id, from, to, type, status, comments, creation time, last update time, phone,
	 * email, server name. Errors are printed and whatever was read so far is returned, and the
	 * cursor is closed in finally.
	 */
	private ContactMessageModel getContactHeaders(String selectQuery, String[] selectionArgs) {
		ContactMessageModel headerModel = new ContactMessageModel();
		Cursor cursor = null;
		try {
			cursor  = rdb.rawQuery(selectQuery, selectionArgs);
			// the last matching row wins
			if (cursor != null && cursor.moveToFirst()) {
				do {
					headerModel.setLocalId(cursor.getInt(0));
					headerModel.setServerId(cursor.getString(1));
					headerModel.setFrom(cursor.getString(2));
					headerModel.setTo(cursor.getString(3));
					headerModel.setType(cursor.getInt(4));
					headerModel.setStatus(cursor.getInt(5));
					headerModel.setComments(cursor.getString(6));
					headerModel.setCreationTime(cursor.getLong(7));
					headerModel.setLastUpdateTime(cursor.getLong(8));
					headerModel.setPhoneNumber(cursor.getString(9));
					headerModel.setEmailId(cursor.getString(10));
					headerModel.setServerName(cursor.getString(11));

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return headerModel;
	}

	/**
	 * Returns every column of the rows with the given status as an open Cursor the caller must
	 * close, or null if the query throws.
	 */
	public Cursor getMessageIdsWithStatus(int status) {
		Cursor cursor = null;
		try {
			String selectQuery = "select  * from table1_contact_message where message_status = "
					+ status;

			cursor = rdb.rawQuery(selectQuery, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Each distinct phone_number and email_id pair among rows with this status, returned as an
	 * open Cursor for the caller to close, or null on error.
	 */
	public Cursor getContactId(int status) {
		Cursor cursor = null;
		try {
			String selectQuery = "select  DISTINCT phone_number,email_id from table1_contact_message where message_status = "
					+ status;

			cursor = rdb.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Returns message_status of the first row whose message_to equals the argument, or -1 when
	 * nothing matches or the query fails. The parameter shadows the static field, so the stored
	 * account id is not used here.
	 */
	public int getContactIdByCashewId(String cashewnutId){
		String selectQuery = "select message_status from table1_contact_message where message_to = ?";
		int status = -1;
		Cursor cursor = null;
		try {
			cursor = rdb.rawQuery(selectQuery, new String[] {cashewnutId});
			if(cursor != null && cursor.moveToFirst())
				status = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return status;
	}
	/**
	 * Same lookup keyed on email_id: the first matching row's status, otherwise -1.
	 */
	public int getContactIdByEmail(String emailId){
		String selectQuery = "select message_status from table1_contact_message where email_id = ?";
		int status = -1;
		Cursor cursor = null;
		try {
			cursor = rdb.rawQuery(selectQuery, new String[] {emailId});
			if (cursor != null && cursor.moveToFirst())
				status = cursor.getInt(0);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return status;
	}

	/**
	 * Same lookup keyed on phone_number, with -1 for no match or an error.
	 */
	public int getContactIdByPhone(String phoneNumber){
		String selectQuery = "select message_status from table1_contact_message where phone_number = ?";
		int status = -1;
		Cursor cursor = null;
		try {
			cursor = rdb.rawQuery(selectQuery, new String[] {phoneNumber});
			if(cursor != null && cursor.moveToFirst())
				status = cursor.getInt(0);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return status;
	}

	/**
	 * Rows with the given status whose message_from differs from the account id read at
	 * construction. The Cursor is returned open for the caller to close, or null on error.
	 */
	public Cursor getRequestMessageList(int status) {
		Cursor cursor = null;
		try {
			String selectQuery = "select  * from table1_contact_message where message_from != ?"
					+ " and " + "message_status = " + status;
			cursor = rdb.rawQuery(selectQuery, new String[] {cashewnutId});

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Deletes by server_id and returns the number of removed rows. Unlike most methods here,
	 * exceptions are not caught.
	 */
	public int delete(String contactUId) {
		return wdb.delete("table1_contact_message", "server_id = ?", new String[] {
				String.valueOf(contactUId)});

	}
	/**
	 * A null where clause removes every row, and the removed count is returned.
	 */
	public int deleteAll(){
		return wdb.delete("table1_contact_message", null, null);
	}

}
