/*
 * Serves as the shared base activity that the app's screens extend: it connects to the push,
 * calling, job-scheduling and account stores on creation and keeps app-wide state in static
 * fields. onCreate sends the Firebase token to the backend once, schedules the recurring network
 * job, binds the Sinch service and loads the signed-in account, whose id later starts the Sinch
 * client in onServiceConnected. Nearly every lifecycle, input and window override stamps the
 * static idleTime. checkHibetnate compares that stamp with a timeout and either sends the visible
 * app to LauncherActivity at once or leaves a flag that onResume acts on. The class also holds the
 * device-activation and password dialogs, call notifications and call-duration records, the full
 * logout wipe, small SharedPreferences helpers and a store-version check.
 */
package com.torrevex.cashewnut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.audiocall.CallScreenActivity;
import com.torrevex.cashewnut.connection.amqp.CashewService;
import com.torrevex.cashewnut.connection.amqp.RPCClientReceiver;
import com.torrevex.cashewnut.connection.amqp.RPCClientSender;
import com.torrevex.cashewnut.contacts.database.mapper.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.database.BodyStore;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.SettingsStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBAttachmentMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.database.mappers.DBTorrevexUserDataMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.database.preferences.Preferences;
import com.torrevex.cashewnut.fragments.EnterKeyFragment;
import com.torrevex.cashewnut.model.AccountsModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.model.SettingsModel;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.sthithi.connection.TorrevexHttpConnection;
import com.torrevex.cashewnut.util.Base64;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import com.torrevex.cashewnut.videocall.VideoCallScreenActivity;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * The activity is itself the ServiceConnection passed to bindService, so both service callbacks
 * below arrive here, and it is also the listener for Sinch client start failures.
 */
public class CashewnutActivity extends AppCompatActivity implements ServiceConnection, SinchService.StartFailedListener {

    /**
     * Set in onCreate to the most recently created instance; the static preference helpers and
     * saveFirebaseToken read through it, so they need at least one onCreate to have run first.
     */
    public static Context context;
    private static String TAG = "CashewnutActivity";
    /**
     * Set to true by setHibernate, and while it is true checkHibetnate does nothing; this class
     * only ever sets it to true.
     */
    public static boolean isHibernate;
    /**
     * Wall-clock milliseconds of the last interaction or lifecycle event on any instance, written
     * by almost every override below and read by checkHibetnate.
     */
    public static long idleTime;
    /**
     * Most recently created instance; setHibernate, activateDevice and lastCallDuration all depend
     * on it through getCurrentRunningActivity.
     */
    public static CashewnutActivity currentActivity;
    /**
     * Filled from the stored account in onCreate and left empty if that lookup throws; it is the
     * user id given to the Sinch client and the recipient id used in call-duration records.
     */
    public String cashewnutId = "";
    public boolean fingerPrintEnabled = false;
    /**
     * Profile loaded in onCreate; checkDeepLink compares its id with the username in an incoming
     * link.
     */
    public TorrevexDataModel torrevexDataModel = null;
    /**
     * Name of the SharedPreferences file from which a successful activation removes the
     * "ISACTIVATE" entry.
     */
    public static final String ActivatePreferences = "ActivatePreferences";
    private static boolean log = false;

    protected static String[] supportedExtensions = {"", "", "", "",
            "", "", "", "",
            "", "", "", "",
            "", "", ""};
    public static final String HEADER_VERSION_V1 = "";
    public static final String HEADER_VERSION_V2 = "";
    public static final String OS = "";
    String currentVersion;
    private Dialog dialog;

    /**
     * NETWORK_CHANGE is the tag of the recurring job, while MODE, AUTH_KEY and TOKEN are used as
     * form field names in the token registration request.
     */
    public static final String NETWORK_CHANGE = "network_change";
    public static final String MODE = "mode";
    public static final String AUTH_KEY = "auth_key";
    public static final String TOKEN = "token";
    /**
     * One fixed id is shared by showNotification and clearNotification, so a new call notification
     * replaces the previous one and a single cancel removes it.
     */
    private static final int NOTIFICATION = 1;
    /**
     * Static copy of the "groupFeatureStatus" preference, read in onCreate and kept in step by
     * savegroupCheckInFeatureStausPreferences.
     */
    public static boolean isGroupFeatureEnable;
    public static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created in onCreate; jobBuilder dereferences it, so it must not be called before the first
     * onCreate.
     */
    public static FirebaseJobDispatcher firebaseJobDispatcher = null;

    @Nullable
    private NotificationManager mNotificationManager = null;
    /**
     * A single builder is reused for every call notification, so any field that one
     * showNotification call sets stays on the builder for later calls unless it is overwritten.
     */
    private final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this);


    private SinchService.SinchServiceInterface mSinchServiceInterface;

    public static final int VIEW_ID = 100;
    public static final int OTHER_ID = 101;
    public static final int DEVICELIST = 104;
    public static final int SETTINGS = 105;
    public static final int ABOUT = 106;
    public static final int SINGLECONTACTSEARCH = 107;
    public static final int INVITEFRIENDS = 108;
    public static final int SUPPORT = 109;
    public static final int PROFILE = 110;
    public static final int Payment=111;
    /**
     * Token read in onCreate; RegisterTokenToServer's onPostExecute saves this field, not the
     * value it was given as a parameter.
     */
    String refreshedFirebaseToken = null;
    /**
     * Set by checkHibetnate when the timeout passes while no activity is visible; onResume then
     * calls onPauseHibernate, which locks the app and clears the flag.
     */
    public static boolean onPauseHibernate;
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        context = this;

        // getToken returns null until Firebase has issued a token, and the null is passed on as
        // is; sendRegistrationToServer sends only when no token has been saved yet.
        refreshedFirebaseToken = FirebaseInstanceId.getInstance().getToken();
        TorrevexLog.i("New Firebase token received");
        sendRegistrationToServer(refreshedFirebaseToken);
        // Loads the stored group flag into the static field before any screen reads it.
        isGroupFeatureEnable = getCheckInFeatureStausPreferences();
        GooglePlayDriver driver = new GooglePlayDriver(context);
        firebaseJobDispatcher = new FirebaseJobDispatcher(driver);
        // Must run after the dispatcher is created on the line above, because jobBuilder uses that
        // static field.
        jobBuilder();
        // FLAG_SECURE blocks screenshots and hides the window in the recent-apps preview while the
        // content preference is on; onResume applies or clears it again so a change made on
        // another screen takes effect.
        if (getContentPreferences())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Creating an activity counts as activity, so a freshly opened screen never starts out
        // already past the timeout.
        idleTime = System.currentTimeMillis();
        currentActivity = this;

        // Permits every main-thread operation, which lets the blocking HTTP calls made directly in
        // click handlers, such as in activateDevice, run without a StrictMode violation.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        CashewnutApplication.loadLanguage();
        // The binding goes through the application context, and onDestroy unbinds through the same
        // context; BIND_AUTO_CREATE creates the service if it is not yet running.
        getApplicationContext().bindService(new Intent(this, SinchService.class), this, BIND_AUTO_CREATE);
        // Any failure here, such as no stored account, is only logged and leaves cashewnutId empty
        // and currentVersion unset, so the Sinch client is not started later.
        try {
            torrevexDataModel = ProfileStore.getInstance().getTorrevexData();
            AccountsModel model = DBAccountsMapper.getInstance().getAccount();
            cashewnutId = model.getCashewnutId();
            CashewnutApplication.setBadgeCount(cashewnutId);
            // versionName is the value that GetVersionCode later compares with the version listed
            // in the store.
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        getApplicationContext().bindService(new Intent(this, SinchService.class), this, BIND_AUTO_CREATE);
        setupNotifications();
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onStartFailed(SinchError error) {
        // Shows the Sinch error text to the user; this is the only reaction to a failed client
        // start.
        Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The class name is checked so that only the Sinch binder is cast to its interface; the
        // connection for any other service is ignored.
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            mSinchServiceInterface = (SinchService.SinchServiceInterface) iBinder;
            // Calls the protected no-argument hook, which subclasses may override, after the
            // interface field is set.
            onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            // Clearing the field makes getSinchServiceInterface return null until the service
            // binds again.
            mSinchServiceInterface = null;
            onServiceDisconnected();
        }
    }

    /**
     * Schedules a recurring job that runs CashewService under the NETWORK_CHANGE tag, inside a 5
     * to 40 second window. It needs some network connection, retries with exponential backoff and
     * lasts until the device reboots. mustSchedule throws instead of returning a result code when
     * scheduling fails, and nothing here catches that.
     */
    public static void jobBuilder() {
        TorrevexLog.i("scheduler builder");
        Job myJob = firebaseJobDispatcher
                .newJobBuilder().setService(CashewService.class) // the JobService that will be called
                .setTag(NETWORK_CHANGE) // uniquely identifies the job
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(5, 40))
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL).setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();
        firebaseJobDispatcher.mustSchedule(myJob);
    }

    protected void onServiceConnected() {
        // The client is started only with a non-empty account id and only if it is not already
        // running, so binding again does not start a second client.
        if ((cashewnutId != null) && (!cashewnutId.equals("")) && (!getSinchServiceInterface().isStarted())) {
            getSinchServiceInterface().startClient(cashewnutId);
        }
    }

    /**
     * Empty hook that subclasses can override to react to losing the Sinch service.
     */
    protected void onServiceDisconnected() {
    }

    /**
     * Returns null before the service binds and after it disconnects, so callers outside
     * onServiceConnected have to allow for that.
     */
    protected SinchService.SinchServiceInterface getSinchServiceInterface() {
        return mSinchServiceInterface;
    }

    /**
     * Gets the system notification manager once; until this has run, showNotification and
     * clearNotification do nothing.
     */
    public void setupNotifications() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }
    /**
     * The request is sent only when no token is stored yet and the internet is on, and the token
     * is stored only after the server answers with status 0. A failed or skipped registration is
     * therefore tried again on the next onCreate, and once a token is saved no newer token is
     * sent.
     */
    public void sendRegistrationToServer(String token) {
        try {
            if (getFirebaseToken() == null) {
                // Sending reg id to your server
                if (CashewnutApplication.isInternetOn()) {
                    // Runs on the shared thread pool so that the registration does not wait behind
                    // other AsyncTasks on the default serial executor.
                    new RegisterTokenToServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
                }
            }
        } catch (Exception e) {
            TorrevexLog.i("Exception in firebase instance is" + e.getMessage());
        }
    }
    /**
     * Posts the push token to the upload/download API on a background thread, then saves the
     * activity's token field when the server reports status 0.
     */
    private class RegisterTokenToServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... param) {
            // Returns the raw response body, null if no profile id is stored (no request is sent)
            // and null on any exception.
            try {
                String token = param[0];

                String request = null;
                ProfileStore profileStore = ProfileStore.getInstance();
                TorrevexDataModel torrevexDataModel = profileStore.getTorrevexData();
                if ((torrevexDataModel != null) && (torrevexDataModel.getTorrevexId() != null)) {
                    String uploadUrl = AppConfiguration.UPLOADDOWNLOADAPI + "";
                    ArrayList<NameValuePair> paramsUpload = new ArrayList<NameValuePair>();
                    paramsUpload.add(new BasicNameValuePair(OS, "android"));
                    paramsUpload.add(new BasicNameValuePair(MODE, "playstore"));
                    paramsUpload.add(new BasicNameValuePair(TOKEN, token));
                    // The auth key is built from the stored credentials by getAuthKey and is an
                    // empty string when any of them is blank.
                    paramsUpload.add(new BasicNameValuePair(AUTH_KEY, getAuthKey()));
                    TorrevexHttpConnection connection = new TorrevexHttpConnection();
                    request = connection.sendPnsRequest(uploadUrl, paramsUpload);
                    TorrevexLog.i("Response from server is" + request);
                }
                return request;
            } catch (Exception e) {
                /*inserting exception into log file*/
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                }
                TorrevexLog.i(TAG + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if ((result != null) && (!result.equals(""))) {
                    JSONObject jsonObject = new JSONObject(result);
                    if ((jsonObject.has("status")) && ((Integer) jsonObject.get("status") == 0)) {
                        saveFirebaseToken(refreshedFirebaseToken);
                    }
                }
            } catch (JSONException e) {
               /*inserting exception into log file*/
                TorrevexLog.i(TAG + e.getMessage());

            }
        }
    }



    /**
     * Joins the profile id, password, account id and device id, in that order, and Base64-encodes
     * the bytes of the result. It returns an empty string when any of the first three values is
     * blank after trimming, or when the device id is null.
     */
    private String getAuthKey() {
        String authKey = "";
        ProfileStore profileStore = ProfileStore.getInstance();
        DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();

        TorrevexDataModel torrevexDataModel = profileStore.getTorrevexData();
        AccountsModel accountsModel = accountsMapper.getAccount();
        String versionId = AccountHandler.getInstance().getDeviceID();

        if ((!torrevexDataModel.getTorrevexId().trim().equals("")) && (!torrevexDataModel.getPassword().trim().equals("")) && (!accountsModel.getCashewnutId().trim().equals(""))) {
            // The string is built before the device id is checked, so a null device id would
            // appear in it as "null", but that string is discarded because the next check returns
            // the empty key.
            String authUPDEI = torrevexDataModel.getTorrevexId() + "" + torrevexDataModel.getPassword() + "" + accountsModel.getCashewnutId() + "" + versionId;


            if (versionId != null) {
                String base64Encoded = Base64.encode(authUPDEI.getBytes());
                authKey = base64Encoded;
                return authKey;
            }
            return authKey;
        }

        return authKey;
    }


    /**
     * Posts or replaces the ongoing call notification. The ticker is the caller id, the text is
     * the number, and a tap opens the video or voice call screen depending on isVideoCall.
     */
    public void showNotification(String cashewnutID, String number, boolean isVideoCall) {
        PendingIntent contentIntent;
        if (isVideoCall) {
            // CLEAR_TOP with SINGLE_TOP brings an existing call screen forward instead of stacking
            // a new one; request code 0 and flags 0 mean both branches share one PendingIntent
            // slot per target activity.
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, VideoCallScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    , 0);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, CallScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    , 0);
        }
        mNotificationBuilder.setTicker(cashewnutID)
                .setContentText(number)
                .setSmallIcon(R.drawable.ic_stat_cashew_logo)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)        // set the category of your notification
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getText(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setOngoing(true);

        if (mNotificationManager != null) {
            mNotificationManager.notify(NOTIFICATION, mNotificationBuilder.build());
        }
    }

    /**
     * Cancels the fixed-id call notification; it does nothing if setupNotifications has not run.
     */
    public void clearNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION);
        }
    }

    /*show the call duration after its ended*/
    public void lastCallDuration(Call call, String callTime, String callType) {
        // Stores a local "call duration" message: the subject is a video or voice label followed
        // by callTime, the sender is the remote user, and the thread is the one shared with that
        // user. The header is then posted through NotificationCenter so open screens can show it.
        HeaderModel callHeaderModel = new HeaderModel();
        DBHeaderMapper dbHeaderMapper = DBHeaderMapper.getInstance();
        Vector<String> mAddress = new Vector<String>();
        Vector<RecipientModel> recipientList = new Vector<RecipientModel>();
        RecipientModel recipientModel = new RecipientModel();
        DBRecipientMapper mapper = DBRecipientMapper.getInstance();
        callHeaderModel.setMessageType(MessageModel.LOCAL_MESSAGE_CALL_DURATION);
        if (call.getDetails().isVideoOffered()) {
            callHeaderModel.setSubject(getString(R.string.video_call_time) + callTime);
        } else {
            callHeaderModel.setSubject(getString(R.string.voice_call_time) + callTime);
        }
        callHeaderModel.setCreationTime(System.currentTimeMillis());
        callHeaderModel.setLastUpdateTime(System.currentTimeMillis());
        callHeaderModel.setMessageFrom(call.getRemoteUserId());

        mAddress.add(cashewnutId);
        // The call type is matched case-insensitively against localized labels, so outgoing calls
        // get priority 6 and every other type, including incoming, gets priority 7.
        if (callType.equalsIgnoreCase(getString(R.string.outgoing_voice_call)) || callType.equalsIgnoreCase(getString(R.string.outgoing_video_call))) {
            callHeaderModel.setPriority(6);
        } else {
            callHeaderModel.setPriority(7);
        }
        // The thread id is derived from the remote user and this account's id, which places the
        // record in the same conversation as other messages with that user.
        callHeaderModel.setThreadId(ThreadIdGenerator.getThreadId(call.getRemoteUserId(), mAddress));
        long headerId = -1;
        // A header is inserted only if none exists for the server message id or the one found has
        // a negative server id; otherwise headerId stays -1.
        HeaderModel headerModel = dbHeaderMapper.getMessageHeaderById(callHeaderModel.getServerMessageId(), false);
        if ((headerModel == null) || (headerModel != null && headerModel.getServerMessageId() < 0)) {
            headerId = dbHeaderMapper.insert(callHeaderModel);
        }
        // A positive id means the insert succeeded; only then is a recipient row added for this
        // account, already marked read, so the record does not count as unread.
        if (headerId > 0) {
            recipientModel.setLocalHeaderId((int) headerId);
            recipientModel.setRecepientCashewnutId(cashewnutId);
            recipientModel.setReceipientReadStatus(MessageModel.RECIPIENT_STATUS_READ);
            recipientList.add(recipientModel);
            mapper.bulkInsertFromRecipientStore(recipientList, (int) headerId);
        }

        // When nothing was inserted, the posted model carries -1 as its local header id.
        callHeaderModel.setLocalHeaderId((int) headerId);
        if (currentActivity != null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.callDuration, callHeaderModel);
        }
    }

    /**
     * Shows a non-dismissable dialog asking for the password before this device is activated
     * again. On a correct password the server activation call is made, and on its status 0 the
     * "ISACTIVATE" entry is removed. A wrong password or the cancel button clears the remember
     * status and restarts LauncherActivity in a new cleared task.
     */
    public static void activateDevice(final Context context, String authorisedDevice) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.deactivate_device);
            dialog.setTitle(context.getString(R.string.activate_device_title));
            dialog.setCanceledOnTouchOutside(false);
            // The strings and the restarts use the current running activity, not the context
            // argument; a null here makes the setText below throw, which is caught and logged, so
            // no dialog listeners are attached.
            final Activity activity = getCurrentRunningActivity();
            ProfileStore profileStore = ProfileStore.getInstance();
            final TorrevexDataModel torrevexDataModel = profileStore.getTorrevexData();
            final SettingsStore settingsMapper = new SettingsStore();
            final SettingsModel settingsModel = settingsMapper.getSettingsData();
            final EditText userPassword = (EditText) dialog.findViewById(R.id.et_password);
            TextView deviceName = (TextView) dialog.findViewById(R.id.activateDeviceText);
            deviceName.setText(authorisedDevice + activity.getString(R.string.activate_device_text));
            Button activateButton = (Button) dialog.findViewById(R.id.dialogButtonActivate);
            Button logout = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            dialog.show();
            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = userPassword.getText().toString().trim();
                    try {
                        if (CashewnutApplication.isInternetOn()) {
                            // Sends the entered password to the authenticate endpoint for the
                            // profile id; this blocking call runs on the main thread inside the
                            // click handler.
                            String result = new TorrevexHttpConnection().sendPost(AppConfiguration.STHITHIAPI + "/user/" + torrevexDataModel.getTorrevexId() + "/authenticate", new ArrayList<NameValuePair>(Arrays.asList(
                                    (new BasicNameValuePair("password", password))
                            )));
                            JSONObject authenticatePwdObj = new JSONObject(result);
                            int statusCode = (Integer) authenticatePwdObj.get("status");
                            // Status 0 means the password was accepted; the dialog closes before
                            // the activation request is sent.
                            if (statusCode == 0) {
                                dialog.dismiss();
                                String response = AccountHandler.getInstance().activateDevice(torrevexDataModel.getTorrevexId());
                                JSONObject jsonObject = new JSONObject(response);
                                int activateCode = (Integer) jsonObject.get("status");
                                if (activateCode == 0) {
                                    // commit writes synchronously, so the removed flag is already
                                    // gone from storage when the handler returns.
                                    SharedPreferences.Editor editor = context.getSharedPreferences(ActivatePreferences, MODE_PRIVATE).edit();
                                    editor.remove("ISACTIVATE");
                                    editor.commit();
                                }
                            } else {
                                dialog.dismiss();
                                CashewnutApplication.showShortToast(activity.getApplicationContext(), activity.getString(R.string.login_incorrect_password));
                                if (settingsModel != null) {
                                    // Remember status -1 is written only if it is not already -1,
                                    // but the settings are saved in either case.
                                    if (settingsModel.getRememberStatus() != -1) {
                                        settingsModel.setRememberStatus(-1);
                                    }
                                    settingsMapper.saveSettingsData(settingsModel);
                                }
                                Intent intent = new Intent(activity, LauncherActivity.class);
                                // NEW_TASK with CLEAR_TASK drops every existing activity, so the
                                // user cannot go back into the app behind the launcher.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.startActivity(intent);
                            }
                        } else {
                            CashewnutApplication.showShortToast(activity.getApplicationContext(), activity.getString(R.string.no_interner_connection));
                        }
                    } catch (Exception e) {
                   /*inserting exception into log file*/
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                }
            });
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel does the same as a wrong password: it forgets the remembered login
                    // and returns to LauncherActivity.
                    dialog.dismiss();
                    if (settingsModel != null) {
                        if (settingsModel.getRememberStatus() != -1) {
                            settingsModel.setRememberStatus(-1);
                        }
                        settingsMapper.saveSettingsData(settingsModel);
                    }
                    Intent intent = new Intent(activity, LauncherActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
            });
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Returns the static current activity, typed as a Context, or null before any instance has
     * been created.
     */
    public static Context getCurrentRunningContext() {
        if (currentActivity != null) {
            return currentActivity;
        }
        return null;
    }

    /**
     * Same value as getCurrentRunningContext, typed as an Activity for callers that start
     * activities or read intents.
     */
    public static Activity getCurrentRunningActivity() {
        if (currentActivity != null) {
            return currentActivity;
        }
        return null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Like most overrides below, this stamps idleTime before delegating, so any lifecycle,
        // window or input event counts as activity for checkHibetnate.
        idleTime = System.currentTimeMillis();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        idleTime = System.currentTimeMillis();
        super.onResume();
        // The secure flag is read again on each resume, so turning the content preference off on
        // another screen removes FLAG_SECURE here.
        if (getContentPreferences())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // During a connected call the app is not marked visible and a pending hibernation is not
        // carried out; otherwise the resume is recorded and any lock deferred while the app was
        // hidden happens now.
        if (!CashewnutApplication.isCallConnected) {
            CashewnutApplication.activityResumed();
            onPauseHibernate();
        }
    }

    @Override
    protected void onPause() {
        idleTime = System.currentTimeMillis();
        super.onPause();
        // Marks the app as not visible, so that a timeout detected while it is paused sets the
        // deferred flag instead of locking at once.
        CashewnutApplication.activityPaused();
    }

    /**
     * Locks only once per hibernation, and only when more than hibernationTime ms have passed
     * since idleTime. Example: with a 300000 ms timeout and the last event 301000 ms ago, 301000 >
     * 300000, so a visible app locks at once and a hidden one sets onPauseHibernate; at exactly
     * 300000 ms nothing happens. A visible app locks through setHibernate, which needs a current
     * activity.
     */
    public static void checkHibetnate(long hibernationTime) {
        if (!isHibernate) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - idleTime > hibernationTime) {
                if (CashewnutApplication.isActivityVisible())
                    setHibernate();
                else
                    onPauseHibernate = true;
            }
        }
    }

    /**
     * Marks the app hibernated, clears the deferred flag and notifications, then opens
     * LauncherActivity with the current activity's own intent attached as EXTRA_INTENT. It throws
     * if no activity has been created.
     */
    public static void setHibernate() {
        isHibernate = true;
        onPauseHibernate = false;
        CashewnutApplication.clearNotofication();
        Activity currentActivity = getCurrentRunningActivity();
        Intent intent = new Intent(currentActivity, LauncherActivity.class);
        intent.putExtra(Intent.EXTRA_INTENT, currentActivity.getIntent());
        currentActivity.startActivity(intent);
    }


    /**
     * Carries out a lock that checkHibetnate deferred while the app was hidden; it does nothing
     * when the flag is false.
     */
    public static void onPauseHibernate() {
        if (onPauseHibernate) {
            setHibernate();
        }
    }

    /**
     * Getting the action bar also counts as activity, since screens call it when they set up or
     * change their toolbar.
     */
    @Override
    public ActionBar getSupportActionBar() {
        idleTime = System.currentTimeMillis();
        return super.getSupportActionBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        idleTime = System.currentTimeMillis();
        // The stored language is applied again before super handles the change, so that a rotation
        // or locale change does not switch the screen back to the system language.
        CashewnutApplication.loadLanguage();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostResume() {
        idleTime = System.currentTimeMillis();
        super.onPostResume();
    }

    @Override
    protected void onStop() {
        idleTime = System.currentTimeMillis();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        idleTime = System.currentTimeMillis();
        // Unbinds through the application context, which is the same context used for the bind in
        // onCreate.
        getApplicationContext().unbindService(this);
        // Requests a garbage collection before the activity is torn down; the runtime may ignore
        // the request.
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        idleTime = System.currentTimeMillis();
        super.onTitleChanged(title, color);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        idleTime = System.currentTimeMillis();
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        idleTime = System.currentTimeMillis();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any exception thrown while the view tree handles a touch is logged, and the event is
        // reported as not handled instead of crashing the activity.
        try {
            idleTime = System.currentTimeMillis();
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        idleTime = System.currentTimeMillis();
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        idleTime = System.currentTimeMillis();
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        idleTime = System.currentTimeMillis();
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        idleTime = System.currentTimeMillis();
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        idleTime = System.currentTimeMillis();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        idleTime = System.currentTimeMillis();
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Not an override; it stamps idleTime and returns the standard menu inflater from
     * getMenuInflater.
     */
    public MenuInflater getSupportMenuInflater() {
        idleTime = System.currentTimeMillis();
        return super.getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        idleTime = System.currentTimeMillis();
        super.invalidateOptionsMenu();
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        idleTime = System.currentTimeMillis();
        super.supportInvalidateOptionsMenu();
    }

    @Override
    public void openOptionsMenu() {
        idleTime = System.currentTimeMillis();
        super.openOptionsMenu();
    }

    @Override
    public void closeOptionsMenu() {
        idleTime = System.currentTimeMillis();
        super.closeOptionsMenu();
    }


    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        idleTime = System.currentTimeMillis();
        super.addContentView(view, params);
    }

    @Override
    public void setContentView(int layoutResID) {
        idleTime = System.currentTimeMillis();
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        idleTime = System.currentTimeMillis();
        super.setContentView(view, params);
    }

    @Override
    public void setContentView(View view) {
        idleTime = System.currentTimeMillis();
        super.setContentView(view);
    }

    /**
     * Overload taking a long that narrows the value to int before calling the framework method; it
     * also stamps idleTime.
     */
    public void requestWindowFeature(long featureId) {
        idleTime = System.currentTimeMillis();
        super.requestWindowFeature((int) featureId);
    }

    @Override
    public void setSupportProgress(int progress) {
        idleTime = System.currentTimeMillis();
        // The support progress calls below forward to the framework window progress methods, not
        // to a support toolbar, after stamping idleTime.
        super.setProgress(progress);
    }

    @Override
    public void setSupportProgressBarIndeterminate(boolean indeterminate) {
        idleTime = System.currentTimeMillis();
        super.setProgressBarIndeterminate(indeterminate);
    }

    @Override
    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        idleTime = System.currentTimeMillis();
        super.setProgressBarIndeterminateVisibility(visible);
    }

    @Override
    public void setSupportProgressBarVisibility(boolean visible) {
        idleTime = System.currentTimeMillis();
        super.setProgressBarVisibility(visible);
    }

    /**
     * Not an override; it stamps idleTime and forwards to the framework setSecondaryProgress.
     */
    public void setSupportSecondaryProgress(int secondaryProgress) {
        idleTime = System.currentTimeMillis();
        super.setSecondaryProgress(secondaryProgress);
    }

    /*ask the user to enter the account password again*/
    public void enterPassword() {
        // Each call builds a new dialog and stores it in the dialog field, replacing any earlier
        // one. Sign-out clears the remembered login and locks the app at once. Sign-in ignores an
        // empty password and, with a network, checks it in CheckPasswordTask. Without a network
        // the dialog simply stays open.
        try {
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.enter_password);
            dialog.setTitle(getString(R.string.login_enter_password));
            final EditText new_password = (EditText) dialog.findViewById(R.id.password);
            TextView passowrdText = (TextView) dialog.findViewById(R.id.password_text);
            new_password.setTypeface(CashewnutApplication.setRobotoFont());
            Button signinButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
            Button logout = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            ProfileStore profileStore = ProfileStore.getInstance();
            final TorrevexDataModel torrevexDataModel = profileStore.getTorrevexData();
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The remember status is saved before setHibernate starts LauncherActivity, so
                    // the launcher sees the updated status.
                    saveLoginStatus();
                    setHibernate();
                    dialog.dismiss();

                }
            });
            dialog.show();
            signinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String torrevexPassword = new_password.getText().toString();
                    if (torrevexPassword.equals("")) {
                        return;
                    } else {
                        if (CashewnutApplication.isNetworkConnected()) {
                            CheckPasswordTask checkPasswordTask = new CheckPasswordTask();
                            checkPasswordTask.execute(torrevexDataModel.getTorrevexId(), torrevexPassword);
                            // isFromList tells CheckPasswordTask that the user typed the password
                            // here, so its result is shown as a toast, and a wrong password
                            // reopens this dialog.
                            CashewnutApplication.isFromList = true;
                            dialog.dismiss();
                        }
                    }
                }
            });
        } catch (Exception e) {
            /*inserting exception into log file*/
            TorrevexLog.i(TAG + e.getMessage());
        }

    }

    /*call password async task to check login credentials of user*/
    public class CheckPasswordTask extends AsyncTask<String, Void, String> {
        /**
         * The id and password are kept as fields because onPostExecute needs them again to store
         * the accepted password.
         */
        String password = "";
        String primaryEmail = "";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // execute must be given the profile id first and the password second.
            primaryEmail = params[0];
            password = params[1];

            try {
                String result = new TorrevexHttpConnection().sendPost(AppConfiguration.STHITHIAPI + "/user/" + primaryEmail + "/authenticate", new ArrayList<NameValuePair>(Arrays.asList(
                        (new BasicNameValuePair("password", password))
                )));
                return result;
            } catch (Exception e) {
                /*inserting exception into log file*/
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                }
                TorrevexLog.i(TAG + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // On status 0 the typed password is written to the profile and isValidPassword is
                // set to true. Any other status sets it to false and, if the check came from the
                // dialog, shows a toast and reopens enterPassword. An empty or null body changes
                // nothing.
                if ((result != null) && (!result.trim().equals(""))) {
                    JSONObject object = new JSONObject(result);
                    if (object.has("status")) {
                        if ((Integer) object.get("status") == 0) {
                            ProfileStore profileStore = ProfileStore.getInstance();
                            TorrevexDataModel model = new TorrevexDataModel();
                            model.setTorrevexId(primaryEmail);
                            model.setPassword(password);
                            profileStore.updateTorrevexAccountPassword(model);
                            CashewnutApplication.isValidPassword = true;
                            if (CashewnutApplication.isFromList) {
                                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.valid_password));
                                // isFromList is reset only on success; after a failure it stays
                                // true so that the reopened dialog's next result is also reported.
                                CashewnutApplication.isFromList = false;
                            }
                        } else {
                            if (CashewnutApplication.isFromList) {
                                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.login_incorrect_password));
                                enterPassword();
                            }

                            CashewnutApplication.isValidPassword = false;
                        }
                    }
                }
            } catch (JSONException e) {
                /*inserting exception into log file*/
                TorrevexLog.i(TAG + e.getMessage());
            }

        }
    }


    /**
     * Scans up to Integer.MAX_VALUE running tasks and returns true when a task's base activity
     * class name equals the given class's canonical name, ignoring case; activities that are not
     * the base of a task are not matched.
     */
    protected Boolean isActivityRunning(Class activityClass) {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Clears a remembered login: a stored remember status of 1 becomes 0, any other stored value
     * returns without saving, and when no settings row exists a new one is saved with -1 or empty
     * defaults and remember status 0. Exceptions are logged only.
     */
    public void saveLoginStatus() {
        try {
            SettingsStore settingsMapper = new SettingsStore();
            SettingsModel settingsModel = settingsMapper.getSettingsData();
            if (settingsModel != null) {
                if (settingsModel.getRememberStatus() != 1) {
                    return;
                }
                settingsModel.setRememberStatus(0);
            } else {
                settingsModel = new SettingsModel();
                settingsModel.setPriority(-1);
                settingsModel.setExpiryStatus(-1);
                settingsModel.setExpiryMinuts(-1);
                settingsModel.setAcknowledge(-1);
                settingsModel.setRestricted(-1);
                settingsModel.setAutoResponseStatus(-1);
                settingsModel.setAutoResponseMessage("");
                settingsModel.setLanguage("");
                settingsModel.setHibernationTime(-1);
                settingsModel.setRememberStatus(0);
                settingsModel.setPlaySound(-1);
                settingsModel.setSignature("");
            }

            settingsMapper.saveSettingsData(settingsModel);
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Static so any screen can show a long Snackbar, anchored on whatever view it passes in.
     */
    public static void showSnackBar(String message, View view) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /*send the queued requests on a background thread*/
    public void startRequestQueue() {
        // Only with internet access does a new thread call RPCClientSender.send with a null
        // argument, keeping the send off the UI thread; otherwise nothing is queued or retried
        // here.
        if (CashewnutApplication.isInternetOn()) {
            Thread senderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    RPCClientSender.getInstance().send(null);
                }
            });
            senderThread.start();
        }
    }

    public void completeLogout() {
        // Posted to the UI thread so callers on any thread can trigger logout. The attachment and
        // Media folders are emptied first. Message bodies are deleted next, by the ids that
        // DBHeaderMapper returns, so this must happen before the header table is cleared. Then
        // every other table, the sync time and the reply queue are reset before the app returns to
        // LauncherActivity in a new cleared task.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Delete entire attachment folder
                String attachmentFolder = Helper.getCashewnutFolderPath("attachment");
                File file1 = new File(attachmentFolder);
                if (file1.exists()) {
                    deleteFolder(attachmentFolder);
                }
                String compressfilepath = Helper.getCashewnutFolderPath("Media");
                File file = new File(compressfilepath);
                if (file.exists()) {
                    deleteFolder(compressfilepath);
                }

                BodyStore bodyStore = new BodyStore();
                // Header ids are read here, before DBHeaderMapper.deleteAll below, because once
                // the headers are gone the matching bodies could no longer be found.
                List<Integer> bodyIDs = DBHeaderMapper.getInstance().getMessageHeaderIDs();
                if ((bodyIDs != null) && (bodyIDs.size() > 0)) {
                    for (int i = 0; i < bodyIDs.size(); i++) {
                        bodyStore.deleteBody(bodyIDs.get(i));
                    }
                }
                DBAttachmentMapper.getInstance().deleteAll();
                DBRecipientMapper.getInstance().deleteAll();
                DBHeaderMapper.getInstance().deleteAll();

                DBGroupsMapper.getInstance().deleteAll();
                DBContactsMapper.getInstance().deleteAll();
                ContactMessageMapper.getInstance().deleteAll();
                DBTorrevexUserDataMapper.getInstance().deleteAll();
                DBAccountsMapper.getInstance().deleteAll();

                SharedPreferences preference = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
                SharedPreferences.Editor editor = preference.edit();
                // The stored last sync time is overwritten, so no earlier sync position survives
                // the logout.
                editor.putString("lastMessageSyncTime", "");
                editor.commit();
                // The reply queue name and message queues are reset so that no queue tied to the
                // old account stays in use.
                RPCClientReceiver.setReplyQueueName("");
                RPCClientReceiver.getInstance().reSetMessageQueuse();
                CashewnutApplication.clearNotofication();
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.completeLogout, this);
                Intent intent = new Intent(CashewnutApplication.app, LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // This activity is finished after the launcher starts; the CLEAR_TASK flag also
                // removes any other activities in the task.
                finish();
            }
        });


    }

    /**
     * Deletes only the direct children of a directory and keeps the directory itself. File.delete
     * fails on a subdirectory that is not empty, so that subdirectory stays, and a path that is
     * not a directory is left alone.
     */
    public void deleteFolder(String filepath) {
        File file = new File(filepath);

        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                new File(file, children[i]).delete();
            }
        }
    }

    /**
     * Each of these small helpers keeps one value in its own preference file with the same name as
     * the key. The static ones go through the static context field, so they throw if no activity
     * has been created yet.
     */
    public static void saveDBReload(boolean dbSaved) {
        SharedPreferences preferences = context.getSharedPreferences("DBReload", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("DBReload", dbSaved);
        editor.commit();
    }

    public static boolean getDBReload() {
        SharedPreferences preferences = context.getSharedPreferences("DBReload", Context.MODE_PRIVATE);
        return preferences.getBoolean("DBReload", false);
    }

    public void saveContentPreferences(boolean isBlock) {
        SharedPreferences preferences = getSharedPreferences("ContentPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ContentPreferences", isBlock);
        editor.commit();
    }

    /**
     * apply writes in the background, unlike the commit calls elsewhere, so a token that was just
     * saved may not yet be on disk if the process dies right away.
     */
    private void saveFirebaseToken(String token) {
        SharedPreferences preferences = context.getSharedPreferences("FirebaseToken", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FirebaseToken", token);
        editor.apply();
    }

    /**
     * Returns null until a registration has succeeded, and sendRegistrationToServer uses that null
     * as its cue to register.
     */
    public String getFirebaseToken() {
        SharedPreferences preferences = context.getSharedPreferences("FirebaseToken", Context.MODE_PRIVATE);
        return preferences.getString("FirebaseToken", null);
    }

    /**
     * Defaults to false, so FLAG_SECURE is off until something stores true.
     */
    public boolean getContentPreferences() {
        SharedPreferences preferences = getSharedPreferences("ContentPreferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("ContentPreferences", false);
    }

    public void saveFingerPrintStatusPreferences(boolean isBlock) {
        SharedPreferences preferences = getSharedPreferences("FingerPrintStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FingerPrintStatus", isBlock);
        editor.commit();
    }

    public boolean getFingerPrintStatusPreferences() {
        SharedPreferences preferences = getSharedPreferences("FingerPrintStatus", Context.MODE_PRIVATE);
        return preferences.getBoolean("FingerPrintStatus", false);
    }

    public void savegroupCheckInFeatureStausPreferences(boolean isGroupFeatureEnable) {
        SharedPreferences preferences = getSharedPreferences("groupFeatureStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("groupFeatureStatus", isGroupFeatureEnable);
        // Updates the static copy as well, so code reading isGroupFeatureEnable sees the change
        // without reading the file again.
        this.isGroupFeatureEnable = isGroupFeatureEnable;
        editor.commit();
    }

    public boolean getCheckInFeatureStausPreferences() {
        SharedPreferences preferences = getSharedPreferences("groupFeatureStatus", Context.MODE_PRIVATE);
        return preferences.getBoolean("groupFeatureStatus", false);
    }

    public static void saveAppLaunchCount(int count) {
        SharedPreferences preferences = context.getSharedPreferences("AppLaunchCount", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("AppLaunchCount", count);
        editor.apply();
    }

    /**
     * Defaults to 0 when no count has been stored yet.
     */
    public static int getAppLaunchCount() {
        SharedPreferences preferences = context.getSharedPreferences("AppLaunchCount", Context.MODE_PRIVATE);
        return preferences.getInt("AppLaunchCount", 0);
    }

    public static void saveTipsStatusPreferences(boolean isBlock) {
        SharedPreferences preferences = context.getSharedPreferences("TipsStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("TipsStatus", isBlock);
        editor.commit();
    }

    public static boolean getTipsStatusPreferences() {
        SharedPreferences preferences = context.getSharedPreferences("TipsStatus", Context.MODE_PRIVATE);
        return preferences.getBoolean("TipsStatus", false);
    }

    /*save the group check-in flag*/
    public static void savegroupCheckInPreferences(boolean isBlock) {
        SharedPreferences preferences = context.getSharedPreferences("groupCheckIn", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("groupCheckIn", isBlock);
        editor.commit();
    }

    public static boolean getgroupCheckInPreferences() {
        SharedPreferences preferences = context.getSharedPreferences("groupCheckIn", Context.MODE_PRIVATE);
        return preferences.getBoolean("groupCheckIn", false);
    }

    /*store the contact request and send it to the server*/
    public void sendRequest(ContactMessageModel model) {
        // Does nothing without a network; otherwise the request is stored first and only sent when
        // the insert returns a row id of 0 or more, which is handed to SenderHandler along with
        // the model.
        if (CashewnutApplication.isNetworkConnected()) {
            try {
                long contactRowId = ContactMessageMapper.getInstance().insert(model);
                if (contactRowId > -1) {
                    SenderHandler.getInstance().sendContact(model, (int) contactRowId);
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.req_sent));
                }
            } catch (Exception ex) {
                TorrevexLog.i(TAG + ex.getMessage());
            }
        }
    }

    /*handle a link that carries a username and a key*/
    protected void checkDeepLink(Intent intent) {
        // Handles VIEW intents whose URI has a query. The username is read decoded through
        // getQueryParameter, while the key is cut from the raw encoded query after the first '='.
        // Example: the query "username=a&key=XY7" gives username "a" and key "XY7". If several
        // parts start with "key", the last one wins.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && intent.getData().getEncodedQuery() != null) {
            Uri data = intent.getData();
            String emailId = data.getQueryParameter("username");
            String verificationCode = "";
            List<String> parts = Arrays.asList(data.getEncodedQuery().split("&"));

            for (String part : parts) {
                if (part.startsWith("key")) {
                    verificationCode = part.substring(part.indexOf("=") + 1);
                }
            }
            // Both values must be present. A signed-in user whose id matches opens the key screen
            // flagged FROMLOGIN, a different id gets an alert, and with no stored profile the key
            // screen opens without that flag.
            if (emailId != null && !emailId.equals("") && verificationCode != null && !verificationCode.equals("")) {
                if (torrevexDataModel != null && torrevexDataModel.getTorrevexId() != null) {
                    if (torrevexDataModel.getTorrevexId().equals(emailId)) {
                        EnterKeyFragment captcha = new EnterKeyFragment();
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        Bundle bundle = new Bundle();
                        bundle.putString("EMAIL", emailId);
                        bundle.putString("KEY", verificationCode);
                        bundle.putBoolean("FROMLOGIN", true);
                        captcha.setArguments(bundle);
                        ft.replace(android.R.id.content, captcha);
                        ft.addToBackStack(null);
                        // commitAllowingStateLoss lets the fragment be shown even if the link
                        // arrives after the activity has saved its state; the transaction can then
                        // be lost if the activity is recreated.
                        ft.commitAllowingStateLoss();
                    } else {
                        showAlert(getString(R.string.email_doesnot_match));
                    }
                } else {
                    EnterKeyFragment captcha = new EnterKeyFragment();
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("EMAIL", emailId);
                    bundle.putString("KEY", verificationCode);
                    captcha.setArguments(bundle);
                    ft.replace(android.R.id.content, captcha);
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                }
            } else {
                CashewnutApplication.showShortToast(context, getString(R.string.please_click_on_correct_link));
            }
        }
    }

    /*alert dialog*/
    protected void showAlert(String message) {
        // A cancelable alert with just the message and a positive button that only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton("", null);
        builder.show();
    }


    /**
     * The process, list and observer methods below are empty hooks that subclasses override when
     * they need these events; the base class ignores them.
     */
    public void processMessage(Context context, Intent messageIntent, int resultCode) {

    }

    public void processMessage(Object messageObject, int flag) {

    }


    public void processGroupMessage(Object messageObject, int flag) {

    }


    public void processDevicePermission(int permissionCode) {
    }

    protected void onListItemClick(ListView listView, View view, int position, long id) {
    }

    public void registerDataSetObserver(DataSetObserver observer) {
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    protected boolean isFingerprintSupported() {

        // A missing fingerprint permission only shows a toast; the hardware checks below still run
        // and may still report support.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Please enable the fingerprint permission", Toast.LENGTH_LONG).show();
        }
        boolean isFingerPrintSupported = true;
        FingerprintManager fingerprintManager;
        // The platform check reports no support below API 23, when there is no FingerprintManager,
        // or when no sensor hardware is detected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE)) == null
                || !fingerprintManager.isHardwareDetected()) {
            isFingerPrintSupported = false;
        }
        // On Samsung devices the Spass SDK's answer replaces the platform result; if the SDK
        // cannot be initialized, the platform result is returned unchanged.
        if (SsdkVendorCheck.isSamsungDevice()) {
            Spass pass = new Spass();
            try {
                pass.initialize(context);
                isFingerPrintSupported = pass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
            } catch (SsdkUnsupportedException | UnsupportedOperationException e) {
                return isFingerPrintSupported;
            }
            TorrevexLog.i("samsung fingerPrint" + isFingerPrintSupported);
        }

        return isFingerPrintSupported;
    }

    boolean isOnlineVersionNewer(String currentVersion, String playStoreVersion) {
        try {
            String[] parts = currentVersion.split("\\.");
            String[] parts2 = playStoreVersion.split("\\.");
            for (int i = 0; i < parts.length; i++) {
                while (parts[i].length() < 3) {
                    parts[i] = "0" + parts[i];
                }
            }
            String sCurrent = TextUtils.join("", parts);
            for (int i = parts.length; i < 3; i++) {
                sCurrent += "000";
            }
            for (int i = 0; i < parts2.length; i++) {
                while (parts2[i].length() < 3) {
                    parts2[i] = "0" + parts2[i];
                }
            }
            String sPlayStore = TextUtils.join("", parts2);
            for (int i = parts2.length; i < 3; i++) {
                sPlayStore += "000";
            }
            int diff = Integer.parseInt(sPlayStore) - Integer.parseInt(sCurrent);
            if (diff > 0) {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Compares only the first two numeric parts and needs at least two parts on each side. For
     * example, current "1.4.2" against store "1.5.0" is true because 5 > 4, while "1.4.2" against
     * "1.4.9" is false. A part that does not parse gives false.
     */
    boolean isOnlineVersionMajorChaged(String currentVersion, String playStoreVersion) {
        try {
            String[] parts = currentVersion.split("\\.");
            String[] parts2 = playStoreVersion.split("\\.");
            if (parts.length >= 2 && parts2.length >= 2) {
                if (Integer.parseInt(parts2[0]) > Integer.parseInt(parts[0])) {
                    return true;
                }
                if (Integer.parseInt(parts2[1]) > Integer.parseInt(parts[1])) {
                    return true;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Loads the app's Play Store page with Jsoup, using a 30 s timeout, and takes the text of the
     * first softwareVersion element. Any failure, including a page with no such element, is logged
     * and yields null. onPostExecute shows the update prompt only when the first or second version
     * part has grown.
     */
    public class GetVersionCode extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String newVersion = null;
            try {
                newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div[itemprop=softwareVersion]")
                        .first()
                        .ownText();
                return (newVersion);
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return newVersion;
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            if (onlineVersion != null && !onlineVersion.isEmpty()) {
                if (isOnlineVersionMajorChaged(currentVersion, onlineVersion)) {
                    showUpdateAlert(getString(R.string.update) + " " + onlineVersion + " " + getString(R.string.update_message));
                }
            }
            // Logged whether or not a prompt was shown, including when the scrape returned null.
            Log.d("update", "Current version " + currentVersion + "playstore version " + onlineVersion);
        }
    }

    /*alert dialog*/
    protected void showUpdateAlert(String message) {
        // A cancelable dialog whose update button opens the app's store page through ACTION_VIEW
        // with a "new_window" extra; cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_update_avilable);
        builder.setMessage(message).setCancelable(true)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.torrevex.cashew"));
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("new_window", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton(R.string.dlg_cancel, null);
        builder.show();
    }
}
