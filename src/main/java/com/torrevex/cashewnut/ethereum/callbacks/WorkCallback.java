/*
 * Signals that a piece of work finished, with no result or error.
 */
package com.torrevex.cashewnut.ethereum.callbacks;

public interface WorkCallback {
	void onFinish();
}
