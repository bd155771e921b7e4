/*
 * Delivers a document count on success, or a failure with no detail.
 */
package com.torrevex.cashewnut.ethereum.callbacks;

public interface DocumentCountCallback {
	void onSuccess(int count);

	void onFailure();
}
