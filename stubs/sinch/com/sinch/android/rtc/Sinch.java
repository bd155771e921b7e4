// Stand-in for the Sinch SDK (not served; no network): entry point.
package com.sinch.android.rtc;

public final class Sinch {

	public static SinchClientBuilder getSinchClientBuilder() {
		return new SinchClientBuilder();
	}
}
