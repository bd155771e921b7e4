/*
 * Keeps automatic replies in the auto_response table of the shared app database, one row per
 * target id. A lazily built singleton opens its writable and readable handles once, in the
 * constructor; on the first open of the database this also runs the schema creation from
 * SQLiteAssetHelper. Reads turn every row into a model. Insert adds a row, and update rewrites the
 * time and message of the rows matching a target id.
 */
package com.torrevex.cashewnut.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;
import com.torrevex.cashewnut.model.AutoResposeModel;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.util.ArrayList;
import java.util.List;

/**
 * One auto_response row per target (0 target id, 1 time sent in ms, 2 message sent).
 */
public class AutoResponseMapper extends SQLiteAssetHelper {
	private static final String TAG = "AutoResponseMapper ";
	private static AutoResponseMapper instance = null;
	private SQLiteDatabase wdb = null, rdb = null;

	private AutoResponseMapper(Context context) {
		super(context, DatabaseHandler.DATABASE_NAME, null, 1);
		wdb = this.getWritableDatabase();
		rdb = this.getReadableDatabase();
	}

	/**
	 * If construction throws, the stack trace is printed and null is returned; instance stays
	 * null, so the next call tries again.
	 */
	public static AutoResponseMapper getInstance() {
		if (instance == null) {
			try {
				instance = new AutoResponseMapper(CashewnutApplication.context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Null only when reading fails.
	 */
	public List<AutoResposeModel> getAutoResponseRespientsList() {
		Cursor cursor = null;
		try {
			List<AutoResposeModel> list = new ArrayList<AutoResposeModel>();
			cursor = rdb.rawQuery("SELECT * FROM auto_response", null);
			while (cursor.moveToNext()) {
				AutoResposeModel model = new AutoResposeModel();
				// Columns are read by position, so the table must keep the order target id, time,
				// message.
				model.setToCashewId(cursor.getString(0));
				model.setTime(cursor.getLong(1));
				model.setAutoResMessage(cursor.getString(2));
				list.add(model);
			}
			return list;
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public long insert(String toCashewId, long time, String message) {
		ContentValues values = new ContentValues();
		values.put("to_cashew_id", toCashewId);
		values.put("response_time", time);
		values.put("message", message);
		try {
			// SQLiteDatabase.insert itself returns -1 when the row is rejected, and the catch also
			// gives -1, so callers see one failure value.
			return wdb.insert("auto_response", null, values);
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return -1;
	}

	public int update(String toCashewId, long time, String message) {
		ContentValues values = new ContentValues();
		values.put("response_time", time);
		values.put("message", message);
		try {
			// Returns the number of rows changed. It is 0 both when no row has that target id and
			// when the update throws, so a missing row is not created here.
			return wdb.update("auto_response", values, "to_cashew_id = ?", new String[] { toCashewId });
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return 0;
	}
}
