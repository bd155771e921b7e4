/*
 * When the instance ID token changes, reads the new token and, if the device reports internet
 * access, posts it with os, mode and auth key fields to the pnsRegister endpoint on a background
 * thread. The reply is parsed on the main thread. Only a JSON reply whose status is 0 writes the
 * token held in refreshedToken to the "FirebaseToken" shared preferences. Failures are logged and
 * leave the stored token as it was, and an unknown host also shows a no-connection toast.
 */
package com.torrevex.cashewnut.connection.amqp;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sthithi.connection.TorrevexHttpConnection;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    public static final String OS = "os";
    public static final String MODE = "mode";
    public static final String TOKEN = "token";
    public static final String AUTH_KEY = "auth_key";

    /**
     * Set in onTokenRefresh and read in onPostExecute, so the value saved is this field, not the
     * token that was handed to the task.
     */
    String refreshedToken = null;

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where the token is retrieved.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        TorrevexLog.i("Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Register the token with the server.
     *
     * @param token The new token.
     */
    public void sendRegistrationToServer(String token) {
        // When offline, nothing is sent or queued, and the token is only sent again by a later
        // call.
        if (CashewnutApplication.isInternetOn()) {
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            new RegisterTokenToServer()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            token);
        }

    }

    private class RegisterTokenToServer extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                String registerValue = null;
                String token = params[0];
                TorrevexDataModel profileDetails = ProfileStore.getInstance()
                        .getTorrevexData();
                // Without a stored profile that has a Torrevex id, no request is sent and null is
                // returned, so no token is saved.
                if (profileDetails != null
                        && profileDetails.getTorrevexId() != null) {
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair(OS, "android"));
                    nameValuePairs.add(new BasicNameValuePair(MODE, "playstore"));
                    nameValuePairs.add(new BasicNameValuePair(TOKEN, token));
                    // The auth key is read from the RPCClientSender singleton at the moment the
                    // request is built.
                    nameValuePairs.add(new BasicNameValuePair(AUTH_KEY,
                            RPCClientSender.getInstance().getAuthKey()));
                    TorrevexHttpConnection connection = new TorrevexHttpConnection();
                    String url = AppConfiguration.UPLOADDOWNLOADAPI
                            + "/pnsRegister.php";
                    // The raw reply string is returned unchanged and parsed later in
                    // onPostExecute.
                    registerValue = connection.sendPnsRequest(url, nameValuePairs);
                    TorrevexLog.i("Response from server is" + registerValue);
                }
                return registerValue;
            } catch (Exception e) {
                // Only an unknown host shows a toast; every other exception is only logged.
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(
                            getApplicationContext(),
                            getString(R.string.no_interner_connection));
                }
                TorrevexLog.i("exception is" + e.getMessage());
                // Returning null makes onPostExecute skip parsing, so no token is saved.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String value) {
            // Null replies (from failure or a missing profile) and empty replies are ignored.
            if (value != null && !value.equals("")) {
                try {
                    JSONObject reposnseJsonObject = new JSONObject(value);
                    if (reposnseJsonObject.has("status")) {
                        // For example, {"status":0} saves the token, while {"status":1} or a reply
                        // without "status" does not. A reply that is not JSON throws JSONException
                        // and is only logged.
                        int status = (int) reposnseJsonObject.get("status");
                        if (status == 0) {
                            saveFirebaseToken(refreshedToken);
                        }
                    }
                } catch (JSONException e) {
                    TorrevexLog.i("exception is" + e.getMessage());
                }
            }
        }
    }

    private void saveFirebaseToken(String refreshedToken) {
        // Mode 0 is MODE_PRIVATE, and apply() writes to disk in the background without reporting
        // errors.
        final SharedPreferences sharePreferFirebaseToken = getApplicationContext().getSharedPreferences("FirebaseToken", 0);
        SharedPreferences.Editor sharedFirebaseTokenEditor = sharePreferFirebaseToken.edit();
        sharedFirebaseTokenEditor.putString("FirebaseToken", refreshedToken);
        sharedFirebaseTokenEditor.apply();
    }
}
