/*
 * Fills four text views from the start intent once in onCreate, adding a $ prefix to the amount
 * and a label to the auth code. Both the Done button and Up finish the screen; nothing is returned
 * to the caller.
 */
package com.torrevex.cashewnut.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;

/**
 * Shows the card payment details it is started with ("cardHolderName", "cardNumber", "authCode",
 * "finalAmount"); the auth code row is hidden when none is given. Done or Up closes it.
 */
public class PaymentSuccess extends CashewnutActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_success);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // cardNumber arrives already masked from Payment, so no full card number reaches this
        // screen from that form.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.success_amount)).setText("$" + intent.getStringExtra("finalAmount"));
        ((TextView) findViewById(R.id.success_card_holder)).setText(intent.getStringExtra("cardHolderName"));
        ((TextView) findViewById(R.id.success_card_number)).setText(intent.getStringExtra("cardNumber"));
        // Payment puts no authCode extra, so after that form this row is hidden; it shows only
        // when a caller supplies the extra.
        String authCode = intent.getStringExtra("authCode");
        TextView authCodeView = (TextView) findViewById(R.id.success_auth_code);
        if (authCode != null) {
            // The auth code follows the payment_auth_code label after one space.
            authCodeView.setText(getString(R.string.payment_auth_code) + " " + authCode);
        } else {
            authCodeView.setVisibility(View.GONE);
        }
        findViewById(R.id.success_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only finishes; no result is set.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
