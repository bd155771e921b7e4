/*
 * Signals signing success with no data, or failure with a code string.
 */
package com.torrevex.cashewnut.ethereum.callbacks;

public interface SignDocumentCallback {
	void onSuccess();

	void onFailure(String code);
}
