/*
 * Stores and reads rows of the recipient table, one row per recipient of a message, in the app's
 * shared database. Writes go through wdb and reads through rdb; both are opened once in the
 * constructor and kept for the singleton's lifetime. Rows come in through the two bulk inserts,
 * which differ only in their source (RecipientModel objects or a JSON array of ids). They are read
 * back either as RecipientModel objects or as raw cursors, filtered by message_id, rec_local_id or
 * rec_cashewnut_id. Every reader maps columns by position: 0 rec_local_id, 1 message_id, 2
 * rec_cashewnut_id, 3 read status, 4 ack status, 5 delete status.
 */
package com.torrevex.cashewnut.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.model.RecipientModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class DBRecipientMapper extends SQLiteAssetHelper{

	private static DBRecipientMapper instance = null;
	private SQLiteDatabase wdb = null, rdb = null;
	/**
	 * Opening both handles here means any failure to open or copy the database surfaces from the
	 * constructor, which getInstance catches.
	 */
	public DBRecipientMapper(Context context) {
		super(context, DatabaseHandler.DATABASE_NAME, null, 1);
		wdb = this.getWritableDatabase();
		rdb = this.getReadableDatabase();
	}

	/**
	 * Built lazily from the application context. If construction throws, the error is printed,
	 * null is returned, and the next call tries again.
	 */
	public static DBRecipientMapper getInstance(){
		if(instance == null){
			try{
				instance = new DBRecipientMapper(CashewnutApplication.context);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Every element must be a RecipientModel or the cast throws. Any exception skips
	 * setTransactionSuccessful, so endTransaction rolls back the whole batch and the exception
	 * reaches the caller.
	 */
	public void bulkInsertFromRecipientStore(Vector recipientVector, Integer localHeaderID){
		SQLiteStatement stmt = null;
		stmt = wdb.compileStatement("INSERT INTO recipient VALUES (?,?,?,?,?,?);");
		wdb.beginTransaction(); 
		try {
		for(int i = 0; i < recipientVector.size(); i++){
			RecipientModel recipientModel =(RecipientModel) recipientVector.elementAt(i);
			// Clearing per row keeps values from the previous row out of the new one; parameter 1
			// is never bound, so the first column is inserted as NULL.
			stmt.clearBindings();
			stmt.bindLong(2, localHeaderID);
			stmt.bindString(3, recipientModel.getRecepientCashewnutId());
			stmt.bindLong(4,  recipientModel.getReceipientReadStatus());
			stmt.bindLong(5,  recipientModel.getReceipientAck());
			stmt.bindLong(6, recipientModel.getReceipientDeleteStatus());	
			stmt.execute();
		}
		wdb.setTransactionSuccessful(); 
		} finally {
			wdb.endTransaction();
			stmt.close();
		}
	}

	/**
	 * Each string in senderList becomes one recipient row for localHeaderID. For example,
	 * ["a","b"] with header 7 inserts two rows that are both unread and unacknowledged.
	 */
	public void bulkInsertFromHeaderSender(JSONArray senderList, Integer localHeaderID){
		SQLiteStatement stmt = null;
		stmt = wdb.compileStatement("INSERT INTO recipient VALUES (?,?,?,?,?,?);");
		try {
			wdb.beginTransaction(); 

			for(int i = 0; i < senderList.length(); i++){
				// Used only to supply the default delete status a fresh RecipientModel carries.
				RecipientModel recipientModel = new RecipientModel();
				stmt.clearBindings();
				stmt.bindLong(2, localHeaderID);
				stmt.bindString(3, senderList.getString(i));
				stmt.bindLong(4, MessageModel.RECIPIENT_STATUS_UNREAD);
				stmt.bindLong(5, MessageModel.RECIPIENT_STATUS_UNACK);
				stmt.bindLong(6, recipientModel.getReceipientDeleteStatus());	
				stmt.execute();
			}

			wdb.setTransactionSuccessful(); 
			wdb.endTransaction();
		} catch (JSONException e) {		
			e.printStackTrace();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Returns every recipient row regardless of message. If reading fails partway, the rows mapped
	 * so far are returned.
	 */
	public List<RecipientModel> getMessageHeader() {
		List<RecipientModel> recipientModelList = new ArrayList<RecipientModel>();
		String selectQuery = "SELECT  * FROM  recipient";
		Cursor cursor = rdb.rawQuery(selectQuery, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					RecipientModel recipientModel = new RecipientModel();
					recipientModel.setRecepientLocalId(cursor.getInt(0));
					recipientModel.setLocalHeaderId(cursor.getInt(1));
					recipientModel.setRecepientCashewnutId(cursor.getString(2));
					recipientModel.setReceipientReadStatus(cursor.getInt(3));
					recipientModel.setReceipientAck(cursor.getInt(4));
					recipientModel.setReceipientDeleteStatus(cursor.getInt(5));
					recipientModelList.add(recipientModel);	
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(cursor!= null)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}		
		return recipientModelList;
	}

	/**
	 * Returns only the local ids (column 0) of one message's recipients: an empty vector if there
	 * are none, null if the query or the read throws.
	 */
	public Vector<Integer> getReceipientIdsByHeaderLocalId(int headerLocalId){
		String selectQuery = "select * from  recipient  where message_id  =  " + headerLocalId;
		Cursor cursor = rdb.rawQuery(selectQuery, null);
		Vector<Integer> vector = null;
		try {
			vector = new Vector<>();
			if (cursor.moveToFirst()) {
				do {  
					vector.addElement(cursor.getInt(0));
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally{
			try {
				if(cursor!= null)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}	
		return vector;
	}

	/**
	 * The caller owns the returned cursor and must close it; null means the query threw.
	 */
	public Cursor getReceipientCursorByRecepientId(int rec_local_id ){
		Cursor cursor = null;
		String selectQuery = "select * from  recipient  where rec_local_id  =  " + rec_local_id;
		try {
			cursor = rdb.rawQuery(selectQuery, null);		

		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
		return cursor;	
	}

	/**
	 * Always returns a model once it has been constructed, even when no row matches. In that case
	 * it is the unfilled new model, so callers cannot detect a miss from null. If several rows
	 * matched, the loop would leave the last one's values.
	 */
	public RecipientModel getReceipientByRecepientId(int rec_local_id){
		Cursor cursor = null;
		RecipientModel recipientModel = null;
		try {
			cursor = getReceipientCursorByRecepientId(rec_local_id);
			// Created after the cursor so that a null cursor still yields this empty model: the
			// NullPointerException from moveToFirst is caught below.
			recipientModel = new RecipientModel(new MessageModel());

			if (cursor.moveToFirst()) {
				do {
					recipientModel.setRecepientLocalId(cursor.getInt(0));
					recipientModel.setLocalHeaderId(cursor.getInt(1));
					recipientModel.setRecepientCashewnutId(cursor.getString(2));
					recipientModel.setReceipientReadStatus(cursor.getInt(3));
					recipientModel.setReceipientAck(cursor.getInt(4));
					recipientModel.setReceipientDeleteStatus(cursor.getInt(5));				
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(cursor!= null)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}		
		return recipientModel;
	}

	/**
	 * Open cursor over all columns of one message's recipients; the caller must close it.
	 */
	public Cursor getReceipientsCursorByHeaderId(int message_id){
		Cursor cursor = null;
		String selectQuery = "select * from  recipient  where message_id  =  " + message_id ;
		try {
			cursor = rdb.rawQuery(selectQuery, null);
		} catch (Exception e) {

			e.printStackTrace();
			cursor = null;
		}
		return cursor;
	}


	/**
	 * Narrows to a single recipient of one message. A null cashewnut_id is bound as the text
	 * "null" because String.valueOf maps null to that string.
	 */
	public Cursor getReceipientsReadStatusByHeaderId(int message_id, String cashewnut_id){
		Cursor cursor = null;
		String selectQuery = "select * from  recipient  where message_id  =  " + message_id +" AND rec_cashewnut_id = ?"  ;
		try {
			cursor = rdb.rawQuery(selectQuery, new String[] { String.valueOf(cashewnut_id) });
		} catch (Exception e) {

			e.printStackTrace();
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Returns one model per recipient of the message. If reading fails partway, the vector holds
	 * the models read before the failure.
	 */
	public Vector<RecipientModel> getReceipientsModelByHeaderId(int message_id){
		Cursor cursor = null;
		Vector<RecipientModel> vector = null;
		try {
			cursor = getReceipientsCursorByHeaderId(message_id);
			vector = new Vector<>();

			if (cursor.moveToFirst()) {
				do {
					RecipientModel recipientModel = new RecipientModel();
					recipientModel.setRecepientLocalId(cursor.getInt(0));
					recipientModel.setLocalHeaderId(cursor.getInt(1));
					recipientModel.setRecepientCashewnutId(cursor.getString(2));
					recipientModel.setReceipientReadStatus(cursor.getInt(3));
					recipientModel.setReceipientAck(cursor.getInt(4));
					recipientModel.setReceipientDeleteStatus(cursor.getInt(5));
					vector.addElement(recipientModel);	
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(cursor!= null)
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}		
		return vector;
	}

	/**
	 * Collects that recipient's rows across all messages, such as every message one contact
	 * received.
	 */
	public Vector<RecipientModel> getReceipientsModelByCashewnutid(String cashewnutId){
		Cursor cursor = null;
		Vector<RecipientModel> vector = null;
		String selectQuery = "select * from  recipient  where rec_cashewnut_id  =  ?" ;
		try {
			cursor = rdb.rawQuery(selectQuery, new String[] { String.valueOf(cashewnutId) });
			vector = new Vector<>();

			if (cursor.moveToFirst()) {
				do {
					RecipientModel recipientModel = new RecipientModel();
					recipientModel.setRecepientLocalId(cursor.getInt(0));
					recipientModel.setLocalHeaderId(cursor.getInt(1));
					recipientModel.setRecepientCashewnutId(cursor.getString(2));
					recipientModel.setReceipientReadStatus(cursor.getInt(3));
					recipientModel.setReceipientAck(cursor.getInt(4));
					recipientModel.setReceipientDeleteStatus(cursor.getInt(5));
					vector.addElement(recipientModel);	
				} while (cursor.moveToNext());
			}
			if(cursor!= null)
				cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return vector;
	}

	/**
	 * Changes only the read and ack status columns of the row with recipientLocalID, leaving the
	 * recipient id and delete status alone. Returns the number of rows changed, or 0 after logging
	 * if the update throws.
	 */
	public int update(RecipientModel recipientModel, int recipientLocalID) {
		int success = 0;
		ContentValues args = new ContentValues();
		args.put("rec_read_status",recipientModel.getReceipientReadStatus());
		args.put("rec_ack_status", recipientModel.getReceipientAck());
		try{
			success = wdb.update("recipient", args,"rec_local_id" + " = ?",new String[] { String.valueOf(recipientLocalID) });
		}catch(Exception e){
			Log.e("UserProfileMapper", "Error while updating data");
		}

		return success;
	}


	public int deleteAll(){
		int success = 0;
		success = wdb.delete("recipient", null, null);
		return success;	
	}

	/**
	 * Removes every recipient row of one message and returns how many rows were affected.
	 */
	public int deleteReceipientByHeaderId(int message_id) {
		int success = 0;
		success = wdb.delete("recipient", "message_id" + " = ?" , new String[] { String.valueOf(message_id) });
		return success;		
	}

}
