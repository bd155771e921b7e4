package com.torrevex.cashewnut.sender;

import com.torrevex.cashewnut.connection.amqp.RPCClientSender;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.util.Map;
import java.util.Vector;

/**
 * Sends requests to the request queue and hands every reply, with the token it was sent under, to
 * all registered listeners.
 */
public class Sender {
	private static final String TAG = Sender.class.getSimpleName() + " ";
	private static Sender instance = null;
	private static long tokenCount = 0;
	private Vector<SendServerRespListener> listeners = new Vector<SendServerRespListener>();

	public static synchronized Sender getInstance() {
		if (instance == null) {
			instance = new Sender();
		}
		return instance;
	}

	private Sender() {
	}

	public void addSenderListener(SendServerRespListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized String getToken() {
		tokenCount++;
		return "s" + System.currentTimeMillis() + "-" + tokenCount;
	}

	/**
	 * Queues the message for the request queue; it goes out at once when connected, otherwise with
	 * the next RPCClientSender.send. priority is the AMQP priority, headers extra AMQP headers.
	 */
	public void sendAmqp(String message, String token, int priority, Map<String, Object> headers) {
		RPCClientSender.getInstance().send(new RPCClientSender.Request(message, token, priority, headers));
	}

	public void fireSenderListener(String token, String response) {
		Object[] current = listeners.toArray();
		for (Object listener : current) {
			try {
				((SendServerRespListener) listener).listenForResponse(token, response);
			} catch (Exception e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
		}
	}
}
