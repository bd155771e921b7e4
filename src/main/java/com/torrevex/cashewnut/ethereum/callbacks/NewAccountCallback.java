/*
 * Delivers the server id of a new account, or a bare failure.
 */
package com.torrevex.cashewnut.ethereum.callbacks;

public interface NewAccountCallback {
	void onSuccess(String serverId);

	void onFailure();
}
