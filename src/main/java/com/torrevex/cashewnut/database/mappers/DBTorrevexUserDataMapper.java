/*
 * Keeps one value in torrevex_user_data under two layers of keys. The record name is encrypted
 * with keyString and stored in record1, and the value is encrypted using the plain record name as
 * its key and stored in record2. Reading decrypts the name first, then uses it to decrypt the
 * value, and keeps the last row's value. updateTorrevexData finds its row by comparing record1
 * with a fresh encryption of the name, so it matches only when encrypting the same name gives the
 * same text again.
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
import com.torrevex.cashewnut.enc.Crypter;
import com.torrevex.cashewnut.enc.EncoderDecoder;
import com.torrevex.cashewnut.enc.MessageKey;

import java.io.IOException;

/**
 * Mapper for torrevex_user_data. record1 holds a name encrypted with keyString, and record2 holds a
 * value encrypted with that name.
 */
public class DBTorrevexUserDataMapper extends SQLiteAssetHelper {
	/**
	 * Null until the first getInstance call; a failed construction leaves it null so later calls
	 * retry.
	 */
	private static DBTorrevexUserDataMapper instance;
	private SQLiteDatabase wdb = null;
	private SQLiteDatabase rdb = null;
	/**
	 * Used only for record names; values are keyed by the record name itself.
	 */
	private String keyString = "ACCOUNT_KEY_PLACEHOLDER"; 

	public DBTorrevexUserDataMapper(Context context) {
		super(context, DatabaseHandler.DATABASE_NAME, null, 1);
		this.wdb = getWritableDatabase();
		this.rdb = getReadableDatabase();
	}

	public static DBTorrevexUserDataMapper getInstance() {
		if (instance == null) {
			try {
				instance = new DBTorrevexUserDataMapper(CashewnutApplication.context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Stores the record name encrypted with the fixed key and the value
	 * encrypted with the record name.
	 */
	public long insert(String recordName, String recodeValue) {
		// Stays -1 when encryption or the insert throws; both cases are only logged.
		long newRowId = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("record1", encptValue(keyString, recordName));
			values.put("record2", encptValue(recordName, recodeValue));

			try {
				newRowId = wdb.insert("torrevex_user_data", null,
						values);
			} catch (Exception e) {
				Log.e("DBUserProfileMapper", "Error while saving data");
			}

			
			
		} catch (Exception e) {
			Log.e("DBUserProfileMapper", "Error while saving data");
		}

		return newRowId;
	}

	public String getTorrevexData() {

		String recordValue = "";
		String selectQuery = "SELECT  * FROM  torrevex_user_data";
		Cursor cursor = rdb.rawQuery(selectQuery, null);
		try {
			// With no rows recordValue keeps its starting value, "", and that is what is returned.
			if (cursor.moveToFirst()) {
				do {
					
					// Column 0 is record1 and column 1 is record2. The name is decrypted first
					// because it is the key for the value. Each row overwrites recordValue, and a
					// row that throws ends the loop, leaving the value from the row before it.
					String recordName = decptValue(keyString, cursor.getString(0));
					recordValue = decptValue(recordName, cursor.getString(1));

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
		return recordValue;
	}
	
	/**
	 * @return number of rows affected
	 */
	public int updateTorrevexData(String recordName, String recordValue) {
		SQLiteDatabase db = this.getReadableDatabase();

		// Stays 0 when nothing matched or when encryption or the update threw.
		int count = 0;
		try {
			ContentValues values = new ContentValues();
			
			// The new value is encrypted with the plain record name, the same way insert stores
			// it.
			values.put("record2", encptValue(recordName, recordValue));
			
			try {
				// The row is found by encrypting recordName with keyString again and comparing the
				// result with the stored record1.
				count = db.update("torrevex_user_data", values,
						"record1 = ?",
						new String[] { encptValue(keyString, recordName) });
			} catch (Exception e) {
				Log.e("Torrevex Data", "Error while updating data");
			}
			
		} catch (Exception e) {
			Log.e("Torrevex Data", "Error while updating data");
		}

		return count;
	}
	
	

	/**
	 * Removes every row and returns the count removed. Exceptions reach the caller.
	 */
	public int deleteAll() {

		int count = wdb.delete(
				"torrevex_user_data", null, null);

		return count;
	}
	
	/**
	 * Same scheme as decptValue expects: UTF-8 bytes are encrypted under a MessageKey built from
	 * key, then encoded to a string. Null or blank input is returned unchanged.
	 */
	private String encptValue(String key, String value) throws IOException {
		if (value != null && !value.trim().equals("")) {

			byte[] encBytes = Crypter.encrypt(new MessageKey(key),
					value.getBytes("UTF-8"));
			String encStr = EncoderDecoder.encode(encBytes);
			return encStr;
		}
		return value;
	}

	/**
	 * Decodes the string, decrypts it with the given key and rebuilds UTF-8 text. Null or blank
	 * input is returned without decryption.
	 */
	private String decptValue(String key, String value) throws IOException  {
		if (value != null && !value.trim().equals("")) {
			byte[] bytesDecode = EncoderDecoder.decode(value);
			byte[] bytesDecrypt = Crypter.decrypt(new MessageKey(key),
					bytesDecode);

			return new String(bytesDecrypt, "UTF-8");
		}

		return value;
	}
	
}
