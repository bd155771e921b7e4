/*
 * Static entry point that turns account, balance, document and transfer requests into intents for
 * EthereumService and registers one broadcast receiver per request to pass the reply to a
 * callback. Each asynchronous request takes the next value of a shared static counter as its
 * request number. It puts that number both on the outgoing intent and into its receiver, so a
 * receiver can pick out the broadcast that answers its own request. Account rows are read and
 * written through the DBEthereumAccountsMapper singleton.
 */
package com.torrevex.cashewnut.ethereum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torrevex.cashewnut.database.mappers.DBEthereumAccountsMapper;
import com.torrevex.cashewnut.ethereum.callbacks.CountCallback;
import com.torrevex.cashewnut.ethereum.callbacks.GetBalanceCallback;
import com.torrevex.cashewnut.ethereum.callbacks.SendEtherCallback;
import com.torrevex.cashewnut.ethereum.callbacks.SignDocumentCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EthereumManager {
    /**
     * Request number source: every async method copies the current value and then increments it,
     * so numbers start at 0 and rise by one per request for the life of the process.
     */
    private static int reqNo = 0;

    public static void addAccount(Context context, EthereumAccount account) {
        // An account whose name is already stored is not inserted again, but its balance is still
        // fetched below; the application context outlives the calling screen, so the receiver is
        // registered on it.
        if (DBEthereumAccountsMapper.getInstance().getEthereumAccount(account.getName()) == null) {
            DBEthereumAccountsMapper.getInstance().insert(account);
        }

        //fetch the balance which gets stored in after the call returns
        getBalance(context.getApplicationContext(), account, null);
    }

    public static List<EthereumAccount> getAccounts() {
        return DBEthereumAccountsMapper.getInstance().getEthereumAccounts();
    }

    /**
     * Adjusts only the locally stored balance with no network call, e.g. 1.5 ether minus 0.25 is
     * saved as 1.25; a negative amount raises the balance.
     */
    public static void makePayment(EthereumAccount sourceAccount, float amount) {
        sourceAccount.setEther(sourceAccount.getEther() - amount);
        //TODO: Make this asynchronous using the service
        DBEthereumAccountsMapper.getInstance().update(sourceAccount);
    }

    /**
     * Passing a null callback is allowed by this method, as addAccount does. The receiver is
     * registered before the service starts, so the reply broadcast cannot arrive before anything
     * is listening for it.
     */
    public static void getBalance(Context context, EthereumAccount account, final GetBalanceCallback getBalanceCallback) {


        Map<String, String> arguments = new HashMap<>();
        arguments.put("account", account.getPublicKey());
        // The value is copied before the increment so this request's receiver and intent share one
        // number, e.g. the first call uses 0 and leaves the counter at 1.
        int reqno = reqNo;
        reqNo++;


        IntentFilter mStatusIntentFilter = new IntentFilter();
        mStatusIntentFilter.addAction("action_get_balance");
        BroadcastReceiver mResponseReceiver = new ResponseReceiver.GetBalanceReceiver(getBalanceCallback, reqno);
        context.registerReceiver(mResponseReceiver, mStatusIntentFilter);

        Intent intent = new Intent(context, EthereumService.class);
        intent.setAction("action_get_balance");
        intent.putExtra("extra_ethereum_account", account);
        // The cast is needed because putExtra takes a Serializable and the Map interface is not
        // one.
        intent.putExtra("extra_arguments", (HashMap<String, String>)arguments);
        intent.putExtra("reqno", reqno);
        context.startService(intent);

    }

    /**
     * Same register-then-start pattern as getBalance, keyed on action "action_count" and carrying
     * only the file path and request number.
     */
    public static void getDocumentCount(Context context, String finalPath, final CountCallback countCallback) {

        int reqno = reqNo;
        reqNo++;


        IntentFilter mStatusIntentFilter = new IntentFilter();
        mStatusIntentFilter.addAction("action_count");
        BroadcastReceiver mResponseReceiver = new ResponseReceiver.CountReceiver(countCallback, reqno);
        context.registerReceiver(mResponseReceiver, mStatusIntentFilter);

        Intent intent = new Intent(context, EthereumService.class);
        intent.setAction("action_count");
        intent.putExtra("extra_filename", finalPath);
        intent.putExtra("reqno", reqno);
        context.startService(intent);
    }

    /**
     * Sends the file path and address to the service, whose handler forwards them as the "final"
     * and "address" query arguments.
     */
    public static void signDocument(Context context, final String finalPath, final String address, final SignDocumentCallback signDocumentCallback) {

        int reqno = reqNo;
        reqNo++;


        IntentFilter mStatusIntentFilter = new IntentFilter();
        mStatusIntentFilter.addAction("action_sign_document");
        BroadcastReceiver mResponseReceiver = new ResponseReceiver.SignDocumentReceiver(signDocumentCallback, reqno);
        context.registerReceiver(mResponseReceiver, mStatusIntentFilter);

        Intent intent = new Intent(context, EthereumService.class);
        intent.setAction("action_sign_document");
        intent.putExtra("extra_filename", finalPath);
        intent.putExtra("extra_address", address);
        intent.putExtra("reqno", reqno);
        context.startService(intent);
    }

    /**
     * The JSON body is built here and passed to the service as one string extra, which the service
     * posts unchanged to the transfer URL of selectedKey.
     */
    public static void sendEther(Context context, String destAddress, String selectedKey, final float amount, final SendEtherCallback sendEtherCallback) {

        JSONObject json = new JSONObject();

        try {
            json.put("to", destAddress);
            json.put("password", "PASSWORD_PLACEHOLDER");
            // String.valueOf on the float gives its shortest decimal form, e.g. 0.5f becomes
            // "0.5".
            String sendAmountWei =  String.valueOf(amount); //amount in ether
            json.put("amount", sendAmountWei);
        } catch (JSONException e) {
            // If a put fails the error is only printed, and the request is still sent with
            // whatever fields were added before the failure.
            e.printStackTrace();
        }

        int reqno = reqNo;
        reqNo++;


        IntentFilter mStatusIntentFilter = new IntentFilter();
        mStatusIntentFilter.addAction("action_send_ether");
        BroadcastReceiver mResponseReceiver = new ResponseReceiver.SendEtherReceiver(sendEtherCallback, reqno);
        context.registerReceiver(mResponseReceiver, mStatusIntentFilter);

        Intent intent = new Intent(context, EthereumService.class);
        intent.setAction("action_send_ether");
        intent.putExtra("extra_arguments", json.toString());
        intent.putExtra("extra_selected_key", selectedKey);
        intent.putExtra("reqno", reqno);
        context.startService(intent);
    }



}
