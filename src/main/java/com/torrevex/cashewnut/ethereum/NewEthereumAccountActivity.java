/*
 * Lets the user add an Ethereum account in one of two modes, picked by the IS_JSON_IMPORT intent
 * extra: create a new account through the server, or import a JSON key file. The create path
 * checks that the name is free, calls EthereumHTTPConnection.createAccount and stores the result
 * through EthereumManager.addAccount. The import path takes two clicks. The import button parses
 * and checks the JSON, fills accountName, publicKey, keyfile and network, and reveals the finish
 * button. The finish handler then registers the key file with the server and stores the account.
 * Those fields are the state shared between the two clicks, so finish relies on a successful
 * import click having run first.
 */
package com.torrevex.cashewnut.ethereum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.ethereum.callbacks.CreateAccountCallback;
import com.torrevex.cashewnut.ethereum.callbacks.NewAccountCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class NewEthereumAccountActivity extends CashewnutActivity {

    /**
     * Intent extra key: true shows the import layout, while false or absent shows the new-account
     * layout.
     */
    public static final String IS_JSON_IMPORT = "is_json_import";

    private LinearLayout importAccountLayout;
    private LinearLayout newAccountLayout;

    private EditText accountNameEdit;
    private EditText importJsonEdit;
    private TextView publicKeyDisplayText;
    private Button importButton;

    private Spinner networkSpinner;

    /**
     * Set by whichever button ran last and read later by asynchronous callbacks and by the finish
     * handler, so it has to live as a field rather than a local.
     */
    private String accountName;
    Handler mockDelay = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NewEthereumAccountActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    loading.setVisibility(View.GONE);
                    publicKeyDisplayText.setVisibility(View.VISIBLE);
                    finishButton.setVisibility(View.VISIBLE);
                    publicKeyDisplayText.setText("Public key: " + publicKey);
                }
            });
        }
    };

    private ProgressBar loading;
    private Button finishButton;
    private Button newAccountButton;
    private EditText enterPasswordEditText;

    /**
     * Spinner label copied at click time and stored on the new account.
     */
    private String network;
    /**
     * Address read from the imported JSON's address entry; the display puts "0x" in front of it.
     */
    private String publicKey;

    /**
     * The whole trimmed JSON text of an imported key file; null until an import parse succeeds.
     */
    private String keyfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ethereum_new_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("New Ethereum Account");

        importAccountLayout = (LinearLayout) findViewById(R.id.import_account_layoutview);
        newAccountLayout = (LinearLayout) findViewById(R.id.new_account_layoutview);

        accountNameEdit = (EditText) findViewById(R.id.ethereum_new_account_name);
        importJsonEdit = (EditText) findViewById(R.id.ethereum_import_json_edit);

        importButton = (Button) findViewById(R.id.ethereum_new_import);
        loading = (ProgressBar) findViewById(R.id.ethereum_new_loading);
        publicKeyDisplayText = (TextView) findViewById(R.id.ethereum_new_public_key_display);
        finishButton = (Button) findViewById(R.id.ethereum_new_finish);
        newAccountButton = (Button) findViewById(R.id.ethereum_new_button);
        enterPasswordEditText = (EditText) findViewById(R.id.ethereum_password_edittext);

        Intent intent = getIntent();
        // getBooleanExtra defaults to false, so starting the activity without the extra opens the
        // create form.
        if(intent.getBooleanExtra(IS_JSON_IMPORT, false)) {
            importAccountLayout.setVisibility(View.VISIBLE);
            newAccountLayout.setVisibility(View.GONE);
        } else {
            newAccountLayout.setVisibility(View.VISIBLE);
            importAccountLayout.setVisibility(View.GONE);
        }

        // Only one network is offered, so the spinner always yields this label.
        String[] networks = new String[] {
                "TestNet (Ropsten)"
        };
        networkSpinner = (Spinner) findViewById(R.id.ethereum_new_network);
        networkSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, networks));


        newAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                network = (String) networkSpinner.getSelectedItem();
                // The name is trimmed, so " Main " and "Main" count as the same name.
                accountName = accountNameEdit.getText().toString().trim();

                // Check whether account name is already used
                for (EthereumAccount a : EthereumManager.getAccounts()) {
                    // Comparison is exact and case-sensitive, so "main" and "Main" can both exist.
                    if (a.getName().equals(accountName)) {
                        accountNameEdit.setError("Name already used.");
                        return;
                    }
                }
                // Runs asynchronously. On success the server returns its id and the public key,
                // and the account is stored with an empty key file string and then the screen
                // closes.
                EthereumHTTPConnection.createAccount(accountName, "<ACCOUNT_PASSWORD>", new CreateAccountCallback() {
                    @Override
                    public void onSuccess(String ServerId, String publicKey) {
                        EthereumAccount account = new EthereumAccount(accountName, "", publicKey, -1f, network, ServerId);
                        EthereumManager.addAccount(NewEthereumAccountActivity.this, account);
                        finish();
                    }
                    @Override
                    public void onFailure() {
                        Log.d("Ethereum", "error in account creation");
                        // showError is used because this callback may not arrive on the UI thread.
                        showError("Unable to create account. Please try again.");
                    }
                });
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard so field errors and the revealed account line are not
                // covered.
                imm.hideSoftInputFromWindow(importButton.getWindowToken(), 0);

                // Clearing first makes a stale error from an earlier attempt disappear once the
                // input is corrected.
                accountNameEdit.setError(null);
                if (accountNameEdit.getText().toString().isEmpty()) {
                    accountNameEdit.setError("Cannot be empty");
                    return;
                }
                importJsonEdit.setError(null);
                if (importJsonEdit.getText().toString().isEmpty()) {
                    importJsonEdit.setError("Cannot be empty");
                    return;
                }

                try {
                    // JSONObject.get throws JSONException for a missing key, so text without an
                    // address or a crypto entry is rejected with the same message as malformed
                    // JSON. The crypto lookup serves only as that check.
                    JSONObject obj = new JSONObject(importJsonEdit.getText().toString().trim());
                    publicKey = (String) obj.get("address");
                    // Strips CR and LF as well as outer spaces, so an address pasted across lines
                    // becomes one string, e.g. " ab\ncd " becomes "abcd".
                    publicKey = publicKey.trim().replace("\n", "").replace("\r", "");
                    JSONObject crypto = (JSONObject) obj.get("crypto");
                    keyfile = importJsonEdit.getText().toString().trim();
                } catch (JSONException e) {
                    importJsonEdit.setError("Unable to parse text as JSON.");
                    return;
                }

                String acname = accountNameEdit.getText().toString().trim();

                // Check whether account name is already used
                for (EthereumAccount a : EthereumManager.getAccounts()) {
                    if (a.getName().equals(acname)) {
                        accountNameEdit.setError("Name already used.");
                        return;
                    }
                }
                // accountName is committed only after the name has been found free.
                accountName = acname;


                network = (String) networkSpinner.getSelectedItem();

                // No network call happens at this step: the account line is shown at once and the
                // finish button becomes usable.
                loading.setVisibility(View.GONE);
                publicKeyDisplayText.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);
                publicKeyDisplayText.setText("Account: 0x" + publicKey);
            }
        });


        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the name and key file captured by the import click. On success it saves
                // the account with the returned server id and closes the screen.
                EthereumHTTPConnection.newAccount(accountName, keyfile, new NewAccountCallback() {
                    @Override
                    public void onSuccess(String serverId) {
                        EthereumManager.addAccount(NewEthereumAccountActivity.this, new EthereumAccount(accountName, keyfile, publicKey, -1f, network, serverId));
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        showError("Unable to import account. Please try again.");
                    }
                });
            }
        });
    }

    /**
     * Toasts must be shown on the UI thread, so wrapping the call lets the HTTP callbacks report
     * errors from any thread.
     */
    private void showError(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(NewEthereumAccountActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }
}
