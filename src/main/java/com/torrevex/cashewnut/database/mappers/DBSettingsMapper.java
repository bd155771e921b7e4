/*
 * Saves and loads the app's settings in the settings table of the same shared database, through a
 * lazily built singleton that opens both handles in its private constructor. insert and update
 * write the same twelve columns from a SettingsModel. update has no where clause, so it treats the
 * table as holding one settings record and overwrites every row. Reads hand back a raw cursor that
 * the caller maps and closes.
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
import com.torrevex.cashewnut.model.SettingsModel;

public class DBSettingsMapper extends SQLiteAssetHelper {
	private static DBSettingsMapper instance = null;
	SQLiteDatabase wdb = null, rdb = null;

	/**
	 * Private, so instances come only from getInstance, which returns null when construction
	 * throws.
	 */
	private DBSettingsMapper(Context context) {
		super(context, DatabaseHandler.DATABASE_NAME, null, 1);
		wdb = this.getWritableDatabase();
		rdb = this.getReadableDatabase();
	}

	public static DBSettingsMapper getInstance(){
		if(instance == null){
			try{
				instance = new DBSettingsMapper(CashewnutApplication.context);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return instance;
	}
	
	/**
	 * Returns the new row id, or -1 when the insert fails, whether it reports the failure itself
	 * or throws.
	 */
	public long insert(SettingsModel setModel) {
		long addStatus = 0;
		ContentValues args = new ContentValues();
		args.put("settings_priority", setModel.getPriority());
		args.put("settings_restricted", setModel.getRestricted());
		args.put("settings_expiry_minuts", setModel.getExpiryMinuts());
		args.put("settings_expiry_status", setModel.getExpiryStatus());
		args.put("settings_ack", setModel.getAcknowledge());
		args.put("settings_language", setModel.getLanguage());
		args.put("hibernation_time", setModel.getHibernationTime());
		args.put("remember_me", setModel.getRememberStatus());
		args.put("play_notification", setModel.getPlaySound());
		args.put("signature", setModel.getSignature());
		args.put("autoresponse_message", setModel.getAutoResponseMessage());
		args.put("autoresponse_status", setModel.getAutoResponseStatus());
		try {
			addStatus = wdb.insert("settings", null, args);
			
		} catch (Exception e) {
			addStatus = -1;
			Log.e("DBSettingsMapper", "Error while saving data");
		}
		return addStatus;
	}

	/**
	 * A null where clause applies these values to every row, so a table holding two settings rows
	 * ends with both identical. Returns the count of rows changed, or 0 after logging if it
	 * throws.
	 */
	public int update(SettingsModel setModel){
		int success = 0;

		ContentValues args = new ContentValues();
		args.put("settings_priority", setModel.getPriority());
		args.put("settings_restricted", setModel.getRestricted());
		args.put("settings_expiry_minuts", setModel.getExpiryMinuts());
		args.put("settings_expiry_status", setModel.getExpiryStatus());
		args.put("settings_ack", setModel.getAcknowledge());
		args.put("settings_language", setModel.getLanguage());
		args.put("hibernation_time", setModel.getHibernationTime());
		args.put("remember_me", setModel.getRememberStatus());
		args.put("play_notification", setModel.getPlaySound());
		args.put("signature", setModel.getSignature());
		args.put("autoresponse_message", setModel.getAutoResponseMessage());
		args.put("autoresponse_status", setModel.getAutoResponseStatus());

		try{
			success = wdb.update("settings", args, null, null);
		}catch(Exception e){
			Log.e("SettingsMapper", "Error while updating data");
		}

		return success;

	}

	/**
	 * The caller must close the returned cursor; null means the query threw.
	 */
	public Cursor getMainSettingData(){
		String selectQuery = "SELECT  * FROM  settings";
		Cursor cursor = null;
		try {
			cursor = rdb.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
		return cursor;

	}

	/**
	 * Clears all settings rows, after which update changes nothing until insert adds a row again.
	 */
	public int deleteAll(){
		int success = 0;
		success = wdb.delete("settings", null, null);
		return success;	
	}

}
