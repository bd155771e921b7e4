/*
 * Sends requests to a remote HTTP API and reports the results to callbacks. Two blocking helpers
 * do the transport: sendGetRequest builds a URL-encoded query and sendPostJSONRequest posts a JSON
 * body. Each helper returns the response body as a string, or null when the status is not 200.
 * Each public operation starts a new Thread, builds its parameters and calls one helper against
 * URL_STAGING plus an endpoint path. It then calls its callback from that worker thread, so code
 * that updates views must switch to the UI thread first.
 */
package com.torrevex.cashewnut.ethereum;

import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.ethereum.callbacks.CreateAccountCallback;
import com.torrevex.cashewnut.ethereum.callbacks.DocumentCountCallback;
import com.torrevex.cashewnut.ethereum.callbacks.GetAccountCallback;
import com.torrevex.cashewnut.ethereum.callbacks.NewAccountCallback;
import com.torrevex.cashewnut.ethereum.callbacks.TrackDocumentCallback;
import com.torrevex.cashewnut.ethereum.callbacks.WorkCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EthereumHTTPConnection {


    static final String URL_STAGING = "https://api-staging.example";

    /**
     * Blocks the calling thread. Each entry becomes key=value with both sides URL-encoded as
     * UTF-8, joined by '&': {id: "a b"} gives "?id=a+b". Pair order follows HashMap iteration, and
     * an empty map leaves a bare '?' on the URL.
     */
    public static String sendGetRequest(String urlString,
                                        HashMap<String, String> params) throws HTTPException, IOException {
        URL url;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String body = null;

        try {
            StringBuilder query = new StringBuilder();

            boolean isFirstPair = true;
            for (Map.Entry<String, String> pair : params.entrySet()) {
                if (isFirstPair)
                    isFirstPair = false;
                else
                    query.append("&");

                query.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
                query.append("=");
                query.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            String urlFinal = urlString + "?" + query.toString();
            url = new URL(urlFinal);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.connect();

            // Only a 200 response fills body; any other status returns null, while connection and
            // read failures reach the caller as IOException.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                // Copies the stream one byte at a time until read returns -1, then decodes with
                // the platform default charset.
                int first = inputStream.read();

                while (first != -1) {
                    buffer.write(first);
                    first = inputStream.read();
                }
                body = new String(buffer.toByteArray());
                buffer.close();
            }

        } catch (IOException | HTTPException e) {

            throw (e);

        } finally {
            // Stream and connection are released on every path, including the rethrow.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }

            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return body;
    }

    /**
     * Blocks the calling thread. The URL must be https, since the connection is cast to
     * HttpsURLConnection. Content-Length is the UTF-8 byte count of the body, and the body is
     * written only when non-empty.
     */
    @SuppressWarnings("unused")
    public static String sendPostJSONRequest(String urlStr, String postBody)
            throws HTTPException {

        URL url;
        HttpsURLConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        String body = null;
        try {
            url = new URL(urlStr);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            byte[] bytes = postBody.getBytes(Charset.forName("UTF-8"));

            connection.setRequestProperty("Content-Length",
                    Integer.toString(bytes.length));
            connection.setRequestProperty("Content-Type",
                    "application/json");

            connection.connect();

            if (bytes.length > 0) {
                outputStream = connection.getOutputStream();
                outputStream.write(bytes);
                outputStream.flush();
            }
            int responseCode = connection.getResponseCode();
            // A non-200 status is thrown as HTTPException and caught below, so it returns null
            // just as an IOException does; the declared HTTPException therefore never leaves this
            // method.
            if (responseCode == 200) {
                inputStream = connection.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int first = inputStream.read();

                while (first != -1) {
                    buffer.write(first);
                    first = inputStream.read();
                }
                body = new String(buffer.toByteArray());
                buffer.close();
            }
            else {
                throw new HTTPException(responseCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (HTTPException e) {
            // a non-OK response yields null
            body = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return body;
    }

    /**
     * Posts the document id, the key prefixed with "0x", and the password to /documents/sign on a
     * new thread. onFinish runs once the POST returns whatever the status, because a failed
     * request yields null rather than an exception; a JSON error skips onFinish.
     */
    @SuppressWarnings({"UnusedParameters"})
    public static void signDocument(final String id, final String publicKey,
                                    final String password,
                                    final WorkCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String urlEndpoint = "/documents/sign";
                    JSONObject params = new JSONObject();
                    params.put("id", id);
                    params.put("address", "0x" + publicKey);
                    params.put("password", password);
                    EthereumHTTPConnection.sendPostJSONRequest(URL_STAGING + urlEndpoint,
                            params.toString());
                    callback.onFinish();
                } catch (JSONException | HTTPException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();

    }
    /**
     * Posts filename, address and password to /documents/track and passes the reply's "id" field
     * to onSuccess; a null reply or a JSON error, including a missing "id", ends in onFailure.
     */
    public static void trackDocument(final String filename, final String publicKey,
                                     final String password,
                                     final TrackDocumentCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String urlEndpoint = "/documents/track";
                    JSONObject params = new JSONObject();
                    params.put("filename", filename);
                    // Adds "0x" only when missing: "ab12" is sent as "0xab12", "0xab12" unchanged.
                    // publicKey needs at least two characters for substring(0, 2).
                    if (publicKey.substring(0, 2).equals("0x"))
                        params.put("address", publicKey);
                    else
                        params.put("address", "0x" + publicKey);
                    params.put("password", password);
                    String response = EthereumHTTPConnection.sendPostJSONRequest(
                            URL_STAGING + urlEndpoint,
                            params.toString());

                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        String id = jsonObject.getString("id");
                        callback.onSuccess(id);
                    }
                    else {
                        callback.onFailure();
                    }
                } catch (JSONException | HTTPException e) {
                    e.printStackTrace();
                    callback.onFailure();
                }
            }
        });
        t.start();
    }

    /**
     * Asks /chain/account/new to create an account and hands the reply's "id" and "public_key" to
     * onSuccess; a null reply or a missing field ends in onFailure.
     */
    @SuppressWarnings("unused")
    public static void createAccount(final String name, final String password,
                                     final CreateAccountCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String urlEndpoint = "/chain/account/new";
                    JSONObject params = new JSONObject();
                    params.put("name", name);
                    params.put("password", password);
                    // Sends the cashewnutId of the account returned by DBAccountsMapper, read on
                    // this worker thread.
                    params.put("cashew", DBAccountsMapper.getInstance().getAccount().cashewnutId);
                    String response = EthereumHTTPConnection.sendPostJSONRequest(
                            URL_STAGING + urlEndpoint,
                            params.toString());

                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        String id = jsonObject.getString("id");
                        String publicKey = jsonObject.getString("public_key");
                        //noinspection ConstantConditions
                        callback.onSuccess(id, publicKey);
                    }
                    else {
                        callback.onFailure();
                    }
                } catch (JSONException | HTTPException e) {
                    e.printStackTrace();
                    callback.onFailure();
                }
            }
        });
        t.start();
    }

    /**
     * Posts a name and a JSON string to /chain/account/import; "json" is sent as a string value,
     * so it is escaped inside the outer object rather than nested. The reply's "id" goes to
     * onSuccess.
     */
    @SuppressWarnings("unused")
    public static void newAccount(final String name, final String json,
                                  final NewAccountCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String urlEndpoint = "/chain/account/import";
                    JSONObject params = new JSONObject();
                    params.put("name", name);
                    params.put("json", json);
                    params.put("cashew", DBAccountsMapper.getInstance().getAccount().getCashewnutId());
                    String response = EthereumHTTPConnection.sendPostJSONRequest(
                            URL_STAGING + urlEndpoint,
                            params.toString());

                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        String id = jsonObject.getString("id");
                        callback.onSuccess(id);
                    }
                    else {
                        callback.onFailure();
                    }
                } catch (JSONException | HTTPException e) {
                    e.printStackTrace();
                    callback.onFailure();
                }
            }
        });
        t.start();
    }


    @SuppressWarnings("unused")
    public static void getAccount(final String cashewID, final GetAccountCallback callback) {
        @SuppressWarnings("ConstantConditions")
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // cashewID is appended to the path without encoding, and the empty parameter map
                // leaves a trailing '?' on the final URL.
                final String urlEndpoint = "/chain/accounts/" + cashewID;
                HashMap<String, String> params = new HashMap<>();

                String urlFinal = URL_STAGING + urlEndpoint;

                try {
                    String stringResponse = EthereumHTTPConnection.sendGetRequest(urlFinal, params);
                    // onSuccess receives the raw body; a non-200 status (null body) ends in onFailure.
                    if (stringResponse != null)
                        callback.onSuccess(stringResponse);
                    else
                        callback.onFailure();
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                    callback.onFailure();
                }
            }
        });
        t.start();
    }

    /**
     * Sends a GET to /documents/count with id as the only query parameter and reports the reply's
     * "count" field; the early returns keep the trailing onFailure from firing after a callback
     * already ran.
     */
    @SuppressWarnings("unused")
    public static void getDocumentCount(final String id,
                                        final DocumentCountCallback countCallback) {
        Thread thread = new Thread(new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {

                HashMap<String, String> params = new HashMap<>();
                params.put("id", id);
                String urlString = URL_STAGING + "/documents/count";

                try {
                    String stringResponse = EthereumHTTPConnection.sendGetRequest(urlString, params);
                    // A reply of {"count": 3} calls onSuccess(3); a null or empty body, or an
                    // object without "count", calls onFailure directly.
                    if (stringResponse != null && !stringResponse.isEmpty()) {
                        JSONObject responseObject = new JSONObject(stringResponse);
                        if (responseObject.has("count")) {
                            // getInt also accepts a numeric string such as "3"; a non-numeric
                            // value throws JSONException and falls through to the trailing
                            // onFailure.
                            countCallback.onSuccess(responseObject.getInt("count"));
                            return;
                        }
                        else {
                            countCallback.onFailure();
                            return;
                        }
                    }
                    else {
                        countCallback.onFailure();
                        return;
                    }
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached only after an exception was caught, since every other path returns
                // first.
                countCallback.onFailure();
            }
        });
        thread.start();
    }
}
