/*
 * Background worker for EthereumManager's requests, run by IntentService one intent at a time on
 * its own worker thread. onHandleIntent dispatches on the intent action to one of four handlers,
 * each of which calls EthereumHTTPConnection. Each handler then broadcasts an intent with the same
 * action, the caller's "reqno" and either result extras or an "extra_error" message. A missing
 * response becomes an IOException and a bad number a NumberFormatException, and each maps to a
 * fixed message; HTTPException passes on its status-code message. The balance handler also writes
 * the converted balance to the database before replying.
 */
package com.torrevex.cashewnut.ethereum;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.torrevex.cashewnut.database.mappers.DBEthereumAccountsMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EthereumService extends IntentService {

    public EthereumService() {
        super("EthereumService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // An action that matches no case is ignored and no reply is broadcast for it.
        switch (intent.getAction()) {
            case "action_count":
                countDocument(intent);
                break;
            case "action_get_balance":
                getBalance(intent);
                break;
            case "action_sign_document":
                signDocument(intent);
                break;
            case "action_send_ether":
                sendEther(intent);
                break;
        }
    }

    /**
     * Posts the JSON body built by EthereumManager, which this extra holds in full, to the
     * transfer endpoint of the selected key. A transfer succeeds only when the response has
     * "status" equal to 0, and then "txid" is returned as "transaction_hash". Any other status,
     * e.g. {"status":1}, sends the raw response text back as the error.
     */
    private void sendEther(Intent intent) {
        Intent localIntent = new Intent();

        String txIDString = null;
        try {
            String captureURL = "https://chain-api.example/chain/account/" + intent.getStringExtra("extra_selected_key") + "/transfer" ;

            String sendAmountWei = intent.getStringExtra("extra_arguments");

            String getResponse = EthereumHTTPConnection.sendPostJSONRequest(captureURL, sendAmountWei);

            // Empty text and "{}" count as no response here, unlike the other handlers, which only
            // reject null.
            if (getResponse == null || getResponse.equals("") || getResponse.equals("{}")) {
                throw new IOException();
            }


            JSONObject jsonObject = new JSONObject(getResponse);
            // A non-numeric status throws NumberFormatException, and a status of 0 with no "txid"
            // throws JSONException; both end in the catches below with an error extra.
            if (jsonObject.has("status") && Integer.parseInt(jsonObject.get("status").toString()) == 0) {
                txIDString = jsonObject.getString("txid");
                localIntent.putExtra("transaction_hash", txIDString);
            } else {
                localIntent.putExtra("extra_error", getResponse);
            }

        } catch (NumberFormatException e) {
            localIntent.putExtra("extra_error", "Error encoding JSON request or parsing JSON response.");

        } catch (IOException e) {
            localIntent.putExtra("extra_error", "Response from server not received.");

        } catch (HTTPException e) {
            localIntent.putExtra("extra_error", e.getMessage());
        } catch (JSONException e) {
            localIntent.putExtra("extra_error", e.getMessage());
        }


        // The request number is echoed back, or -1 if the incoming intent had none, so the
        // caller's receiver can match the reply.
        localIntent.putExtra("reqno", intent.getIntExtra("reqno", -1));
        localIntent.setAction("action_send_ether");
        // Marker extra added to every reply broadcast by this service.
        localIntent.putExtra("com.torrevex.cashewnut.ethereum", "com.torrevex.cashewnut.ethereum");
        sendBroadcast(localIntent);
    }

    /**
     * Sends the file name as a GET argument; the response is only checked for null, so any
     * non-null reply counts as success and adds no error extra.
     */
    private void countDocument(Intent intent) {
        String url = "https://documents-api.example/v1/documents/count"; //TODO: Move this to constants
        final String filename = intent.getStringExtra("extra_filename");
        HashMap<String, String> args = new HashMap<>();
        args.put("filename", filename);
        Intent localIntent = new Intent();

        try {
            String getResponse = EthereumHTTPConnection.sendGetRequest(url, args);
            if (getResponse == null) {
                throw new IOException();
            }
        } catch (NumberFormatException e) {
            localIntent.putExtra("extra_error", "Error encoding JSON request or parsing JSON response.");

        } catch (IOException e) {
            localIntent.putExtra("extra_error", "Response from server not received.");

        } catch (HTTPException e) {
            localIntent.putExtra("extra_error", e.getMessage());
        }

        localIntent.putExtra("reqno", intent.getIntExtra("reqno", -1));
        localIntent.setAction("action_count");
        localIntent.putExtra("com.torrevex.cashewnut.ethereum", "com.torrevex.cashewnut.ethereum");
        localIntent.putExtra("extra_document_count", -1);
        sendBroadcast(localIntent);
    }

    /**
     * Fetches the decimal wei balance for the account's public key, converts it to ether, stores
     * it on the account and persists it. The account is put back into the reply even on failure,
     * keeping whatever ether value it already carried.
     */
    private void getBalance(Intent intent) {

        EthereumAccount ethereumAccount = (EthereumAccount) intent.getSerializableExtra("extra_ethereum_account");

        Intent localIntent = new Intent();

        try {
            String captureURL = "https://chain-api.example/chain/account/" + ethereumAccount.getPublicKey() + "/balance";
            HashMap<String, String> emptyMap = new HashMap<>();

            String getResponse = EthereumHTTPConnection.sendGetRequest(captureURL, emptyMap);
            if (getResponse == null) {
                throw new IOException();
            }

            JSONObject jsonObject = new JSONObject(getResponse);
            // BigDecimal accepts any decimal string, including fractions and exponents;
            // non-numeric text throws NumberFormatException, which is reported with the encoding
            // message.
            final BigDecimal weiBigInteger = new BigDecimal(jsonObject.getString("wei"));
            ethereumAccount.setEther(weiDecToEtherDec(weiBigInteger));
            DBEthereumAccountsMapper.getInstance().update(ethereumAccount);


        } catch (NumberFormatException e) {
            localIntent.putExtra("extra_error", "Error encoding JSON request or parsing JSON response.");

        } catch (IOException e) {
            localIntent.putExtra("extra_error", "Response from server not received.");

        } catch (HTTPException e) {
            localIntent.putExtra("extra_error", e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            localIntent.putExtra("extra_error", "Error encoding JSON request or parsing JSON response.");
        }

        localIntent.putExtra("reqno", intent.getIntExtra("reqno", -1));
        localIntent.setAction("action_get_balance");
        localIntent.putExtra("com.torrevex.cashewnut.ethereum", "com.torrevex.cashewnut.ethereum");
        localIntent.putExtra("extra_ethereum_account", ethereumAccount);
        sendBroadcast(localIntent);
    }

    /**
     * Sends the file name under the key "final" and the address under "address"; as with counting,
     * success means only that a non-null response came back.
     */
    private void signDocument(Intent intent) {
        String url = "https://documents-api.example/v1/documents/sign"; //TODO: Move this to constants
        final String filename = intent.getStringExtra("extra_filename");
        final String address = intent.getStringExtra("extra_address");
        HashMap<String, String> args = new HashMap<>();
        args.put("final", filename);
        args.put("address", address);
        Intent localIntent = new Intent();

        try {
            String getResponse = EthereumHTTPConnection.sendGetRequest(url, args);
            if (getResponse == null) {
                throw new IOException();
            }
        } catch (NumberFormatException e) {
            localIntent.putExtra("extra_error", "Error encoding JSON request or parsing JSON response.");

        } catch (IOException e) {
            localIntent.putExtra("extra_error", "Response from server not received.");

        } catch (HTTPException e) {
            localIntent.putExtra("extra_error", e.getMessage());
        }

        localIntent.putExtra("reqno", intent.getIntExtra("reqno", -1));
        localIntent.setAction("action_sign_document");
        localIntent.putExtra("com.torrevex.cashewnut.ethereum", "com.torrevex.cashewnut.ethereum");
        sendBroadcast(localIntent);
    }

    //utility method to convert a decimal wei balance to an ether balance
    private float weiDecToEtherDec(BigDecimal toConvert) {
        // Divides by the fixed constant, keeping six decimal places rounded half-up (e.g. a
        // quotient of 0.0000125 becomes 0.000013), then narrows to float, which keeps only about
        // seven significant digits.
        return toConvert.divide(new BigDecimal(999999984306749440d), 6, BigDecimal.ROUND_HALF_UP).floatValue(); //TODO: Decide if its okay to have this cast
    }

    //utility method to convert a hex balance from a decimal balance
    private String etherDecToWeiHex(float amount) {
        BigDecimal etherDecValue = new BigDecimal(amount);
        // new BigDecimal(float) takes the float's exact binary value, so 0.1f becomes
        // 0.100000001490116...; toBigInteger then drops the fraction of the product and the result
        // is written in lowercase hex after "0x".
        return "0x" + etherDecValue.multiply(new BigDecimal(999999984306749440d)).toBigInteger().toString(16); //TODO: Decide if its okay to have this cast
    }

    //utility method to convert a decimal balance from a hex balance
    private float weiHexToEtherDec(String toConvert) {
        // The input must be bare hex digits; a string that starts with "0x" makes BigInteger throw
        // NumberFormatException.
        BigDecimal etherDecValue = new BigDecimal(new BigInteger(toConvert, 16));
        return etherDecValue.divide(new BigDecimal(999999984306749440d), 6, BigDecimal.ROUND_HALF_UP).floatValue(); //TODO: Decide if its okay to have this cast
    }
}
