// Stand-in for Firebase JobDispatcher (not served): when a job may run, in seconds from scheduling.
package com.firebase.jobdispatcher;

public class JobTrigger {
	private final int windowStart;
	private final int windowEnd;

	JobTrigger(int windowStart, int windowEnd) {
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
	}

	public int getWindowStart() {
		return windowStart;
	}

	public int getWindowEnd() {
		return windowEnd;
	}
}
