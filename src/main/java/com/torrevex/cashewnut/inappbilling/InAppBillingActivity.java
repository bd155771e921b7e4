/*
 * Screen that shows a subscription offer for a bill id passed in the intent, runs the Google Play
 * purchase, and reports it to the Sthithi server. onCreate clears and then stores the bill id in
 * activity preferences. setData reads the product id and period from the stored Sthithi request
 * and starts IabHelper setup, which reveals the purchase views and queries the price and
 * description. The button launches the purchase with the bill id as payload. A purchase of the
 * expected SKU leads to an inventory query, a consume, a save of the Google signature and JSON,
 * and a background server call. A status-0 reply shows the end date, marks the record and calls
 * consumeAsync on a rebuilt purchase.
 */
package com.torrevex.cashewnut.inappbilling;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.database.InAppBillingStore;
import com.torrevex.cashewnut.model.InAppBillingModel;
import com.torrevex.cashewnut.sthithi.connection.SthithiInAppBillingHandler;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.NotificationCenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingActivity extends CashewnutActivity {

    private static final String TAG = "Cashew Secure Messenger";

    // Preference key and intent extra holding the bill id
    public static final String STHITHI_RESPONSE_KEY = "sthithiResponse";

    // The helper object
    private IabHelper mHelper;
    /**
     * Stays empty until setData reads it from a stored request with status 0; the SKU query, the
     * purchase flow and every SKU check compare against it.
     */
    private String googleProductId = "";
    private TextView subPeriod, subPrice, productDesc, paymentThrough;
    private TextView subscriptionEndDate;
    private Button button;
    private String productPrice = "";
    private RelativeLayout subDetailsLayout, responseLayout;

    // Listener that's called when we finish querying the product details
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        // Called after the setup's inventory query; on failure the price and description labels
        // are left as they were.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Quit if the query failed
            if (result.isFailure()) {
                return;
            }

            // Update the UI
            productPrice = inventory.getSkuDetails(googleProductId).getPrice();
            subPrice.setText(productPrice);

            productDesc.setText(""+inventory.getSkuDetails(googleProductId).getDescription());

        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_purchase);

        // Setup Application context
        context = this;

        try {

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            subDetailsLayout = (RelativeLayout) findViewById(R.id.sub_details_layout);
            responseLayout = (RelativeLayout) findViewById(R.id.response_layout);
            subPeriod = (TextView) findViewById(R.id.sub_period);
            subPrice = (TextView) findViewById(R.id.sub_price);
            paymentThrough = (TextView) findViewById(R.id.payment_through);
            productDesc = (TextView) findViewById(R.id.product_desc);
            subscriptionEndDate = (TextView)findViewById(R.id.subscription_end_date);

            button = (Button) findViewById(R.id.btn_purchase);


            // The stored bill id is cleared first, so if the screen opens without an id, doWork
            // finds an empty payload and the purchase cannot start.
            saveData(STHITHI_RESPONSE_KEY, "");

            Intent i = getIntent();
            String billId = i.getStringExtra(STHITHI_RESPONSE_KEY);

            setData(billId);

            // Setting callback for button-press
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doWork();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns before touching storage or billing when no bill id came in; otherwise it saves the
     * id so doWork and the consume listener can read it back later.
     */
    private void setData(String billId) {

        if (billId == null || billId.trim().equals(""))
            return;

        saveData(STHITHI_RESPONSE_KEY, billId);

        try {
            InAppBillingStore billingStore = new InAppBillingStore();
            InAppBillingModel billingModel = billingStore.getInAppBillingData(billId);

            String jsonRequest = billingModel.getSthithiBillRequestDetails();
            JSONObject SthithiJsonData = new JSONObject(jsonRequest);

            // The stored request must hold an Integer 'status', and only 0 fills googleProductId
            // and the period; a missing 'price' still throws, and the catch then skips startSetup.
            int status = (Integer) SthithiJsonData.get("status");
            if(status == 0) {
                //get product id and sub period
                googleProductId = SthithiJsonData.getString("google_product_id");
                String period = SthithiJsonData.getString("subscription_period");
                SthithiJsonData.getString("price");

                subPeriod.setText(period);
            }


            //lastly start inapp flow
            startSetup(billId);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

     /**
      * Creates the helper that every later billing call on this screen uses; mHelper stays null
      * when the bill id is blank, and the setup result arrives later in the listener.
      */
     private void startSetup(final String billId) {

        if(billId == null || billId.trim().equals(""))
            return;

        String base64EncodedPublicKey = new CashewBase64EncodedPublicKey().getRSAPublicKey();
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("TAG", "In-app Billing setup failed: " + result);
                    complain("In-app Billing setup failed: " + result);
                } else {
                    //show purchase options
                    button.setVisibility(View.VISIBLE);
                    paymentThrough.setVisibility(View.VISIBLE);
                    subDetailsLayout.setVisibility(View.VISIBLE);
                   
                    // The query asks for details of this one SKU, and mQueryFinishedListener fills
                    // the price and description from the result.
                    List<String> additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add(googleProductId);

                    mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);

                }
            }
        });


}

     /**
      * The payload is the bill id saved by setData; it returns in the purchase JSON as
      * developerPayload, which InAppPurchaseTask reads back to name the bill for the server.
      */
     public void doWork() {
        try {

            String payload = getData(STHITHI_RESPONSE_KEY);

            if(payload == null || payload.trim().equals(""))
                return;

            // The request code goes with the flow so that the result delivered to onActivityResult
            // can be routed back through mHelper.
            int RC_REQUEST = 10001;
            mHelper.launchPurchaseFlow(this, googleProductId, RC_REQUEST, mPurchaseFinishedListener, payload);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Listener that's called when we finish a purchase flow
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failure stops here, and a purchase of another SKU is ignored; for the expected SKU the
        // inventory is queried again and the button is disabled so it cannot be pressed twice.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
                complain("Problem setting up in-app billing: " + result);
                return;
            } else if (purchase.getSku().equals(googleProductId)) {
                consumeItem();
                button.setEnabled(false);
            }

        }
    };

    /**
     * Results must pass through mHelper so the purchase listener fires; anything the helper does
     * not claim goes to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The consume uses the Purchase found by a fresh inventory query for googleProductId, not the
     * one handed to the purchase listener.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
            } else {

                mHelper.consumeAsync(inventory.getPurchase(googleProductId),
                        mConsumeFinishedListener);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase,
                                              IabResult result) {

                    // The Google details are saved first under the stored bill id with Google
                    // status 1, in the shape GoogleInAppBillingOnConsume reads, so that class can
                    // resend them if the server step does not mark the record.
                    if (result.isSuccess()) {

                        //building up the JSONObject
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("signed_data", purchase.getOriginalJson());
                            jsonObject.put("signature", purchase.getSignature());

                            InAppBillingModel billingModel = new InAppBillingModel();
                            billingModel.setGoogleInappBillDetails(jsonObject.toString());
                            billingModel.setGoogleStatus(1);

                            String getBillId = getData(STHITHI_RESPONSE_KEY);

                            InAppBillingStore inAppBillingStore = new InAppBillingStore();
                            inAppBillingStore.updateInAppGoogleDataByBillId(billingModel, getBillId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        //sending final call to SthithiServer

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // The server call goes ahead even if saving failed, since the catch
                            // above only prints; the arguments are signature then signed JSON, the
                            // order doInBackground reads them in.
                            new InAppPurchaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, purchase.getSignature(), purchase.getOriginalJson());
                        } else {
                            new InAppPurchaseTask().execute(purchase.getSignature(), purchase.getOriginalJson());
                        }

                    } else {

                        button.setVisibility(View.VISIBLE);
                        complain("Error while consuming: " + result);
                    }

                }
            };


    /**
     * Sends the purchase to the server behind a progress dialog opened in onPreExecute; every exit
     * from onPostExecute dismisses that dialog.
     */
    private class InAppPurchaseTask extends AsyncTask<String, Void, String> {

        String signature="", originalJson="";
        protected ProgressDialog _pd;


        @Override
        protected String doInBackground(String... strings) {
            String result = null;

            try {

                signature = strings[0];
                originalJson = strings[1];

                JSONObject dataObject = new JSONObject(originalJson);

                // The bill id comes from the developerPayload that doWork passed to the purchase
                // flow.
                String billId = dataObject.getString("developerPayload");

                result = SthithiInAppBillingHandler.getInstance().sendPurchaseBillDetails(billId, new JSONObject(originalJson), signature);

            } catch (Exception e) {
                e.printStackTrace();
            }


            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if(result == null || result.trim().equals("")) {
                _pd.dismiss();
                return;
            }

            try {
                JSONObject SthithiJsonData = new JSONObject(result);
                // 'status' must be an Integer; 0 means success, and any other value just closes
                // the dialog.
                int status = (Integer) SthithiJsonData.get("status");
                if (status == 0) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.paymentUpdate, this);

                    // If subscription_details or its end date is missing, the exception skips both
                    // the record update and the consume below.
                    JSONObject subscriptionDetails = SthithiJsonData.getJSONObject("subscription_details");
                    String subscriptionEndDateValue = subscriptionDetails.getString("subscription_end_date");
                    showReceipt(subscriptionEndDateValue);


                    InAppBillingModel billingModel = new InAppBillingModel();
                    billingModel.setSthithiInappFinalBillDetails(result);
                    billingModel.setSthithiStatus(1);

                    // The record to update is chosen by the bill id in preferences, not by the
                    // payload sent to the server.
                    String getBillId = getData(STHITHI_RESPONSE_KEY);

                    InAppBillingStore inAppBillingStore = new InAppBillingStore();
                    inAppBillingStore.updateInAppSthithiDataByBillId(billingModel, getBillId);

                    onConsumeFinished(originalJson);

                }

                _pd.dismiss();

            }catch (Exception e){
                e.printStackTrace();
                _pd.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {

            // The dialog is indeterminate and not cancelable, so the user waits until
            // onPostExecute dismisses it.
            _pd = ProgressDialog.show(InAppBillingActivity.this, "", getString(R.string.inapp_purchase_update), true, false);
        }
    }

    /**
     * Swaps the offer views for the receipt layout, then formats the end date; if parsing fails,
     * the date label stays as it was.
     */
    private void showReceipt(String subscriptionEndDateValue) throws JSONException {
        button.setVisibility(View.GONE);
        paymentThrough.setVisibility(View.GONE);
        subDetailsLayout.setVisibility(View.GONE);
        responseLayout.setVisibility(View.VISIBLE);

        if(subscriptionEndDateValue!=null && ! subscriptionEndDateValue.equals("")){
            try{

                // The text '00:00:00' is passed to Helper.replace with an empty replacement; the
                // parse pattern expects a trailing space after the day, and the label shows month
                // abbreviation, day and year.
                String newDateString = Helper.replace(subscriptionEndDateValue, "00:00:00", "");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd ");
                Date date = sdf.parse(newDateString);
                sdf = new SimpleDateFormat("MMM dd, yyyy");
                String dateString = sdf.format(date);
                subscriptionEndDate.setText(dateString);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds a Purchase from the server-confirmed JSON with an empty signature and consumes it
     * when the SKU matches; any exception is logged with a fixed message.
     */
    private void onConsumeFinished(String originalJson) {
        try {

            if(originalJson == null || originalJson.equals(""))
                return;

            Purchase p1 = new Purchase("inapp", originalJson, "");

            if(p1.getSku().equals(googleProductId)) {

                mHelper.consumeAsync(p1, new IabHelper.OnConsumeFinishedListener() {
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if (result.isSuccess()) {
                            Log.d("TAG", "Result: " + result);
                            complain("Consume Finished..");
                        }
                    }
                });
            }
        }catch (Exception e){
            complain("Error consuming. Another async operation in progress.");
        }
    }

    /**
     * Up navigation returns RESULT_OK and closes the screen; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();
        if(id == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is disposed only if startSetup created one, and is then cleared.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * Used for errors and also for the consume success message; it only writes to the error log
     * and shows nothing to the user.
     */
    static void complain(String message) {
        Log.e(TAG, "**** Cashew Inapp Error: " + message);
    }

    /**
     * Activity-scoped private preferences keep the bill id between onCreate and the later purchase
     * and consume callbacks; apply writes to disk in the background, but getData sees the new
     * value at once.
     */
    private void saveData(String uniqueKey, String value) {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(uniqueKey, value);
        editor.apply();
    }

    /**
     * Returns an empty string for a key that was never saved, which doWork treats like a missing
     * bill id.
     */
    private String getData(String uniqueKey) {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        return prefs.getString(uniqueKey, "");
    }
}
