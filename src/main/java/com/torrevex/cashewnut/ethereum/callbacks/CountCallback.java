/*
 * Receives a single integer count when an asynchronous request succeeds.
 */
package com.torrevex.cashewnut.ethereum.callbacks;

public interface CountCallback {
	void onSuccess(int count);
}
