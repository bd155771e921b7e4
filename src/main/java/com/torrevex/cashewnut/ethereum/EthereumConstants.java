/*
 * Shared string keys, action names, a remote node URL and a wei-to-ether scale, kept as
 * compile-time constants so every class that uses them sees identical values.
 */
package com.torrevex.cashewnut.ethereum;

public class EthereumConstants {

    public static final String HEROKU_NODE_ADDRESS = "https://node.example/v1";
    public static final String EXTRA_APP_ID = "com.torrevex.cashewnut.ethereum";
    public static final String EXTRA_ARGUMENTS = "extra_arguments";
    public static final String EXTRA_ADDRESS = "extra_address";
    public static final String EXTRA_ERROR = "extra_error";
    public static final String EXTRA_REQUEST_NUMBER = "reqno";
    public static final String EXTRA_TRANSACTION_HASH = "transaction_hash";
    public static final String EXTRA_DOCUMENT_COUNT = "extra_document_count";
    public static final String EXTRA_SELECTED_KEY = "extra_selected_key";
    public static final String EXTRA_ETHEREUM_ACCOUNT = "extra_ethereum_account";
    public static final String EXTRA_FILENAME = "extra_filename";
    public static final String ACTION_GET_BALANCE = "action_get_balance";
    public static final String ACTION_SIGN_DOCUMENT = "action_sign_document";
    public static final String ACTION_SEND_ETHER = "action_send_ether";
    public static final String ACTION_COUNT = "action_count";

    /**
     * Equals 10^18, the number of wei in one ether; as a float it holds about seven significant
     * digits, so amounts converted with it are approximate.
     */
    public static final float ETHER_PER_WEI = 1000000000000000000f;
}
