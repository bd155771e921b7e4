/*
 * Stores NotaryDocument records in the ethereum_documents table. On write, the linked account is
 * flattened to its name, the URI to text and the signer list to one comma-joined string; reads
 * reverse these steps. Every read asks DBEthereumAccountsMapper for the stored account name, so
 * account rows must already exist for documents to come back with an account. Single-document
 * lookup and update match on server_id, while the list query matches on group_id. The class uses
 * the same lazy single instance and long-lived database handles as the accounts mapper.
 */
package com.torrevex.cashewnut.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;
import com.torrevex.cashewnut.ethereum.EthereumAccount;
import com.torrevex.cashewnut.ethereum.NotaryDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DBEthereumDocumentsMapper extends SQLiteAssetHelper {
    /**
     * Lazily built shared instance; it remains null if the constructor throws.
     */
    private static DBEthereumDocumentsMapper dbInstance;
    SQLiteDatabase wdb = null, rdb = null;

    private DBEthereumDocumentsMapper(Context context) {
        super(context, DatabaseHandler.DATABASE_NAME, null, 1);
        wdb = this.getWritableDatabase();
        rdb = this.getReadableDatabase();
    }
    /**
     * Creates the instance on first call; on failure it prints the trace and returns null, and a
     * later call retries.
     */
    public static DBEthereumDocumentsMapper getInstance(){
        if(dbInstance==null){
            try{
                dbInstance = new DBEthereumDocumentsMapper(CashewnutApplication.context);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return dbInstance;
    }

    /**
     * Inserts one row and returns its row id, or -1 if the insert throws.
     */
    public long insert(NotaryDocument notaryDocument) {
        ContentValues values = new ContentValues();
        values.put("filename", notaryDocument.getFilename());
        values.put("group_id", notaryDocument.getGroupId());
        // A missing URI or account is stored as an empty string, so these two columns never
        // receive SQL NULL from this method.
        if(notaryDocument.getUri()!=null){
            values.put("uri", notaryDocument.getUri().toString());
        }else{
            values.put("uri", "");
        }
        if(notaryDocument.getAccount()!=null){
            values.put("account", notaryDocument.getAccount().getName());
        }else{
            values.put("account", "");
        }
        // Signers are joined with commas, e.g. ["a","b"] becomes "a,b"; a signer that itself
        // contains a comma comes back as two entries on read.
        values.put("signers", TextUtils.join(",", notaryDocument.getSigners()));
        values.put("server_id", notaryDocument.getServerId());

        try {
            return wdb.insert("ethereum_documents", null, values);
        } catch (Exception e) {
            Log.e(DBEthereumDocumentsMapper.class.getSimpleName(), "Error while saving data");
        }

        return -1;
    }

    /**
     * Writes every column, including server_id, to the rows whose server_id matches the
     * document's. Returns the number of rows changed, or 0 when nothing matches or the update
     * throws.
     */
    public long update(NotaryDocument notaryDocument) {
        int id = 0;

        ContentValues values = new ContentValues();
        values.put("filename", notaryDocument.getFilename());
        values.put("group_id", notaryDocument.getGroupId());
        if (notaryDocument.getUri() != null) {
            values.put("uri", notaryDocument.getUri().toString());
        } else {
            values.put("uri", "");
        }
        if (notaryDocument.getAccount() != null) {
            values.put("account", notaryDocument.getAccount().getName());
        } else {
            values.put("account", "");
        }
        values.put("signers", TextUtils.join(",", notaryDocument.getSigners()));
        values.put("server_id", notaryDocument.getServerId());

        try {
            // The server id is converted with String.valueOf so it is bound as text in the WHERE
            // clause.
            id = wdb.update("ethereum_documents", values, "server_id = ?", new String[]{String.valueOf(notaryDocument.getServerId())});
        } catch (Exception e) {
            Log.e(DBEthereumDocumentsMapper.class.getSimpleName(), "Error while updating data");
        }

        return id;
    }

    /**
     * The argument is matched against server_id, not the local id column. Returns the first match
     * or null, closing the cursor either way.
     */
    public NotaryDocument getNotaryDocument(String id){
        Uri uri;
        EthereumAccount ethereumAccount;
        LinkedList<String> signers;
        NotaryDocument notaryDocument;

        String selectQuery = "SELECT  * FROM ethereum_documents WHERE server_id = ?";
        Cursor cursor = rdb.rawQuery(selectQuery, new String[]{id});
        if (cursor.moveToFirst()) {
            uri = Uri.parse(cursor.getString(cursor.getColumnIndex("uri")));
            // The stored account name is resolved through the accounts mapper; an empty or unknown
            // name yields a null account on the document.
            ethereumAccount = DBEthereumAccountsMapper.getInstance().getEthereumAccount(cursor.getString(cursor.getColumnIndex("account")));
            // TextUtils.split reverses the comma join, e.g. "a,b" gives [a, b]. The result is
            // copied into a LinkedList because Arrays.asList returns a fixed-size list.
            signers = new LinkedList<String>(Arrays.asList(TextUtils.split(cursor.getString(cursor.getColumnIndex("signers")), ",")));
            // The local row id from the id column becomes the document's first constructor
            // argument.
            notaryDocument = new NotaryDocument(cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("filename")),
                    uri,
                    cursor.getString(cursor.getColumnIndex("group_id")),
                    ethereumAccount,
                    signers,
                    cursor.getString(cursor.getColumnIndex("server_id")));
            cursor.close();
            return notaryDocument;
        }
        cursor.close();
        return null;
    }

    /**
     * Returns every document in the given group; the list is empty, not null, when no row matches.
     */
    public List<NotaryDocument> getNotaryDocuments(String groupId) {
        Uri uri;
        EthereumAccount ethereumAccount;
        LinkedList<String> signers;

        String selectQuery = "SELECT  * FROM ethereum_documents WHERE group_id = ?";
        Cursor cursor = rdb.rawQuery(selectQuery, new String[]{groupId});
        List<NotaryDocument> notaryDocumentCollection = new ArrayList<NotaryDocument>();

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    uri = Uri.parse(cursor.getString(cursor.getColumnIndex("uri")));
                    // Each row triggers a separate account query, so a group with n documents runs
                    // n extra lookups.
                    ethereumAccount = DBEthereumAccountsMapper.getInstance().getEthereumAccount(cursor.getString(cursor.getColumnIndex("account")));
                    signers = new LinkedList<String>(Arrays.asList(TextUtils.split(cursor.getString(cursor.getColumnIndex("signers")), ",")));
                    notaryDocumentCollection.add(new NotaryDocument(cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("filename")),
                            uri,
                            cursor.getString(cursor.getColumnIndex("group_id")),
                            ethereumAccount,
                            signers,
                            cursor.getString(cursor.getColumnIndex("server_id"))));
                } while (cursor.moveToNext());
            }
        cursor.close();
        return notaryDocumentCollection;
    }
}
