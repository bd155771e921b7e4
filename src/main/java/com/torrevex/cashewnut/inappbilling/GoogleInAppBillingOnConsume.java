/*
 * Sends a stored Google purchase on to the Sthithi server and then consumes it on Google Play. The
 * public onConsume loads the bill record and proceeds only when its Google status is 1 and its
 * Sthithi status is below 1. It pulls the signature and signed JSON out of the saved Google
 * details and hands them to a background task. On a reply whose status is 0, that task posts a
 * payment update, marks the record's Sthithi status as 1, and calls the private onConsume. That
 * method sets up a fresh IabHelper, and its setup callback consumes the purchase when the SKU
 * matches.
 */
package com.torrevex.cashewnut.inappbilling;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.torrevex.cashewnut.database.InAppBillingStore;
import com.torrevex.cashewnut.model.InAppBillingModel;
import com.torrevex.cashewnut.sthithi.connection.SthithiInAppBillingHandler;
import com.torrevex.cashewnut.util.NotificationCenter;

import org.json.JSONObject;

public class GoogleInAppBillingOnConsume {
    /**
     * Used only to build the IabHelper in the private onConsume overload.
     */
    private Context context;

    private final String TAG = "Cashew Secure Messenger";

    public GoogleInAppBillingOnConsume(Context context) {
        this.context = context;
    }

    /**
     * Any failure here, such as malformed JSON or a missing key, is printed and swallowed, so the
     * caller gets no signal either way.
     */
    public void onConsume(String billDetailsId) {
        try {

            InAppBillingStore billingStore = new InAppBillingStore();
            InAppBillingModel billingModel = billingStore.getInAppBillingData(billDetailsId);

            // A record already marked with Sthithi status 1 by onPostExecute is skipped, so
            // repeated calls do not resend it.
            if(billingModel.getGoogleStatus() == 1 && billingModel.getSthithiStatus()<1) {


                // The saved details are the JSON object that InAppBillingActivity writes, with a
                // 'signature' string and a 'signed_data' string; signed_data is itself JSON, where
                // developerPayload holds the bill id and productId holds the Google SKU.
                String getJsonResponseData = billingModel.getGoogleInappBillDetails();

                JSONObject jsonObject = new JSONObject(getJsonResponseData);

                String signature = jsonObject.getString("signature");
                String data = jsonObject.getString("signed_data");

                JSONObject SignedData = new JSONObject(data);
                String billId = SignedData.getString("developerPayload");
                String googleProductId = SignedData.getString("productId");

                // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
                // executor lets this task run alongside others; older versions fall back to
                // execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new InAppPurchaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, billId, googleProductId, signature, data);
                } else {
                    new InAppPurchaseTask().execute(billId, googleProductId, signature, data);
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Makes the server call off the main thread and, on success, records the reply and starts
     * consumption from onPostExecute.
     */
    private class InAppPurchaseTask extends AsyncTask<String, Void, String> {

        /**
         * Filled in doInBackground and read again in onPostExecute, so the bill id, SKU and JSON
         * carry over from one step to the next.
         */
        String billId = "", googleProductId = "", signature = "", originalJson="";


        @Override
        protected String doInBackground(String... strings) {
            String result = null;

            try {

                // The order must match the execute call: bill id, product id, signature, then
                // signed JSON.
                billId = strings[0];
                googleProductId = strings[1];
                signature = strings[2];
                originalJson = strings[3];

                // A thrown error leaves result null, which onPostExecute treats as nothing to do.
                result = SthithiInAppBillingHandler.getInstance().sendPurchaseBillDetails(billId, new JSONObject(originalJson), signature);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // A null or blank reply leaves the stored record untouched, so a later onConsume call
            // for the same bill will send it again.
            if(result==null || result.trim().equals(""))
                return;

            try {
                JSONObject jsonResponse = new JSONObject(result);

                // The cast requires 'status' to be an Integer; any other type throws and is caught
                // below, with nothing stored.
                int responseStatus = (Integer) jsonResponse.get("status");

                if(responseStatus== 0) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.paymentUpdate, this);

                    // The new model carries only the Sthithi fields, and the update is keyed by
                    // the bill id taken from developerPayload.
                    InAppBillingModel billingModel = new InAppBillingModel();
                    billingModel.setSthithiInappFinalBillDetails(result);
                    billingModel.setSthithiStatus(1);

                    InAppBillingStore inAppBillingStore = new InAppBillingStore();
                    inAppBillingStore.updateInAppSthithiDataByBillId(billingModel, billId);


                    // Consumption starts only after the record is marked, so even if consuming
                    // fails, this path will not run again for that bill.
                    onConsume(googleProductId, originalJson);

                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Setup is asynchronous, so consumption happens inside the setup callback rather than after
     * startSetup returns.
     */
    private void onConsume(String googleProductId, String gpsSignedData) {
        if (gpsSignedData == null || gpsSignedData.equals(""))
            return;

        try {

            String base64EncodedPublicKey = new CashewBase64EncodedPublicKey().getRSAPublicKey();
            final IabHelper mHelper = new IabHelper(context, base64EncodedPublicKey);

            mHelper.startSetup(new
                   IabHelper.OnIabSetupFinishedListener() {
                   public void onIabSetupFinished(IabResult result) {
                       if (!result.isSuccess()) {
                           Log.d("TAG", "In-app Billing setup failed: " + result);
                       } else {
                           Log.d("TAG", "In-app Billing is set up OK");

                           onConsumeFinished(mHelper, googleProductId, gpsSignedData);

                       }
                   }
               });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void onConsumeFinished(final IabHelper mHelper, final String googleProductId, final String gpsSignedData) {

        try {

            if (mHelper == null || gpsSignedData == null || gpsSignedData.equals(""))
                return;

            // gpsSignedData is already the purchase's signed JSON
            Purchase p1 = new Purchase("inapp", gpsSignedData, "");

            // The Purchase is rebuilt from the stored JSON with an empty signature, and it is
            // consumed only if its SKU equals the productId read earlier.
            if (p1.getSku().equals(googleProductId)) {

                // The outcome is only logged; no store update follows in either case.
                mHelper.consumeAsync(p1, new IabHelper.OnConsumeFinishedListener() {
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if (result.isSuccess()) {
                            Log.d(TAG, "Result: " + result);
                        } else {
                            Log.e(TAG, "**** Cashew Inapp Error: " + result);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "**** Cashew Inapp Error: " + e.getMessage());
        }

    }
}
