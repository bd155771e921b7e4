// Stand-in for Firebase JobDispatcher (not served).
package com.firebase.jobdispatcher;

public final class Trigger {

	public static JobTrigger executionWindow(int windowStart, int windowEnd) {
		if (windowStart < 0 || windowEnd < windowStart) {
			throw new IllegalArgumentException("bad execution window");
		}
		return new JobTrigger(windowStart, windowEnd);
	}
}
