/*
 * Delivers a transaction hash on success, or an error string on failure.
 */
package com.torrevex.cashewnut.ethereum.callbacks;

public interface SendEtherCallback {
	void onSuccess(String transactionHash);

	void onFailure(String error);
}
