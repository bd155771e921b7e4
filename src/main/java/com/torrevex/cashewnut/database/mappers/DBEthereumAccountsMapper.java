/*
 * Persists EthereumAccount objects in the ethereum_accounts table of the shared application
 * database, and in practice uses the account name as the key. One instance is created lazily. Its
 * constructor opens a writable and a readable handle once, and every insert, update, lookup and
 * delete reuses them. Reads rebuild each EthereumAccount column by column from a cursor.
 * DBEthereumDocumentsMapper calls getEthereumAccount to turn the account name stored on a document
 * row back into an object.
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
import com.torrevex.cashewnut.ethereum.EthereumAccount;

import java.util.ArrayList;
import java.util.List;

public class DBEthereumAccountsMapper extends SQLiteAssetHelper {
    /**
     * Shared instance built on first use; it stays null if construction throws, so callers of
     * getInstance can receive null.
     */
    private static DBEthereumAccountsMapper dbInstance;
    /**
     * Handles opened once in the constructor and kept for the instance's lifetime; they are
     * package-private, not private.
     */
    SQLiteDatabase wdb = null, rdb = null;

    private DBEthereumAccountsMapper(Context context) {
        super(context, DatabaseHandler.DATABASE_NAME, null, 1);
        // Opening both handles here means an open failure is thrown during getInstance, where it
        // is caught.
        wdb = this.getWritableDatabase();
        rdb = this.getReadableDatabase();
    }
    /**
     * Builds the instance from the application-wide context on the first call. If the constructor
     * throws, the stack trace is printed, null is returned, and the next call tries again.
     */
    public static DBEthereumAccountsMapper getInstance(){
        if(dbInstance==null){
            try{
                dbInstance = new DBEthereumAccountsMapper(CashewnutApplication.context);

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return dbInstance;
    }

    /**
     * Copies each account field into its column and inserts one row. Returns the new row id, or -1
     * when the insert throws.
     */
    public long insert(EthereumAccount ethereumAccount) {
        ContentValues values = new ContentValues();
        values.put("name", ethereumAccount.getName());
        values.put("keyfile", ethereumAccount.getKeyfile());
        values.put("server_id", ethereumAccount.getServerId());
        values.put("public_key", ethereumAccount.getPublicKey());
        values.put("ether", ethereumAccount.getEther());
        values.put("network", ethereumAccount.getNetwork());

        try {
            return wdb.insert("ethereum_accounts", null, values);
        } catch (Exception e) {
            Log.e(DBEthereumAccountsMapper.class.getSimpleName(), "Error while saving data");
        }

        return -1;
    }

    /**
     * Rewrites every column of each row whose name equals the account's name. Because the same
     * name is both matched and written, this method cannot rename an account. Returns the number
     * of rows changed, or 0 when none match or the update throws.
     */
    public long update(EthereumAccount ethereumAccount) {
        // Holds the affected-row count returned by update, not a row id.
        int id = 0;

        ContentValues values = new ContentValues();
        values.put("name", ethereumAccount.getName());
        values.put("keyfile", ethereumAccount.getKeyfile());
        values.put("server_id", ethereumAccount.getServerId());
        values.put("public_key", ethereumAccount.getPublicKey());
        values.put("ether", ethereumAccount.getEther());
        values.put("network", ethereumAccount.getNetwork());

        try {
            id = wdb.update("ethereum_accounts", values, "name = ?", new String[]{ethereumAccount.getName()});
        } catch (Exception e) {
            Log.e(DBEthereumAccountsMapper.class.getSimpleName(), "Error while updating data");
        }

        return id;
    }

    /**
     * Returns the first row with the given name, or null if there is none; the cursor is closed on
     * both paths.
     */
    public EthereumAccount getEthereumAccount(String name){
        EthereumAccount ethereumAccount;

        String selectQuery = "SELECT  * FROM  ethereum_accounts WHERE name = ?";
        Cursor cursor = rdb.rawQuery(selectQuery, new String[]{name});
            if (cursor.moveToFirst()) {
                // Columns are looked up by name, so their physical order in the table does not
                // matter; ether is read back as a float.
                ethereumAccount = new EthereumAccount(cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("keyfile")),
                        cursor.getString(cursor.getColumnIndex("public_key")),
                        cursor.getFloat(cursor.getColumnIndex("ether")),
                        cursor.getString(cursor.getColumnIndex("network")),
                        cursor.getString(cursor.getColumnIndex("server_id")));
                cursor.close();
                return ethereumAccount;
            }
        cursor.close();
        return null;
    }

    /**
     * Returns every row in the table; the list is empty, never null, when the table has no rows.
     */
    public List<EthereumAccount> getEthereumAccounts() {
        String selectQuery = "SELECT  * FROM  ethereum_accounts";
        Cursor cursor = rdb.rawQuery(selectQuery, null);
        List<EthereumAccount> ethereumAccountCollection = new ArrayList<EthereumAccount>();

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    ethereumAccountCollection.add(new EthereumAccount(cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("keyfile")),
                            cursor.getString(cursor.getColumnIndex("public_key")),
                            cursor.getFloat(cursor.getColumnIndex("ether")),
                            cursor.getString(cursor.getColumnIndex("network")),
                            cursor.getString(cursor.getColumnIndex("server_id"))));
                } while (cursor.moveToNext());
            }
        cursor.close();
        return ethereumAccountCollection;
    }

    /**
     * Deletes all rows with the given name and returns how many were removed; unlike insert and
     * update, exceptions are not caught here.
     */
    public int deleteAccount(String name) {
        return wdb.delete("ethereum_accounts", "name = ?", new String[]{name});
    }
}
