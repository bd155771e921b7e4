/*
 * Application subclass that holds process-wide static state for the messenger: the application
 * context, two bitmap LRU caches measured in bytes, the notification manager with the last
 * notification id, and a visibility flag. onCreate sets context, app and the caches, so it must
 * run before any static helper that reads them. Incoming messages and contact requests reach
 * createNotification or createContactNotification. These pick a target screen from the foreground
 * task and post to one shared channel, with sound or vibration chosen from stored settings; for
 * messages they may also send an auto response. It also offers toasts, dialogs, date checks,
 * locale switching and background tasks that fill the file bitmap cache with rounded contact and
 * group pictures.
 */
package com.torrevex.cashewnut;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LruCache;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.RequestsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.database.SettingsStore;
import com.torrevex.cashewnut.database.mappers.AutoResponseMapper;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.database.preferences.Preferences;
import com.torrevex.cashewnut.model.AutoResposeModel;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageControlParameters;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.model.SettingsModel;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Lint's API-level check is silenced for the whole class, so newer calls such as
 * Context.getColor(int) are not flagged; only the channel creation is guarded by a runtime version
 * check.
 */
@SuppressLint("NewApi")
public class CashewnutApplication extends Application {

	public static final String TAG = CashewnutApplication.class.getSimpleName();
	/** The one notification channel, shared by message and contact-request notifications. */
	private static final String CHANNEL_ID = "cashew_channel_id";

	/**
	 * Prefix for every log line in this class; each handler appends the exception message straight
	 * after it, with no separator.
	 */
	private static String TAG1 = CashewnutApplication.class.getSimpleName();

	/**
	 * Set in onCreate, so getInstance returns null until the application object has been created.
	 */
	private static CashewnutApplication mInstance;
	public static Application app;
	/**
	 * Application context set in onCreate; network checks, dialogs, fonts and notification text
	 * all read it, so those helpers need onCreate to have run.
	 */
	public static Context context;
	
	public static SparseIntArray mErrorString;
	public static LruCache<String, Bitmap> mListMemoryCache;
	public static LruCache<String, Bitmap> mMemoryCacheFiles;
	public static Notification noti;
	public static NotificationManager mNotificationManager = null;
	/**
	 * Id of the most recent notification, which is also its PendingIntent request code; each new
	 * notification first cancels the one stored here.
	 */
	public static int requestID = 0;
	/**
	 * Set to 1 whenever a contact-request notification is built.
	 */
	public static int REQUEST_COUNT = 0;
	public static boolean isFromList = false;
	public static boolean isFromContacts = false;
	public static boolean isCallConnected = false;
	public static final int REQUEST_PERMISSIONS = 20;

	public static String sDefSystemLanguage;

	private static String hostname = "google.com";
	public static boolean isAmqp = true;
	public static boolean isAmqpQueueEmpty = false;
    public static boolean isValidPassword = true;
    private ContactPhotoHandler cph = null;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		context = getApplicationContext();
		mInstance = this;

		/** Initialize log level */
		TorrevexLog.setLoggingEnabled(false);

		// Recreated empty on every onCreate, so nothing stored here outlives the process.
		mErrorString = new SparseIntArray();
		// Keeps a manager that is already set; the notification methods repeat this check in case
		// they run before onCreate has filled it.
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		
		// Lifts StrictMode's main-thread checks, so disk and network calls on the UI thread are
		// not reported; the settings read just below runs on that thread.
		if (Build.VERSION.SDK_INT > 9) {
			   StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			   StrictMode.setThreadPolicy(policy);
			}
		
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Get the amount of memory allowed to each app:
        int memClass = am.getMemoryClass();
        // sizeOf measures each bitmap in bytes, so this limit counts bytes.
        // For example, a memory class of 64 gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes.
        int cacheSize = 1024 * 1024 * memClass / 8;
        mListMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // getByteCount is row bytes times height, so a 100 x 100 ARGB_8888 bitmap counts
                // 40,000 bytes toward the limit.
                return value.getByteCount();
            }
        };
 
        // A fixed 1,048,576 bytes, not a figure read from the runtime.
        final int maxMemory = 1024 * 1024;
 
		int memCacheSizePercentage = 1;
		// This is also counted in bytes: 1024 * 1024 * 1 = 1,048,576 bytes of bitmaps before the
		// least recently used one is evicted.
		mMemoryCacheFiles = new LruCache<String, Bitmap>(maxMemory * memCacheSizePercentage) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};

		// Captured before the stored language is applied, because setSelectedLanguage replaces
		// Locale's default and the device language would otherwise be lost.
		sDefSystemLanguage = Locale.getDefault().getLanguage();
		
		// With no settings row, or an empty language, the device locale stays; any exception is
		// logged so startup continues.
		try {
			SettingsModel settingsData = new SettingsStore().getSettingsData();
			if (settingsData != null) {
				if (!settingsData.getLanguage().equals("")) {
					setSelectedLanguage(settingsData.getLanguage());
				}
			}
		} catch (Exception e) {
			
			TorrevexLog.i(TAG1 + e.getMessage());
		}

		
		// Must be created here because the inner bitmap tasks read this handler from the enclosing
		// instance.
		cph = new ContactPhotoHandler();
		setDefaultBitmap();
		
	
	}
	
	/**
	 * Creates a Picasso request for each bundled placeholder drawable through the Picasso instance
	 * for this context; any exception is logged and swallowed.
	 */
	public void setDefaultBitmap() {
		
		try {
			
			// UserProfile 
			Picasso.with(getApplicationContext())
			.load(R.drawable.ic_user);
			
			// Group Profile
			Picasso.with(getApplicationContext())
			.load(R.drawable.ic_group);
			
			// Message Attach Document Type of Audio
			Picasso.with(context)
			.load(R.drawable.documentaudio);
			
			// Message Attach Document Type of Picture
			Picasso.with(context)
			.load(R.drawable.documentpicture);
			
			// Message Attach Document Type of Video
			Picasso.with(context)
			.load(R.drawable.documentvideo);
			
			// Message Attach Document Type of PDF
			Picasso.with(context)
			.load(R.drawable.documentpdf);
			
			// Message Attach Document Type of DOC
			Picasso.with(context)
			.load(R.drawable.documentdoc);
			
			// Message Attach Document Type of HTML
			Picasso.with(context)
			.load(R.drawable.documenthtml);
			
			// Message Attach Document Type of EXCEL
			Picasso.with(context)
			.load(R.drawable.documentexcel);
			
			// Message Attach Document Type of PPT
			Picasso.with(context)
			.load(R.drawable.documentppt);
			
			// Message Attach Document Type of TXT
			Picasso.with(context)
			.load(R.drawable.documenttxt);
			
			// Generic file
			Picasso.with(context)
			.load(R.drawable.ic_file);
			
		} catch (Exception e) {
			TorrevexLog.i(TAG1 + e.getMessage());
		}
	}

    @SuppressLint("NewApi")
    public static void addBitmapToMemoryCacheFiles(String key, Bitmap bitmap) {
        // Only adds when the key is absent, so an existing bitmap is never replaced; the lookup
        // also marks that entry as most recently used.
        if (getBitmapFromMemCacheFiles(key) == null) {
            try {
                // LruCache rejects a null key or value with NullPointerException, which is caught
                // and logged here.
                mMemoryCacheFiles.put(key, bitmap);
            } catch (Exception e) {
                TorrevexLog.i(TAG1 + e.getMessage());
            }
        }
    }

    @SuppressLint("NewApi")
    public static Bitmap getBitmapFromMemCacheFiles(String key) {
        try {
            // Returns null for a missing key, and also when the lookup throws, for example on a
            // null key.
            return mMemoryCacheFiles.get(key);
        } catch (Exception e) {
            TorrevexLog.i(TAG1 + e.getMessage());
        }
        return null;
    }


    @SuppressLint("NewApi")
    public static void removeBitmapFromCacheFiles(String key) {
        // The presence check goes through the getter, so a failed lookup simply skips removal.
        if (getBitmapFromMemCacheFiles(key) != null) {
            try {
                mMemoryCacheFiles.remove(key);
            } catch (Exception e) {
                TorrevexLog.i(TAG1 + e.getMessage());
            }
        }
    }

	public static synchronized CashewnutApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		// configure the Locale as needed
		getBaseContext().getResources().updateConfiguration(conf,
				getBaseContext().getResources().getDisplayMetrics());

		super.onConfigurationChanged(conf);
	}
	
	public static boolean isInternetOn() {

		return isNetworkConnected();

	}

	/**
	 * Checks the active network first, then mobile, then Wi-Fi. An active network counts as up if
	 * it is merely available, but the fallbacks need connected or connecting. If the lookup
	 * throws, for example when context is not yet set, this returns true.
	 */
	public static boolean isNetworkConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// test for connection
			NetworkInfo activeNet = cm.getActiveNetworkInfo();
			if (activeNet != null
					&& (activeNet.isConnectedOrConnecting() || activeNet
							.isAvailable())) {
				return true;
			} else {

				NetworkInfo mobileNet = cm
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobileNet != null
						&& (mobileNet.isConnectedOrConnecting())) {
					return true;
				} else {

					NetworkInfo wifiNet = cm
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifiNet != null
							&& wifiNet.isConnectedOrConnecting()) {
						return true;
					} else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG1 + e.getMessage());
		}
		return true;

	}

	/**
	 * Polls every 100 ms, because exitValue throws IllegalThreadStateException while the process
	 * is still running. For a 250 ms limit the checks fall near 100, 200 and 300 ms, and the third
	 * passes the deadline, so the result is false. It is true only once the process has exited,
	 * and it always waits at least one 100 ms sleep.
	 */
	public static boolean nonBlockingWaitFor(Process proc,
			long maxWaitMillis) {
		try {

			long maxTime = System.currentTimeMillis() + maxWaitMillis;
			boolean done = false;
			while (!done) {
				try {
					Thread.sleep(100);
					proc.exitValue();
					done = true;
				} catch (IllegalThreadStateException e) {
					if (System.currentTimeMillis() > maxTime) {
						break;
					}
					TorrevexLog.i(TAG1 + e.getMessage());
				}
			}
			// An interrupted sleep falls through to the outer catch, which returns false.
			return done;
		} catch (Exception e) {
			TorrevexLog.i(TAG1 + e.getMessage());
		}
		return false;
	}

	public static void showShortToast(Context appContext, String message) {
		Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 30);
		// Depends on the default toast view being a LinearLayout with the message TextView as its
		// first child; otherwise the cast throws.
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		TextView toastTV = (TextView) toastLayout.getChildAt(0);
		toastTV.setTextSize(18);
		toast.show();

	}
	
	public static void showFingerPrintToast(Context appContext, String message) {
		Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 30);
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		// Clears the default toast background so only the red text shows, placed 30 px above the
		// bottom edge.
		toastLayout.setBackgroundColor(Color.TRANSPARENT);
		TextView toastTV = (TextView) toastLayout.getChildAt(0);
		toastTV.setTextColor(appContext.getColor(R.color.fingerprint_red));
		toastTV.setTextSize(15);
		toast.show();
	}

	public static void showLongToast(Context appContext, String message) {
		Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 30);
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		TextView toastTV = (TextView) toastLayout.getChildAt(0);
		toastTV.setTextSize(18);
		toast.show();

	}

	public static void showAlertDialog(CashewnutActivity appContext,
			String message, String title) {
		SpannableString s = new SpannableString(message);
		// Turns email addresses in the message into tappable links before the text is placed in
		// the dialog.
		Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);

		AlertDialog.Builder dlg = new AlertDialog.Builder(appContext);
		dlg.setTitle(title);
		dlg.setCancelable(true);
		dlg.setMessage(s);
		// A null listener means OK only dismisses the dialog.
		dlg.setPositiveButton(R.string.ok, null);
		dlg.show();
		return;
	}

	public static void dialog(String header,String message) {
		try {

			// Built on the static application context and the customdialog layout, which must
			// contain text, image and dialogButtonOK views; a missing view throws and is logged.
			final Dialog dialog = new Dialog(context);
			dialog.setContentView(R.layout.customdialog);
			dialog.setTitle(header);
			TextView text = (TextView) dialog.findViewById(R.id.text);
			text.setText(message);
			ImageView image = (ImageView) dialog.findViewById(R.id.image);
			image.setImageResource(R.drawable.ic_launcher);

			Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
			// if button is clicked, close the custom dialog
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
		} catch (Exception e) {
			TorrevexLog.i(TAG1 +e.getMessage());
		}
	}

	/**
	 * Shows the account's total unread count on the launcher icon, and clears the badge when the
	 * id is null or empty or the count is zero.
	 */
	public static void setBadgeCount(String cashewnutId) {
		try {

			if(cashewnutId!=null && !cashewnutId.equals("")) {
				int count = 0;
				DBHeaderMapper mapper = DBHeaderMapper.getInstance();
				count = mapper.getTotalUnreadCount(cashewnutId);
				if(count>0) {
					ShortcutBadger.applyCount(CashewnutApplication.context, count);
				} else {
					ShortcutBadger.removeCount(CashewnutApplication.context);
				}
			} else {
				ShortcutBadger.removeCount(CashewnutApplication.context);
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG1 + e.getMessage());
		}
	}

	/**
	 * For a positive mssgCount, this may send an auto response, chooses a screen to open, and
	 * posts a message notification; for zero or less it cancels every notification this manager
	 * shows.
	 */
	public void createNotification(MessageModel message, int mssgCount) {
		try {
			if (app == null) {
				app = this;
			}
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			boolean isNotify = true;
			// The id starts empty, so the account's id is always looked up and the badge refreshed
			// before any notification work.
			String cashewnutId = "";
			if(cashewnutId.trim().equals("")){
				cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
				setBadgeCount(cashewnutId);
			} 
			if (mssgCount > 0) {
				HeaderModel headerModel = message.getHeaderModel();
				// Screenshot messages never trigger an auto response; otherwise a group thread is
				// answered through its group id and a direct message through its sender.
				if(headerModel.getMessageType()!=MessageModel.MESSAGE_TYPE_SCREENSHOT) {
					if(headerModel.getGroupId()!=null && !headerModel.getGroupId().equals("")) {
						autoresponse(headerModel.getGroupId());
					} else {
						autoresponse(headerModel.getMessageFrom());
					}
				}
				ActivityManager activityManager = (ActivityManager) app
						.getSystemService(Context.ACTIVITY_SERVICE);
				// Only the top task is inspected. If this app is in front on any screen other than
				// the named launcher class, the notification opens the conversation instead of the
				// launcher. An empty list means that the app is not in front.
				List<ActivityManager.RunningTaskInfo> services = activityManager
						.getRunningTasks(1);
				// An empty task list becomes a blank component, whose empty package name never
				// matches this app, so isNotify stays true.
				ComponentName foregroundActivity = services.isEmpty() ? new ComponentName("", "") : services.get(0).topActivity;
				String foregroundPackage = foregroundActivity.getPackageName();
				if (foregroundPackage.equals(app.getPackageName())
						&& (!foregroundActivity.getClassName().equals("com.torrevex.cashewnut.LauncherActivity"))) {
					isNotify = false;
				}
				Intent intent = null;
				// The notification opens the launcher when the app is not in front; the
				// conversation when it is and an activity is tracked; and the main tabs otherwise.
				if (isNotify) {
					intent = new Intent(app, LauncherActivity.class);
				} else if(CashewnutActivity.currentActivity!=null) {
					intent = new Intent(app, ConversationViewActivity.class);
					// CLEAR_TOP brings an open conversation screen forward and drops the
					// activities above it, rather than stacking a second copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					
					Vector<String> recipientId = new Vector<String>();
					
					Vector<RecipientModel> msgreceipient = message.getReceipient();
					
					if (msgreceipient != null && !msgreceipient.isEmpty()) {
						// Only the first recipient is used. Without one, "to" is sent empty.
						RecipientModel rec = (RecipientModel)(msgreceipient.elementAt(0));
						recipientId.add(rec.getRecepientCashewnutId());
					}
					
					intent.putExtra("from",headerModel.getMessageFrom());
					intent.putExtra("to",recipientId.isEmpty() ? "" : recipientId.get(0));
					intent.putExtra("type",headerModel.getMessageType());
					if(headerModel.getGroupId()!=null && !headerModel.getGroupId().equals("")) {
						intent.putExtra("threadId",headerModel.getGroupId());
					} else {							
						// Direct messages get a thread id derived from the sender and the
						// recipient list, which holds at most the first recipient.
						intent.putExtra("threadId",ThreadIdGenerator.getThreadId(headerModel.getMessageFrom(),recipientId));
					}						
					intent.putExtra("groupId",headerModel.getGroupId());
				} else {
					intent = new Intent(app, MainTabsActivity.class);
				}

				// Cancels the previous notification, so these methods leave at most one of their
				// notifications on screen.
				mNotificationManager.cancel(requestID);
				// The cast keeps only the low 32 bits of the clock, so the id can be negative. A
				// fresh request code also stops FLAG_UPDATE_CURRENT from rewriting the extras of
				// an earlier PendingIntent.
				requestID = (int) System.currentTimeMillis();
				PendingIntent pendingNotificationIntent = PendingIntent
						.getActivity(app, requestID, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				String contentTitle = context.getString(R.string.app_name);
				String contentText = context.getString(R.string.app_receive_message);
				// Only when the build type differs from SAFECOM_MESSENGER is the title the
				// sender's first name, or the sender id when the name is empty; that build keeps
				// the app name and generic text.
				if (AppConfiguration.APPLICATION_TYPE != AppConfiguration.SAFECOM_MESSENGER) {

					contentTitle = headerModel.getMessageFrom();
					ContactsModel contact = DBContactsMapper.getInstance().getContact(headerModel.getMessageFrom());
					String fname = contact.getFirstName();
					
					if(fname != null && !fname.equals("")){
						contentTitle = contact.getFirstName();
					}
					contentText = context.getString(R.string.app_message_from) + " " + contentTitle;
				}

				// The collapsed line always shows the generic received text; contentText, which
				// may name the sender, appears only in the expanded big-text style.
				noti = new NotificationCompat.Builder(app)
						.setSmallIcon(R.drawable.ic_stat_cashew_logo)
						.setContentTitle(contentTitle)
						.setContentText("" + context.getString(R.string.app_receive_message))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
				.setContentIntent(pendingNotificationIntent)
				.setChannelId(CHANNEL_ID)
				.build();

				createNotificationChannel(mNotificationManager);
				// Posts once before flags and defaults are set; the second notify with the same id
				// at the end replaces it with auto-cancel and the chosen sound.
				mNotificationManager.notify(requestID, noti);
				noti.flags |= Notification.FLAG_AUTO_CANCEL;

				SettingsModel settingsData = new SettingsStore()
				.getSettingsData();
				// Stored setting 1 adds the default sound, 2 adds vibration, 3 adds both, and any
				// other value or missing settings add neither.
				if (settingsData != null && settingsData.getPlaySound() == 1) {
					noti.defaults |= Notification.DEFAULT_SOUND;
				} else if (settingsData != null
						&& settingsData.getPlaySound() == 2) {
					noti.defaults |= Notification.DEFAULT_VIBRATE;
				} else if (settingsData != null
						&& settingsData.getPlaySound() == 3) {
					noti.defaults |= Notification.DEFAULT_SOUND;
					noti.defaults |= Notification.DEFAULT_VIBRATE;
				}

				mNotificationManager.notify(requestID, noti);
			} else {
				try {
					mNotificationManager.cancelAll();
				} catch (Exception e) {
					TorrevexLog.i(TAG1 + e.getMessage());
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG1 +e.getMessage());
		}
	}

	/**
	 * Posts a contact-request notification that opens the requests screen when the app is in
	 * front, and the launcher otherwise, with the same replace-previous and sound rules as message
	 * notifications.
	 */
	public void createContactNotification(ContactMessageModel contactMessage) {
		try {
			if (app == null) {
				app = this;
			}
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			}

			boolean isNotify = true;
	
			ActivityManager activityManager = (ActivityManager) app
						.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> services = activityManager
						.getRunningTasks(1);
				ComponentName foregroundActivity = services.isEmpty() ? new ComponentName("", "") : services.get(0).topActivity;
				String foregroundPackage = foregroundActivity.getPackageName();
				if (foregroundPackage.equals(app.getPackageName())
						&& (!foregroundActivity.getClassName().equals("com.torrevex.cashewnut.LauncherActivity"))) {
					isNotify = false;
				}
				Intent intent = null;
				if (isNotify) {
					intent = new Intent(app, LauncherActivity.class);
				} else {
					intent = new Intent(app, RequestsActivity.class);
				}

				// Marks that a request notification has been raised.
				REQUEST_COUNT = 1;

				mNotificationManager.cancel(requestID);
				requestID = (int) System.currentTimeMillis();
				PendingIntent pendingNotificationIntent = PendingIntent
						.getActivity(app, requestID, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				String contentTitle = context.getString(R.string.app_name);
				String contentText = context.getString(R.string.app_receive_request);			

				noti = new NotificationCompat.Builder(app)
						.setSmallIcon(R.drawable.ic_stat_cashew_logo)
						.setContentTitle(contentTitle)
						.setContentText("" + context.getString(R.string.app_receive_request))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
				.setContentIntent(pendingNotificationIntent)
				.setChannelId(CHANNEL_ID).build();

				createNotificationChannel(mNotificationManager);


				noti.flags |= Notification.FLAG_AUTO_CANCEL;

				SettingsModel settingsData = new SettingsStore()
				.getSettingsData();
				if (settingsData != null && settingsData.getPlaySound() == 1) {
					noti.defaults |= Notification.DEFAULT_SOUND;
				} else if (settingsData != null
						&& settingsData.getPlaySound() == 2) {
					noti.defaults |= Notification.DEFAULT_VIBRATE;
				} else if (settingsData != null
						&& settingsData.getPlaySound() == 3) {
					noti.defaults |= Notification.DEFAULT_SOUND;
					noti.defaults |= Notification.DEFAULT_VIBRATE;
				}

				// Unlike the message path, this posts only once, after auto-cancel and the sound
				// defaults are already applied.
				mNotificationManager.notify(requestID, noti);

			} catch (Exception e) {
				TorrevexLog.i(TAG1 +e.getMessage());
			}
		}

	/**
	 * Channels exist only from Android O; creating one again with the same id and values does
	 * nothing, so calling this before every notify is harmless.
	 */
	private static void createNotificationChannel(NotificationManager manager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Cashew", NotificationManager.IMPORTANCE_HIGH));
		}
	}

	/**
	 * Returns true for any time after local midnight today, future times included. Milliseconds
	 * are cleared, so "midnight" is exactly 00:00:00.000.
	 */
	public static boolean isDateToday(long milis) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(milis);

		Date date = cal1.getTime();
		cal1.setTimeInMillis(System.currentTimeMillis());
		cal1.set(Calendar.HOUR_OF_DAY, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);

		// A time exactly at midnight compares equal and returns false; for example, 23:59
		// yesterday is false and 00:01 today is true.
		int compareTo = date.compareTo(cal1.getTime());
		if (compareTo > 0) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Compares era, year and day of year in the default time zone, so 23:59 and 00:01 of the next
	 * day differ, while 00:00 and 23:59 of one date match.
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) ==
				cal2.get(Calendar.DAY_OF_YEAR));
	}
	/**
	 * Sends the stored auto-response text to sentTo when auto response is enabled, at most once
	 * per day for the same text, then records the time and text it sent.
	 */
	public static void autoresponse(String sentTo) {
		try {
			String from = "";
			// The sender starts empty, so the account's id is always used.
			if (from.trim().equals("")) {
				from = DBAccountsMapper.getInstance()
						.getAccount().getCashewnutId();
			}
			MessageControlParameters msgControll = new MessageControlParameters();
			HashMap<String, String> attachInfoModel = new HashMap<String, String>();
		
			SettingsModel settingsData = new SettingsStore().getSettingsData();
			if (settingsData != null) {
				if(settingsData.getAutoResponseStatus()>0) {
					boolean isUpdate = false;
					List<AutoResposeModel> autoresponse = AutoResponseMapper.getInstance().getAutoResponseRespientsList();
					if(autoresponse!=null) {
						for (int i = 0; i < autoresponse.size(); i++) {
							String recipient = autoresponse.get(i).getToCashewId();
							String lastMessage = autoresponse.get(i).getAutoResMessage();
							long milis = autoresponse.get(i).getTime();
							Date date = new Date(milis);
							// A matching row means the record is updated rather than inserted. If
							// it was sent today with the same text, nothing is sent; if it was
							// sent today with different text, the loop stops and the new text goes
							// out; an older row lets the loop keep scanning.
							if(recipient.equals(sentTo)) {
								isUpdate = true;
								// Already answered today with the same message: skip
								if(CashewnutApplication.isDateToday(milis)) {
									if(lastMessage.equals(settingsData.getAutoResponseMessage())) {
										return ;
									} 
									break ;
								} 
							} 
						}
					}
					msgControll.setPriority(settingsData.getPriority()+"");
					msgControll.setMessageAck(settingsData.getAcknowledge()+"");
					// Any positive restriction level is sent as "3"; zero or less is passed
					// through as its own number.
					if (settingsData.getRestricted() > 0) {
						msgControll.setRestricted("3");
					} else {
						msgControll.setRestricted(settingsData.getRestricted()
								+ "");
					}
					msgControll.setExpiry(settingsData.getExpiryStatus() + "");
					msgControll.setExpiry(settingsData.getExpiryMinuts() + "");

					MessageModel message = SenderHandler.getInstance().constructMessage(
							from, sentTo, "  ",
							"Auto Response Message: "+ settingsData.getAutoResponseMessage().toString(),
							attachInfoModel, msgControll);
					
					// Forced to the normal message type, so the reply goes out like a user-sent
					// message.
					message.setMessageType(MessageModel.MESSAGE_TYPE_CASHEWNUT);
					SenderHandler.getInstance().send(message);
					
					// Update versus insert follows whether any stored row matched sentTo, which
					// keeps one row per recipient.
					if (isUpdate) {
						AutoResponseMapper.getInstance().update(sentTo,
								System.currentTimeMillis(), settingsData.getAutoResponseMessage().toString());
					} else {
						AutoResponseMapper.getInstance().insert(sentTo,
								System.currentTimeMillis(), settingsData.getAutoResponseMessage().toString());
					}
				}
			}
		}catch (Exception e) {
			TorrevexLog.i(TAG1 +e.getMessage());
		}
	}

	/**
	 * Cancels every notification this app shows; if the manager was never created there is nothing
	 * to clear.
	 */
	public static void clearNotofication() {
		try {
			if(CashewnutApplication.mNotificationManager!=null) {
				CashewnutApplication.mNotificationManager.cancelAll();
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG1 + e.getMessage());
		}
	}

	/**
	 * Reports the flag set by activityResumed and activityPaused, so callers must pair those calls
	 * in their lifecycle methods for this to be accurate.
	 */
	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	private static boolean activityVisible;
	public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

	/**
	 * Creates a new Typeface from the bundled asset on every call, using the static context.
	 */
	public static Typeface setRobotoFont() {
		Typeface tf = Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");

		return tf;
	}


	public static Typeface setRobotoBold() {
		Typeface tf = Typeface.createFromAsset(context.getAssets(),"Roboto-Bold.ttf");		
		return tf;
	}

	/**
	 * Reapplies the stored language, as onCreate does, for callers that need the app locale
	 * restored.
	 */
	public static void loadLanguage() {
		try {
			SettingsModel settingsData = new SettingsStore().getSettingsData();
			if (settingsData != null) {
				if (!settingsData.getLanguage().equals("")) {
					setSelectedLanguage(settingsData.getLanguage());
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG1 + e.getMessage());
		}
	}

	/**
	 * Set the app locale from the selected language name
	 */
	public static void setSelectedLanguage(String langCode) {
		// The argument is matched against the localized language names, ignoring case: the Chinese
		// name gives "zh", the French name gives "fr", and any other value, including English,
		// gives "en".
		try {
			String lang = langCode;
			Locale locale;

			if(lang.equalsIgnoreCase(app.getString(R.string.chinese)))
			{
				locale = new Locale("zh");
			}
			else if (lang.equalsIgnoreCase(app.getString(R.string.french)))
			{
				locale = new Locale("fr");
			}
			else {
				locale = new Locale("en");
			}
			// Both the JVM default locale and the app's resource configuration change, so later
			// string lookups and date formatting use the new language.
			Locale.setDefault(locale);
			Resources res = app.getResources();
			Configuration config = res.getConfiguration();
			DisplayMetrics dm = res.getDisplayMetrics();
			
			config.locale = locale;
			res.updateConfiguration(config, dm);
		} catch (Exception e) {
			TorrevexLog.i(TAG1 + e.getMessage());
		}
	}
	
	/**
	 * Once read as true it stays cached; while false, every check reads the preference again, so a
	 * later setBodyPartsStoreInternal call is seen on the next check.
	 */
	private static boolean bodyPartsStoreInternal = false;

	public static boolean isBodyPartsStoreInternal() {
		if(!bodyPartsStoreInternal){
			bodyPartsStoreInternal = Preferences.getPreferences(app).getPreferences().getBoolean("bodyPartsStoreInternal", false);
		}
		return bodyPartsStoreInternal;
	}

	/**
	 * Only ever writes true, and commit writes synchronously on the calling thread.
	 */
	public static void setBodyPartsStoreInternal() {
		try {
			SharedPreferences.Editor editor = Preferences.getPreferences(app).getPreferences().edit();
			editor.putBoolean("bodyPartsStoreInternal", true);
			editor.commit();
		} catch (Exception e) {
			TorrevexLog.i(TAG1 + e.getMessage());
		}
	}

	/**
	 * Field initializers run when the task is constructed, so the contact list query happens on
	 * the creating thread, not in doInBackground.
	 */
	class LoadContactPicBitmapTask extends AsyncTask<String, Void, Void> {
		DBContactsMapper profileMapper = DBContactsMapper.getInstance();
		ArrayList<ContactsModel> contactList = profileMapper.getContactNameAndIDList();

		@Override
		protected Void doInBackground(String... params) {
			if(contactList != null){
				for (int i = 0; i < contactList.size(); i++) {
					ContactsModel contactModel = contactList.get(i);
					if(contactModel != null){
						String contact = contactModel.getPhone();
						contact = contact.trim();
						if(contact != null && !contact.equals("")){
							Uri contact_photo_uri = null;
							// Contacts without an image URI are skipped; a loaded photo is rounded
							// and cached under that URI's path, so readers must build the same
							// key.
							contact_photo_uri = cph.getImageUri(getApplicationContext(), contact);
							if (contact_photo_uri != null) {
								Bitmap bitmap = null;
								bitmap = cph.getUserImage(context, contact, false);
								if (bitmap != null) {
									bitmap = cph.getRoundedShape(bitmap);
									addBitmapToMemoryCacheFiles(String.valueOf(contact_photo_uri.getPath()), bitmap);
								}
							}
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * The folder path and group list are also fetched at construction, on the creating thread.
	 */
	class LoadGroupPicBitmapTask extends AsyncTask<String, Void, Void> {
		String absolutePath = Helper.getCashewnutFolderPath(AppConfiguration.PROFILEPICS);
		DBGroupsMapper profileMapper = DBGroupsMapper
				.getInstance();
		ArrayList<GroupModel> groupsList = profileMapper.getGroupsList();

		@Override
		protected Void doInBackground(String... params) {
			if(groupsList != null){
				for (int i = 0; i < groupsList.size(); i++) {
					GroupModel groupModel = groupsList.get(i);
					String groupUrl;
					// Each group's picture is expected at the profile-pictures folder plus its
					// server group id and ".jpg".
					groupUrl = (absolutePath + groupModel
							.getServerGroupId() + ".jpg");
					File groupImage = new File(groupUrl);
					if (groupUrl != null && !groupUrl.equals("")
							&& groupImage.exists()) {

						// Scaled to a 100 x 100 thumbnail before rounding. If the file cannot be
						// decoded, decodeFile and then extractThumbnail return null and the group
						// is skipped.
						Bitmap bitmap = ThumbnailUtils.extractThumbnail(
								BitmapFactory.decodeFile(groupUrl), 100, 100);
						if(bitmap != null){
							bitmap = cph.getRoundedShape(bitmap);
							// Cached under the server group id itself, unlike contact photos,
							// which are keyed by URI path.
							addBitmapToMemoryCacheFiles(String.valueOf(groupModel.getServerGroupId()), bitmap);
						}
					}
				}
			}
			return null;
		}
	}
}
