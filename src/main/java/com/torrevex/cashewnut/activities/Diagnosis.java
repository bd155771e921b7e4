/*
 * Shows a diagnostics screen with the state of the app's queue connections, reachability of three
 * HTTP endpoints, and message counts fetched from the account service. onCreate sets up the
 * toolbar and calls setData, which binds the views and shows placeholder text when the device is
 * online. setData then reads three queue flags from the RPC singletons on the UI thread. Only when
 * online does it start one background thread that probes the three URLs in turn, and an AsyncTask
 * that fills the count labels. Every background result reaches the views through the UI thread,
 * either by runOnUiThread or by onPostExecute.
 */
package com.torrevex.cashewnut.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.connection.amqp.RPCClientReceiver;
import com.torrevex.cashewnut.connection.amqp.RPCClientSender;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Diagnosis extends AppCompatActivity {
    /**
     * All of these are bound in setData, and they must be bound before the probes or MessagesStats
     * write to them.
     */
    TextView sthithiServer, cashewServer, connectionType, requestConnection, responseConnection, messageConnection,
            sent_count, receivedCount, selfCount, groupsCount, totalMessagesCount, amqpConnection;
    /**
     * These three URLs are probed in order by the background thread started in setData.
     */
    String cashewUrl = AppConfiguration.VERSION_URL;
    String sthithiUrl = AppConfiguration.STHITHIAPI;
    String amqpUrl = AppConfiguration.AMQP_RESP_URL;
    /**
     * The three check methods share this field; each one reassigns it and disconnects it before
     * the next runs on the same thread, so at most one connection is open at a time.
     */
    HttpURLConnection connection = null;
    private static String TAG = "Diagnosis";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // setData calls findViewById, so it has to run after setContentView has inflated the
        // layout.
        setData();

    }

    private void setData() {
        sthithiServer = (TextView) findViewById(R.id.sthithiServer);
        cashewServer = (TextView) findViewById(R.id.cashewServer);
        amqpConnection = (TextView) findViewById(R.id.amqpConnection);
        connectionType = (TextView) findViewById(R.id.connection);
        requestConnection = (TextView) findViewById(R.id.request_id);
        responseConnection = (TextView) findViewById(R.id.response_type);
        messageConnection = (TextView) findViewById(R.id.message_status);
        sent_count = (TextView)findViewById(R.id.sent_count);
        receivedCount = (TextView)findViewById(R.id.received_count);
        selfCount = (TextView)findViewById(R.id.self_count);
        groupsCount = (TextView)findViewById(R.id.groups_count);
        totalMessagesCount = (TextView)findViewById(R.id.totalMessages_count);
        // The placeholders are set only when online; offline, the labels keep the layout's text
        // and no probes or stats run.
        if (CashewnutApplication.isInternetOn()) {
            sent_count.setText("--");
            receivedCount.setText("--");
            selfCount.setText("--");
            groupsCount.setText("--");
            totalMessagesCount.setText("--");
            sthithiServer.setText("Testing");
            cashewServer.setText("Testing");
            amqpConnection.setText("Testing");
            requestConnection.setText("Connecting");
            requestConnection.setText("Connecting");
            messageConnection.setText("Connecting");
        }
        // These read in-memory queue state, so they run on the UI thread whether or not the device
        // is online, and they replace the "Connecting" texts set just above.
        messageConnection();
        requestConnection();
        responseConnection();
        if (CashewnutApplication.isInternetOn()) {
            // The probes do network I/O, which Android forbids on the main thread. They run one
            // after another here, so a slow first server delays the later labels.
            new Thread() {
                @Override
                public void run() {
                    checkCashewServerConnection(cashewUrl);
                    checkSthithiServerConnection(sthithiUrl);
                    checkAMQPConnection(amqpUrl);
                }
            }.start();
            try {
                // From API 11 the task goes on the thread pool so it runs alongside the probe
                // thread instead of waiting on the serial executor; older versions only have
                // execute().
                if (Build.VERSION.SDK_INT >= 11)
                    new MessagesStats().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new MessagesStats().execute();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }
    }

    /**
     * If getInstance or the flag read throws, the exception is logged and the label keeps its
     * earlier text.
     */
    private void responseConnection() {
        try {
            if (RPCClientSender.getInstance().isResQueueConnected())
                responseConnection.setText("Connected");
            else
                responseConnection.setText("Disconnected");
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    private void requestConnection() {
        try {

            if (RPCClientSender.getInstance().isReqQueueConnected())
                requestConnection.setText("Connected");
            else
                requestConnection.setText("Disconnected");
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    private void messageConnection() {
        try {
            if (RPCClientReceiver.getInstance().isQueueConnected())
                messageConnection.setText("Connected");
            else
                messageConnection.setText("Disconnected");

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * getResponseCode blocks until the response headers arrive. Only status 200 shows "Yes", so a
     * 301 or 404 shows "No". An IOException, including a malformed URL, is logged and leaves the
     * label at "Testing".
     */
    private void checkCashewServerConnection(String url) {
        try {
            URL cashewUrl = new URL(url);
            connection = (HttpURLConnection) cashewUrl.openConnection();
            // The value is final so the Runnable below can capture it.
            final int responseCode = connection.getResponseCode();
            connection.disconnect();
            // TextViews may only be changed on the UI thread, so the result is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (responseCode == 200)
                        cashewServer.setText("Yes");
                    else
                        cashewServer.setText("No");
                }
            });
        } catch (IOException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Same probe as checkCashewServerConnection, reporting to the sthithiServer label.
     */
    private void checkSthithiServerConnection(String url) {
        try {
            URL sthithiUrl = new URL(url);
            connection = (HttpURLConnection) sthithiUrl.openConnection();
            final int responseCode = connection.getResponseCode();
            connection.disconnect();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (responseCode == 200)
                        sthithiServer.setText("Yes");
                    else
                        sthithiServer.setText("No");
                }
            });
        } catch (IOException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Same probe shape, using the AMQP response URL and writing to the amqpConnection label.
     */
    private void checkAMQPConnection(String url) {
        try {
            URL sthithiUrl = new URL(url);
            connection = (HttpURLConnection) sthithiUrl.openConnection();
            final int responseCode = connection.getResponseCode();
            connection.disconnect();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (responseCode == 200)
                        amqpConnection.setText("Yes");
                    else
                        amqpConnection.setText("No");
                }
            });
        } catch (IOException e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Up/home finishes the screen with RESULT_OK. Every item is reported as handled because the
     * method returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    /**
     * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground fetches the
     * counts, and onPostExecute fills five labels and dismisses the dialog in its finally block.
     */
    private class MessagesStats extends AsyncTask<Object, Void, JSONObject> {
        protected ProgressDialog _pd;
        JSONObject response = null;
        @Override
        protected JSONObject doInBackground(Object... params) {
            try {
                // Any exception here leaves response null, so onPostExecute only dismisses the
                // dialog.
                response = AccountHandler.getInstance().messagesCount();

            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                if(result!=null){
                    // The type checks read from this copy and the values are read from result.
                    // data.get throws JSONException for a missing key, which jumps to the catch
                    // and leaves the later labels at "--".
                    JSONObject data=new JSONObject(result.toString());
                    if(result != null && (result.has("sent") || result.has("received") || result.has("self") || result.has("groups"))){
                        int sent_total = 0;
                        int received_total = 0;
                        int self_total = 0;
                        // This adds up the integer-parsed string values of the "sent" object and
                        // skips key "3". For example, {"1":"4","2":"6","3":"9"} gives 10.
                        if (data.get("sent") instanceof JSONObject) {
                            Iterator<String> keys = result.getJSONObject("sent").keys();
                            while (keys.hasNext()){
                                String key = keys.next();
                                int sCount = Integer.parseInt(result.getJSONObject("sent").getString(key));
                                if (key.equals("3"))
                                    continue;
                                sent_total += sCount;
                            }
                        }
                        sent_count.setText(sent_total + "");
                        // This uses the same summing rule as "sent", applied to the "received"
                        // object.
                        if(data.get("received") instanceof JSONObject){
                            Iterator<String> keys =result.getJSONObject("received").keys();
                            while (keys.hasNext()){
                                String key = keys.next();
                                int rCount = Integer.parseInt(result.getJSONObject("received").getString(key));
                                if (key.equals("3"))
                                    continue;
                                received_total += rCount;
                            }

                        }
                        receivedCount.setText(received_total + "");
                        // This uses the same summing rule again, applied to the "self" object.
                        if (data.get("self") instanceof JSONObject){
                            Iterator<String> keys = result.getJSONObject("self").keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                int sCount = Integer.parseInt(result.getJSONObject("self").getString(key));
                                if (key.equals("3"))
                                    continue;
                                self_total += sCount;
                            }
                        }
                        // "groups" is read as a string and parsed as one integer, so it must be
                        // present once this point is reached.
                        int groupsCnt = Integer.parseInt(result.getString("groups"));
                        groupsCount.setText(groupsCnt+"");
                        selfCount.setText(self_total + "");
                        // The total subtracts self from the sum of sent and received; with sent
                        // 10, received 7 and self 2, it shows 15.
                        totalMessagesCount.setText((sent_total + received_total - self_total) + "");
                    }
                }

            } catch (JSONException e) {
                TorrevexLog.i(TAG + e.getMessage());
            } finally {
                // The dialog is dismissed whether parsing succeeds or hits a JSONException; _pd is
                // always set because onPreExecute runs before doInBackground.
                _pd.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate, and the last argument makes it non-cancelable, so the
            // user cannot dismiss it before the result arrives.
            _pd = ProgressDialog.show(Diagnosis.this, "", getString(R.string.login_please_wait), true, false);

        }
    }
}
