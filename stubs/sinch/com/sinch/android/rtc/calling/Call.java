// Stand-in for the Sinch SDK (not served; no network): one side of a call; both sides of a call
// between two clients of this process share its id, state changes and end cause.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.video.VideoCallListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Call {
	private static final Object LOCK = new Object();

	private final CallClient owner;
	private final String callId;
	private final String remoteUserId;
	private final boolean incoming;
	private final CallDetails details;
	private final List<CallListener> listeners = new CopyOnWriteArrayList<CallListener>();
	private volatile CallState state = CallState.INITIATING;
	private Call peer;

	Call(CallClient owner, String callId, String remoteUserId, boolean video, boolean incoming) {
		this.owner = owner;
		this.callId = callId;
		this.remoteUserId = remoteUserId;
		this.incoming = incoming;
		details = new CallDetails(video);
	}

	void connect(Call other) {
		peer = other;
		other.peer = this;
	}

	public String getCallId() {
		return callId;
	}

	public String getRemoteUserId() {
		return remoteUserId;
	}

	public CallDetails getDetails() {
		return details;
	}

	public CallState getState() {
		return state;
	}

	public void addCallListener(CallListener listener) {
		listeners.add(listener);
	}

	/** The callee takes the call: both sides are connected. */
	public void answer() {
		synchronized (LOCK) {
			if (!incoming || state == CallState.ESTABLISHED || state == CallState.ENDED) {
				return;
			}
			change(CallState.ESTABLISHED);
			if (peer != null) {
				peer.change(CallState.ESTABLISHED);
			}
		}
	}

	/** Ends the call on both sides: hung up, denied by the callee or cancelled by the caller. */
	public void hangup() {
		synchronized (LOCK) {
			if (state != CallState.ENDED) {
				end(state == CallState.ESTABLISHED ? CallEndCause.HUNG_UP : incoming ? CallEndCause.DENIED : CallEndCause.CANCELED);
			}
		}
	}

	void progressing() {
		synchronized (LOCK) {
			change(CallState.PROGRESSING);
		}
	}

	void end(CallEndCause cause) {
		synchronized (LOCK) {
			for (Call side : new Call[] { this, peer }) {
				if (side != null && side.state != CallState.ENDED) {
					side.details.ended(cause);
					side.owner.ended(side);
					side.change(CallState.ENDED);
				}
			}
		}
	}

	private void change(final CallState newState) {
		if (newState == CallState.ESTABLISHED) {
			details.established();
		}
		state = newState;
		CallClient.MAIN.post(new Runnable() {
			public void run() {
				for (CallListener listener : listeners) {
					if (newState == CallState.PROGRESSING) {
						listener.onCallProgressing(Call.this);
					} else if (newState == CallState.ESTABLISHED) {
						listener.onCallEstablished(Call.this);
						if (details.isVideoOffered() && listener instanceof VideoCallListener) {
							((VideoCallListener) listener).onVideoTrackAdded(Call.this);
						}
					} else if (newState == CallState.ENDED) {
						listener.onCallEnded(Call.this);
					}
				}
			}
		});
	}
}
