/*
 * Broadcast receivers that each wait for the reply to one numbered request and pass its result to
 * a callback. onReceive accepts an intent only when its "com.torrevex.cashewnut.ethereum" string
 * extra holds that same text and its "reqno" matches the number given at construction. A matching
 * reply unregisters the receiver first, then goes to onError when "extra_error" is present and to
 * onSuccess with all extras otherwise. Each nested subclass reads its own key from the extras and
 * calls its callback, skipping the call when the callback is null.
 */
package com.torrevex.cashewnut.ethereum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torrevex.cashewnut.ethereum.callbacks.CountCallback;
import com.torrevex.cashewnut.ethereum.callbacks.GetBalanceCallback;
import com.torrevex.cashewnut.ethereum.callbacks.SendEtherCallback;
import com.torrevex.cashewnut.ethereum.callbacks.SignDocumentCallback;

abstract class ResponseReceiver extends BroadcastReceiver{
    /**
     * Request number this receiver answers to; broadcasts carrying any other number pass through
     * untouched.
     */
    protected int reqNo;
    public ResponseReceiver(int requestNo){
        reqNo = requestNo;
    }

    abstract void onSuccess(Bundle extras);
    abstract void onError(String code);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The marker is read from an extra keyed by the same string, not from the intent's action.
        String action = intent.getStringExtra("com.torrevex.cashewnut.ethereum");
        // A missing "reqno" reads as -1, so such a reply matches only a receiver built with -1.
        int recieveReqNo = intent.getIntExtra("reqno",-1);
        if(action!=null && action.equals("com.torrevex.cashewnut.ethereum")){
            if(reqNo == recieveReqNo) {
                // Unregistering before dispatch means each instance handles at most one matching
                // reply.
                context.unregisterReceiver(this);
                // Only the presence of the error extra picks the path; any non-null error wins
                // even if success extras are also present.
                String error = intent.getStringExtra("extra_error");
                if (error != null) {
                    onError(error);
                } else {
                    onSuccess(intent.getExtras());
                }
            }
        }
    }

    public static class SendEtherReceiver extends ResponseReceiver{

        SendEtherCallback callback;

        public SendEtherReceiver(SendEtherCallback callback, int requestNo){
            super(requestNo);
            this.callback = callback;
        }

        @Override
        void onSuccess(Bundle extras) {
            // Bundle.getString yields null when the key is absent, and that null is passed on as
            // the hash.
            String tx = extras.getString("transaction_hash");
            if(callback!=null){
                callback.onSuccess(tx);
            }
        }

        @Override
        void onError(String code) {
            if(callback!=null){
                callback.onFailure(code);
            }
        }
    }

    public static class CountReceiver extends ResponseReceiver{

        CountCallback callback;

        public CountReceiver(CountCallback callback, int requestNo){
            super(requestNo);
            this.callback = callback;
        }

        @Override
        void onSuccess(Bundle extras) {
            // Bundle.getInt yields 0 for an absent key, so a reply without the count reports 0.
            int count = extras.getInt("extra_document_count");
            if(callback!=null){
                callback.onSuccess(count);
            }
        }

        @Override
        void onError(String code) {

        }
    }

    public static class GetBalanceReceiver extends ResponseReceiver{

        GetBalanceCallback callback;

        public GetBalanceReceiver(GetBalanceCallback callback, int requestNo){
            super(requestNo);
            this.callback = callback;
        }

        @Override
        void onSuccess(Bundle extras) {
            // getSerializable returns null for an absent key; a present value must be an
            // EthereumAccount or the cast throws.
            EthereumAccount ethAccount = (EthereumAccount) extras.getSerializable("extra_ethereum_account");
            if(callback!=null){
                callback.onSuccess(ethAccount);
            }
        }

        @Override
        void onError(String code) {
            if(callback!=null){
                callback.onFailure(code);
            }
        }
    }

    public static class SignDocumentReceiver extends ResponseReceiver{

        SignDocumentCallback callback;

        public SignDocumentReceiver(SignDocumentCallback callback, int requestNo){
            super(requestNo);
            this.callback = callback;
        }

        @Override
        void onSuccess(Bundle extras) {
            // Success carries no data for this request; only the error path passes a value.
            if(callback!=null){
                callback.onSuccess();
            }
        }

        @Override
        void onError(String code) {
            if(callback!=null){
                callback.onFailure(code);
            }
        }
    }

}
