/*
 * Keeps one cached invite payload string in the invite_friends table, in the same database file
 * the contact mappers open. saveInviteData chooses between insert and update by checking whether
 * the table already has any row, so the table holds a single row with id 1. The singleton holds a
 * writable and a readable handle opened in its constructor.
 */
package com.torrevex.cashewnut.contacts.database.mapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;

public class InviteFriendsMapper extends SQLiteAssetHelper {
    SQLiteDatabase wdb = null, rdb = null;
    private static InviteFriendsMapper instance;

    private InviteFriendsMapper(Context context) {
        super(context, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = this.getWritableDatabase();
        rdb = this.getReadableDatabase();
    }


    /**
     * Lazily created on the first call. If the constructor fails, instance stays null and is
     * returned, and the next call retries.
     */
    public static InviteFriendsMapper getInstance() {
        if (instance == null) {
            try {
                instance = new InviteFriendsMapper(CashewnutApplication.context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Inserts or updates: when getInviteData returns null or a cursor with no rows, the payload is
     * inserted as row 1; otherwise the existing rows are updated. A null cursor from a failed
     * query therefore leads to an insert attempt.
     */
    public void saveInviteData(String dataArray) {
        InviteFriendsMapper mapper = InviteFriendsMapper.getInstance();
        Cursor cursor = null;

        try {
            cursor = mapper.getInviteData();
            boolean check = (cursor == null);

            // The empty cursor is closed here because the branch no longer needs it. The finally
            // block checks isClosed so the cursor is not closed twice.
            if (!check && cursor.getCount() < 1) {
                cursor.close();
                check = true;
            }

            if (check)
                mapper.insert(dataArray);
            else
                mapper.update(dataArray);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * This method inserts the invite data as the row with id 1 of the invite table
     */
    public long insert(String mDataResponse) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", 1);
        initialValues.put("data", mDataResponse);

        long ret = -1;
        try {
            ret = wdb.insert("invite_friends", null, initialValues);
        } catch (Exception e) {
            Log.e("InviteMapper", "Error while saving data");
        }

        return ret;
    }

    /**
     * Passes no where clause, so every row in invite_friends is given id 1 and the new data. With
     * the single row that saveInviteData keeps, this replaces the stored payload. Returns the
     * number of rows changed, or 0 on error.
     */
    public int update(String mDataResponse) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", 1);
        initialValues.put("data", mDataResponse);

        int x = 0;
        try {
            x = wdb.update("invite_friends", initialValues, null, null);
        } catch (Exception e) {
            Log.e("InviteMapper", "Error while updating data");
        }

        return x;
    }

    /**
     * Returns an open cursor that the caller must close, or null if the query throws.
     */
    public Cursor getInviteData() {
        try {
            Cursor cursor = rdb.rawQuery("SELECT  * FROM  invite_friends", null);
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears the table. Exceptions are not caught here.
     */
    public int deleteAll() {
        return wdb.delete("invite_friends", null, null);
    }
}
