/*
 * Receives Firebase Cloud Messaging messages and hands each non-empty data payload to a new
 * PushHandler. A wake lock is held for the duration so the device stays awake while the push is
 * processed.
 */
package com.sollaren.customappbuilder.transport.push;

import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushListenerService extends FirebaseMessagingService
{
	private static final Logger Log = LoggerFactory.getLogger(PushListenerService.class);

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		WakeLocks.acquireGCMHandlerWakeLock(MainApp.getAppContext());

		try
		{
			String from = message.getFrom();
			Map<String, String> push = message.getData();
			Log.debug("Received push from: {}", from);

			if (push != null && !push.isEmpty())
			{
				PushHandler pushHandler = new PushHandler();
				pushHandler.processPush(this, push);
			}
		}
		finally
		{
			// Released in finally so the lock is freed even when processPush throws.
			WakeLocks.releaseGCMHandlerWakeLock(MainApp.getAppContext());
		}
	}

	@Override
	public void onNewToken(String token)
	{
		// The new token is only logged here; PushRegJobWork obtains the stored registration id
		// itself through FirebaseUtils.getToken.
		super.onNewToken(token);
		Log.debug("onNewToken() new token {}", token);
	}
}
