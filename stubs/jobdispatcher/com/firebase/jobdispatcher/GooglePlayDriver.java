// Stand-in for Firebase JobDispatcher (not served): runs jobs on the main looper by starting their
// JobService when the trigger window opens, and again at every window end while the job recurs.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver implements Driver {
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());
	private static final Map<String, Job> JOBS = new HashMap<String, Job>();
	private static final Map<String, Runnable> RUNS = new HashMap<String, Runnable>();
	private final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context.getApplicationContext();
	}

	/** A job replaces the scheduled job of the same tag. */
	public void schedule(Job job) {
		synchronized (JOBS) {
			JOBS.put(job.getTag(), job);
		}
		start(context, job, job.getTrigger().getWindowStart());
	}

	static Job getJob(String tag) {
		synchronized (JOBS) {
			return JOBS.get(tag);
		}
	}

	/** Runs the job after delay seconds, then every window end while it recurs; replaces earlier runs of its tag. */
	static void start(final Context context, final Job job, int delay) {
		Runnable run = new Runnable() {
			public void run() {
				if (!job.needsNetwork() || isOnline(context)) {
					context.startService(new Intent(context, job.getService()).putExtra(JobService.EXTRA_TAG, job.getTag()));
				}
				if (job.isRecurring()) {
					HANDLER.postDelayed(this, job.getTrigger().getWindowEnd() * 1000L);
				}
			}
		};
		synchronized (RUNS) {
			Runnable old = RUNS.put(job.getTag(), run);
			if (old != null) {
				HANDLER.removeCallbacks(old);
			}
		}
		HANDLER.postDelayed(run, delay * 1000L);
	}

	private static boolean isOnline(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
