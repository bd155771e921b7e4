/*
 * Maps message headers between HeaderModel and the message_header table of the shared database. A
 * lazily created singleton holds writable and readable handles opened once. Writes go through
 * getValues, which fills every column except the local id. Reads go through getHeaders, which
 * builds one model per row by column position, or through count for single-number queries. Thread
 * lists, unread counts and the expiry and delete scans are plain SQL on top of these helpers. Most
 * methods log failures and return -1, 0, null or an empty list instead of throwing.
 */
package com.torrevex.cashewnut.database.mappers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.helper.DatabaseHandler;
import com.torrevex.cashewnut.database.helper.SQLiteAssetHelper;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the message_header table. Rows are read by position: 0 local id, 1 server id,
 * 2 from, 3 thread, 4 group, 5 subject, 6 type, 7 priority, 8 restricted, 9 expiry, 10 ack,
 * 11 creation, 12 last update, 13 schedule, 14 expiry start, 15 sent parts, 16 body parts,
 * 17 delete status, 18 from this device, 19 header version, 20 client params.
 */
public class DBHeaderMapper extends SQLiteAssetHelper {
	private static final String TAG = "DBHeaderMapper ";
	private static DBHeaderMapper instance = null;
	/**
	 * Both handles are opened in the constructor and kept for the life of the singleton; no method
	 * here closes them.
	 */
	private SQLiteDatabase wdb = null, rdb = null;

	/** Unread rows of one recipient: the header's recipient row for that id is still unread. */
	private static final String UNREAD_QUERY = "SELECT COUNT(*) FROM message_header h INNER JOIN recipient r ON r.message_id = h.header_local_id"
			+ " WHERE r.rec_cashewnut_id = ? AND r.rec_read_status = ? AND h.message_from <> ? AND h.delete_status < 1";

	/** Latest undeleted header of each thread. */
	private static final String LATEST_BY_THREAD_QUERY = "SELECT * FROM message_header h WHERE h.delete_status < 1 AND h.header_local_id ="
			+ " (SELECT l.header_local_id FROM message_header l WHERE l.thread_id = h.thread_id AND l.delete_status < 1"
			+ " ORDER BY l.creation_time DESC, l.header_local_id DESC LIMIT 1)";

	private DBHeaderMapper(Context context) {
		super(context, DatabaseHandler.DATABASE_NAME, null, 1);
		wdb = this.getWritableDatabase();
		rdb = this.getReadableDatabase();
	}

	/**
	 * A failed construction is printed and leaves instance null, so this returns null and the next
	 * call retries.
	 */
	public static DBHeaderMapper getInstance() {
		if (instance == null) {
			try {
				instance = new DBHeaderMapper(CashewnutApplication.context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Returns the new local header id, or -1 on failure.
	 */
	public long insert(HeaderModel header) {
		try {
			// getValues leaves out header_local_id, so the database supplies the key; the returned
			// row id is what MessageStore keeps as the local header id.
			return wdb.insert("message_header", null, getValues(header));
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return -1;
	}

	/**
	 * Updates the rows carrying the header's server message id.
	 */
	public int update(HeaderModel header) {
		try {
			// Overwrites every column but the local id from the model, so fields the caller did
			// not fill are written back as whatever the getters return; every row with that server
			// id is changed.
			return wdb.update("message_header", getValues(header), "server_message_id = ?",
					new String[] { String.valueOf(header.getServerMessageId()) });
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return 0;
	}

	public int update(HeaderModel header, int localHeaderId) {
		try {
			// Same full overwrite keyed on the local id, which comes as a separate argument
			// because getValues does not carry it.
			return wdb.update("message_header", getValues(header), "header_local_id = ?",
					new String[] { String.valueOf(localHeaderId) });
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return 0;
	}

	/**
	 * By local id when isLocalId, otherwise by server message id. Null when no row matches.
	 */
	public HeaderModel getMessageHeaderById(int id, boolean isLocalId) {
		// Only the column name is chosen from the flag; the id itself is bound as a parameter.
		String where = isLocalId ? "header_local_id" : "server_message_id";
		List<HeaderModel> list = getHeaders("SELECT * FROM message_header WHERE " + where + " = ? LIMIT 1",
				new String[] { String.valueOf(id) });
		return list.size() > 0 ? list.get(0) : null;
	}

	public HeaderModel getMessageHeaderById(int localHeaderId) {
		return getMessageHeaderById(localHeaderId, true);
	}

	public List<Integer> getMessageHeaderIDs() {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			// Every header id, deleted ones included, in no specified order; on error the ids read
			// so far are returned.
			cursor = rdb.rawQuery("SELECT header_local_id FROM message_header", null);
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ids;
	}

	public int deleteAll() {
		// Returns the number of rows removed; unlike most methods here, exceptions reach the
		// caller.
		return wdb.delete("message_header", null, null);
	}

	public long getAllMessages() {
		// Returns a row count, deleted headers included, not the messages themselves.
		return count("SELECT COUNT(*) FROM message_header", null);
	}

	public int getTotalUnreadCount(String cashewnutId) {
		// Arguments bind in order: the account id, the unread status, and the account id again so
		// that headers the account sent itself are not counted; delete_status < 1 leaves out
		// deleted headers.
		return (int) count(UNREAD_QUERY, new String[] { cashewnutId,
				String.valueOf(MessageModel.RECIPIENT_STATUS_UNREAD), cashewnutId });
	}

	public int getUnreadCountByGroupId(String cashewnutId, String threadId) {
		// The thread filter is appended after the shared query, so threadId binds as the fourth
		// argument, after the same three used for the total.
		return (int) count(UNREAD_QUERY + " AND h.thread_id = ?", new String[] { cashewnutId,
				String.valueOf(MessageModel.RECIPIENT_STATUS_UNREAD), cashewnutId, threadId });
	}

	public int getGroupMessageCount(String serverGroupId) {
		// Counts undeleted headers of one group id, read from the first column of the count row.
		return (int) count("SELECT COUNT(*) FROM message_header WHERE group_id = ? AND delete_status < 1",
				new String[] { serverGroupId });
	}

	/**
	 * Latest undeleted header of the thread that the account may see: its own, or one whose
	 * schedule time has passed. Null when there is none.
	 */
	public HeaderModel getLatestMessage(String threadId, String cashewnutId) {
		// The current time in ms is read once per call. Ties on creation_time go to the higher
		// local id, so two headers created in the same millisecond always give the same result.
		List<HeaderModel> list = getHeaders("SELECT * FROM message_header WHERE thread_id = ? AND delete_status < 1"
				+ " AND (message_from = ? OR schedule_time < ?) ORDER BY creation_time DESC, header_local_id DESC LIMIT 1",
				new String[] { threadId, cashewnutId, String.valueOf(System.currentTimeMillis()) });
		return list.size() > 0 ? list.get(0) : null;
	}

	public HeaderModel getConversationLatestMessage(String threadId) {
		// Same ordering as getLatestMessage but without the sender and schedule filter, so a
		// header scheduled for later by someone else can be returned here.
		List<HeaderModel> list = getHeaders("SELECT * FROM message_header WHERE thread_id = ? AND delete_status < 1"
				+ " ORDER BY creation_time DESC, header_local_id DESC LIMIT 1", new String[] { threadId });
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * Undeleted headers of the thread, oldest first.
	 */
	public List<HeaderModel> getConversationViewHeaders(String threadId) {
		// Oldest first, with the local id breaking ties. This is the exact reverse of
		// getConversationLatestMessage's order under the same filter, so the last element here is
		// that method's result.
		return getHeaders("SELECT * FROM message_header WHERE thread_id = ? AND delete_status < 1"
				+ " ORDER BY creation_time, header_local_id", new String[] { threadId });
	}

	public List<HeaderModel> loadLatestMessageHeadersByThreadId() {
		// For each undeleted row, the correlated subquery finds its thread's latest undeleted
		// header. Only the row equal to it survives, giving one row per thread, and threads are
		// then listed newest first.
		return getHeaders(LATEST_BY_THREAD_QUERY + " ORDER BY h.creation_time DESC", null);
	}

	/**
	 * Latest header of each thread, only for threads whose latest header is newer than currentTime.
	 */
	public List<HeaderModel> loadLatestMessageHeadersByThreadId(Long currentTime) {
		if (currentTime == null) {
			return loadLatestMessageHeadersByThreadId();
		}
		// The cutoff is applied after each thread's latest header is picked. With currentTime
		// 1000, a thread whose latest header was created at 900 is left out entirely; none of its
		// older headers appear in its place.
		return getHeaders(LATEST_BY_THREAD_QUERY + " AND h.creation_time > ? ORDER BY h.creation_time DESC",
				new String[] { String.valueOf(currentTime) });
	}

	/**
	 * Received headers with an expiry. The caller closes the cursor and reads 0 local id, 2 from,
	 * 8 server id, 9 expiry and 17 delete status, so column 8 is the server id here.
	 */
	public Cursor getExpiryMessageHeaders(String cashewnutId) {
		try {
			// restricted is replaced by a second server_message_id so that index 8 carries the
			// server id. Only 18 columns (0 to 17) come back, so this cursor must not go through
			// getHeaders, which reads up to index 20. The filter keeps headers with expiry 0 and
			// above.
			return rdb.rawQuery("SELECT header_local_id, server_message_id, message_from, thread_id, group_id, subject,"
					+ " message_type, priority, server_message_id, expiry, message_ack, creation_time, last_update_time,"
					+ " schedule_time, expiry_start_time, send_parts, number_of_bodyparts, delete_status"
					+ " FROM message_header WHERE message_from <> ? AND expiry > -1", new String[] { cashewnutId });
		} catch (Exception e) {
			// Returns null on failure, so callers check before reading and closing.
			TorrevexLog.i(TAG + e.getMessage());
		}
		return null;
	}

	/**
	 * Headers marked deleted locally; the caller closes the cursor.
	 */
	public Cursor getDeleteMessageHeaders() {
		try {
			// delete_status > 0 is the complement of the delete_status < 1 filter the other
			// queries use, so a header with status 0 or below is hidden here and shown elsewhere.
			return rdb.rawQuery("SELECT * FROM message_header WHERE delete_status > 0", null);
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the first column of the first row, or 0 when there is no row or the query fails, so
	 * an error reads as a count of zero.
	 */
	private long count(String query, String[] args) {
		Cursor cursor = null;
		try {
			cursor = rdb.rawQuery(query, args);
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}

	/**
	 * Reads columns strictly by position 0 to 20, so queries must select every column in table
	 * order (SELECT *). A shorter projection throws inside the loop, which is logged, and only the
	 * rows already read are returned.
	 */
	private List<HeaderModel> getHeaders(String query, String[] args) {
		List<HeaderModel> headers = new ArrayList<HeaderModel>();
		Cursor cursor = null;
		try {
			cursor = rdb.rawQuery(query, args);
			while (cursor.moveToNext()) {
				HeaderModel header = new HeaderModel();
				header.setLocalHeaderId(cursor.getInt(0));
				header.setServerMessageId(cursor.getInt(1));
				header.setMessageFrom(cursor.getString(2));
				header.setThreadId(cursor.getString(3));
				header.setGroupId(cursor.getString(4));
				header.setSubject(cursor.getString(5));
				header.setMessageType(cursor.getInt(6));
				header.setPriority(cursor.getInt(7));
				header.setRestricted(cursor.getInt(8));
				header.setExpiry(cursor.getInt(9));
				header.setMessageAck(cursor.getInt(10));
				header.setCreationTime(cursor.getLong(11));
				header.setLastUpdateTime(cursor.getLong(12));
				header.setScheduleTime(cursor.getLong(13));
				header.setExpiryStartTime(cursor.getLong(14));
				header.setSendParts(cursor.getInt(15));
				header.setNumberOfBodyparts(cursor.getInt(16));
				header.setDeleteStatus(cursor.getInt(17));
				header.setMessageFromThisDevice(cursor.getInt(18));
				header.setHeaderVersion(cursor.getString(19));
				header.setClientParams(cursor.getString(20));
				headers.add(header);
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return headers;
	}

	/**
	 * Leaves out header_local_id, so the same values serve insert, where the database assigns it,
	 * and both updates, where the key stays as it is.
	 */
	private ContentValues getValues(HeaderModel header) {
		ContentValues values = new ContentValues();
		values.put("server_message_id", header.getServerMessageId());
		values.put("message_from", header.getMessageFrom());
		values.put("thread_id", header.getThreadId());
		values.put("group_id", header.getGroupId());
		values.put("subject", header.getSubject());
		values.put("message_type", header.getMessageType());
		values.put("priority", header.getPriority());
		values.put("restricted", header.getRestricted());
		values.put("expiry", header.getExpiry());
		values.put("message_ack", header.getMessageAck());
		values.put("creation_time", header.getCreationTime());
		values.put("last_update_time", header.getLastUpdateTime());
		values.put("schedule_time", header.getScheduleTime());
		values.put("expiry_start_time", header.getExpiryStartTime());
		values.put("send_parts", header.getSendParts());
		values.put("number_of_bodyparts", header.getNumberOfBodyparts());
		values.put("delete_status", header.getDeleteStatus());
		values.put("message_from_this_device", header.getMessageFromThisDevice());
		values.put("header_version", header.getHeaderVersion());
		values.put("client_params", header.getClientParams());
		return values;
	}
}
