// Stand-in for the Sinch SDK (not served; no network): places calls to reachable clients of this
// process and rings their CallClientListeners; other calls ring until RING_TIMEOUT_MS.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.SinchClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls reach only clients found in that map. The callee's side is created at once and announced
 * by a posted onIncomingCall. Unlike the Sinch SDK, nothing goes through Sinch's servers. A call
 * still unanswered after 45 seconds ends: NO_ANSWER if the map held the user, otherwise TIMEOUT.
 */
public class CallClient {
	static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static final long RING_TIMEOUT_MS = 45000;

	private final SinchClient client;
	private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	private final List<CallClientListener> listeners = new CopyOnWriteArrayList<CallClientListener>();

	public CallClient(SinchClient client) {
		this.client = client;
	}

	public void addCallClientListener(CallClientListener listener) {
		listeners.add(listener);
	}

	public Call callUser(String userId) {
		return place(userId, false);
	}

	public Call callUserVideo(String userId) {
		return place(userId, true);
	}

	/** The call while it lasts; null once it has ended. */
	public Call getCall(String callId) {
		return callId == null ? null : calls.get(callId);
	}

	private Call place(String userId, boolean video) {
		if (!client.isStarted()) {
			throw new IllegalStateException("SinchClient not started");
		}
		final Call call = new Call(this, UUID.randomUUID().toString(), userId, video, false);
		calls.put(call.getCallId(), call);
		final SinchClient callee = SinchClient.getReachable(userId);
		if (callee != null && callee != client) {
			call.connect(callee.getCallClient().ring(call.getCallId(), client.getLocalUserId(), video));
		}
		call.progressing();
		MAIN.postDelayed(new Runnable() {
			public void run() {
				if (call.getState() != CallState.ESTABLISHED) {
					call.end(callee != null ? CallEndCause.NO_ANSWER : CallEndCause.TIMEOUT);
				}
			}
		}, RING_TIMEOUT_MS);
		return call;
	}

	private Call ring(String callId, String callerId, boolean video) {
		final Call call = new Call(this, callId, callerId, video, true);
		calls.put(callId, call);
		MAIN.post(new Runnable() {
			public void run() {
				for (CallClientListener listener : listeners) {
					listener.onIncomingCall(CallClient.this, call);
				}
			}
		});
		return call;
	}

	void ended(Call call) {
		calls.remove(call.getCallId());
	}

	/** Hangs up every call (the client stops). */
	public void hangupAll() {
		for (Call call : new ArrayList<Call>(calls.values())) {
			call.hangup();
		}
	}
}
