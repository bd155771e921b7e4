/*
 * Singleton built on first getInstance, which registers it for addMessage and addGroupMessage and
 * as a Sender listener, so each message posted later with a future schedule time gets a timer. One
 * daemon Timer runs the schedule tasks and the repeating expiry sweep; the idle check runs on the
 * main looper through idleHandler. The sweep deletes local-only messages outright, marks server
 * messages deleted and sends their delete flags in one batch; listenForResponse matches the reply
 * by token and removes the marked local copies once the server agrees.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.AttachmentStore;
import com.torrevex.cashewnut.database.BodyStore;
import com.torrevex.cashewnut.database.HeaderStore;
import com.torrevex.cashewnut.database.SettingsStore;
import com.torrevex.cashewnut.database.mappers.DBAttachmentMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.database.preferences.Preferences;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.model.SettingsModel;
import com.torrevex.cashewnut.sender.SendServerRespListener;
import com.torrevex.cashewnut.sender.Sender;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message timers: scheduled messages are shown (addMessage posted) when their time comes, read
 * messages with an expiry are deleted once it runs out, and the idle timer locks the app
 * (CashewnutActivity.checkHibetnate) after the hibernation time chosen in the settings.
 * Expiries wait in the preference "expiryMessages" (local header id -> minutes).
 */
public class ControlMessageOptions implements NotificationCenter.NotificationCenterDelegate, SendServerRespListener {
	private static String TAG = "ControlMessageOptions ";
	private static final String EXPIRY_KEY = "expiryMessages";
	/**
	 * The sweep runs every 10 s, so a message can outlive its expiry by up to that long.
	 */
	private static final long EXPIRY_CHECK_PERIOD = 10 * 1000;
	private static final long IDLE_CHECK_PERIOD = 5 * 1000;

	private static ControlMessageOptions instance = null;
	/**
	 * Pending delete requests by token, each mapping server message id to box; filled by
	 * deleteMultipleMessageOnServer and emptied by listenForResponse.
	 */
	private final HashMap<String, HashMap<Integer, String>> deleteTokens = new HashMap<String, HashMap<Integer, String>>();
	/**
	 * Armed schedule tasks by local header id; an id stays here until its task fires, which keeps
	 * setSchedule from arming it twice.
	 */
	private final HashMap<Integer, TimerTask> scheduleTasks = new HashMap<Integer, TimerTask>();
	/**
	 * A daemon thread doesn't keep the process alive; all schedule tasks and the sweep run on it
	 * one at a time.
	 */
	private final Timer timer = new Timer(TAG, true);
	private final Handler idleHandler = new Handler(Looper.getMainLooper());
	private TimerTask expiryTask = null;
	/**
	 * Milliseconds; 0 turns the idle check off.
	 */
	private long hibernationTime = 0;

	private final Runnable idleCheck = new Runnable() {
		@Override
		public void run() {
			if (hibernationTime > 0) {
				try {
					CashewnutActivity.checkHibetnate(hibernationTime);
				} catch (Exception e) {
					TorrevexLog.i(TAG + e.getMessage());
				}
				// Reposts itself every 5 s only while hibernationTime is positive, so setting it
				// to 0 ends the loop at the next run.
				idleHandler.postDelayed(this, IDLE_CHECK_PERIOD);
			}
		}
	};

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized ControlMessageOptions getInstance() {
		if (instance == null) {
			instance = new ControlMessageOptions();
		}
		return instance;
	}

	private ControlMessageOptions() {
		setHibernationTime();
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.addMessage);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.addGroupMessage);
		Sender.getInstance().addSenderListener(this);
	}

	/** Reads the hibernation setting: the position of the settings spinner, N meaning N minutes (-1 or 0: never). */
	public void setHibernationTime() {
		// Reset first, so a missing setting or a failed read leaves the idle check off.
		hibernationTime = 0;
		try {
			SettingsModel settings = new SettingsStore().getSettingsData();
			if (settings != null && settings.getHibernationTime() > 0) {
				// For example, a setting of 3 gives 3 * 60 * 1000 = 180000 ms.
				hibernationTime = settings.getHibernationTime() * 60 * 1000L;
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	public void startIdleTimer() {
		// Removing the queued check first keeps at most one idleCheck pending, so repeated calls
		// don't multiply checks; call setHibernationTime before this for a changed setting to take
		// effect.
		stopIdleTimer();
		if (hibernationTime > 0) {
			idleHandler.postDelayed(idleCheck, IDLE_CHECK_PERIOD);
		}
	}

	public void stopIdleTimer() {
		idleHandler.removeCallbacks(idleCheck);
	}

	/** Arms the timers of every stored message whose schedule time is still ahead. */
	public void getScheduleMessagesFromHeaderStore() {
		// A separate thread is used because every stored header is read from the database.
		new Thread() {
			@Override
			public void run() {
				try {
					DBHeaderMapper mapper = DBHeaderMapper.getInstance();
					List<Integer> ids = mapper.getMessageHeaderIDs();
					for (int i = 0; i < ids.size(); i++) {
						HeaderModel header = mapper.getMessageHeaderById(ids.get(i));
						// Skips deleted headers and those whose time has passed; already-due
						// messages are not posted here.
						if (header != null && header.getDeleteStatus() < 1 && header.getScheduleTime() > System.currentTimeMillis()) {
							setSchedule(header.getLocalHeaderId(), header.getScheduleTime());
						}
					}
				} catch (Exception e) {
					TorrevexLog.i(TAG + e.getMessage());
				}
			}
		}.start();
	}

	/** At scheduleTime the stored header is posted as a new message, so lists show it then. */
	public void setSchedule(final int localHeaderId, long scheduleTime) {
		if (localHeaderId < 1) {
			return;
		}
		synchronized (scheduleTasks) {
			// A second call for an id whose task is still waiting is ignored, even with another
			// time, so the first schedule time wins.
			if (scheduleTasks.containsKey(localHeaderId)) {
				return;
			}
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					synchronized (scheduleTasks) {
						// The id is removed before the header is read, so a later setSchedule for
						// it can arm a new task.
						scheduleTasks.remove(localHeaderId);
					}
					// The header is reloaded when the task fires, so a message deleted in the
					// meantime is not posted.
					HeaderModel header = new HeaderStore().getHeaderById(localHeaderId, true);
					if (header != null && header.getDeleteStatus() < 1) {
						NotificationCenter.getInstance().postNotificationName(NotificationCenter.addMessage, header);
					}
				}
			};
			scheduleTasks.put(localHeaderId, task);
			// A time already past gives delay 0, so the task runs at once; Timer.schedule rejects
			// a negative delay.
			timer.schedule(task, Math.max(0, scheduleTime - System.currentTimeMillis()));
		}
	}

	/** Registers a received message whose expiry (minutes) counts from its expiry start time. */
	public static synchronized void setExpiry(int localHeaderId, long expiry) {
		try {
			SharedPreferences preferences = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
			JSONObject expiries = new JSONObject(preferences.getString(EXPIRY_KEY, "{}"));
			// Putting an id that is already present replaces its minutes.
			expiries.put(String.valueOf(localHeaderId), expiry);
			preferences.edit().putString(EXPIRY_KEY, expiries.toString()).commit();
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	public void startMessageExpiraryTimer() {
		// Only the first call schedules the sweep; it runs at once and then every
		// EXPIRY_CHECK_PERIOD on the shared timer.
		if (expiryTask == null) {
			expiryTask = new TimerTask() {
				@Override
				public void run() {
					deleteExpiredMessages();
				}
			};
			timer.schedule(expiryTask, 0, EXPIRY_CHECK_PERIOD);
		}
	}

	private static synchronized void deleteExpiredMessages() {
		try {
			SharedPreferences preferences = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
			JSONObject expiries = new JSONObject(preferences.getString(EXPIRY_KEY, "{}"));
			JSONObject remaining = new JSONObject();
			HashMap<Integer, String> msgIds = new HashMap<Integer, String>();
			Iterator<String> keys = expiries.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				HeaderModel header = DBHeaderMapper.getInstance().getMessageHeaderById(Integer.parseInt(key));
				// Missing or already-deleted headers are neither handled nor copied to remaining,
				// so they drop out of the map.
				if (header == null || header.getDeleteStatus() > 0) {
					continue;
				}
				long start = header.getExpiryStartTime();
				// The countdown needs a positive expiry start time: start 1000000 ms with expiry 2
				// minutes expires at 1000000 + 120000 = 1120000 ms. Until then the entry is copied
				// to remaining.
				if (start > 0 && System.currentTimeMillis() >= start + expiries.getLong(key) * 60 * 1000) {
					new BodyStore().deleteBody(header.getLocalHeaderId());
					// Without a server id the message exists only here and is removed at once;
					// otherwise it is marked deleted and kept until the server confirms.
					if (header.getServerMessageId() < 1) {
						deleteMessageLocal(header);
					} else {
						header.setDeleteStatus(MessageModel.RECIPIENT_DELETED_STATUS);
						new HeaderStore().updateHeaderById(header, header.getLocalHeaderId());
						// Boxed as inbox, matching the received messages that setExpiry registers.
						msgIds.put(header.getServerMessageId(), MessageModel.MESSAGE_FOLDER_TYPE_INBOX);
					}
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.deleteMessage, header);
				} else {
					remaining.put(key, expiries.get(key));
				}
			}
			// The map is rewritten with only the unexpired entries, so each expired message is
			// handled by one sweep.
			preferences.edit().putString(EXPIRY_KEY, remaining.toString()).commit();
			if (msgIds.size() > 0) {
				// All server deletions from one sweep go out as a single request.
				deleteMultipleMessageOnServer(msgIds);
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	/** Removes the message from this device: header, recipients, body and attachment files. */
	public static void deleteMessageLocal(HeaderModel model) {
		try {
			int localHeaderId = model.getLocalHeaderId();
			new BodyStore().deleteBody(localHeaderId);
			// The file count comes from the attachment rows, so the files named <local
			// id>_<index>.txt are deleted before those rows are removed.
			int attachments = new AttachmentStore().getAttachmentsByHeaderLocalId(localHeaderId).size();
			for (int i = 0; i < attachments; i++) {
				new File(Helper.getCashewnutFolderPath("attachment") + localHeaderId + "_" + i + ".txt").delete();
			}
			DBAttachmentMapper.getInstance().deleteAttachmentsByHeaderId(localHeaderId);
			DBRecipientMapper.getInstance().deleteReceipientByHeaderId(localHeaderId);
			// The header row is removed last, after the rows that refer to it.
			DBHeaderMapper.getInstance().getWritableDatabase().delete("message_header", "header_local_id = ?",
					new String[]{String.valueOf(localHeaderId)});
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	/**
	 * Asks the server to delete the messages (server id -> box). Once it agrees, the local
	 * copies, already marked deleted, are removed.
	 */
	public static void deleteMultipleMessageOnServer(HashMap<Integer, String> msgIds) {
		if (msgIds == null || msgIds.size() == 0) {
			return;
		}
		ControlMessageOptions options = getInstance();
		// The delete- prefix plus Sender's token identifies this request when its reply reaches
		// listenForResponse.
		String token = "delete-" + Sender.getInstance().getToken();
		synchronized (options.deleteTokens) {
			// A copy is stored, so later changes to the caller's map don't alter what the reply is
			// matched against; storing before sending means a quick reply still finds it.
			options.deleteTokens.put(token, new HashMap<Integer, String>(msgIds));
		}
		sendFlags(msgIds, "delete", token);
	}

	/** Sends read, ack or delete flags (cmd 5) for messages given as server id -> box. */
	public static void sendFlags(HashMap<Integer, String> msgIds, String flag, String token) {
		try {
			JSONArray flags = new JSONArray();
			// Each entry becomes one flag object, e.g. server id 42 gives
			// {"message_id":42,"flag":"delete","box":...} inside {"cmd":5,"data":{"flags":[...]}}.
			for (Map.Entry<Integer, String> entry : msgIds.entrySet()) {
				JSONObject item = new JSONObject();
				item.put("message_id", entry.getKey());
				item.put("flag", flag);
				item.put("box", entry.getValue());
				flags.put(item);
			}
			JSONObject data = new JSONObject();
			data.put("flags", flags);
			JSONObject request = new JSONObject();
			request.put("cmd", 5);
			request.put("data", data);
			// Without a token a flags- token is made, which is never in deleteTokens, so
			// listenForResponse ignores its reply.
			Sender.getInstance().sendAmqp(request.toString(), token != null ? token : "flags-" + Sender.getInstance().getToken(), 0, null);
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	@Override
	public void listenForResponse(String token, String response) {
		HashMap<Integer, String> msgIds;
		synchronized (deleteTokens) {
			// remove lets each token be handled once; replies to tokens not stored here return
			// below.
			msgIds = deleteTokens.remove(token);
		}
		if (msgIds == null) {
			return;
		}
		try {
			// Status 0 counts as success; any other status leaves the marked headers in place.
			if (new JSONObject(response).getInt("status") == 0) {
				for (Integer serverId : msgIds.keySet()) {
					// Each header is looked up by its server id and removed only if it is still
					// marked deleted.
					HeaderModel header = DBHeaderMapper.getInstance().getMessageHeaderById(serverId, false);
					if (header != null && header.getDeleteStatus() > 0) {
						deleteMessageLocal(header);
					}
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	/** A message stored with a schedule time ahead (sent or received) gets its timer here. */
	@Override
	public void didReceivedNotification(int id, Object... args) {
		// A header already posted by a fired schedule task has a past schedule time, so it isn't
		// armed again.
		if (args.length > 0 && args[0] instanceof HeaderModel) {
			HeaderModel header = (HeaderModel) args[0];
			if (header.getScheduleTime() > System.currentTimeMillis()) {
				setSchedule(header.getLocalHeaderId(), header.getScheduleTime());
			}
		}
	}
}
