/*
 * Lets the user send ether from one of their stored accounts to a contact, whose name and id
 * arrive as intent extras. Choosing an account in the spinner sets selectedAccount and shows its
 * balance. The send button checks the amount, calls EthereumManager.sendEther and shows a progress
 * bar. On success the payment is applied to the account and a WALLET-TRUE- message describing it
 * is sent to the contact; on failure an error appears on the amount field. In parallel, a delayed
 * message on mockDelay hides the progress bar and closes the screen.
 */
package com.torrevex.cashewnut.ethereum;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.ethereum.callbacks.SendEtherCallback;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.MessageControlParameters;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.sender.SenderHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends CashewnutActivity {

    public static ContactsModel target;
    private Spinner accountSpinner;
    private TextView balanceText;
    private EditText amountEdit;
    private Button sendButton;

    /**
     * Null only when no account is stored; otherwise it starts at the first account and then
     * follows the spinner.
     */
    private EthereumAccount selectedAccount;

    String name;
    /**
     * The contact id is both the payment destination and the recipient of the wallet message.
     */
    String cashewid;

    /**
     * Any message delivered here hides the progress bar and closes the activity; the send button
     * queues one two seconds after starting a payment.
     */
    Handler mockDelay = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PaymentActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    loading.setVisibility(View.GONE);
                    PaymentActivity.this.finish();
                }
            });
        }
    };

    private ProgressBar loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ethereum_wallet);

        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        cashewid = intent.getStringExtra("cashewid");


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(name);

        accountSpinner = (Spinner) findViewById(R.id.ethereum_wallet_account);
        balanceText = (TextView) findViewById(R.id.ethereum_wallet_balance);
        amountEdit = (EditText) findViewById(R.id.ethereum_wallet_amount);

        sendButton = (Button) findViewById(R.id.ethereum_wallet_send);
        loading = (ProgressBar) findViewById(R.id.ethereum_wallet_loading);


        // Names are copied in account order, so spinner position i matches
        // EthereumManager.getAccounts().get(i), which the selection listener relies on.
        String[] accountNames = new String[EthereumManager.getAccounts().size()];
        for (int i=0; i<EthereumManager.getAccounts().size(); i++) {
            accountNames[i] = EthereumManager.getAccounts().get(i).getName();
        }
        if (EthereumManager.getAccounts().size() > 0) {
            selectedAccount = EthereumManager.getAccounts().get(0);
        }

        accountSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, accountNames));
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the balance through Float.toString, e.g. 1.5f shows as "1.5".
                balanceText.setText(Float.toString(EthereumManager.getAccounts().get(position).getEther()));
                selectedAccount = EthereumManager.getAccounts().get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountEdit.setError(null);
                // The empty check comes before parsing so that a blank field gets its own message.
                if (amountEdit.getText().toString().isEmpty()) {
                    amountEdit.setError("Cannot be empty");
                    return;
                }
                if (selectedAccount == null) {
                    return;
                }
                float amount;
                try {
                    // Text such as "0.25" parses to 0.25f; text that is not a float shows "Invalid
                    // amount" instead.
                    amount = Float.valueOf(amountEdit.getText().toString());
                } catch (NumberFormatException e) {
                    amountEdit.setError("Invalid amount");
                    return;
                }
                // Checked against the balance already held on the account, e.g. a balance of 1.0
                // with an amount of 1.5 is refused before any network call.
                if (selectedAccount.getEther() < amount) {
                    amountEdit.setError("Not enough ether");
                    return;
                }

                // The amount is parsed again from the text field, and the callbacks read the field
                // again later, so the field's current text is what gets sent, applied and
                // announced.
                EthereumManager.sendEther(CashewnutApplication.context, cashewid, selectedAccount.getPublicKey(), Float.valueOf(amountEdit.getText().toString()), new SendEtherCallback() {
                    @Override
                    public void onSuccess(String txHash) {

                        // A null hash counts as no transaction: nothing is applied and no message
                        // is sent.
                        if (txHash != null) {
                            // Runs before the message is built, so the payment stays applied even
                            // if building the JSON fails.
                            EthereumManager.makePayment(selectedAccount, Float.valueOf(amountEdit.getText().toString()));


                            String wallet_message;
                            try {
                                JSONObject wallet = new JSONObject();
                                wallet.put("ether", (Object) Float.valueOf(amountEdit.getText().toString()));
                                wallet.put("network", String.valueOf(selectedAccount.getNetwork()));
                                wallet.put("address", String.valueOf(selectedAccount.getPublicKey()));
                                // The prefix marks the text as a wallet message, and the JSON
                                // follows it directly.
                                wallet_message = "WALLET-TRUE-" + wallet.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }

                            final MessageModel messageModel = SenderHandler.getInstance().constructMessage(
                                    ConversationViewActivity.cashewnutId,
                                    cashewid,
                                    wallet_message,
                                    "sent " + Float.valueOf(amountEdit.getText().toString()) + " ether on " + selectedAccount.getNetwork() + " https://ropsten.etherscan.io/tx/" + txHash,
                                    new HashMap<String, String>(),
                                    new MessageControlParameters()
                            );

                            messageModel.setMessageType(MessageModel.MESSAGE_TYPE_SCREENSHOT);

                            // The callback may run off the UI thread, so the send is posted to it.
                            PaymentActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SenderHandler.getInstance().send(messageModel);
                                }
                            });


                        }

                    }

                    @Override
                    public void onFailure(String s) {
                        // Runs on mockDelay's thread. Clearing its pending messages first cancels
                        // the delayed close, so the screen stays open showing the error.
                        mockDelay.post(new Runnable() {
                            @Override
                            public void run() {
                                mockDelay.removeCallbacksAndMessages(null);
                                loading.setVisibility(View.GONE);
                                amountEdit.setError("Payment failed");
                            }
                        });
                    }
                });
                loading.setVisibility(View.VISIBLE);
                // Two seconds later mockDelay hides the progress bar and closes the screen, unless
                // a failure has cancelled it first.
                mockDelay.sendMessageDelayed(new Message(), 2000);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        for (EthereumAccount account : EthereumManager.getAccounts()) {
            EthereumManager.getBalance(this, account, null);
        }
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
