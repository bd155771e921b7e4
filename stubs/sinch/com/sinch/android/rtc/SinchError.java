// Stand-in for the Sinch SDK (not served; no network).
package com.sinch.android.rtc;

public class SinchError {
	private final String message;

	public SinchError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "SinchError: " + message;
	}
}
