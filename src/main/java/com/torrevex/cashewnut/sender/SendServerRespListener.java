/*
 * Callback for a server response, matched to its request by token.
 */
package com.torrevex.cashewnut.sender;

public interface SendServerRespListener {
	public void listenForResponse(String token, String response);
}
