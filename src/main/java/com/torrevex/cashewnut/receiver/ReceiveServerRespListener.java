package com.torrevex.cashewnut.receiver;

/**
 * Gets every message pushed to this device and every reply routed to the receiver side. The token
 * tells what kind of message it is, so implementations ignore tokens that are not theirs.
 */
public interface ReceiveServerRespListener {
	public void listenForResponse(String token, String response);
}
