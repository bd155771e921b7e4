/*
 * Stores contact suggestions keyed by phone number in table_phone_number, one row per phone_number
 * and cashew_id pairing, in the same database file as the email mapper. A lazily created singleton
 * opens writable and readable handles once. insert and update map a ContactSuggestionsModel onto
 * five columns, and the finder methods pass a parameterised query to getContact, which rebuilds
 * models from the rows. Failures are printed or logged and turned into -1, 0, an empty string or
 * null rather than thrown, except in deleteAll.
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

public class PhoneNumberMapper extends SQLiteAssetHelper {

    /**
     * Both handles are set in the constructor and kept for the life of the singleton.
     */
    SQLiteDatabase wdb = null, rdb = null;
    private static PhoneNumberMapper instance;

    private PhoneNumberMapper(Context context) {
        super(context, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = this.getWritableDatabase();
        rdb = this.getReadableDatabase();
    }

    /**
     * Created on the first call. If construction throws, null is returned and the next call
     * retries.
     */
    public static PhoneNumberMapper getInstance() {
        if (instance == null) {
            try {
                instance = new PhoneNumberMapper(CashewnutApplication.context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Returns the new row id, or -1 on failure. No check is made here for an existing row with the
     * same phone_number and cashew_id.
     */
    public long insert(ContactSuggestionsModel contactObj) {

        ContentValues initialValues = new ContentValues();
        initialValues.put("phone_number", contactObj.getPhoneNumber());
        initialValues.put("contact_request_id", contactObj.getRequestId());
        initialValues.put("server_cashew_name", contactObj.getServerName());
        initialValues.put("cashew_id", contactObj.getCashewId());
        initialValues.put("individual_status", contactObj.getIndividualStatus());

        long ret = -1;
        try {
            ret = wdb.insert("table_phone_number", null, initialValues);
        } catch (Exception e) {
            Log.e("DBSettingsMapper", "Error while saving data");
        }
        return ret;
    }

    /**
     * Matches on phone_number and cashew_id taken from the model itself and rewrites all five
     * columns, so the key columns keep their values. Returns the number of rows changed, or 0 when
     * none matched or the update threw.
     */
    public int update(ContactSuggestionsModel contactObj) {

        ContentValues initialValues = new ContentValues();
        initialValues.put("phone_number", contactObj.getPhoneNumber());
        initialValues.put("contact_request_id", contactObj.getRequestId());
        initialValues.put("server_cashew_name", contactObj.getServerName());
        initialValues.put("cashew_id", contactObj.getCashewId());
        initialValues.put("individual_status", contactObj.getIndividualStatus());

        int x = 0;
        try {
            // A null phone number or cashew id becomes the text "null" through String.valueOf and
            // is compared as that string.
            x = wdb.update("table_phone_number", initialValues, "phone_number = ? AND cashew_id = ?",
                    new String[]{String.valueOf(contactObj.getPhoneNumber()), String.valueOf(contactObj.getCashewId())});
        } catch (Exception e) {
            Log.e("ContactsMapper", "Error while updating data");
        }

        return x;
    }

    /**
     * Hands back an open cursor over all rows, which the caller must close. Returns null if the
     * query throws.
     */
    public Cursor getContactsData() {

        try {
            Cursor cursor = rdb.rawQuery("SELECT  * FROM  table_phone_number", null);
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up rows by the same phone_number and cashew_id pair that update uses as its key.
     */
    public Vector<ContactSuggestionsModel> getContactDetails(String phone_no, String ins_id) {
        String selectQuery = "select * from  table_phone_number  where phone_number  =  ? AND cashew_id  =  ?";
        return getContact(selectQuery, new String[]{String.valueOf(phone_no), String.valueOf(ins_id)});
    }

    public Vector<ContactSuggestionsModel> getContactFromPhoneNumber(String phone_no) {
        String selectQuery = "select * from  table_phone_number  where phone_number  =  ?";
        return getContact(selectQuery, new String[]{String.valueOf(phone_no)});
    }

    public Vector<ContactSuggestionsModel> getContactFromCashewID(String ins_id) {
        String selectQuery = "select * from  table_phone_number  where cashew_id  =  ?";
        return getContact(selectQuery, new String[]{String.valueOf(ins_id)});
    }

    /**
     * Returns contact_request_id of the first matching row, or "" when there is none or the query
     * fails. With several matches and no ORDER BY, which one comes first is not fixed.
     */
    public String getContactIdByCashewId(String cashewId) {
        Cursor cursor = null;
        String contactID = "";
        try {
            String selectQuery = "select contact_request_id from  table_phone_number  where cashew_id  =  ?";
            cursor = rdb.rawQuery(selectQuery, new String[]{String.valueOf(cashewId)});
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
     * Keys on contact_request_id, so phone_id is compared against request ids, not phone numbers.
     */
    public Vector<ContactSuggestionsModel> getContactFromPhoneId(String phone_id) {
        String selectQuery = "select * from  table_phone_number  where contact_request_id  =  ?";
        return getContact(selectQuery, new String[]{String.valueOf(phone_id)});
    }

    /**
     * Reads columns by position from SELECT *: phone_number at index 1, contact_request_id at 2,
     * server_cashew_name at 3, cashew_id at 4 and individual_status at 5. Changing the table's
     * column order would assign fields to the wrong values without any error.
     */
    private Vector<ContactSuggestionsModel> getContact(String selectQuery, String[] selectArgs) {
        Cursor cursor = null;
        Vector<ContactSuggestionsModel> contactsList = null;

        try {
            cursor = rdb.rawQuery(selectQuery, selectArgs);
            // The list is created only after rawQuery returns, so a query that throws makes this
            // method return null rather than an empty list. Callers must handle both cases.
            contactsList = new Vector<>();

            // An empty result makes moveToFirst return false, so the method returns an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContactSuggestionsModel contactObj = new ContactSuggestionsModel();
                    contactObj.setRequestId(cursor.getString(2));
                    contactObj.setIndividualStatus(cursor.getInt(5));
                    contactObj.setCashewId(cursor.getString(4));
                    contactObj.setPhoneNumber(cursor.getString(1));
                    contactObj.setServerName((cursor.getString(3)));
                    contactsList.add(contactObj);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor even when reading a row throws. Rows read
            // before the failure stay in the returned list.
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
     * Returns the first distinct contact_request_id for the number, or "" when there is none or
     * the query fails. If one number has rows under request ids 3 and 8, only one of them comes
     * back.
     */
    public String getContactIdByPhone(String phoneNumber) {
        String contactID = "";
        Cursor cursor = null;
        try {
            String selectQuery = "select DISTINCT contact_request_id from  table_phone_number  where phone_number  =  ?";
            cursor = rdb.rawQuery(selectQuery, new String[]{String.valueOf(phoneNumber)});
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
     * Deletes every row. Any database exception propagates to the caller.
     */
    public int deleteAll() {
        return wdb.delete("table_phone_number", null, null);
    }
}
