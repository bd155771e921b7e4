/*
 * Saves, reads, changes and deletes rows of the "attachment" table through one shared instance
 * that is created on first use. The constructor opens a writable and a readable database handle
 * and keeps both. getInstance builds the instance from the application object, which must already
 * be set. If construction throws, getInstance returns null and the next call tries again. Rows are
 * linked to a message through message_id, and reads map columns by position, so they depend on the
 * table's column order.
 */
package com.torrevex.cashewnut.database.mappers;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;
import com.torrevex.cashewnut.model.AttachmentModel;
import com.torrevex.cashewnut.model.MessageModel;

import java.util.Vector;

public class DBAttachmentMapper extends SQLiteAssetHelper {

	/**
	 * Every method reuses these two handles, and nothing in this class closes them.
	 */
	SQLiteDatabase wdb = null;
	SQLiteDatabase rdb = null;
	static Context context;
	private static DBAttachmentMapper instance = null;

	public static DBAttachmentMapper getInstance() {
		// This lazy check is not synchronized, so concurrent first calls could each build an
		// instance.
		if (instance == null) {
			try {
				instance = new DBAttachmentMapper(CashewnutApplication.app);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	private DBAttachmentMapper(Application myContext) {
		super(myContext, DatabaseHandler.DATABASE_NAME, null, 1);
		wdb = getWritableDatabase();
		rdb = getReadableDatabase();
	}

	/**
	 * insert attachments to attachment table
	 * 
	 * @param attachment
	 * @return long
	 */

	public long insert(AttachmentModel attachment) {
		ContentValues values = new ContentValues();
		// message_id takes the model's local header id, the value the header-based lookup and
		// delete match on.
		values.put("message_id",
				attachment.getLocalHeaderId());
		values.put("attchment_name",
				attachment.getAttachmentName());
		values.put("attachment_path",
				attachment.getAttachmentFilePath());
		values.put("attachment_type",
				attachment.getAttachmentType());
		values.put("attchment_size",
				attachment.getAttachmentSize());
		values.put("attchment_padding",
				attachment.getPadding());
		values.put("attachment_original_path",
				attachment.getAttachmentOriginalFilePath());
		try {
			// SQLiteDatabase.insert returns the new row id, or -1 on failure; a thrown exception
			// is also turned into -1 here.
			return wdb.insert("attachment", null,
					values);
		} catch (Exception e) {
			Log.e("DbMessageMapper", "Error while saving data");
			return -1;
		}
	}

	
	public Vector getAttachmentIdsByHeaderId(int headerId) {
		String selectQuery = "select * from  attachment  where message_id  =  "
				+ headerId;
		Cursor cursor = rdb.rawQuery(selectQuery, null);
		Vector res = null;
		try {
			res = new Vector();
			if (cursor.moveToFirst()) {
				do {
					// Only column 0 is kept, so a message with two attachment rows yields a Vector
					// of two ids. No match gives an empty Vector, while null comes only from an
					// exception.
					res.addElement(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return null;
	}

	/**
	 * Get AttachmentModel by attachmentId
	 * 
	 * @param attachmentId
	 * @return AttachmentModel
	 */
	public AttachmentModel getAttachmentByAttachmentId(int attachmentId) {
		String selectQuery = "select * from  attachment  where attchment_id  =  "
				+ attachmentId;

		try {
			Cursor cursor = rdb.rawQuery(selectQuery, null);

			// A blank model is returned when no row matches, so callers cannot detect a missing id
			// by checking for null.
			AttachmentModel attachment = new AttachmentModel(new MessageModel());
			try {
				if (cursor.moveToFirst()) {
					do {
						// Columns 0 to 7 are read in this fixed order; if several rows matched,
						// the last one's values would remain.
						attachment.setLocalAttachmentId(cursor.getInt(0));
						attachment.setLocalHeaderId(cursor.getInt(1));
						attachment.setAttachmentName(cursor.getString(2));
						attachment.setAttachmentFilePath(cursor.getString(3));
						attachment.setAttachmentType(cursor.getString(4));
						attachment.setAttachmentSize(cursor.getInt(5));
						attachment.setPadding(cursor.getInt(6));
						attachment.setAttachmentOriginalFilePath(cursor
								.getString(7));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			return attachment;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Updated Attachment Information
	 * 
	 * @param attachment
	 * @param attachmentId
	 * @return number of rows affected
	 */
	public int update(AttachmentModel attachment, int attachmentId) {
		int count = 0;
		try {
			// message_id and attachment_original_path are not written here, so they keep their
			// stored values.
			ContentValues values = new ContentValues();
			values.put("attchment_name",
					attachment.getAttachmentName());
			values.put("attachment_path",
					attachment.getAttachmentFilePath());
			values.put("attachment_type",
					attachment.getAttachmentType());
			values.put("attchment_size",
					attachment.getAttachmentSize());
			values.put("attchment_padding",
					attachment.getPadding());
			// The count stays 0 both when no row has this id and when an exception is caught.
			count = wdb.update("attachment",
					values, "attchment_id = ?", new String[] { String
							.valueOf(attachmentId) });
		} catch (Exception e) {
			Log.e("UserProfileMapper", "Error while updating data");
		}
		return count;
	}

	/**
	 * Delete all the data in attachment table
	 * 
	 * @return number of rows affected
	 */
	public int deleteAll() {
		// Passing a null where clause removes every row in the table.
		return wdb.delete("attachment", null, null);
	}

	/**
	 * Delete all the attachments using headerId
	 * 
	 * @param messageId
	 * @return number of rows affected
	 */

	public int deleteAttachmentsByHeaderId(int messageId) {

		// The count is 0 when the message had no attachments.
		return wdb.delete("attachment",
				"message_id = ?",
				new String[] { String.valueOf(messageId) });
	}
}
