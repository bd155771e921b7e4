// Stand-in for Firebase JobDispatcher (not served): hands jobs to its driver.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
	private final Driver driver;

	public FirebaseJobDispatcher(Driver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	public void mustSchedule(Job job) {
		driver.schedule(job);
	}
}
