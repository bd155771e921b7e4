/*
 * Defines the SQLite schema for locally stored contact data: five table names, their column names
 * and a CREATE TABLE statement for each, built mostly from these same constants. createTables runs
 * all five statements on a database, droptables removes all five tables, and closeDB closes a
 * handle that is still open. The class holds no state of its own. Callers pass the SQLiteDatabase
 * to every method, so opening the handle and managing its lifetime stay with the caller.
 */
package com.torrevex.cashewnut.contacts.helper;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ContactsHandler {

    /**
     * These table names are used both in the CREATE statements below and in droptables. If one is
     * renamed, a table that already exists under the old name is left in place.
     */
    public static final String TABLE_CONTACT_REQUEST_MASTER = "table_contact_request_master";
    public static final String TABLE_PHONE_NUMBER = "table_phone_number";
    public static final String TABLE_CONTACT_MESSAGE = "table1_contact_message";
    public static final String TABLE_INVITE_FRIENDS = "invite_friends";
    public static final String TABLE_EMAIL_ID = "table_email_id";


    // Common column names
    public static final String KEY_ID = "id";
    /**
     * KEY_ID and KEY_DATA are the only two columns of invite_friends, both TEXT. That table
     * declares no primary key, so duplicate id values are accepted.
     */
    public static final String KEY_DATA = "data";
    public static final String KEY_LOCAL_ID = "local_id";
    public static final String KEY_PHONE_ID = "phone_id";
    public static final String KEY_CONTACT_REQUEST_ID = "contact_request_id";

    // Table table_contact_request_master Table - column names
    public static final String KEY_CONTACT_ID = "contact_id";

    // table table_phone_number - column names
    public static final String KEY_PHONE_NUMBER = "phone_number";

    // table table_email_id - column names
    public static final String KEY_EMAIL_ID = "email_id";

    //common for table_email_id and table_phone_number column names
    public static final String KEY_SERVER_CASHEW_NAME = "server_cashew_name";
    /**
     * The contact_request_id, server_cashew_name, cashew_id and individual_status columns are
     * declared with the same types in both the phone number table and the email table.
     */
    public static final String KEY_CASHEW_ID = "cashew_id";
    public static final String KEY_INDIVIDUAL_STATUS = "individual_status";
    // table_contact_request_master column names
    public static final String KEY_ACC_STATUS = "acceptance_status";
    /**
     * KEY_ACC_STATUS and KEY_SNO match column names written literally into
     * CREATE_CONTACT_REQUEST_MASTER_TABLE rather than concatenated from these constants, so
     * renaming either constant does not change that table.
     */
    public static final String KEY_SNO="request_sno";

    // table table1_contact_message - column names
    public static final String KEY_SERVER_ID = "server_id";
    public static final String KEY_COMMAND = "message_command";
    public static final String KEY_FROM = "message_from";
    public static final String KEY_TO = "message_to";
    public static final String KEY_TYPE = "message_type";
    public static final String KEY_STATUS = "message_status";
    public static final String KEY_COMMENTS = "message_comments";
    public static final String KEY_CREATION_TIME="creation_time";
    public static final String KEY_LAST_UPDATE_TIME="last_updated_time";
    public static final String KEY_SERVER_NAME = "server_name";
    // table_email_id primary key
    public static final String KEY_EMAIL_LOCAL_ID="email_local_id";

    // Create table SQL query
    public static final String CREATE_CONTACT_REQUEST_MASTER_TABLE
            = "CREATE TABLE IF NOT EXISTS table_contact_request_master(request_sno INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "contact_id TEXT,"
            + "acceptance_status INTEGER)";

    public static final String CREATE_PHONE_NUMBER_TABLE
            = "CREATE TABLE IF NOT EXISTS " + TABLE_PHONE_NUMBER +"(" + KEY_PHONE_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"  + KEY_PHONE_NUMBER
            + " TEXT," + KEY_CONTACT_REQUEST_ID + " TEXT,"

            + KEY_SERVER_CASHEW_NAME + " TEXT,"
            + KEY_CASHEW_ID + " TEXT,"
            + KEY_INDIVIDUAL_STATUS + " INTEGER)";


    public static final String CREATE_EMAIL_ID_TABLE
            = "CREATE TABLE IF NOT EXISTS " + TABLE_EMAIL_ID + "("+ KEY_EMAIL_LOCAL_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"  + KEY_EMAIL_ID + " TEXT,"

            + KEY_CONTACT_REQUEST_ID + " TEXT,"
            + KEY_SERVER_CASHEW_NAME + " TEXT,"
            + KEY_CASHEW_ID + " TEXT,"
            + KEY_INDIVIDUAL_STATUS + " INTEGER)";

    /**
     * Message rows are keyed locally by local_id, while server_id holds the server's identifier as
     * text. Creation and last-update times are INTEGER columns.
     */
    public static final String CREATE_CONTACT_MESSAGE_TABLE
            = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACT_MESSAGE +"(" + KEY_LOCAL_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_SERVER_ID + " TEXT,"
            + KEY_FROM + " TEXT,"
            + KEY_TO + " TEXT,"
            + KEY_TYPE + " INTEGER,"
            + KEY_STATUS + " INTEGER,"
            + KEY_COMMENTS + " TEXT,"
            + KEY_CREATION_TIME + " INTEGER,"
            + KEY_LAST_UPDATE_TIME + " INTEGER,"
            + KEY_PHONE_NUMBER + " TEXT,"
            + KEY_EMAIL_ID + " TEXT,"
            + KEY_SERVER_NAME + " TEXT)";

    public static final String CREATE_INVITE_FRIENDS_TABLE
            = "CREATE TABLE IF NOT EXISTS " + TABLE_INVITE_FRIENDS +"(" + KEY_ID
            + " TEXT,"  + KEY_DATA
            + " TEXT)";

    /**
     * Creates the tables if not created previously
     */
    public static void createTables(SQLiteDatabase db)
    {
        Log.d("== table check ==", " Checking whether exists  the table");


        // Every statement uses IF NOT EXISTS, so each one does nothing when its table already
        // exists. This also means a changed column list is not applied to a table that already
        // exists.
        db.execSQL(ContactsHandler.CREATE_CONTACT_REQUEST_MASTER_TABLE);

        db.execSQL(ContactsHandler.CREATE_PHONE_NUMBER_TABLE);
        db.execSQL(ContactsHandler.CREATE_EMAIL_ID_TABLE);

        db.execSQL(ContactsHandler.CREATE_CONTACT_MESSAGE_TABLE);
        db.execSQL(ContactsHandler.CREATE_INVITE_FRIENDS_TABLE);

    }

    /**
     * Removes all five tables with IF EXISTS, so a missing table is skipped. Nothing is recreated,
     * so createTables must run again before the tables are used.
     */
    public void droptables(SQLiteDatabase db){

        db.execSQL("DROP TABLE IF EXISTS " + ContactsHandler.TABLE_CONTACT_REQUEST_MASTER);
        db.execSQL("DROP TABLE IF EXISTS " + ContactsHandler.TABLE_PHONE_NUMBER);
        db.execSQL("DROP TABLE IF EXISTS " + ContactsHandler.TABLE_EMAIL_ID);
        db.execSQL("DROP TABLE IF EXISTS " + ContactsHandler.TABLE_CONTACT_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + ContactsHandler.TABLE_INVITE_FRIENDS);
    }

    /**
     * Closes the handle only when it is non-null and still open, so passing null or an already
     * closed database does nothing.
     */
    public void closeDB(SQLiteDatabase db){
        if(db!=null && db.isOpen())
            db.close();
    }
}
