/*
 * Reads and writes account and subscription data in the torrevex_data table as plain text. One
 * lazily created instance holds write and read handles. insert writes the account fields, the
 * update methods each change a subset of columns on rows whose record1 equals the model's torrevex
 * id, deleteAll empties the table, and getTorrevexData rebuilds one model from columns by
 * position. isTableTorrevexDataExists looks the table up in sqlite_master so callers can check for
 * it before using the other methods.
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
import com.torrevex.cashewnut.model.TorrevexDataModel;

/**
 * Mapper for the torrevex_data table, which lives in the same database file as the other mappers.
 */
public class DBTorrevexDataMapper extends SQLiteAssetHelper {
	/**
	 * Null until the first getInstance call, and still null after a failed construction, so later
	 * calls retry.
	 */
	private static DBTorrevexDataMapper instance;
	private SQLiteDatabase wdb = null;
	private SQLiteDatabase rdb = null;

	/**
	 * Public, so code can build a separate helper beside the shared instance; both handles are
	 * requested here.
	 */
	public DBTorrevexDataMapper(Context context) {
		super(context, DatabaseHandler.DATABASE_NAME, null, 1);
		this.wdb = getWritableDatabase();
		this.rdb = getReadableDatabase();
	}

	/**
	 * Built from CashewnutApplication.context; a constructor exception is printed and null is
	 * returned.
	 */
	public static DBTorrevexDataMapper getInstance() {
		if (instance == null) {
			try {
				instance = new DBTorrevexDataMapper(CashewnutApplication.context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}
	
	/**
	 * @return true, if table "torrevex_data" exists.
	 *          false, otherwise.
	 */
	public boolean isTableTorrevexDataExists() {
		// DISTINCT yields at most one row, so any row at all means the table exists.
		String sql= "select DISTINCT tbl_name from sqlite_master where tbl_name = 'torrevex_data'";
		
		// rawQuery sits outside the try, so an exception from it reaches the caller instead of
		// producing false.
		Cursor cursor = rdb.rawQuery(sql, null);
		try {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (cursor != null) {
					// Runs on every path, including the early return of true.
					cursor.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * record1 holds the torrevex id, which every update method here uses as its key. user_id, read
	 * back at index 9, is not written by this insert. Returns -1 if the insert fails.
	 */
	public long insert(TorrevexDataModel model) {
		ContentValues values = new ContentValues();
		values.put("username", model.getUsername());
		values.put("password", model.getPassword());
		values.put("record1", model.getTorrevexId());
		values.put("email", model.getEmail());
		values.put("mobilenumber", model.getMobileNumber());
		values.put("countrycode", model.getCountryCode());
		values.put("country_abbr", model.getCountryAbbr());
		values.put("device_name", model.getDeviceName());
		values.put("device_id", model.getDeviceId());
		values.put("subscription_id", model.getSubscriptionId());
		values.put("subscription_type", model.getSubscriptionType());
		values.put("subscription_status",
				model.getSubscriptionStatus());
		values.put("start_date", model.getStartDate());
		values.put("end_date", model.getEndDate());
		// Stays -1 when insert throws, the same value SQLiteDatabase.insert gives on failure.
		long newRowId = -1;
		try {
			newRowId = wdb.insert("torrevex_data", null,
					values);
		} catch (Exception e) {
			Log.e("DBUserProfileMapper", "Error while saving data");
		}

		return newRowId;
	}

	public TorrevexDataModel getTorrevexData(){
		String selectQuery = "SELECT  * FROM  torrevex_data";
		// Columns are read by position from 0 (username) to 14 (end_date), with user_id at 9, so
		// the table's column order must match. With no rows the returned model is new and has no
		// field set; it is never null.
		Cursor cursor = rdb.rawQuery(selectQuery, null);
		TorrevexDataModel lmDModel  = new TorrevexDataModel();

		try {
			// every row overwrites the same model, so the last row wins
			if (cursor.moveToFirst()) {
				do {
					lmDModel.setUsername(cursor.getString(0));
					lmDModel.setPassword(cursor.getString(1));
					lmDModel.setTorrevexId(cursor.getString(2));
					lmDModel.setEmail(cursor.getString(3));
					lmDModel.setMobileNumber(cursor.getString(4));
					lmDModel.setCountryCode(cursor.getString(5));
					lmDModel.setCountryAbbr(cursor.getString(6));
					lmDModel.setDeviceName(cursor.getString(7));
					lmDModel.setDeviceId(cursor.getString(8));
					lmDModel.setUserId(cursor.getString(9));
					lmDModel.setSubscriptionId(cursor.getString(10));
					lmDModel.setSubscriptionType(cursor.getString(11));
					lmDModel.setSubscriptionStatus(cursor.getString(12));
					lmDModel.setStartDate(cursor.getString(13));
					lmDModel.setEndDate(cursor.getString(14));
					
				} while (cursor.moveToNext());
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return lmDModel;
	}
	
	/**
	 * @param model
	 * @return number of rows affected
	 */
	public int updateTorrevexData(TorrevexDataModel model) {
		SQLiteDatabase db = this.getReadableDatabase();

		// Changes only the device and subscription columns; username, password, email and phone
		// keep their stored values. Rows are matched on record1 equal to the torrevex id. Returns 0
		// when nothing matched or the update threw.
		int count = 0;
		ContentValues values = new ContentValues();
		values.put("device_name", model.getDeviceName());
		values.put("device_id", model.getDeviceId());
		values.put("subscription_id", model.getSubscriptionId());
		values.put("subscription_type", model.getSubscriptionType());
		values.put("subscription_status",
				model.getSubscriptionStatus());
		values.put("start_date", model.getStartDate());
		values.put("end_date", model.getEndDate());
		try {
			// String.valueOf turns a null torrevex id into the text "null", so record1 is then
			// compared with that text and usually nothing matches, giving 0.
			count = db.update("torrevex_data", values,
					"record1 = ?",
					new String[] { String.valueOf(model.getTorrevexId()) });
		} catch (Exception e) {
			Log.e("Torrevex Data", "Error while updating data");
		}

		return count;
	}
	
	/**
	 * A null where clause removes every row, and the count removed is returned. An exception here
	 * reaches the caller, unlike the other methods.
	 */
	public int deleteAll() {

		int count = wdb.delete(
				"torrevex_data", null, null);

		return count;
	}

	/**
	 * Changes only the password on rows whose record1 equals the torrevex id.
	 */
	public int updateTorrevexAccountPassword(TorrevexDataModel model) {
		SQLiteDatabase db = this.getReadableDatabase();

		// Stays 0 when no row matched or the update threw.
		int count = 0;
		ContentValues values = new ContentValues();
		values.put("password", model.getPassword());
		try {
			count = db.update("torrevex_data", values,
					"record1 = ?",
					new String[] { String.valueOf(model.getTorrevexId()) });
		} catch (Exception e) {
			Log.e("Torrevex Data", "Error while updating data");
		}

		return count;
	}
	/**
	 * Changes only subscription type, status, start date and end date on rows whose record1 equals
	 * the torrevex id. subscription_id and the device columns keep their stored values, unlike
	 * updateTorrevexData. Returns rows changed, or 0 when nothing matched or the update threw.
	 */
	public int updateSubscriptionData(TorrevexDataModel model) {
		SQLiteDatabase db = this.getReadableDatabase();

		int count = 0;
		ContentValues values = new ContentValues();
		
		values.put("subscription_type", model.getSubscriptionType());
		values.put("subscription_status",
				model.getSubscriptionStatus());
		values.put("start_date", model.getStartDate());
		values.put("end_date", model.getEndDate());
		try {
			count = db.update("torrevex_data", values,
					"record1 = ?",
					new String[] { String.valueOf(model.getTorrevexId()) });
		} catch (Exception e) {
			Log.e("Torrevex Data", "Error while updating data");
		}

		return count;
	}
}
