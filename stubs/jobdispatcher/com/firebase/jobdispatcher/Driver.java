// Stand-in for Firebase JobDispatcher (not served): what runs scheduled jobs.
package com.firebase.jobdispatcher;

public interface Driver {
	void schedule(Job job);
}
