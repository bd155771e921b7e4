// Stand-in for Firebase JobDispatcher (not served): a scheduled job's description.
package com.firebase.jobdispatcher;

public class Job implements JobParameters {
	private final Builder builder;
	private int failures;

	private Job(Builder builder) {
		this.builder = builder;
	}

	public Class<? extends JobService> getService() {
		return builder.service;
	}

	public String getTag() {
		return builder.tag;
	}

	public boolean isRecurring() {
		return builder.recurring;
	}

	public JobTrigger getTrigger() {
		return builder.trigger;
	}

	boolean needsNetwork() {
		for (int constraint : builder.constraints) {
			if (constraint == Constraint.ON_ANY_NETWORK) {
				return true;
			}
		}
		return false;
	}

	/** Seconds to wait before the next try after a failed run; longer after each failure. */
	synchronized int nextBackoff() {
		return builder.retryStrategy.getBackoff(failures++);
	}

	synchronized void succeeded() {
		failures = 0;
	}

	public static class Builder {
		private Class<? extends JobService> service;
		private String tag;
		private boolean recurring;
		/**
		 * This stub's builder defaults to a 0 to 30 second execution window, while Firebase
		 * JobDispatcher's builder defaults to Trigger.NOW.
		 */
		private JobTrigger trigger = Trigger.executionWindow(0, 30);
		private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
		private int[] constraints = new int[0];

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setRecurring(boolean recurring) {
			this.recurring = recurring;
			return this;
		}

		public Builder setTrigger(JobTrigger trigger) {
			this.trigger = trigger;
			return this;
		}

		public Builder setRetryStrategy(RetryStrategy retryStrategy) {
			this.retryStrategy = retryStrategy;
			return this;
		}

		/** Jobs are kept in memory, so every job lasts until the next boot. */
		public Builder setLifetime(int lifetime) {
			// This stub accepts only UNTIL_NEXT_BOOT and throws IllegalArgumentException for any
			// other value; Firebase JobDispatcher also accepts Lifetime.FOREVER.
			if (lifetime != Lifetime.UNTIL_NEXT_BOOT) {
				throw new IllegalArgumentException("only UNTIL_NEXT_BOOT is supported");
			}
			return this;
		}

		public Builder setConstraints(int... constraints) {
			this.constraints = constraints;
			return this;
		}

		public Job build() {
			if (service == null || tag == null) {
				throw new IllegalStateException("a job needs a service and a tag");
			}
			return new Job(this);
		}
	}
}
