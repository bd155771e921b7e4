/*
 * Delivers a server id on success, or a bare failure with no detail.
 */
package com.torrevex.cashewnut.ethereum.callbacks;

public interface TrackDocumentCallback {
	void onSuccess(String serverId);

	void onFailure();
}
