/*
 * Reports account creation: a server id and public key on success, else a bare failure.
 */
package com.torrevex.cashewnut.ethereum.callbacks;

public interface CreateAccountCallback {
	void onSuccess(String serverId, String publicKey);

	void onFailure();
}
