/*
 * Shows saved cards in a list, with one hard-coded Visa entry, and puts the amount passed in the
 * "amount" extra into an editable field. Tapping any card opens a confirmation dialog. Confirming
 * starts PaymentSuccess with fixed sample card details and the field's current text as
 * finalAmount. useNewCard instead forwards the current amount to the Payment screen.
 */
package com.torrevex.cashewnut.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;

public class CreditCardActivity extends CashewnutActivity {

    /**
     * Parallel to cardNumbers and cardExpiry, so index i of each describes one card. getCount uses
     * the length of cardNumbers, so all three arrays must be the same size.
     */
    Drawable[] cardImages = new Drawable[] {
            ContextCompat.getDrawable(context, R.drawable.ic_visa)
    };
    String[] cardNumbers = new String[] { "Visa ****1111" };
    String[] cardExpiry = new String[] { "01/2020" };
    String amount;
    EditText amountEditText;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credit_card);
        Intent intent = getIntent();
        // The extra must be present, because its length is read two lines down. setSelection then
        // puts the cursor after the last character.
        amount =  intent.getStringExtra("amount");
        amountEditText = (EditText) findViewById(R.id.amountEditText);
        amountEditText.setText(amount);
        amountEditText.setSelection(amount.length());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        CreditCardAdapter cardAdapter = new CreditCardAdapter();
        ListView listView = (ListView) findViewById(R.id.cardList);
        listView.setAdapter(cardAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showPaymentConfirmation();
            }
        });
    }
    /**
     * Reads the activity's three arrays by position. getItem returns null and getItemId returns 0,
     * so the click listener gets nothing useful from them. It ignores the position anyway, so
     * every card leads to the same dialog.
     */
    class CreditCardAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cardNumbers.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView.
            View mView = getLayoutInflater().inflate(R.layout.credit_card_listview, null);

            ImageView cardImage = (ImageView) mView.findViewById(R.id.cardImage);
            TextView cardNumberTextView = (TextView) mView.findViewById(R.id.cardNumberTextView);
            TextView cardExpiryTextView = (TextView) mView.findViewById(R.id.cardExpiryTextView);

            cardImage.setImageDrawable(cardImages[position]);
            cardNumberTextView.setText(cardNumbers[position]);
            cardExpiryTextView.setText(cardExpiry[position]);

            return mView;
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Home finishes the screen, but the return value still comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-reads the field, so any edit the user made after launch is sent on, not the original
     * extra.
     */
    public void useNewCard(View view){
        amountEditText = (EditText) findViewById(R.id.amountEditText);
        String amount = amountEditText.getText().toString();
        Intent intent = new Intent(getApplicationContext(), Payment.class);
        intent.putExtra("amount", amount);
        startActivity(intent);
    }

    public void makePayment(){
        amountEditText = (EditText) findViewById(R.id.amountEditText);
        String amount = amountEditText.getText().toString();


        // Fixed sample payment details.
        Intent intent = new Intent(getApplicationContext(), PaymentSuccess.class);
        intent.putExtra("cardHolderName", "John Doe");
        intent.putExtra("cardNumber", "************1111");
        intent.putExtra("authCode", "12345");
        // The amount is the field text exactly as typed; it is not parsed or checked.
        intent.putExtra("finalAmount", amount);
        startActivity(intent);
    }


    public void showPaymentConfirmation(){
        amountEditText = (EditText) findViewById(R.id.amountEditText);
        String amount = amountEditText.getText().toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The raw text goes into the title, so "12.50" gives "Do you want to send a payment of
        // $12.50".
        builder.setTitle("Do you want to send a payment of $" + amount);
        builder.setCancelable(true)
                .setPositiveButton("Yes, pay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makePayment();
                    }
                });
        // Cancel has no listener, so it only dismisses the dialog. setCancelable(true) also lets
        // back or a touch outside dismiss it without paying.
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
}
