/*
 * Delivers an EthereumAccount on success, or an error string on failure.
 */
package com.torrevex.cashewnut.ethereum.callbacks;

import com.torrevex.cashewnut.ethereum.EthereumAccount;

public interface GetBalanceCallback {
	void onSuccess(EthereumAccount account);

	void onFailure(String error);
}
