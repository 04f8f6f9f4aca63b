/*
 * Wraps PushRegJobWork in a job that the inherited jobManagerAdapter schedules, starts and
 * cancels, always by the tag "push_reg_job". Each new instance builds its own PushRegJobWork from
 * the DataAccess and TransportManager singletons, which keeps the registration logic apart from
 * the job plumbing.
 */
package com.sollaren.customappbuilder.transport.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;

import java.util.concurrent.TimeUnit;

public class PushRegJob extends BaseJob
{
	public static final String TAG = "push_reg_job";

	/**
	 * scheduleJob passes 20,000 ms here together with the 30,000 ms interval, while startJob
	 * passes only the interval.
	 */
	public static final long INITIAL_DELAY_MS = TimeUnit.SECONDS.toMillis(20);
	private static final long SCHEDULED_INTERVAL_MS = 30 * 1000;

	public PushRegJob(@NonNull Context context, @NonNull WorkerParameters params)
	{
		super(context, params);
		// Fills the inherited jobWork and tag fields, so every job instance gets a freshly built
		// work object rather than a shared one.
		jobWork = createJobWork();
		tag = TAG;
	}

	public static void cancelJob()
	{
		jobManagerAdapter.cancelJob(TAG);
	}

	private BaseJobWork createJobWork()
	{
		IDataAccess dataAccess = DataAccess.getInstance();
		ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();

		return new PushRegJobWork(dataAccess, cabApiClient);
	}

	public static void scheduleJob()
	{
		jobManagerAdapter.scheduleJob(TAG, PushRegJob.class, INITIAL_DELAY_MS, SCHEDULED_INTERVAL_MS);
	}

	public static void startJob()
	{
		jobManagerAdapter.startJob(TAG, PushRegJob.class, SCHEDULED_INTERVAL_MS, false);
	}
}
