/*
 * Builds a diagnostics screen that shows the device identifier, unread and total message counts,
 * how many distinct groups the signed-in account belongs to, and whether the message queue is
 * connected. When online, it also shows two version strings fetched over HTTP. setData runs once
 * from onCreate, reads the database mappers and fills the views. The account id it loads is then
 * reused by the group membership check and by the support email body. The options menu offers a
 * confirmed reload, which wipes the local folders, message bodies and four tables on a worker
 * thread, and a refresh, which syncs messages and may prompt for a password.
 */
package com.torrevex.cashewnut.activities.list;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.connection.amqp.RPCClientReceiver;
import com.torrevex.cashewnut.database.BodyStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBAttachmentMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.receiver.ReceiverHandler;
import com.torrevex.cashewnut.sthithi.connection.DataConnection;
import com.torrevex.cashewnut.sthithi.connection.TorrevexHttpConnection;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class Info extends CashewnutActivity implements View.OnClickListener {

    /**
     * Each logged exception message is appended straight after this tag, with no separator.
     */
    private static String TAG = "Info";
    TextView totalMessageCountTextView, deviceId, connection;
    TextView totalGroupsCountTextView;
    TextView totalUnreadMessages, pushBadgeCount;
    TextView version, sthitiVersion;
    /**
     * Starts empty so setData fetches the account id on first use; isGroupMember and the support
     * email both read it afterwards.
     */
    String cashewnutId = "";
    String getDeviceId;
    /**
     * totalGroupsCount starts at 0 and is only ever incremented, once per distinct server group
     * id.
     */
    int totalGroupsCount = 0, unreadMsgCount;
    long totalMessageCount;
    ArrayList<GroupModel> groupsList;
    TelephonyManager teleManager;
    TextView email;
    RelativeLayout emailLayout;
    /**
     * The response from url goes to the version view, and the response from sthithiUrl goes to
     * sthitiVersion.
     */
    String url = AppConfiguration.VERSION_URL;
    String sthithiUrl = AppConfiguration.STHITHI_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar, because the support action bar exists only after the
        // toolbar is installed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Runs after setContentView, since every findViewById in setData needs the inflated
        // layout.
        setData();
    }

    /**
     * Looks up each view once, then fills the views from telephony, the account and header mappers
     * and the group list. Last, it starts the version fetch and reads the queue state.
     */
    private void setData() {

        deviceId = findViewById(R.id.deviceid);
        totalMessageCountTextView = findViewById(R.id.messageall);
        totalUnreadMessages = findViewById(R.id.unreadmessagecount);
        pushBadgeCount = findViewById(R.id.pushbadge);
        connection = findViewById(R.id.connect);
        totalGroupsCountTextView = findViewById(R.id.groupscount);
        version = findViewById(R.id.version);
        sthitiVersion = findViewById(R.id.Sthitiversion);
        emailLayout = findViewById(R.id.emailLayout);
        email = findViewById(R.id.email);


        teleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Tries the telephony device id first. On a device whose phone type is NONE, the
        // ANDROID_ID setting replaces it; if that is null too, Build.HARDWARE and Build.DEVICE are
        // concatenated.
        getDeviceId = teleManager.getDeviceId();
        if (teleManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            getDeviceId = Settings.Secure.getString(CashewnutApplication.app.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (getDeviceId == null) {
                getDeviceId = Build.HARDWARE + Build.DEVICE;
            }
        }

        deviceId.setText(getDeviceId);

        email.setOnClickListener(this);
        emailLayout.setOnClickListener(this);

        // The trim makes a whitespace-only id count as missing, so the account is loaded then as
        // well.
        if (cashewnutId == null || cashewnutId.trim().equals("")) {
            cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
        }
        // The unread count is filtered by this account id, and the same number is reused for the
        // badge view below.
        unreadMsgCount = DBHeaderMapper.getInstance().getTotalUnreadCount(cashewnutId);
        totalUnreadMessages.setText(unreadMsgCount + "");

        // getAllMessages takes no account id, unlike the unread count above.
        totalMessageCount = DBHeaderMapper.getInstance().getAllMessages();

        totalMessageCountTextView.setText(totalMessageCount + "");
        groupsList = DBGroupsMapper.getInstance().getGroupsList();
        // Holds server group ids already counted, so duplicate rows count once. For example, rows
        // A, A and B, with the user a member of both groups, give a count of 2.
        Set uniqueGroupTable = new HashSet();
        if (groupsList != null) {
            for (int i = 0; i < groupsList.size(); i++) {
                GroupModel gp = groupsList.get(i);
                if (isGroupMember(gp.getServerGroupId().trim()))
                    if (uniqueGroupTable.add(gp.getServerGroupId())) {
                        totalGroupsCount++;
                    }
            }
            // Set only when the group list is non-null; otherwise the view keeps its layout text.
            totalGroupsCountTextView.setText(totalGroupsCount + "");
        }

        pushBadgeCount.setText(unreadMsgCount + "");

        if (CashewnutApplication.isInternetOn()) {
            // Shows a placeholder until the background fetch returns both version strings.
            version.setText("--");
            sthitiVersion.setText("--");
        }
        if (CashewnutApplication.isInternetOn()) {
            // A new task instance is needed on each call, because an AsyncTask can be executed
            // only once.
            new ShithiVersion().execute();
        }

        try {

            // If the queue check throws, the exception is logged and the connection view keeps
            // whatever text it already had.
            if (RPCClientReceiver.getInstance().isQueueConnected()) {
                connection.setText("Yes");
            } else {
                connection.setText("No");
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }
    }

    /**
     * Fetches the group through Helper and walks its JSON member array, comparing each entry with
     * the trimmed cashewnutId. It returns true at the first match. It returns false when the group
     * is missing, no member matches or the array throws, so cashewnutId must already be loaded.
     */
    public boolean isGroupMember(String groupID) {
        GroupModel gp = Helper.getGroupDetails(groupID);
        boolean isTorrevexMember = false;
        if (gp != null) {
            try {
                JSONArray members = gp.getMembers();
                for (int i = 0; i < members.length(); i++) {
                    if (cashewnutId != null && cashewnutId.trim().equals(members.getString(i))) {
                        isTorrevexMember = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                TorrevexLog.i(TAG+e.getMessage());
            }
        }
        return isTorrevexMember;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        // Every branch falls through to return true, so all items, including unknown ids, count as
        // handled.
        switch (item.getItemId()) {
            case R.id.reloaddb:
                confirmReload();
                break;
            case R.id.refresh:
                if (CashewnutApplication.isInternetOn()) {
                    // Message sync runs only for the CASHEW application type with AMQP enabled.
                    if (AppConfiguration.APPLICATION_TYPE == AppConfiguration.CASHEW && CashewnutApplication.isAmqp) {
                        ReceiverHandler.getInstance().syncMessages();
                    }
                    // This check is separate from the sync, so a flagged invalid password prompts
                    // even when no sync ran.
                    if (!CashewnutApplication.isValidPassword) {
                        enterPassword();
                    }
                } else {
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                }
                break;
            case android.R.id.home:
                // RESULT_OK is set before finish so that the calling activity receives it.
                setResult(RESULT_OK);
                finish();
                break;
        }
        return true;
    }

    /**
     * Clears local data on a worker thread in a fixed order: the attachment and Media folders,
     * then message bodies, then the four tables. It then passes true to saveDBReload and finally
     * posts a toast.
     */
    private void reload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String deletefolderpath = Helper.getCashewnutFolderPath("attachment");
                File folder = new File(deletefolderpath);
                if (folder.exists()) {
                    deleteFolder(deletefolderpath);
                }
                // delete media folder from sdcard
                deletefolderpath = Helper.getCashewnutFolderPath("Media");
                folder = new File(deletefolderpath);
                if (folder.exists()) {
                    deleteFolder(deletefolderpath);
                }

                BodyStore bodyStorage = new BodyStore();
                // Bodies are deleted by header id, so the ids must be read before
                // DBHeaderMapper.deleteAll removes the headers.
                List<Integer> ids = DBHeaderMapper.getInstance().getMessageHeaderIDs();
                if (ids != null && ids.size() > 0) {
                    for (int i = 0; i < ids.size(); i++) {
                        bodyStorage.deleteBody(ids.get(i));
                    }
                }
                DBAttachmentMapper.getInstance().deleteAll();
                DBRecipientMapper.getInstance().deleteAll();
                DBHeaderMapper.getInstance().deleteAll();
                DBGroupsMapper.getInstance().deleteAll();
                saveDBReload(true);

                // This code runs on the worker thread, so the toast is posted back to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.dialog_done));
                    }
                });
            }
        }).start();
    }

    /**
     * Connectivity is checked when OK is pressed, not when the menu item is picked. The null
     * negative listener just dismisses the dialog.
     */
    private void confirmReload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setCancelable(true);
        builder.setMessage(R.string.confirm_reload);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (CashewnutApplication.isInternetOn()) {
                    reload();
                } else {
                    CashewnutApplication.showShortToast(getApplicationContext(),
                            getString(R.string.sender_network_unavailable));
                }
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.diagnisis, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both the email text and its enclosing layout open the same support mail.
        switch (v.getId()) {

            case R.id.email:
            case R.id.emailLayout:
                sendSupportEmail("support@vendor.example");
                break;
        }
    }


    /**
     * The annotation makes lint treat the method as API 19, which System.lineSeparator below
     * needs.
     */
    @TargetApi(19)
    private void sendSupportEmail(String emailID) {
        ConnectivityManager cm;
        String connectionStatus = "";
        String appVersionName = "";
        int appVersionCode = 0;
        // If the package lookup fails, the version name stays empty and the version code stays 0
        // in the body.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = pinfo.versionName;
            appVersionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            TorrevexLog.i(TAG+e.getMessage());
        }

        try {
            cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo activeInfo = cm.getActiveNetworkInfo();

            // check Internet connection
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni != null && ni.isConnectedOrConnecting()) {
                connectionStatus = "Mobile Data";
            } else {
                ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (ni != null && ni.isConnectedOrConnecting()) {
                    connectionStatus = "WiFi";
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }

        StringBuilder body = new StringBuilder();
        // An exception stops the remaining appends, but the lines already written stay, and the
        // email is still composed.
        try {
            body.append("Email: "+torrevexDataModel.getEmail()+System.lineSeparator());
            body.append(getString(R.string.cashew_id) + cashewnutId + System.lineSeparator());
            body.append("Device ID: " + getDeviceId + System.lineSeparator());
            body.append("OS: Android(" + Build.VERSION.RELEASE + ")" + System.lineSeparator());
            body.append("App version: " + appVersionName + "(" + appVersionCode + ")" + System.lineSeparator());
            body.append("Network: " + connectionStatus + System.lineSeparator());
            // The message count is queried fresh here rather than taken from totalMessageCount.
            body.append(" Messages in DB: " + DBHeaderMapper.getInstance().getAllMessages());
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }

        // ACTION_SENDTO with a mailto URI restricts matching apps to those that handle mail
        // addresses.
        Intent emailintent = new Intent(Intent.ACTION_SENDTO);
        emailintent.setData(Uri.parse("mailto:" + emailID));
        emailintent.putExtra(Intent.EXTRA_EMAIL, emailID);
        emailintent.putExtra(Intent.EXTRA_SUBJECT,
                CashewnutApplication.app.getString(R.string.support_mail_subject));
        emailintent.putExtra(Intent.EXTRA_TEXT, body.toString());

        try {
            startActivityForResult(emailintent, 109);
        } catch (ActivityNotFoundException ex) {
            TorrevexLog.i(TAG+ex.getMessage());
            CashewnutApplication.showShortToast(CashewnutApplication.app, "No email clients installed.");
        }
    }


    /**
     * Shows a blocking dialog in onPreExecute and sends two GET requests in sequence off the main
     * thread. onPostExecute then writes both bodies into the version views and dismisses the
     * dialog.
     */
    private class ShithiVersion extends AsyncTask<String, Void, String[]> {

        /**
         * Each slot stays null if its request is never reached or throws.
         */
        String[] responseText = new String[2];
        protected ProgressDialog progressDialog;

        @Override
        protected String[] doInBackground(String... params) {
            try {
                DataConnection ulyobConnection = new TorrevexHttpConnection();
                // If this request throws, the second one is skipped, and both slots stay null.
                responseText[0] = ulyobConnection.sendGetRequest(sthithiUrl, null);

                responseText[1] = ulyobConnection.sendGetRequest(url, null);
            } catch (Exception e) {
                TorrevexLog.i(TAG+e.getMessage());
            }
            return responseText;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {

                if (result != null) {
                    sthitiVersion.setText(result[0]);
                    version.setText(result[1]);
                }

                progressDialog.dismiss();
            } catch (Exception e) {
                TorrevexLog.i(TAG+e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            progressDialog = ProgressDialog.show(Info.this, "", getString(R.string.login_please_wait), true, false);
        }
    }
}
