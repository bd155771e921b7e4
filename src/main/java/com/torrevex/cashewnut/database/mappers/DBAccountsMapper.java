package com.torrevex.cashewnut.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;
import com.torrevex.cashewnut.model.AccountsModel;
import com.torrevex.cashewnut.util.TorrevexLog;

/**
 * Reads and writes the accounts table: 0 local id, 1 cashewnut id, 2 start message id,
 * 3 creation date, 4 status. The latest row is the signed-in account.
 */
public class DBAccountsMapper extends SQLiteAssetHelper {
	private static final String TAG = "DBAccountsMapper ";
	private static DBAccountsMapper instance = null;
	private SQLiteDatabase wdb = null, rdb = null;

	private DBAccountsMapper(Context context) {
		super(context, DatabaseHandler.DATABASE_NAME, null, 1);
		wdb = this.getWritableDatabase();
		rdb = this.getReadableDatabase();
	}

	public static DBAccountsMapper getInstance() {
		if (instance == null) {
			try {
				instance = new DBAccountsMapper(CashewnutApplication.context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(AccountsModel account) {
		ContentValues values = new ContentValues();
		values.put("cashewnut_id", account.getCashewnutId());
		values.put("start_msg_id", account.getStartMsgId());
		values.put("creation_date", account.getCreationDate());
		values.put("status", account.getStatus());
		try {
			return wdb.insert("accounts", null, values);
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return -1;
	}

	/**
	 * Never null: with no stored account the model is empty and its cashewnut id is "".
	 */
	public AccountsModel getAccount() {
		AccountsModel account = new AccountsModel();
		Cursor cursor = null;
		try {
			cursor = rdb.rawQuery("SELECT * FROM accounts ORDER BY account_id DESC LIMIT 1", null);
			if (cursor.moveToFirst()) {
				account.setCashewnutId(cursor.getString(1));
				account.setStartMsgId(cursor.getInt(2));
				account.setCreationDate(cursor.getString(3));
				account.setStatus(cursor.getInt(4));
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return account;
	}

	public int deleteAll() {
		return wdb.delete("accounts", null, null);
	}
}
