// Stand-in for the Sinch SDK (not served; no network): why a call ended, with Sinch's numbering.
package com.sinch.android.rtc.calling;

public enum CallEndCause {
	NONE(0), TIMEOUT(1), DENIED(2), NO_ANSWER(3), FAILURE(4), HUNG_UP(5), CANCELED(6), OTHER_DEVICE_ANSWERED(7), INACTIVE(8);

	private final int value;

	CallEndCause(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
