/*
 * Collects a new account's user name, email, password and phone number, checks them on the main
 * thread and registers the account in the background. The user name can arrive in the USER_NAME
 * argument. The country defaults to US + 1 and can be changed through a country search fragment
 * that replies through onActivityResult. Tapping the done menu item runs attemptRegister, which
 * checks the fields in a fixed order, puts the country code in front of the number and starts
 * RegisterTask. That task calls AccountHandler and stores a profile row on success, then either
 * replaces this screen with SignUpCashewIdFragment or shows an alert for the failure codes it
 * knows.
 */
package com.torrevex.cashewnut.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

/**
 * Casts its activity to LauncherActivity and registers itself there as the back-press listener, so
 * hosting it in any other activity fails with a ClassCastException.
 */
public class SignUpPhoneNumberFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {


    /**
     * Request code used both when onClick launches the country search and when onActivityResult
     * checks the reply, so both places must use the same value.
     */
    private static final int REQUEST_SELECT_COUNTRY = 100;
    private static String TAG = "SignUpPhoneNumberFragment";
    View rootView = null;
    private EditText et_username;
    private EditText et_password;
    private EditText et_email;
    private EditText et_mobile_number;
    private TextInputLayout emailTextLayout;
    private TextInputLayout passwordtextlayout;
    private TextInputLayout phonenumbertextlayout;
    private String userName;
    private String password;
    private String email;
    /**
     * Holds the digits as typed until validation passes, then the country code followed by those
     * digits, which is the value sent to the server and stored.
     */
    private String mobile_number;
    private String country_name;
    private String country_code;
    private String country_abbr = "";
    private Button signUpCountryCode;
    private Button signUpCountryCodeOnly;
    /**
     * While true, the three watchers and attemptRegister return at once without checking anything.
     */
    private boolean attempting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.new_signup_phone, container, false);
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).setTitle("SIGN UP");

        ((LauncherActivity) getActivity()).setOnBackPressedListener(this);


        // Arguments are optional; without them userName stays null and the user name box starts
        // out empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            userName = bundle.getString("USER_NAME");
        }
        et_username = (EditText) rootView.findViewById(R.id.user_name);

        et_password = (EditText) rootView.findViewById(R.id.et_password_register);
        et_email = (EditText) rootView.findViewById(R.id.et_email_register);
        et_mobile_number = (EditText) rootView.findViewById(R.id.reg_mobile);

        emailTextLayout = (TextInputLayout) rootView.findViewById(R.id.emailtextlayout);

        phonenumbertextlayout = (TextInputLayout) rootView.findViewById(R.id.phonenumbertextlayout);

        passwordtextlayout = (TextInputLayout) rootView.findViewById(R.id.passwordtextlayout);


        signUpCountryCode = (Button) rootView.findViewById(R.id.country_code);
        signUpCountryCodeOnly = (Button) rootView.findViewById(
                R.id.country_text);

        et_username.setText(userName);

        // A country code already set on this fragment instance, for example from an earlier
        // country choice, is shown instead of the default.
        if (country_code != null && !country_code.trim().equals("")) {

            signUpCountryCode.setText(country_abbr + " + " + country_code);
            signUpCountryCodeOnly.setText(country_code);
        } else {
            setDefaultCountryCode();
        }
        // Only the combined country button opens the country search; signUpCountryCodeOnly just
        // shows the code, and later its text is read back as the country code itself.
        signUpCountryCode.setOnClickListener(this);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return rootView;
    }

    /**
     * Sets the default country in both the fields and the two buttons, so it can only run after
     * onCreateView has looked the buttons up.
     */
    public void setDefaultCountryCode() {
        country_name = "United States";
        country_code = "1";
        country_abbr = "US";
        signUpCountryCode.setText(country_abbr + " + " + country_code);
        signUpCountryCodeOnly.setText(country_code);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflated through the activity's menu inflater; the done item it adds is handled in
        // onOptionsItemSelected.
        getActivity().getMenuInflater().inflate(R.menu.new_signup_menu, menu);
    }

    /**
     * Live email check. An empty email gets the required-field error. Otherwise et_username, not
     * et_email, gets a red error icon for a malformed address or a green check for a valid one.
     */
    TextWatcher emailWatcher = new TextWatcher() {
        boolean isValidData = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {


            if (attempting) {
                return;
            }

            emailTextLayout.setError(null);
            // Also refreshes the shared userName and email fields, which RegisterTask reads later.
            userName = et_username.getText().toString().trim();
            email = et_email.getText().toString().trim();


            et_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            boolean isValid = true;

            // Check for a valid email address.
            if (TextUtils.isEmpty(email.trim())) {
                emailTextLayout.setError(getString(R.string.error_field_required));
                et_email.requestFocus();
                isValid = false;
            } else if (!isEmailValid(email.trim())) {
                et_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_red_24dp, 0);
                et_email.requestFocus();
                isValid = false;
            } else {
                et_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
            }

            if (isValid == false) {
                return;
            }
        }
    };

    /**
     * Live password check. An empty password gets the required-field error, and one shorter than
     * four characters after trimming gets the length error, so 'abc' fails and 'abcd' passes.
     */
    TextWatcher passwordWatcher = new TextWatcher() {
        boolean isValidData = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {


            if (attempting) {
                return;
            }

            passwordtextlayout.setError(null);
            password = et_password.getText().toString().trim();


            boolean isValid = true;

            if (TextUtils.isEmpty(password.trim())) {
                passwordtextlayout.setError(getString(R.string.error_field_required));
                et_password.requestFocus();
                isValid = false;


            }

            if (isValid == true && password.length() < 4) {
                passwordtextlayout.setError(getString(R.string.edit_password_lessthan_4chars));
                et_password.requestFocus();
                isValid = false;
            }

            if (isValid == false) {
                return;
            }

        }
    };

    /**
     * Live phone check. It stops quietly when no country code is shown, gives an empty number
     * focus but no message, and flags numbers shorter than seven characters.
     */
    TextWatcher phoneWatcher = new TextWatcher() {
        boolean isValidData = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {


            if (attempting) {
                return;
            }

            phonenumbertextlayout.setError(null);
            country_code = signUpCountryCodeOnly.getText().toString().trim();
            mobile_number = et_mobile_number.getText().toString().trim();

            boolean isValid = true;

            if (TextUtils.isEmpty(country_code.trim())) {
                isValid = false;
            }

            if (isValid == true && TextUtils.isEmpty(mobile_number.trim())) {
                et_mobile_number.requestFocus();
                isValid = false;
            }

            if (isValid == true && mobile_number.length() < 7) {
                phonenumbertextlayout.setError(getString(R.string.signup_mobile_number_7char));
                et_mobile_number.requestFocus();
                isValid = false;
            }

            // Runs even when validation failed, so mobile_number gets the prefix either way; for
            // example code '1' and '5551234' give '15551234'. attemptRegister reads the box again,
            // so this value is replaced before any request.
            mobile_number = country_code + mobile_number;

            if (isValid == false) {
                return;
            }

        }
    };

    /**
     * Checks the fields in a fixed order: email present, email format, password present, password
     * length, country code, number present, number length. Each check runs only while the earlier
     * ones passed, so only one error and one focus change appear at a time.
     */
    private void attemptRegister() {

        if (attempting) {
            return;
        }

        // Errors are cleared on both the plain views and their TextInputLayouts, so messages from
        // an earlier attempt or from the watchers do not stay on screen.
        et_password.setError(null);
        signUpCountryCode.setError(null);
        et_mobile_number.setError(null);
        et_email.setError(null);
        emailTextLayout.setError(null);
        passwordtextlayout.setError(null);
        phonenumbertextlayout.setError(null);
        signUpCountryCodeOnly.setError(null);
        userName = et_username.getText().toString().trim();
        email = et_email.getText().toString().trim();
        password = et_password.getText().toString().trim();
        country_code = signUpCountryCodeOnly.getText().toString().trim();
        mobile_number = et_mobile_number.getText().toString().trim();
        boolean isValidData = true;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email.trim())) {
            emailTextLayout.setError(getString(R.string.error_field_required));
            et_email.requestFocus();
            isValidData = false;
        }
        if (isValidData && !isEmailValid(email.trim())) {
            emailTextLayout.setError(getString(R.string.signup_valid_email));
            et_email.requestFocus();
            isValidData = false;
        }
        if (isValidData && TextUtils.isEmpty(password.trim())) {
            passwordtextlayout.setError(getString(R.string.error_field_required));
            et_password.requestFocus();
            isValidData = false;


        }

        if (isValidData && password.length() < 4) {
            passwordtextlayout.setError(getString(R.string.edit_password_lessthan_4chars));
            et_password.requestFocus();
            isValidData = false;
        }

        if (isValidData && TextUtils.isEmpty(country_code.trim())) {
            signUpCountryCodeOnly.setError(getString(R.string.error_field_required));
            isValidData = false;
        }
        if (isValidData && TextUtils.isEmpty(mobile_number.trim())) {
            phonenumbertextlayout.setError(getString(R.string.error_field_required));
            et_mobile_number.requestFocus();
            isValidData = false;
        }

        // Length is checked before the prefix is added, so at least seven typed characters are
        // needed whatever the length of the country code.
        if (isValidData && mobile_number.length() < 7) {
            phonenumbertextlayout.setError(getString(R.string.signup_mobile_number_7char));
            et_mobile_number.requestFocus();
            isValidData = false;
        }

        if (isValidData == false) {
            return;
        }
        // From here on mobile_number holds the full number; for example '91' + '9876543' becomes
        // '919876543'. RegisterTask reads this field for the stored profile.
        mobile_number = country_code + mobile_number;

        // Without a connection only a short toast appears and no task starts. The argument order
        // must match how doInBackground passes them to register: user name, password, country
        // abbreviation, full number, email.
        if (CashewnutApplication.isNetworkConnected()) {
            new RegisterTask().execute(userName, password, country_abbr, mobile_number, email);
        } else {
            CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
        }


    }

    /**
     * Uses Android's EMAIL_ADDRESS pattern and requires the whole string to match, so any text
     * around an address makes it fail.
     */
    boolean isEmailValid(CharSequence email) {

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        // Opens the country search in place of the whole content view and keeps this fragment on
        // the back stack. The target fragment and request code let the search send its choice back
        // to onActivityResult.
        if (viewId == R.id.country_code) {
            CountrySearchFragment calFragment = new CountrySearchFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putInt("SignUpFragment", REQUEST_SELECT_COUNTRY);
            calFragment.setArguments(bundle);
            transaction.replace(android.R.id.content, calFragment);
            transaction.addToBackStack(null);
            calFragment.setTargetFragment(SignUpPhoneNumberFragment.this, REQUEST_SELECT_COUNTRY);
            // commitAllowingStateLoss lets the transaction go through even after the activity has
            // saved its state, but the change may then be lost if the activity is restored.
            transaction.commitAllowingStateLoss();


        }
    }

    /**
     * Called by LauncherActivity on a back press. It pops one back-stack entry and does nothing
     * when the stack is empty.
     */
    @Override
    public void doBack() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Always returns the superclass result, so both items handled here still report that value
     * rather than true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.done:
                attemptRegister();

                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a RESULT_OK reply with data for REQUEST_SELECT_COUNTRY changes the country; any other
     * reply keeps the previous or default choice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_COUNTRY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                country_name = data.getStringExtra("Country");
                country_code = data.getStringExtra("Code");
                country_abbr = data.getStringExtra("Abbr");
                signUpCountryCode.setText(country_abbr + " + " + country_code);
                signUpCountryCodeOnly.setText(country_code);
            }
        }
    }

    /**
     * Runs registration in the background behind a blocking progress dialog. It reads this
     * fragment's userName, password, email, mobile_number, country_code and country_abbr fields
     * directly, so attemptRegister must have set them to the checked values before execute.
     */
    private class RegisterTask extends AsyncTask<String, Void, Integer> {
        protected ProgressDialog _pd;

        @Override
        protected Integer doInBackground(String... params) {
            ProfileStore profileStore = ProfileStore.getInstance();

            // A result of 0 means success; any other value goes to onPostExecute unchanged.
            int rsp = AccountHandler.getInstance().register(params[0], params[1], params[2], params[3], params[4]);
            // The profile row is written only when register reports success.
            if (rsp == 0) {
                profileStore.insert(new TorrevexDataModel(userName, password, email, email, mobile_number, country_code, country_abbr, ""));
            }

            // addDevice runs only after a successful registration, and its boolean does not change
            // the returned code, which stays 0.
            if (rsp == 0) {
                if (AccountHandler.getInstance().addDevice(email)) {
                    rsp = 0;
                }
            }
            return rsp;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {

            // The task can finish after the fragment has been detached; without a fragment manager
            // nothing is shown and only the dialog is dismissed.
            if (getFragmentManager() != null) {

                // On success a toast names the email, and SignUpCashewIdFragment replaces the
                // content without a back-stack entry, getting the email as EMAIL.
                if (resultCode == 0) {
                    TorrevexLog.i(TAG + "Registrastion Call Success");
                    CashewnutApplication.showLongToast(getContext(),
                            getString(R.string.signin_your_torrevex_id) + " " + email);
                    SignUpCashewIdFragment fragment = new SignUpCashewIdFragment();
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("EMAIL", email);
                    fragment.setArguments(bundle);
                    fragmentTransaction.replace(android.R.id.content, fragment);
                    fragmentTransaction.commitAllowingStateLoss();


                } else if (resultCode == 10102) {
                    TorrevexLog.i(TAG + getString(R.string.email_registered));
                    showAlert(getString(R.string.email_registered));
                } else if (resultCode == 10104) {
                    TorrevexLog.i(TAG + getString(R.string.Invalid_email_or_telephone_number));
                    showAlert(getString(R.string.Invalid_email_or_telephone_number));
                } else if (resultCode == -1) {

                    TorrevexLog.i(TAG + getString(R.string.Error_connecting_to_server));
                    showAlert(getString(R.string.Error_connecting_to_server));
                }

                // Reached for every result code, so the progress dialog closes whether or not a
                // message was shown; codes other than the four handled above show no message.
                if (getFragmentManager() != null) {
                    _pd.dismiss();
                }
            } else {
                _pd.dismiss();
            }
        }

        /**
         * Uses the activity as its context, so it is only called on the branch where the fragment
         * manager was present.
         */
        private void showAlert(String msg) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton("OK", null)
                    .show();
        }

        /**
         * AsyncTask runs this on the main thread before doInBackground, so _pd exists by the time
         * onPostExecute dismisses it; the dialog shows no progress amount and cannot be cancelled,
         * so the user waits for the result.
         */
        @Override
        protected void onPreExecute() {
            Resources res = getActivity().getResources();
            _pd = ProgressDialog.show(getActivity(), "", res.getString(R.string.dlg_reg), true, false);
        }
    }
}
