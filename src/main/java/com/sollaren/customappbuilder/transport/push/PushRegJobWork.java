/*
 * Keeps this device's push registration in step with the server within one job run. Each loop pass
 * either fetches a Firebase token, or takes the next queued PushRegItem and fetches, updates or
 * deletes its server registration. An asynchronous API call is waited on through syncObj until
 * state leaves SENDING. With the queue empty, it refreshes a registration picked by getNextPushReg
 * or, finding none, stops with the long delay. Token retry counters persist in extras across runs,
 * and run returns the delay it chose.
 */
package com.sollaren.customappbuilder.transport.push;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushRegJobWork extends BaseJobWork
{
	public static final String TAG = "push_reg_job_work";

	public static final Logger Log = LoggerFactory.getLogger(PushRegJobWork.class);

	private static final int CANCEL_DELAY_MS = 120000;
	private static final String GCM_ATTEMPT_BACKOFF = "gcm_attempt_backoff";
	private static final String GCM_ATTEMPT_COUNT = "gcm_attempt_count";
	private static final int GCM_REG_ATTEMPT_MAX_BACKOFF = 10;
	/**
	 * 86,400,000 ms is one day, used once nothing is left to do; 30,000 ms is the starting delay
	 * of every run.
	 */
	public static final int PUSH_REG_LONG_DELAY_MS = 86400000;
	public static final int PUSH_REG_SHORT_DELAY_MS = 30000;
	public static final int PUSH_REG_TTL = -1702967296;

	public PushRegJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient)
	{
		super(TAG, Log, dataAccess, cabApiClient);
	}

	@Override
	@SuppressWarnings("Duplicates")
	public long run(Context context, BaseJob job)
	{
		WakeLocks.acquirePushThreadWakeLock(context);

		try
		{
			Log.debug("Start {}", TAG);

			boolean hadWork = false;
			nextSchedule = PUSH_REG_SHORT_DELAY_MS;

			// Read back from the persisted extras so the token backoff carries over from one run
			// to the next.
			int attemptCount = extras.getInt(GCM_ATTEMPT_COUNT, 0);
			int attemptBackoff = extras.getInt(GCM_ATTEMPT_BACKOFF, 0);

			try
			{
				while (true)
				{
					if (!okToDoJobWork(true))
					{
						break;
					}

					hadWork = true;

					// The token branch below runs only when the device is not registered, is
					// logged in, is not logging out and no login setup is in progress. Every other
					// combination goes to the queue.
					if (dataAccess.isGcmRegistered() || cabApiClient.isLoginAndSetupInProgress() || !dataAccess.isLoggedIn() || dataAccess.isLoggingOut())
					{
						Log.debug("Checking for work");

						PushRegItem item = dataAccess.getNextPushReg(4, true, 0);

						if (item != null)
						{
							hadWork = true;
							state = StateEnum.SENDING;

							// Fetch a registration id from the server
							if (item.getState() == 1)
							{
								// While logging out, the item is removed locally without
								// contacting the server.
								if (dataAccess.isLoggingOut())
								{
									dataAccess.deletePushReg(item);
									state = StateEnum.SENT;
								}
								else if (dataAccess.isGcmRegistered())
								{
									cabApiClient.getPushRegId(item, TAG, this);
								}
								else
								{
									state = StateEnum.ERROR;
								}
							}
							// Update an existing registration on the server
							else if (item.getState() == 2)
							{
								if (dataAccess.isLoggingOut())
								{
									dataAccess.deletePushReg(item);
									state = StateEnum.SENT;
								}
								else if (dataAccess.isGcmRegistered())
								{
									cabApiClient.updatePushReg(item, TAG, this);
								}
								else
								{
									state = StateEnum.ERROR;
								}
							}
							// Delete the registration from the server
							else if (item.getState() == 3)
							{
								String regId = item.getRegId();

								if (regId != null)
								{
									cabApiClient.deletePushReg(item, TAG, this);
								}
								else
								{
									// No regId was ever set, so only the local record has to go
									state = StateEnum.SENT;
									dataAccess.deletePushReg(item);
								}
							}
							else
							{
								// Unknown state
								throw new IllegalStateException("Unknown push registration item state");
							}

							// The API calls receive this, and the wait loop exits only once state
							// has moved off SENDING and syncObj is notified. Rechecking state in
							// the loop also absorbs spurious wakeups.
							if (state == StateEnum.SENDING)
							{
								synchronized (syncObj)
								{
									// Wait for the API call to signal completion
									while (state == StateEnum.SENDING)
									{
										syncObj.wait();
									}
								}
							}

							// An ERROR ends the loop so the result handling after it can pick the
							// next schedule.
							if (state == StateEnum.ERROR)
							{
								break;
							}
						}
						else
						{
							// No pending requests - look for a registration that needs refreshing
							PushRegItem updateDatePush = dataAccess.getNextPushReg(4, false, PUSH_REG_TTL);

							if (updateDatePush != null)
							{
								dataAccess.refreshPushReg(updateDatePush);
							}
							else
							{
								// No updates pending - we are finished
								nextSchedule = PUSH_REG_LONG_DELAY_MS;
								break;
							}
						}
					}
					else
					{
						// Not registered yet - fetch a Firebase token

						attemptCount++;

						try
						{
							// With backoff n, a token fetch is tried only on every n-th run. For
							// example, after two failures backoff is 2 and count is 0. The next
							// run bumps count to 1, and since 1 < 2 it holds off and saves 1. The
							// run after bumps it to 2 and tries again.
							if (attemptCount < attemptBackoff)
							{
								Log.error("Push registration hold off due to errors");
								break;
							}

							Log.debug("Attempting Push registration");

							String registrationId = FirebaseUtils.getToken();

							if (TextUtils.isEmpty(registrationId))
							{
								throw new IllegalStateException("Returned Push regid is empty");
							}

							Log.debug("Push registration successful, regid: {}", registrationId);

							dataAccess.saveGCMRegId(registrationId);
							dataAccess.setGcmRegistered(true);
							attemptCount = 0;
							attemptBackoff = 0;
							hadWork = true;
						}
						catch (IllegalStateException ex)
						{
							Log.error("Error during push registration", ex);
							attemptBackoff++;

							// Backoff grows by one per failure and is capped at 10, so at worst
							// one run in ten attempts a fetch.
							if (attemptBackoff > GCM_REG_ATTEMPT_MAX_BACKOFF)
							{
								attemptBackoff = GCM_REG_ATTEMPT_MAX_BACKOFF;
							}

							// Give up for this run; the next attempt waits out the backoff
							attemptCount = 0;
							break;
						}
					}
				}
			}
			catch (IllegalStateException | InterruptedException ex)
			{
				Log.error("Exception in run()", ex);
				// Reached through an unknown item state or an interrupted wait; the branches below
				// may still override -1.
				nextSchedule = -1L;
			}

			if (job.isCancelled())
			{
				// If cancelled, clear next schedule
				Log.debug("Job is cancelled");

				nextSchedule = 0L;
				// Cancellation takes precedence over every other outcome: the schedule is cleared
				// and requests under TAG are cancelled.
				TransportManager.getInstance().cancelRequest(TAG);
			}
			else if (state == StateEnum.ERROR)
			{
				Log.debug("Job has failed");

				// When a login error is recorded, the delay chosen earlier is kept.
				if (dataAccess.getLoginError() == null)
				{
					nextSchedule = -1L;
				}
			}
			else if (hadWork)
			{
				if (dataAccess.isLoggingOut())
				{
					Log.debug("Logging out - won't reschedule");
					nextSchedule = 0L;
				}
			}

			Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);

			// Saved on every exit that reaches here, hold-offs included, so the next run continues
			// the count.
			extras.putInt(GCM_ATTEMPT_COUNT, attemptCount);
			extras.putInt(GCM_ATTEMPT_BACKOFF, attemptBackoff);
			saveExtras();

			return nextSchedule;
		}
		finally
		{
			WakeLocks.releasePushThreadWakeLock(context);
		}
	}
}
