// Stand-in for the Sinch SDK (not served; no network): what is known about a call.
package com.sinch.android.rtc.calling;

public class CallDetails {
	private final boolean videoOffered;
	private long establishedTime, endedTime;
	private CallEndCause endCause = CallEndCause.NONE;

	CallDetails(boolean videoOffered) {
		this.videoOffered = videoOffered;
	}

	void established() {
		establishedTime = System.currentTimeMillis();
	}

	void ended(CallEndCause cause) {
		endedTime = System.currentTimeMillis();
		endCause = cause;
	}

	public boolean isVideoOffered() {
		return videoOffered;
	}

	public CallEndCause getEndCause() {
		return endCause;
	}

	/** Seconds the call has been (or was) connected. */
	public int getDuration() {
		if (establishedTime == 0) {
			return 0;
		}
		return (int) (((endedTime != 0 ? endedTime : System.currentTimeMillis()) - establishedTime) / 1000);
	}
}
