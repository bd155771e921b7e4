/*
 * Lets the user change their display name. onCreate loads the profile from ProfileStore and fills
 * the field with the current name. The Ok button runs editUsername, which validates the input and
 * checks the network before starting EditUserDetails. That background task sends the name through
 * AccountHandler, writes it to the local profile and posts an updateProfile notification. On
 * success the activity returns result code 102 with a "username" extra; on failure it shows a
 * retry toast and stays open.
 */
package com.torrevex.cashewnut.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;

public class EditUserNameActivity extends CashewnutActivity  implements View.OnClickListener {

    private static String TAG = "EditUserNameActivity";

    private Button changeName;
    private EditText etUsername;
    TorrevexDataModel torrevexData;
    ProfileStore profileStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.edit_username);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Edit Name");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        etUsername = (EditText) findViewById(R.id.reg_mobile);
        changeName = (Button) findViewById(R.id.btn_ok);
        changeName.setOnClickListener(this);
        findViewById(R.id.RootView);
        profileStore = ProfileStore.getInstance();
        torrevexData = profileStore.getTorrevexData();
        // Prefill with the stored name; setting the selection to the text length puts the cursor
        // after the last character.
        etUsername.setText(torrevexData.getUsername());
        etUsername.setSelection(etUsername.getText().length());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns RESULT_OK with no data, so the caller gets no "username" extra on this path;
        // every item is reported as handled by returning true.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_ok) {
            editUsername();
        }
    }

    private void editUsername() {
        // Reset errors.
        etUsername.setError(null);

        // Trimmed before both checks, so surrounding spaces don't count: " a " becomes "a", length
        // 1, and gets the two-character error.
        String username = etUsername.getText().toString().trim();
        boolean cancel = false;
        View focusView = null;

        // Check that the name is not empty and has at least two characters
        if (TextUtils.isEmpty(username.trim())) {
            etUsername.setError(getString(R.string.error_field_required));
            focusView = etUsername;
            cancel = true;
        } else if (username.length() < 2) {
            etUsername.setError(getString(R.string.signup_username_min_2chars));
            focusView = etUsername;
            cancel = true;
        }

        if (cancel) {
            // Focus moves to the field that now shows the error so the user sees it.
            focusView.requestFocus();
        } else {
            // Nothing is sent while offline; only a toast is shown.
            if (CashewnutApplication.isNetworkConnected())
                new EditUserDetails().execute(username);
            else
                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
        }
    }

    /**
     * The result is null on any exception and "" on success; onPostExecute branches on that
     * difference.
     */
    private class EditUserDetails extends AsyncTask<String, Void, String> {
        protected ProgressDialog progressDialog;
        String userName = "";

        @Override
        protected String doInBackground(String... params) {
            // Kept in a field so onPostExecute can put the new name in the result Intent.
            userName = params[0];
            try {
                // The server call comes first; if it throws, the local store and the notification
                // are skipped and the task returns null.
                AccountHandler.getInstance().editUserName(torrevexData.getTorrevexId(),userName);
                // A fresh model carrying only the id and the new name is handed to
                // updateProfileData.
                TorrevexDataModel profileData = new TorrevexDataModel();
                profileData.setTorrevexId(torrevexData.getTorrevexId());
                profileData.setUsername(userName);
                profileStore.updateProfileData(profileData);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateProfile, userName);
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
                return null;
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // Dismissed before the branch so the dialog closes on failure as well as on success.
            progressDialog.dismiss();
            if (result == null) {
                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.error_retry));
                return;
            }
            Intent data = new Intent(CashewnutActivity.context, EditUserNameActivity.class);
            data.putExtra("username", userName);

            // Code 102 with the "username" extra tells the caller the change went through, unlike
            // the plain RESULT_OK sent by Up.
            setResult(102, data);
            finish();
        }

        @Override
        protected void onPreExecute() {

            // Indeterminate and not cancelable, so the user can't dismiss it while the request
            // runs.
            progressDialog = ProgressDialog.show(EditUserNameActivity.this, "", getString(R.string.login_please_wait), true, false);
        }
    }
}
