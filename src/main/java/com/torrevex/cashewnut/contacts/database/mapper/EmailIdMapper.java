/*
 * Stores and looks up contact suggestions keyed by email address in the table_email_id table of
 * the app's shared database file, one row per email and cashew_id pairing. A single lazily created
 * instance opens a writable and a readable handle once and reuses them for every call. insert and
 * update both map a ContactSuggestionsModel onto the same five columns. The finder methods each
 * build a parameterised query and hand it to getContact, which turns every matching row back into
 * a model. Errors are caught and printed or logged, so callers get -1, 0, an empty string or an
 * empty list instead of an exception, except from deleteAll.
 */
package com.torrevex.cashewnut.contacts.database.mapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.model.ContactSuggestionsModel;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;

import java.util.Vector;

public class EmailIdMapper extends SQLiteAssetHelper {
    /**
     * Both handles are opened in the constructor and kept for the life of the singleton; no method
     * here reopens or closes them.
     */
    SQLiteDatabase wdb = null, rdb = null;
    private static EmailIdMapper instance;

    private EmailIdMapper(Context context) {
        super(context, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = this.getWritableDatabase();
        rdb = this.getReadableDatabase();
    }


    /**
     * Creates the instance on the first call, using the application context. If the constructor
     * throws, the exception is only printed and null is returned, and the next call tries again.
     */
    public static EmailIdMapper getInstance() {
        if (instance == null)
            try {
                instance = new EmailIdMapper(CashewnutApplication.context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return instance;
    }

    /**
     * Returns the new row id, or -1 when the insert fails or throws. This method does no existence
     * check of its own for the same email and cashew_id pair.
     */
    public long insert(ContactSuggestionsModel contactObj) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("email_id", contactObj.getEmailId());
        initialValues.put("contact_request_id", contactObj.getRequestId());
        initialValues.put("server_cashew_name", contactObj.getServerName());
        initialValues.put("cashew_id", contactObj.getCashewId());
        initialValues.put("individual_status", contactObj.getIndividualStatus());

        long ret = -1;
        try {
            ret = wdb.insert("table_email_id", null, initialValues);
        } catch (Exception e) {
            Log.e("DBSettingsMapper", "Error while saving data");
        }
        return ret;
    }

    /**
     * Matches rows on both email_id and cashew_id taken from the model and rewrites all five
     * columns, so the two key columns are set to the values they were matched on. Returns the
     * number of rows changed, or 0 when nothing matched or the update threw.
     */
    public int update(ContactSuggestionsModel contactObj) {

        ContentValues initialValues = new ContentValues();
        initialValues.put("email_id", contactObj.getEmailId());
        initialValues.put("contact_request_id", contactObj.getRequestId());
        initialValues.put("server_cashew_name", contactObj.getServerName());
        initialValues.put("cashew_id", contactObj.getCashewId());
        initialValues.put("individual_status", contactObj.getIndividualStatus());

        int x = 0;
        try {
            // Selection arguments are bound as strings, so String.valueOf turns a null key into
            // the text "null", and that text is what gets compared.
            x = wdb.update("table_email_id", initialValues, "email_id = ? AND cashew_id = ?", new String[]{String.valueOf(contactObj.getEmailId()), String.valueOf(contactObj.getCashewId())});
        } catch (Exception e) {
            Log.e("ContactsMapper", "Error while updating data");
        }

        return x;
    }

    /**
     * Returns an open cursor over every row, which the caller owns and must close. Returns null if
     * the query throws.
     */
    public Cursor getContactsData() {

        try {
            Cursor cursor = rdb.rawQuery("SELECT  * FROM  table_email_id", null);
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

    }

    /**
     * Looks up rows for one email and cashew_id pair, the same key that update matches on.
     */
    public Vector<ContactSuggestionsModel> getContactDetails(String email, String ins_id) {
        String selectQuery = "select * from  table_email_id  where email_id  =  ? AND cashew_id  =  ?";
        return getContact(selectQuery, new String[]{String.valueOf(email), String.valueOf(ins_id)});
    }

    public Vector<ContactSuggestionsModel> getContactFromEmailID(String email) {
        String selectQuery = "select * from  table_email_id  where email_id  =  ? ";
        return getContact(selectQuery, new String[]{String.valueOf(email)});
    }

    public Vector<ContactSuggestionsModel> getContactFromCashewID(String ins_id) {
        String selectQuery = "select * from  table_email_id  where cashew_id  =  ? ";
        return getContact(selectQuery, new String[]{String.valueOf(ins_id)});
    }

    /**
     * Returns contact_request_id of the first matching row, or an empty string when no row matches
     * or the query fails. The query has no ORDER BY, so when several rows match, which one comes
     * first is not fixed.
     */
    public String getContactIdByCashewId(String cashewId) {
        Cursor cursor = null;
        String contactID = "";
        try {
            String selectQuery = "select contact_request_id from  table_email_id  where cashew_id  =  ?";
            cursor = rdb.rawQuery(selectQuery, new String[]{String.valueOf(cashewId)});
            if (cursor != null && cursor.moveToFirst()) {
                contactID = cursor.getString(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return contactID;
    }

    /**
     * Matches on contact_request_id, so phone_id is compared against request ids, not against
     * phone numbers.
     */
    public Vector<ContactSuggestionsModel> getContactFromPhoneID(String phone_id) {
        String selectQuery = "select * from  table_email_id  where contact_request_id  =  ?";
        return getContact(selectQuery, new String[]{String.valueOf(phone_id)});
    }

    /**
     * Runs the given query with its arguments and builds one model per row. Columns are read by
     * position from SELECT *: email_id at index 1, contact_request_id at 2, server_cashew_name at
     * 3, cashew_id at 4 and individual_status at 5. Adding or reordering table columns would shift
     * these. The list is created before the query runs, so a failed query gives an empty list,
     * never null.
     */
    private Vector<ContactSuggestionsModel> getContact(String selectQuery, String[] selectArgs) {
        Vector<ContactSuggestionsModel> contactsList = new Vector<ContactSuggestionsModel>();

        Cursor cursor = null;
        try {
            cursor = rdb.rawQuery(selectQuery, selectArgs);
            // moveToFirst returns false for an empty result, which skips the loop and leaves the
            // list empty.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContactSuggestionsModel contactObj = new ContactSuggestionsModel();
                    contactObj.setRequestId(cursor.getString(2));
                    // individual_status is the only column read as an int; the other four are read
                    // as strings.
                    contactObj.setIndividualStatus(cursor.getInt(5));
                    contactObj.setCashewId(cursor.getString(4));
                    contactObj.setEmailId(cursor.getString(1));
                    contactObj.setServerName((cursor.getString(3)));
                    contactsList.add(contactObj);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return contactsList;
    }

    /**
     * Works like getContactIdByCashewId but is keyed by email. DISTINCT removes repeated request
     * ids, yet only the first value is read. For example, rows (a@x, 7) and (a@x, 9) return either
     * "7" or "9".
     */
    public String getContactIdByEmail(String email) {
        String contactID = "";

        Cursor cursor = null;
        try {
            String selectQuery = "select DISTINCT contact_request_id from  table_email_id  where email_id  =  ?";
            cursor = rdb.rawQuery(selectQuery, new String[]{String.valueOf(email)});
            if (cursor != null && cursor.moveToFirst())
                contactID = cursor.getString(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return contactID;
    }


    /**
     * Removes every row of the table. Unlike the other methods, it does not catch exceptions, so a
     * database error reaches the caller.
     */
    public int deleteAll() {
        return wdb.delete("table_email_id", null, null);
    }
}
