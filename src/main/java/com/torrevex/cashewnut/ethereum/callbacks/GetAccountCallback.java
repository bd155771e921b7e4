package com.torrevex.cashewnut.ethereum.callbacks;

public interface GetAccountCallback {
	/** json may be null. */
	void onSuccess(String json);

	void onFailure();
}
