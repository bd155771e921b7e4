// Stand-in for Firebase JobDispatcher (not served): the driver starts the service with the job's
// tag and the service runs onStartJob; it stops when the job is done.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
	static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String tag = intent != null ? intent.getStringExtra(EXTRA_TAG) : null;
		JobParameters job = GooglePlayDriver.getJob(tag);
		if (job == null) {
			job = new JobParameters() {
				public String getTag() {
					return tag;
				}
			};
		}
		if (!onStartJob(job)) {
			jobFinished(job, false);
		}
		return START_NOT_STICKY;
	}

	/** The job's work has ended; with needsReschedule it runs again after its back-off. */
	public final void jobFinished(JobParameters job, boolean needsReschedule) {
		if (job instanceof Job) {
			if (needsReschedule) {
				GooglePlayDriver.start(getApplicationContext(), (Job) job, ((Job) job).nextBackoff());
			} else {
				((Job) job).succeeded();
			}
		}
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
