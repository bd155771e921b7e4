/*
 * Reads the amount extra once in onCreate, checks the two inputs when Pay is tapped and passes
 * holder, masked number and amount to PaymentSuccess as extras. It finishes after starting
 * PaymentSuccess, so Back from there does not return to the form.
 */
package com.torrevex.cashewnut.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;

/**
 * New-card form of the credit-card flow: shows the "amount" extra and takes the card holder and
 * number, then hands the details to PaymentSuccess. No card is charged here.
 */
public class Payment extends CashewnutActivity {

    /**
     * Raw text of the "amount" extra; shown with a $ prefix and passed on unchanged as
     * finalAmount.
     */
    String amount;
    EditText cardHolderEditText;
    EditText cardNumberEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        amount = getIntent().getStringExtra("amount");
        ((TextView) findViewById(R.id.payment_amount)).setText("$" + amount);
        cardHolderEditText = (EditText) findViewById(R.id.payment_card_holder);
        cardNumberEditText = (EditText) findViewById(R.id.payment_card_number);
        Button pay = (Button) findViewById(R.id.payment_pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCard();
            }
        });
    }

    private void submitCard() {
        // The holder is trimmed, so blank input counts as empty; all whitespace is stripped from
        // the number, so "4000 0000 0000 0002" is checked as 16 digits.
        String holder = cardHolderEditText.getText().toString().trim();
        String number = cardNumberEditText.getText().toString().replaceAll("\\s", "");
        if (TextUtils.isEmpty(holder)) {
            cardHolderEditText.setError(getString(R.string.error_field_required));
            return;
        }
        // Accepts 12 to 19 digits only; since at least 12 pass, the substring below always has
        // four characters to take.
        if (number.length() < 12 || number.length() > 19 || !TextUtils.isDigitsOnly(number)) {
            cardNumberEditText.setError(getString(R.string.payment_invalid_card));
            return;
        }
        // Only the last four digits leave this screen.
        String masked = number.substring(number.length() - 4);
        // Prepends asterisks until the masked text is as long as the number: 16 digits ending in
        // 1234 become twelve asterisks followed by 1234.
        while (masked.length() < number.length()) {
            masked = "*" + masked;
        }
        Intent intent = new Intent(getApplicationContext(), PaymentSuccess.class);
        intent.putExtra("cardHolderName", holder);
        intent.putExtra("cardNumber", masked);
        intent.putExtra("finalAmount", amount);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen; the item is still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
