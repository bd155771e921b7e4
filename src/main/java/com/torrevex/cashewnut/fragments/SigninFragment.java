/*
 * Runs the sign-in screen. Email text is checked as it is typed and when focus leaves the field,
 * and the full form is checked on submit. A valid submit starts LoginTask on a background thread,
 * which uses AccountHandler to check the credentials, register the device and fetch the account
 * list. The result code then picks the next screen in onPostExecute: AddAccountFragment when any
 * account names are found, SignUpCashewIdFragment when none are, or an alert. The fields username
 * and response are shared between the listeners, the task and the navigation code. A back press
 * only leaves the app when a second press comes within two seconds of the first.
 */
package com.torrevex.cashewnut.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.sthithi.connection.TorrevexHttpConnection;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.Permission;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login Fragment
 * Validates the entered email and password, signs the user in and lets the
 * user go to the forgot password or registration screens.
 */
public class SigninFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {

    /**
     * Prepended to every log message by plain concatenation, with no separator.
     */
    private static String TAG = "SigninFragment";
    private EditText et_username, et_password;
    private Button btn_login;
    /**
     * Holds the trimmed username text last captured by the watcher or focus listener. onCreateView
     * writes it back into the field, so when the fragment instance outlives its view (for example,
     * on the back stack) the earlier text reappears. The navigation bundles also read it as the
     * email.
     */
    private String username = "";
    private String password = "";
    private TextView forgot_password, get_torrevex_id, torrevexId;
    private ImageView imageview;
    private ProgressDialog pDialog;
    /**
     * Tapping this layout hides the keyboard, and the back-press Snackbar is anchored to it.
     */
    LinearLayout linear;
    LinearLayout loginLinearLayout;
    RelativeLayout logoRelativeLayout;
    TextInputLayout et_testinputusername;
    TextInputLayout et_testinputpassword;
    /**
     * While true, both watchers and attemptLogin return at once without checking anything.
     */
    private boolean attempting = false;
    TextWatcher usernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (attempting) {
                return;
            }
            String msg;
            int cancel = 0;

            // Reset errors.
            et_testinputusername.setError(null);
            // Store values at the time of the et_login attempt.
            username = et_username.getText().toString().trim();

            username = et_username.getText().toString().trim();
            // Clears the icon first, so a field emptied by the user ends up with no icon at all.
            et_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Only non-empty text gets an icon, so deleting everything leaves the field bare.
            if(username!= null && ! username.equals("")) {
                // Check for a valid username.
                if (TextUtils.isEmpty(username.trim())) {
                    msg = getString(R.string.error_field_required);
                    et_testinputusername.setError(msg);
                    et_username.requestFocus();
                } else if (!isEmailValid(username.trim())) {
                    // An invalid address gets only the icon here, with no error text. The text
                    // message comes from the focus listener and from attemptLogin.
                    et_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
                    et_username.requestFocus();
                } else {
                    et_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
                    cancel = 1;
                }
                if (cancel == 0) {
                    return;
                }
            }
        }
    };
    /**
     * After each edit, stores the trimmed password in the field and shows at most one error on the
     * password layout: "required" when it is empty, or the under-4-characters message when it is 1
     * to 3 characters long. For example, "abc" (length 3) shows the length error and "abcd" shows
     * none.
     */
    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (attempting) {
                return;
            }
            String msg;
            boolean valid = true;

            // Reset errors.
            et_testinputpassword.setError(null);

            // Store values at the time of the et_login attempt.
            password = et_password.getText().toString().trim();

            // Check for a valid password.
            if (TextUtils.isEmpty(password.trim())) {
                msg = getString(R.string.error_field_required);
                et_testinputpassword.setError(msg);
                et_password.requestFocus();
                valid = false;
            }
            // The valid check keeps the length message from replacing the required message. Empty
            // text has length 0 and would otherwise match both checks.
            if (valid && password.length() < 4) {
                msg = getString(R.string.edit_password_lessthan_4chars);
                et_testinputpassword.setError(msg);
                et_password.requestFocus();
                valid = false;
            }
            if (!valid) {
                return;
            }
        }

    };

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one has
     * to exist.
     */
    public SigninFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout, restores the saved text, and wires up the click, editor, focus, text
     * and back-press listeners. It returns the root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_signin, container, false);
        setHasOptionsMenu(true);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        linear = (LinearLayout) view.findViewById(R.id.linear);
        get_torrevex_id = (TextView) view.findViewById(R.id.get_torrevex_id);
        btn_login = (Button) view.findViewById(R.id.btn_login);
        imageview= (ImageView) view.findViewById(R.id.torrevex_id_help);
        forgot_password = (TextView) view.findViewById(R.id.forgot_password);

        et_testinputusername = (TextInputLayout) view.findViewById(R.id.et_testinputusername);
        et_testinputpassword = (TextInputLayout) view.findViewById(R.id.et_testinputpassword);

        et_username = (EditText) view.findViewById(R.id.et_username);
        // The text is set before the watchers are added (further down), so restoring it does not
        // trigger validation icons or errors.
        et_username.setText(username);
        linear.setOnClickListener(this);
        et_password = (EditText) view.findViewById(R.id.et_password);
        et_password.setText(password);

        torrevexId = (TextView) view.findViewById(R.id.torrevex_id);
        // Loads the typeface from assets again every time the view is created.
        torrevexId.setTypeface(setRobotoFont());

        // Submits the form when the keyboard action id equals R.id.et_login or is IME_NULL (the
        // Enter key). Returning true consumes the event, and any other action is left to default
        // handling.
        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.et_login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        ((LauncherActivity) getActivity()).setOnBackPressedListener(this);
        btn_login.setOnClickListener(this);
        forgot_password.setOnClickListener(this);
        get_torrevex_id.setOnClickListener(this);
        imageview.setOnClickListener(this);


        et_username.addTextChangedListener(usernameWatcher);
        et_password.addTextChangedListener(passwordWatcher);
        // When focus leaves the username field, shows a text error on the layout: "required" for
        // empty input, otherwise the invalid-email message. Unlike the watcher, this puts text on
        // the layout rather than an icon.
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                 @Override
                                                 public void onFocusChange(View view, boolean b) {

                                                     // b is false when the field has just lost focus, and
                                                     // only that case is checked.
                                                     if (!b) {
                                                         String msg;
                                                         boolean valid = true;
                                                         int cancel = 0;

                                                         // Reset errors.
                                                         et_testinputusername.setError(null);

                                                         // Store values at the time of the et_login attempt.
                                                         username = et_username.getText().toString().trim();

                                                         username = et_username.getText().toString().trim();

                                                         // Check for a valid username.
                                                         if (TextUtils.isEmpty(username.trim())) {
                                                             msg = getString(R.string.error_field_required);
                                                             et_testinputusername.setError(msg);

                                                             cancel = 1;
                                                             valid = false;
                                                         }
                                                         // The valid flag limits the field to one message: an
                                                         // empty field never also gets the invalid-email
                                                         // text.
                                                         if (valid && !isEmailValid(username.trim())) {
                                                             msg = getString(R.string.signin_enter_valid_email);
                                                             et_testinputusername.setError(msg);

                                                             cancel = 1;
                                                             valid = false;
                                                         }
                                                         if (cancel == 0) {
                                                             return;
                                                         }

                                                     }
                                                 }
                                             }
        );

        return view;
    }

    /**
     * Builds a new Typeface from the application-wide context's assets on each call. Being static,
     * it does not need an attached fragment.
     */
    public static Typeface setRobotoFont() {
        return Typeface.createFromAsset(CashewnutApplication.context.getAssets(), "Roboto-Thin.ttf");
    }

    /**
     * Sends each tap to an action by the id of the tapped view: log in, open a screen, hide the
     * keyboard or show help.
     */
    @Override
    public void onClick(View idView) {
        switch (idView.getId()) {
            case R.id.btn_login:
                attemptLogin();
                break;
            case R.id.forgot_password:
                EnterUsernameFragment enterUsernameFragment = new EnterUsernameFragment();
                FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
                // Replaces the whole content view and adds the change to the back stack, so Back
                // returns to this screen. commitAllowingStateLoss still commits after the state is
                // saved, but the change can be lost if the activity is then restored.
                transaction1.replace(android.R.id.content, enterUsernameFragment);
                transaction1.addToBackStack(null);
                transaction1.commitAllowingStateLoss();
                break;
            case R.id.get_torrevex_id:
                SignUpFragment signUpFragment = new SignUpFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(android.R.id.content, signUpFragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();

                break;
            case R.id.linear:
                InputMethodManager imm = (InputMethodManager) CashewnutApplication.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus returns null when no view has focus, and then there is no window
                // token to hide the keyboard from.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;

            case R.id.torrevex_id_help:
                AlertDialog.Builder alertDialoge_cach = new AlertDialog.Builder(getActivity());
                alertDialoge_cach.setMessage(R.string.torrevex_id_help)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = alertDialoge_cach.create();
                // Touches outside the dialog do not close it, and the OK button does nothing
                // beyond closing it.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                break;
        }
    }

    /**
     * Returns false only on API levels above 22 (LOLLIPOP_MR1), when requestType is 2 and the
     * phone permission is missing. In that case it also starts the permission request. Every other
     * request type or older device returns true; for example, requestType 1 always returns true.
     */
    public boolean getPhoneStatePermission(int requestType, int requestCode) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Permission permission = new Permission(getActivity(), getContext(), requestCode);
            if (requestType == 2 && !permission.isPhonePermission()) {
                permission.phonePermission();
                return false;
            } else
                return true;
        } else
            return true;
    }

    /**
     * Uses the platform email pattern and requires the whole sequence to match, not just part of
     * it.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Checks the form on submit in a fixed order: empty email, then email format, then empty
     * password. It stops at the first failure, so only one error shows. Password length is not
     * checked here; only the watcher checks it. With no errors and a network connection, it starts
     * LoginTask and hides the keyboard. Without a connection, it shows a toast instead.
     */
    public void attemptLogin() {
        if (attempting) {
            return;
        }

        // Reset errors.
        et_username.setError(null);
        et_password.setError(null);

        // Store values at the time of the et_login attempt.
        String email = et_username.getText().toString();
        String password = et_password.getText().toString();

        boolean cancel = false;

        // Check for a valid email.
        if (TextUtils.isEmpty(email)) {
            et_testinputusername.setError(getString(R.string.error_field_required));
            et_username.requestFocus();
            cancel = true;
        } else if (!isEmailValid(email)) {
            et_testinputusername.setError(getString(R.string.signin_enter_valid_email));
            et_username.requestFocus();
            cancel = true;
        } else {
            // Check for a valid password.
            if (TextUtils.isEmpty(password)) {
                et_testinputpassword.setError(getString(R.string.error_field_required));
                et_password.requestFocus();
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt et_login.
            return;
        }

        // Connectivity is checked before the task starts, so nothing runs and no progress dialog
        // appears when offline.
        if (CashewnutApplication.isNetworkConnected()) {
            LoginTask loginTask = new LoginTask();
            // The order matters: doInBackground reads params[0] as the user id and params[1] as
            // the password.
            loginTask.execute(email, password);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getView() is non-null here because this only runs from a tap or editor action on the
            // fragment's own view.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } else
            CashewnutApplication.showShortToast(getActivity(), getString(R.string.no_interner_connection));
    }

    private class forgotPasswordTask extends AsyncTask<String, Void, String> {

        protected ProgressDialog _pd;
        String newpass = "";
        String primaryEmail = "";

        @Override
        protected void onPreExecute() {
            _pd = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            primaryEmail = params[0];

            TorrevexHttpConnection urlRedirect = new TorrevexHttpConnection();

            String responseString;
            try {
                String aurl = AppConfiguration.STHITHIAPI + "/user" + "/" + primaryEmail + "/account/recovery";
                responseString = urlRedirect.sendGetRequest(aurl, null);
            } catch (Exception e) {
                if (e instanceof UnknownHostException)
                    CashewnutApplication.showShortToast(getActivity(), getString(R.string.no_interner_connection));
                TorrevexLog.i(TAG + e.getMessage());
                return null;
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.trim().equals("")) {
                if (getFragmentManager() != null) {
                    try {
                        JSONObject object = new JSONObject(result);
                        int status = (int) object.get("status");
                        if (status == 0) {
                            TorrevexLog.i(TAG + "Sign Call Success");
                            CashewnutApplication.showLongToast(getActivity(), getString(R.string.login_link_sent_to) + " " + primaryEmail);
                        } else {
                            CashewnutApplication.showLongToast(getActivity(), getString(R.string.login_failed_to_send1) + " " + primaryEmail + " " + getString(R.string.login_failed_to_send2));
                        }
                    } catch (JSONException ex) {
                        TorrevexLog.i(TAG + ex.getMessage());
                    }

                }
            }
            if (getFragmentManager() != null) {
                _pd.dismiss();
            }
        }
    }

    /**
     * Validates the credentials and fetches the user's accounts on a background thread.
     */
    private class LoginTask extends AsyncTask<String, Void, Integer> {
        /**
         * Shown in onPreExecute, and dismissed in onPostExecute only while the fragment is still
         * attached to a fragment manager.
         */
        protected ProgressDialog _pd;
        private String _userId;
        private String _password;

        @Override
        protected void onPreExecute() {
            Resources resources = getResources();
            // Shows an indeterminate dialog that the user cannot cancel, titled with the sign-in
            // button text, for the whole time the task runs.
            _pd = ProgressDialog.show(getContext(), "", resources.getString(R.string.btn_sign_in), true, false);
        }

        /**
         * Returns a result code for onPostExecute. It starts with the value from isValidUser. Only
         * when that is 0, addDevice succeeds and the accounts response starts with "{" is the
         * status read: status 0 becomes 2, and status 20004 is returned as it is. For example,
         * isValidUser 0, addDevice true and {"status":0,...} give 2, while addDevice false leaves
         * 0.
         */
        @Override
        protected Integer doInBackground(String... params) {
            _userId = params[0];
            _password = params[1];
            int result = AccountHandler.getInstance().isValidUser(_userId, _password);
            try {
                // Reads the stored mobile number. Any exception is logged and ignored, so a
                // missing profile does not stop the login.
                TorrevexDataModel dataModel = ProfileStore.getInstance().getTorrevexData();
                mobile_number = dataModel.getMobileNumber();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            if (result == 0) {
                if (AccountHandler.getInstance().addDevice(_userId)) {
                    // Stored in the fragment field so that onPostExecute and the list parsers can
                    // read the same response on the UI thread.
                    response = AccountHandler.getInstance().getAccountsForValidUser(_userId);
                    if (isValidJson(response)) {
                        // Stays -1 when the JSON cannot be parsed. Neither branch below then
                        // applies, and the result remains 0.
                        int status = -1;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            status = (int) jsonObject.get("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (status == 0) {
                            result = 2;
                        } else if (status == 20004) {
                            return 20004;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (getFragmentManager() != null) {
                if (result == 0) {
                    CashewnutApplication.showLongToast(getActivity(), getString(R.string.signin_your_torrevex_id) + " " + _userId);
                } else if (result == 2) {
                    TorrevexLog.i(TAG + "SignIn Call Success");
                    ArrayList<String> selfCashewList = new ArrayList<>();
                    ArrayList<String> otherCashewList = new ArrayList<>();
                    Bundle bundle = new Bundle();
                    // The email comes from the watcher-captured username field, not from _userId,
                    // so it is the trimmed text of the last edit or focus loss.
                    bundle.putString("email", username);
                    if (!response.trim().equals("")) {
                        selfCashewList = getCashewnutIdForThisDevice(response);
                        otherCashewList = getCashewnutIdForOtherDevice(response);
                    } else {
                        String errorMsg = getString(R.string.Error_connecting_to_server);
                        showAlert(errorMsg);
                    }
                    // Both helpers return non-empty-safe lists rather than null. Having at least
                    // one name in either list leads to AddAccountFragment, and having none in both
                    // leads to SignUpCashewIdFragment.
                    if ((selfCashewList != null && selfCashewList.size() > 0) || (otherCashewList != null && otherCashewList.size() > 0)) {
                        // Take user to Add Account fragment
                        bundle.putStringArrayList("self", selfCashewList);
                        bundle.putStringArrayList("other", otherCashewList);
                        AddAccountFragment addAccountFragment = new AddAccountFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        addAccountFragment.setArguments(bundle);
                        transaction.replace(android.R.id.content, addAccountFragment);
                        // There is no addToBackStack on this path, so Back from AddAccountFragment
                        // does not return here. The SignUpCashewIdFragment path below does add
                        // one.
                        transaction.commitAllowingStateLoss();
                    } else {
                        //Take user to SignUpCashewIdFragment
                        SignUpCashewIdFragment signUpFragment = new SignUpCashewIdFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        Bundle email = new Bundle();
                        email.putString("EMAIL", username);
                        signUpFragment.setArguments(email);
                        transaction.replace(android.R.id.content, signUpFragment);
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    }
                } else if (result == 10203 || result == 10202) {
                    String errorMsg = getString(R.string.sign_in_login_fail);
                    showAlert(errorMsg);
                } else if (result == -1) {
                    String errorMsg = getString(R.string.Error_connecting_to_server);
                    showAlert(errorMsg);
                } else if (result == 20004) {
                    showAlert(getString(R.string.remote_wipe_applied));
                }
            }
            // Dismissing only when attached skips the call once the fragment has been removed
            // during the request.
            if (getFragmentManager() != null) {
                _pd.dismiss();
            }
        }

        /**
         * Only a cheap prefix test: the trimmed text must be non-empty and start with "{". For
         * example, "[]" gives false, while "{bad" passes and then fails in JSONObject, where the
         * exception is caught and status stays -1.
         */
        private boolean isValidJson(String response) {
            if (response == null || response.trim().equals("") || !response.trim().startsWith("{")) {
                return false;
            }
            return true;
        }

        /**
         * The later setCancelable(false) overrides the earlier true, so only the OK button closes
         * the alert, and it has no further action.
         */
        private void showAlert(String errorMsg) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(errorMsg)
                    .setCancelable(true)
                    .setPositiveButton("OK", null)
                    .setCancelable(false).show();
        }
    }

    /**
     * Collects the "username" of each non-null entry in the "device_accounts" array. For example,
     * {"status":0,"device_accounts":[{"username":"a"},null]} gives ["a"]. A JSONException (a
     * missing "status" or array key, a non-object entry or a missing username) is logged, and the
     * names gathered up to that point are returned, possibly none.
     */
    public ArrayList<String> getCashewnutIdForThisDevice(String response) {
        ArrayList<String> userList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = (int) jsonObject.get("status");
            JSONArray jsonArray = (JSONArray) jsonObject.get("device_accounts");
            if (jsonArray.length() > 0) {
                for (int index = 0; index < jsonArray.length(); index++) {
                    if (!jsonArray.isNull(index)) {
                        String userName = ((JSONObject) jsonArray.getJSONObject(index)).getString("username");
                        userList.add(userName);
                    }
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return userList;
    }

    /**
     * Works the same way as getCashewnutIdForThisDevice, but reads the "other_accounts" array
     * instead of "device_accounts".
     */
    public ArrayList<String> getCashewnutIdForOtherDevice(String response) {
        ArrayList<String> userList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = (int) jsonObject.get("status");
            JSONArray jsonArray = (JSONArray) jsonObject.get("other_accounts");
            if (jsonArray.length() > 0) {
                for (int index = 0; index < jsonArray.length(); index++) {
                    if (!jsonArray.isNull(index)) {
                        String userName = ((JSONObject) jsonArray.getJSONObject(index)).getString("username");
                        userList.add(userName);
                    }
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return userList;
    }

    /**
     * Written by LoginTask from the stored profile.
     */
    String mobile_number = "";
    /**
     * Holds the last accounts JSON fetched by LoginTask. It stays "" until a login gets as far as
     * that request.
     */
    String response = "";

    /**
     * The first press sets the flag, shows a Snackbar and schedules the flag to clear after 2000
     * ms. A second press inside that window finishes the activity. For example, presses 1.5 s
     * apart exit, while presses 3 s apart only show the Snackbar again.
     */
    @Override
    public void doBack() {
        if (doubleBackToExitPressedOnce) {
            getActivity().finish();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Snackbar snackBar = Snackbar
                    .make(linear, R.string.tap_back_to_exit, Snackbar.LENGTH_LONG);
            snackBar.show();
            // Created on the UI thread, so the Handler posts the reset back to the main looper.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Set only by doBack and cleared by the delayed runnable. It is true only during the 2-second
     * window after a first back press.
     */
    boolean doubleBackToExitPressedOnce = false;
}
