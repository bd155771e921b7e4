package com.torrevex.cashewnut.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.torrevex.cashewnut.contacts.helper.ContactsHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Base of every mapper. On first open the tables are created from the asset
 * "databases/<name>.sql" (statements separated by ';') and from ContactsHandler.
 */
public class SQLiteAssetHelper extends SQLiteOpenHelper {
	private static final String TAG = "SQLiteAssetHelper ";
	private Context context;
	private String name;

	public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
		this.name = name;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		InputStream in = null;
		try {
			in = context.getAssets().open("databases/" + name + ".sql");
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";");
			while (scanner.hasNext()) {
				String statement = scanner.next().trim();
				if (statement.length() > 0) {
					db.execSQL(statement);
				}
			}
		} catch (IOException e) {
			TorrevexLog.i(TAG + e.getMessage());
			// Without its schema the database must not be marked as created.
			throw new SQLiteException("schema asset missing for " + name);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
		}
		ContactsHandler.createTables(db);
	}

	/**
	 * Every statement is CREATE ... IF NOT EXISTS, so running them again only adds missing tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
