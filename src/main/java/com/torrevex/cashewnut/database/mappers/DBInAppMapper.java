/*
 * Stores in-app purchase records in the in_app_purchase table. The three detail text columns are
 * encrypted on write and decrypted on read. One lazily created instance requests writable and
 * readable handles in its constructor, and every method uses them. Rows are keyed by
 * sthithi_bill_id: insert writes every column, the two update methods change the Google-side or
 * Sthithi-side details and status separately, and the reads rebuild models from columns by
 * position. encptValue and decptValue share keyString and pass null or blank text through
 * untouched.
 */
package com.torrevex.cashewnut.database.mappers;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;
import com.torrevex.cashewnut.enc.Crypter;
import com.torrevex.cashewnut.enc.EncoderDecoder;
import com.torrevex.cashewnut.enc.MessageKey;
import com.torrevex.cashewnut.model.InAppBillingModel;

import java.io.IOException;
import java.util.ArrayList;

public class DBInAppMapper extends SQLiteAssetHelper {
	/**
	 * Stays null until the first getInstance call, and stays null if the constructor throws, so
	 * the next call tries again.
	 */
	private static DBInAppMapper instance;
	SQLiteDatabase wdb = null;
	SQLiteDatabase rdb = null;
	/**
	 * Key handed to MessageKey for every encrypt and decrypt in this class; a column written under
	 * one key can be read back only with the same key.
	 */
	private String keyString = "ACCOUNT_KEY_PLACEHOLDER"; 

	/**
	 * Both handles are requested at construction, so any failure opening the database surfaces
	 * inside getInstance, which prints it and returns null.
	 */
	private DBInAppMapper(Application para) {
		super(para, DatabaseHandler.DATABASE_NAME, null, 1);
		this.wdb = getWritableDatabase();
		this.rdb = getReadableDatabase();
	}

	/**
	 * Builds the instance from CashewnutApplication.app on first use; callers must allow for a
	 * null result when construction failed.
	 */
	public static DBInAppMapper getInstance() {
		if (instance == null) {
			try {
				instance = new DBInAppMapper(
						CashewnutApplication.app);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Encrypts all three detail strings before building the row, so an IOException from any of
	 * them skips the insert and returns -1. Otherwise returns the new row id.
	 */
	public long insert(InAppBillingModel model) {
		
		try {
			String encptSthithiBillRequestDetails = encptValue(keyString, model.getSthithiBillRequestDetails());
			String encptGoogleInappBillDetails = encptValue(keyString, model.getGoogleInappBillDetails());
			String encptSthithiInappFinalBillDetails = encptValue(keyString, model.getSthithiInappFinalBillDetails());
			ContentValues values = new ContentValues();
			values.put("sthithi_bill_id", model.getSthithiBillId());
			values.put("sthithi_bill_date", model.getSthithiBillDate());
			values.put("sthithi_bill_request_details", encptSthithiBillRequestDetails);
			values.put("google_inapp_billdetails", encptGoogleInappBillDetails);
			values.put("sthithi_inapp_finalbilldetails", encptSthithiInappFinalBillDetails);
			values.put("google_status", model.getGoogleStatus());
			values.put("sthithi_status", model.getSthithiStatus());
			// Starts at -1 so an exception thrown by insert gives the same result as
			// SQLiteDatabase.insert reporting failure itself.
			long newRowId = -1;
			try {
				newRowId = wdb.insert("in_app_purchase",
						null, values);
			} catch (Exception e) {
				Log.e("DBInAppMapper", "Error while saving data");
			}

			return newRowId;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Changes only google_inapp_billdetails and google_status on rows whose sthithi_bill_id equals
	 * torrevexId. Returns the number of rows updated. This is 0 when nothing matched or the update
	 * threw, and -1 when encryption failed.
	 */
	public int updateInAppDataToGoogleById(InAppBillingModel model, String torrevexId) {

		int count =0;
		
		try {
			String encptGoogleInappBillDetails = encptValue(keyString, model.getGoogleInappBillDetails());

		ContentValues values = new ContentValues();
		values.put("google_inapp_billdetails", encptGoogleInappBillDetails);
		values.put("google_status", model.getGoogleStatus());
		
			try {
				// torrevexId is bound as an argument rather than joined into the where clause, and
				// every row with that bill id receives the same two values.
				count = wdb.update(
						"in_app_purchase", values,
						"sthithi_bill_id = ?",
						new String[] { torrevexId });
			} catch (Exception e) {
				Log.e("InAppMapper", "Error while updating data");
			}
		} catch (IOException e) {
			e.printStackTrace();
			count = -1;
		}
		return count;
	}

	/**
	 * Changes only sthithi_inapp_finalbilldetails and sthithi_status on rows whose sthithi_bill_id
	 * equals torrevexId. The return values are the same as for the Google update.
	 */
	public int updateInAppDataToSthithiById(InAppBillingModel model, String torrevexId) {

		int count =0;
		
		try {
			String encptSthithiInappFinalBillDetails = encptValue(keyString, model.getSthithiInappFinalBillDetails());

		ContentValues values = new ContentValues();
		values.put("sthithi_inapp_finalbilldetails", encptSthithiInappFinalBillDetails);
		values.put("sthithi_status", model.getSthithiStatus());
		
			try {
				// Same matching as the Google update; only the Sthithi-side columns in values are
				// touched, so Google-side data on the row is kept.
				count = wdb.update(
						"in_app_purchase", values,
						"sthithi_bill_id = ?",
						new String[] { torrevexId });
			} catch (Exception e) {
				Log.e("InAppMapper", "Error while updating data");
			}
		} catch (IOException e) {
			e.printStackTrace();
			count = -1;
		}
		return count;
	}

	/**
	 * Returns the first row whose sthithi_bill_id equals torrevexId. Returns null when there is
	 * none, or when reading or decrypting throws.
	 */
	public InAppBillingModel getInAppBillingData(String torrevexId) {
		try {
			String selectQuery = "select * from  in_app_purchase  where sthithi_bill_id  =  ?";

			// select * ties the reads below to column order: 0 local id, 1 bill id, 2 date, 3 to 5
			// encrypted details, 6 Google status, 7 Sthithi status.
			Cursor cursor = rdb.rawQuery(selectQuery, new String[] { torrevexId });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Only the first matching row is used when several share the bill id.
					cursor.moveToFirst();

					InAppBillingModel model= new InAppBillingModel();
					model.setLocalMessageId(cursor.getInt(0));
					model.setSthithiBillId(cursor.getString(1));
					model.setSthithiBillDate(cursor.getString(2));
					
					// A stored null or blank detail comes back unchanged; a value that fails to
					// decode or decrypt throws, and the method then returns null.
					String decptSthithiBillRequestDetails = decptValue(keyString, cursor.getString(3));
					String decptGoogleInappBillDetails = decptValue(keyString, cursor.getString(4));
					String decptSthithiInappFinalBillDetails = decptValue(keyString, cursor.getString(5));
					model.setSthithiBillRequestDetails(decptSthithiBillRequestDetails);
					model.setGoogleInappBillDetails(decptGoogleInappBillDetails);
					model.setSthithiInappFinalBillDetails(decptSthithiInappFinalBillDetails);
					model.setGoogleStatus(cursor.getInt(6));
					model.setSthithiStatus(cursor.getInt(7));
					return model;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Reads every row, in cursor order, into a list. With no rows the list is empty. If one row
	 * throws while decrypting, the loop stops and the list holds only the rows before it.
	 */
	public ArrayList<InAppBillingModel> getInAppBillingData(){
		
		ArrayList<InAppBillingModel> inAppBillingDataList = new ArrayList<InAppBillingModel>();
		String selectQuery = "select * from  in_app_purchase";
		
		try {
			Cursor cursor = rdb.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
					// looping through all rows and adding to list
					do {
						InAppBillingModel model= new InAppBillingModel();
						model.setLocalMessageId(cursor.getInt(0));
						model.setSthithiBillId(cursor.getString(1));
						model.setSthithiBillDate(cursor.getString(2));
						String decptSthithiBillRequestDetails = decptValue(keyString, cursor.getString(3));
						String decptGoogleInappBillDetails = decptValue(keyString, cursor.getString(4));
						String decptSthithiInappFinalBillDetails = decptValue(keyString, cursor.getString(5));
						model.setSthithiBillRequestDetails(decptSthithiBillRequestDetails);
						model.setGoogleInappBillDetails(decptGoogleInappBillDetails);
						model.setSthithiInappFinalBillDetails(decptSthithiInappFinalBillDetails);
						model.setGoogleStatus(cursor.getInt(6));
						model.setSthithiStatus(cursor.getInt(7));
						inAppBillingDataList.add(model);
					} while (cursor.moveToNext());
					}
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inAppBillingDataList;
	}
	
	/**
	 * Encrypts the UTF-8 bytes under a MessageKey built from key, then turns the bytes into a
	 * string with EncoderDecoder so they fit a text column. Null, empty or whitespace-only input
	 * is returned as is, so "  " is stored as "  ".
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
	 * Reverses encptValue: decode the string to bytes, decrypt with the same key, rebuild UTF-8
	 * text. Blank or null input is returned without decryption, matching what encptValue stored.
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
