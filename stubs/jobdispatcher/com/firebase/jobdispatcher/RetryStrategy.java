// Stand-in for Firebase JobDispatcher (not served): back-off for jobs that ask to be run again.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
	public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

	private final int initialBackoff;
	private final int maximumBackoff;

	RetryStrategy(int initialBackoff, int maximumBackoff) {
		this.initialBackoff = initialBackoff;
		this.maximumBackoff = maximumBackoff;
	}

	/** Seconds before try number failures+1: doubling from the initial back-off, up to the maximum. */
	int getBackoff(int failures) {
		return (int) Math.min((long) initialBackoff << Math.min(failures, 20), maximumBackoff);
	}
}
