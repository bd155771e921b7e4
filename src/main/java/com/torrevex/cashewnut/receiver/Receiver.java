package com.torrevex.cashewnut.receiver;

import com.torrevex.cashewnut.util.TorrevexLog;

import java.util.Vector;

/**
 * Hands every message of the message queue, and every reply to a token it issued, to all
 * registered listeners; each listener picks the tokens it knows.
 */
public class Receiver {
	private static final String TAG = Receiver.class.getSimpleName() + " ";
	private static Receiver instance = null;
	private static long tokenCount = 0;
	private Vector<ReceiveServerRespListener> listeners = new Vector<ReceiveServerRespListener>();

	public static synchronized Receiver getInstance() {
		if (instance == null) {
			instance = new Receiver();
		}
		return instance;
	}

	private Receiver() {
	}

	public void addReceiverListener(ReceiveServerRespListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized String getToken() {
		tokenCount++;
		return "r" + System.currentTimeMillis() + "-" + tokenCount;
	}

	public void fireReceiverListener(String token, String response) {
		Object[] current = listeners.toArray();
		for (Object listener : current) {
			try {
				((ReceiveServerRespListener) listener).listenForResponse(token, response);
			} catch (Exception e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
		}
	}
}
