/*
 * Lets a returning user unlock the app with a password or, where the device allows it, a
 * fingerprint, and then sends them on. onCreateView binds the views, loads the stored profile and
 * account, starts fingerprint listening when the device supports it and a saved preference turns
 * it on, and reads any shared content from the arguments. A login tap first compares the typed
 * password with the stored one. On a match, it either asks the server for the user's accounts
 * (when no cashewnut id is stored) or opens the main or contact screens. On a mismatch, it asks
 * the server to authenticate and, if accepted, stores the new password and runs login again.
 * Fingerprint success arrives through NotificationCenter, and MSG_AUTH messages on the fragment's
 * Handler restart the fingerprint check.
 */
package com.torrevex.cashewnut.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ControlMessageOptions;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.SettingsStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.model.AccountsModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.model.SettingsModel;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.sthithi.connection.TorrevexHttpConnection;
import com.torrevex.cashewnut.util.FingerPrintClass;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views, the back-press handler for LauncherActivity, an
 * observer of fingerprint-success notifications, and the callback for its own Handler.
 */
public class LoginFragment extends Fragment implements View.OnClickListener,OnBackPressedListener,
        NotificationCenter.NotificationCenterDelegate, Handler.Callback {
    public static final String TORREVEX_ID = "TORREVEX_ID";
    /**
     * Message code that handleMessage treats as a request to run the fingerprint check again.
     */
    private static final int MSG_AUTH = 1000;


    public static Date LastLogin = new Date();
    private static String TAG = "LoginFragment";
    private EditText et_password;
    private Button btn_login;
    private TextView et_username, forgot_password, cashewid;
    private SwitchCompat rememberme;
    private AccountsModel acc;
    LinearLayout login_form;
    /**
     * cashewnutId comes from the stored account; when it is null or empty, login goes through the
     * server account lookup instead of opening the app.
     */
    private String username = "", password = "", cashewnutId, cashewId = "";
    private TorrevexDataModel torrevexDataModel;
    /**
     * The three share fields are filled by share() from the fragment arguments and forwarded to
     * ContactTabsActivity after login; empty values mean nothing was shared.
     */
    String shareFilePath = "";
    String mimeType = "";
    String shareText = "";
    private ImageView  fingerPrintImage;
    private Handler mHandler;
    private FingerPrintClass fingerPrintClass;
    FrameLayout mainLayoutLogin;
    /**
     * The two fingerprint flags are computed only on API 23 and above, so on older devices they
     * stay false and the fingerprint path is never taken.
     */
    boolean isLoginCheck = true, isFingerPrint = false, isFingerprintEnabled = false;
    TextInputLayout et_inputLayoutPassword;
    private Context fcontext;
    /**
     * Becomes 1 when the remember switch is turned on and -1 when it is turned off, and stays 0
     * until the first toggle.
     */
    int remember_password_status;


    /**
     * Order matters here: fingerPrintClass and mHandler must exist before fingerPrintAuthUI runs,
     * because that method hands mHandler to fingerPrintClass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        setHasOptionsMenu(true);
        fcontext = getActivity();
        // Registering here makes LauncherActivity route back presses to doBack.
        if (getActivity() instanceof LauncherActivity) {
            ((LauncherActivity) getActivity()).setOnBackPressedListener(this);
        }
        cashewid = (TextView) rootView.findViewById(R.id.cashewid);
        et_username = (TextView) rootView.findViewById(R.id.et_username);
        et_password = (EditText) rootView.findViewById(R.id.et_password);
        et_inputLayoutPassword = (TextInputLayout) rootView.findViewById(R.id.et_inputLayoutPassword);
        // The watcher only clears the password error once the field holds non-blank text.
        et_password.addTextChangedListener(watcher);
        login_form = (LinearLayout) rootView.findViewById(R.id.login_form);
        login_form.setOnClickListener(this);
        rememberme = (SwitchCompat) rootView.findViewById(R.id.remember_password);
        forgot_password = (TextView) rootView.findViewById(R.id.forgot_password);
        mainLayoutLogin= (FrameLayout) rootView.findViewById(R.id.mainLayoutLogin);
        fingerPrintImage = (ImageView) rootView.findViewById(R.id.fingerPrint);
        btn_login = (Button) rootView.findViewById(R.id.btn_login);
        // Created only on API 23 and above; every later use sits behind the same version check or
        // behind flags that stay false below it.
        if(Build.VERSION.SDK_INT>=23)
            fingerPrintClass = new FingerPrintClass(getActivity().getApplicationContext());
        et_username.setTypeface(CashewnutApplication.setRobotoFont());
        et_password.setTypeface(CashewnutApplication.setRobotoFont());
        forgot_password.setTypeface(CashewnutApplication.setRobotoFont());
        rememberme.setTypeface(CashewnutApplication.setRobotoFont());
        btn_login.setTypeface(CashewnutApplication.setRobotoFont());

        // The profile supplies the username shown here and the stored password that login compares
        // against.
        torrevexDataModel = ProfileStore.getInstance().getTorrevexData();

        et_username.setText(torrevexDataModel.getUsername());

        // The Handler is built on the thread running onCreateView (the main thread) and delivers
        // its messages to handleMessage.
        mHandler = new Handler(this);

        acc = DBAccountsMapper.getInstance().getAccount();
        cashewnutId = acc.getCashewnutId();

        // The id is shown in parentheses only when it is non-empty; for example, "nut42" is shown
        // as "(nut42)".
        if (cashewnutId != null && !cashewnutId.equals("")) {
            cashewid.setText("(" + cashewnutId + ")");
        }

        acc.getStartMsgId();
        acc.getCreationDate();
        acc.getStatus();
        btn_login.setOnClickListener(this);
        rememberme.setOnClickListener(this);
        forgot_password.setOnClickListener(this);
        // Returning false lets the touch continue into the EditText's normal handling after
        // focusability is switched on.
        et_password.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        // Registered here and removed in onDestroyView, so fingerprint success is only handled
        // while this view exists.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.FingerPrintSucess);


        fingerPrintAuthUI();
        share();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the addObserver call in onCreateView.
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.FingerPrintSucess);
        super.onDestroyView();
    }

    /**
     * Reads shared content passed in the arguments. The mime type is only read when a non-empty
     * file path is present, and any failure is logged and leaves the fields at their current
     * values.
     */
    private void share() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {

                shareFilePath = bundle.getString(getString(R.string.share_file_path));
                if (shareFilePath != null && !shareFilePath.equals("")) {
                    mimeType = bundle.getString(getString(R.string.share_mime_type));
                }
                shareText = bundle.getString(getString(R.string.share_text));

            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }
    }


    /**
     * Fingerprint listening starts and the fingerprint icon appears only when the device supports
     * fingerprints and the saved preference is on.
     */
    public void fingerPrintAuthUI() {


        if (Build.VERSION.SDK_INT >= 23) {
            isFingerPrint = isFingerprintSupported();
            isFingerprintEnabled = getFingerPrintEnable();
        }

        if (Build.VERSION.SDK_INT >= 23 && isFingerPrint && isFingerprintEnabled) {

            fingerPrintClass.checkFingerPrint(mHandler);

            fingerPrintImage.setVisibility(View.VISIBLE);

        }
    }



    /**
     * Reads the boolean stored under "FingerPrintStatus" in the preference file of the same name;
     * the default of false keeps fingerprint login off until something writes true.
     */
    private boolean getFingerPrintEnable() {


        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("FingerPrintStatus", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("FingerPrintStatus", false);


    }

    /**
     * Support means a FingerprintManager exists and reports hardware. A missing permission only
     * triggers a toast and does not change the result.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean isFingerprintSupported() {
        boolean ret = true;
        if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity().getApplicationContext(), "Please enable the fingerprint permission", Toast.LENGTH_LONG).show();
        }
        if (Build.VERSION.SDK_INT >= 23) {
            FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);

            if (fingerprintManager == null) {
                ret = false;
            } else if (!fingerprintManager.isHardwareDetected()) {
                ret = false;
            }
        } else {
            ret = false;
        }
        // On Samsung devices, the Spass feature check replaces the earlier result, so it can turn
        // false into true or the reverse. If initialize throws, ret keeps its earlier value.
        if (SsdkVendorCheck.isSamsungDevice()) {
            Spass mSpass = new Spass();

            try {
                mSpass.initialize(getActivity().getApplicationContext());
                ret = mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
                TorrevexLog.i("samsung fingerPrint" + ret);
            } catch (SsdkUnsupportedException e) {
            } catch (UnsupportedOperationException el) {
            }
        }
        return ret;
    }

    /**
     * Sends each registered view to its action: login, the remember switch, password recovery, or
     * dismissing the keyboard.
     */
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_login:
                login();
                break;
            case R.id.remember_password:
                if (rememberme.isChecked()) remember_password_status = 1;
                else remember_password_status = -1;
                break;
            case R.id.forgot_password:
                // Recovery is requested for the profile's stored email, and only when a network
                // connection is present.
                String primaryEmail = ProfileStore.getInstance().getTorrevexData().getEmail();
                if (CashewnutApplication.isNetworkConnected()) {
                    new forgotPasswordTask().execute(primaryEmail);
                } else
                    CashewnutApplication.showShortToast(getContext(),
                            getString(R.string.no_interner_connection));
                break;

            case R.id.login_form:
                // A tap on the form background hides the soft keyboard, but only when some view
                // currently has focus.
                InputMethodManager imm = (InputMethodManager) CashewnutApplication.context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }


                break;

        }
    }


    /**
     * Login first checks the local password. When no cashewnut id is stored, it looks up accounts
     * on the server. When one is stored, it opens the app. A mismatch goes to the server for
     * authentication. Any exception is logged and ends the attempt quietly.
     */
    public void login() {

        try {
            password = et_password.getText().toString();
            // Whitespace-only input counts as empty, but non-blank input is compared exactly as
            // typed, including leading or trailing spaces.
            if (TextUtils.isEmpty(password.trim())) {
                et_inputLayoutPassword.setError(getString(R.string.login_enter_password));
                et_password.setText("");
                et_password.requestFocus();
                return;
            }
            if (torrevexDataModel.getPassword().equals(password)) {
                // With no stored id, the account lookup decides between choosing an existing
                // account and signing up.
                if (cashewnutId==null || cashewnutId.isEmpty()) {
                    if (CashewnutApplication.isNetworkConnected()) {
                        new AccountActivityTask().execute(torrevexDataModel.getTorrevexId());
                        InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm1.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                    } else
                        CashewnutApplication.showShortToast(getContext(),
                                getString(R.string.no_interner_connection));
                } else {
                    // Remember-me is saved only on a successful login, not when the switch is
                    // toggled.
                    if (rememberme.isChecked()) {
                        saveLoginStatus();
                    }

                    // When not hibernating, shared content goes to ContactTabsActivity together
                    // with its path, type and text; otherwise the main tabs open.
                    if (!CashewnutActivity.isHibernate) {
                        CashewnutActivity.isHibernate = false;
                        if ((shareFilePath != null && !shareFilePath.equals("")) || (shareText != null && !shareText.equals(""))) {
                            Intent intent = new Intent(getActivity(), ContactTabsActivity.class);
                            intent.putExtra(getString(R.string.share_file_path), shareFilePath);
                            intent.putExtra(getString(R.string.share_mime_type), mimeType);
                            intent.putExtra(getString(R.string.share_text), shareText);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), MainTabsActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }
                    // When the activity was opened with an EXTRA_INTENT extra, unlocking resets
                    // the idle time and restarts the idle timer. The hibernation time is set only
                    // when remember-me is checked.
                    if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra(Intent.EXTRA_INTENT)) {
                        CashewnutActivity.idleTime = System.currentTimeMillis();
                        if (rememberme.isChecked())
                            ControlMessageOptions.getInstance().setHibernationTime();
                        ControlMessageOptions.getInstance().startIdleTimer();
                    }
                    // In every branch where an id is stored, the hibernate flag ends up false and
                    // the hosting activity is finished.
                    CashewnutActivity.isHibernate=false;
                    getActivity().finish();
                }
            } else {
                String primaryEmail = ProfileStore.getInstance().getTorrevexData().getEmail();
                if (CashewnutApplication.isNetworkConnected()) {
                    // On success, CheckPasswordTask stores the server-accepted password and calls
                    // login again, which then matches locally.
                    new CheckPasswordTask().execute(primaryEmail, password);
                } else {
                    CashewnutApplication.showShortToast(getContext(),
                            getString(R.string.no_interner_connection));
                    // Offline, the typed password is cleared so the next attempt starts empty.
                    et_password.setText("");
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }


    /**
     * When the activity was opened with EXTRA_INTENT, back clears the password, stops the idle
     * timer and launches the home screen with an EXIT extra, consuming the key. Every other key
     * goes to the activity's onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra(Intent.EXTRA_INTENT)) {
                et_password.setText("");
                ControlMessageOptions.getInstance().stopIdleTimer();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //finish the all childs screens
                intent.putExtra("EXIT", true);
                startActivity(intent);
                return true;
            }
        }
        return super.getActivity().onKeyDown(keyCode, event);
    }


    /**
     * Needs two back presses within 2000 ms. The first sets the flag and shows a snackbar. A
     * second press inside the window goes to the home screen and finishes the activity. After 2000
     * ms, the posted runnable clears the flag, so the next press starts over.
     */
    @Override
    public void doBack() {
        if (doubleBackToExitPressedOnce) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //finish the all childs screens
                startActivity(intent);
                getActivity().finish();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        } else {
            doubleBackToExitPressedOnce = true;
            Snackbar.make(mainLayoutLogin,R.string.tap_back_to_exit,Snackbar.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }


    /**
     * Opens the main tabs only when the notification's first argument is a Context, this fragment
     * is still added, and fcontext is set; the hosting activity is then finished.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {




        if (id == NotificationCenter.FingerPrintSucess) {
            if (args[0] instanceof Context) {
                Context detailFragment = (Context) args[0];
                if (detailFragment instanceof Context) {
                    if (isAdded() && fcontext != null) {
                        startActivity(new Intent((Activity) fcontext, MainTabsActivity.class));
                        ((Activity) fcontext).finish();

                    }
                }
            }
        }
    }

    /**
     * Every message is reported as handled by returning true. Only MSG_AUTH triggers another
     * fingerprint check, and only while both fingerprint flags are true.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUTH:
                if (isFingerPrint && isFingerprintEnabled) {
                    fingerPrintClass.checkFingerPrint(mHandler);
                }
                break;
        }
        return true;
    }


    /**
     * Fetches the user's accounts in the background. onPostExecute splits the reply into accounts
     * on this device and accounts on other devices, then replaces the screen with either an
     * account picker or sign-up.
     */
    private class AccountActivityTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String userId = params[0];
            // Kept in a field because onPostExecute needs the same id for the bundle it builds.
            this._userId = userId;
            return AccountHandler.getInstance().getAccountsForValidUser(_userId);
        }

        @Override
        protected void onPostExecute(String resp) {
            ArrayList<String> sameAccounts = new ArrayList<String>();
            ArrayList<String> deviceAccounts = new ArrayList<String>();
            // A null or blank reply changes no fragment; only the progress dialog is dismissed.
            if (resp != null && !resp.trim().equals("")) {
                Bundle b = new Bundle();
                String email = _userId;
                b.putString("email", email);
                deviceAccounts = getCashewnutIdForThisDevice(resp); // Accounts on this device
                sameAccounts = getCashewnutIdForOtherDevice(resp);  // Accounts from other Device

                // && binds tighter than ||, so this reads as "device list non-empty or other list
                // non-empty"; for example, 0 device accounts and 2 other accounts still opens
                // AddAccountFragment.
                if (deviceAccounts != null && deviceAccounts.size() > 0 || sameAccounts != null && sameAccounts.size() > 0) {
                    b.putStringArrayList("self", deviceAccounts);
                    b.putStringArrayList("other", sameAccounts);
                    AddAccountFragment addaccountFragment = new AddAccountFragment();
                    FragmentTransaction transaction;
                    transaction = getFragmentManager().beginTransaction();
                    addaccountFragment.setArguments(b);
                    transaction.replace(android.R.id.content, addaccountFragment);
                    // commitAllowingStateLoss lets the replace go through even if the activity
                    // state has already been saved, at the cost of that change not being restored.
                    transaction.commitAllowingStateLoss();
                } else
                        {
                            // With no known accounts, the user goes to sign-up with the lookup id
                            // passed as EMAIL.
                            SignUpCashewIdFragment signFragment = new SignUpCashewIdFragment();
                            FragmentTransaction transaction;
                            transaction = getFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            bundle.putString("EMAIL", _userId);
                            signFragment.setArguments(bundle);

                            transaction.replace(android.R.id.content, signFragment);
                            transaction.commitAllowingStateLoss();

                        }
                }
                _pd.dismiss();
            }
        private String _userId;

        /**
         * Shows an indeterminate dialog that the user cannot cancel; it stays up until
         * onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            Resources res = getActivity().getResources();
            _pd = ProgressDialog.show(getActivity(), "",
                    res.getString(R.string.dlg_login), true, false);
        }

        protected ProgressDialog _pd;

    }


    /**
     * Requests account recovery for an email with a GET to /user/{email}/account/recovery. A
     * status of 0 leads to key entry; any other status shows a failure toast.
     */
    private class forgotPasswordTask extends AsyncTask<String, Void, String> {

        protected ProgressDialog _pd;
        String primaryEmail = "";

        @Override
        protected String doInBackground(String... params) {
            TorrevexHttpConnection torrevexHttpConnection = null;
            String response = null;
            primaryEmail = params[0];
            try {
                torrevexHttpConnection = new TorrevexHttpConnection();
                response = torrevexHttpConnection.sendGetRequest(AppConfiguration.STHITHIAPI
                                + "/user/" + primaryEmail + "/account/recovery",
                        null);

            } catch (Exception e) {
                // Any failure leaves response null, which onPostExecute treats the same as an
                // empty reply.
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getContext(),
                            getString(R.string.no_interner_connection));
                }
                TorrevexLog.i(TAG + e.getMessage());
            }
            return response;
        }

        protected void onPostExecute(final String resp) {

            if (resp != null && !resp.trim().equals("")) {
                // UI work only runs while getFragmentManager() is non-null, which means the
                // fragment is still attached to a manager.
                if (getFragmentManager() != null && getFragmentManager().beginTransaction() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(resp);
                        int statusCode = (Integer) jsonObject.get("status");
                        // Status 0 opens EnterKeyFragment with the email and FROMLOGIN set to
                        // true, and adds it to the back stack so back returns to this login
                        // screen.
                        if (statusCode == 0) {
                            EnterKeyFragment enterkeyFragment = new EnterKeyFragment();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            Bundle b = new Bundle();
                            b.putString("EMAIL", primaryEmail);
                            b.putBoolean("FROMLOGIN", true);
                            enterkeyFragment.setArguments(b);
                            transaction.replace(android.R.id.content, enterkeyFragment);
                            transaction.addToBackStack(null);
                            transaction.commitAllowingStateLoss();
                            CashewnutApplication.showShortToast(getContext(),
                                    getString(R.string.login_link_sent_to) + " " + primaryEmail);
                        } else {
                            CashewnutApplication.showShortToast(getContext(),
                                    getString(R.string.login_failed_to_send) + " " + primaryEmail);
                        }
                    } catch (JSONException e) {
                        TorrevexLog.i(TAG + e.getMessage());
                        _pd.dismiss();
                    }
                }
            }
            // The dialog is dismissed only while the fragment still has a fragment manager.
            if (getFragmentManager() != null && getFragmentManager().beginTransaction() != null) {
                _pd.dismiss();
            }
        }

        protected void onPreExecute() {
            _pd = ProgressDialog.show(getActivity(), "",
                    getString(R.string.login_please_wait), true, false);
        }
    }

    /**
     * Authenticates the typed password against the server with a POST to
     * /user/{email}/authenticate, sent as a form field named password.
     */
    private class CheckPasswordTask extends AsyncTask<String, Void, String> {

        protected ProgressDialog _pd;
        String primaryEmail = "";
        /**
         * These fields hide the fragment's fields of the same names; inside the task they hold the
         * values passed to execute.
         */
        String password = "";

        @Override
        protected String doInBackground(String... params) {
            TorrevexHttpConnection torrevexHttpConnection = null;
            String response = null;
            primaryEmail = params[0];
            password = params[1];
            try {
                torrevexHttpConnection = new TorrevexHttpConnection();
                response = torrevexHttpConnection.sendPost(AppConfiguration.STHITHIAPI
                                + "/user/" + primaryEmail + "/authenticate",
                        new ArrayList<>(Arrays.asList(new BasicNameValuePair[]{
                                new BasicNameValuePair("password", password)})));

            } catch (Exception e) {
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getContext(),
                            getString(R.string.no_interner_connection));
                }
                TorrevexLog.i(TAG + e.getMessage());
            }
            return response;
        }

        protected void onPostExecute(final String resp) {

            if (resp != null && !resp.trim().equals("")) {
                if (getFragmentManager() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(resp);
                        // A reply without a status key changes nothing except dismissing the
                        // dialog.
                        if (jsonObject.has("status")) {
                            int statusCode = (Integer) jsonObject.get("status");
                            // Any non-zero status counts as a wrong password and clears the field.
                            if (statusCode != 0) {
                                TorrevexLog.i(TAG + getContext(), getString(R.string.login_incorrect_password));
                                CashewnutApplication.showShortToast(getContext(),
                                        getString(R.string.login_incorrect_password));
                                et_password.setText("");
                            } else {
                                // On status 0, the password is saved to the profile store under
                                // this email and copied into the fragment's model, so that the
                                // login call that follows matches locally.
                                ProfileStore profileStore = ProfileStore.getInstance();
                                TorrevexDataModel torrevexDataModel = new TorrevexDataModel();
                                torrevexDataModel.setTorrevexId(primaryEmail);
                                torrevexDataModel.setPassword(password);
                                profileStore.updateTorrevexAccountPassword(torrevexDataModel);
                                LoginFragment.this.torrevexDataModel.setPassword(password);
                                login();
                            }
                        }
                    } catch (JSONException e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                }
            }
            if (getFragmentManager() != null) {
                _pd.dismiss();
            }
        }

        protected void onPreExecute() {
            _pd = ProgressDialog.show(getActivity(), "",
                    getString(R.string.login_please_wait), true, false);
        }
    }


    /**
     * Collects the username of each non-null entry in the "device_accounts" array. For example,
     * [{"username":"a"},null,{"username":"b"}] gives [a, b]. A JSON error stops parsing and
     * returns the names gathered so far, possibly none.
     */
    public ArrayList<String> getCashewnutIdForThisDevice(String jsonString) {
        ArrayList<String> deviceAccounts = new ArrayList<String>();
        JSONArray jsonArray;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            jsonArray = (JSONArray) jsonObject.get("device_accounts");
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (!jsonArray.isNull(i)) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        deviceAccounts.add(jsonObj.getString("username"));
                    }

                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return deviceAccounts;
    }

    /**
     * Does the same as getCashewnutIdForThisDevice, but for the "other_accounts" array.
     */
    public ArrayList<String> getCashewnutIdForOtherDevice(String jsonString) {
        ArrayList<String> sameAccounts = new ArrayList<String>();
        JSONArray jsonArray;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            jsonArray = (JSONArray) jsonObject.get("other_accounts");
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (!jsonArray.isNull(i)) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        sameAccounts.add(jsonObj.getString("username"));
                    }

                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return sameAccounts;
    }


    /**
     * If settings already exist, only the remember status is set to 1. Otherwise, a new record is
     * built with every numeric option at -1, every text option empty and the remember status at 1,
     * and it is then saved. Failures are logged.
     */
    public void saveLoginStatus() {
        try {
            SettingsStore settingsStore = new SettingsStore();
            SettingsModel settingsData = settingsStore.getSettingsData();
            if (settingsData != null) {
                settingsData.setRememberStatus(1);
            } else {
                settingsData = new SettingsModel();
                settingsData.setPriority(-1);
                settingsData.setExpiryStatus(-1);
                settingsData.setExpiryMinuts(-1);
                settingsData.setAcknowledge(-1);
                settingsData.setRestricted(-1);
                settingsData.setAutoResponseStatus(-1);
                settingsData.setAutoResponseMessage("");
                settingsData.setLanguage("");
                settingsData.setHibernationTime(-1);
                settingsData.setRememberStatus(1);
                settingsData.setPlaySound(-1);
                settingsData.setSignature("");
            }
            settingsStore.saveSettingsData(settingsData);
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }
    /**
     * Clears the password error once the field holds non-blank text; blank text leaves any current
     * error in place.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String passwordString = s.toString().trim();
            if (TextUtils.isEmpty(passwordString)) {
                return;
            } else {
                et_inputLayoutPassword.setError(null);
            }
        }

    };

    /**
     * Set by the first back press and cleared 2000 ms later by the runnable posted in doBack.
     */
    boolean doubleBackToExitPressedOnce=false;



}
