/*
 * Turns an incoming push payload, a map of string entries, into a refresh of one kind of server
 * data. processPush first drops the push unless app startup has completed, the user database is
 * open, a user is logged in and a "pushType" entry is present. handlePush then maps that name to a
 * PushType and dispatches on it. Message, Order, FormRouting and GpsSchema pushes each start a
 * download through the TransportManager API client. Modules pushes become a ModuleUpdateAction
 * that is handed to the data layer. No state is kept between calls.
 */
package com.sollaren.customappbuilder.transport.push;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.models.PushType;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushHandler
{
	private static final Logger Log = LoggerFactory.getLogger(PushHandler.class);

	private void handleGpsSchemaPush(Context context)
	{
		Log.debug("Handling Gps schema push");

		TransportManager.getInstance().getCabApiClient().downloadGpsSettings(context, "cancel_refresh");
	}

	private void handleMessagePush(Context context)
	{
		Log.debug("Handling message push");

		TransportManager.getInstance().getCabApiClient().downloadMessages(context, "cancel_refresh");
	}

	private void handleModulePush(Context context, Map<String, String> push, IDataAccess dataAccess)
	{
		String moduleActionString = push.get("moduleAction");							// ModuleUpdateActionType member name
		String moduleTypeString = push.get("moduleType");								// ModuleType member name
		String companyModuleIdString = push.get("companyModuleId");

		Log.debug("Handling Modules push: moduleAction={}, moduleType={}, companyModuleId={}", moduleActionString, moduleTypeString, companyModuleIdString);

		// Enum.valueOf throws on a null or unrecognised action name, and neither this method nor
		// handlePush catches it.
		ModuleUpdateActionType moduleUpdateAction = ModuleUpdateActionType.valueOf(moduleActionString);
		ModuleType moduleType = null;

		if (!TextUtils.isEmpty(moduleTypeString))
		{
			moduleType = ModuleType.valueOf(moduleTypeString);
			// For a FormRouting module the action named in the push is ignored. For example,
			// moduleAction set to any member with moduleType=FormRouting is saved as Refresh.
			if (moduleType == ModuleType.FormRouting)
			{
				Log.debug("Form routing module update detected - forcing update action to refresh");
				moduleUpdateAction = ModuleUpdateActionType.Refresh;
			}
		}

		// -1 marks an absent or empty companyModuleId, just as moduleType stays null when absent.
		// A non-numeric value makes Long.parseLong throw NumberFormatException.
		long companyModuleId = -1L;

		if (!TextUtils.isEmpty(companyModuleIdString))
		{
			companyModuleId = Long.parseLong(companyModuleIdString);
		}

		dataAccess.saveAndHandleModuleUpdateAction(context, new ModuleUpdateAction(moduleUpdateAction, moduleType, companyModuleId));
	}

	private void handleOrderPush(Context context, Map<String, String> push, IDataAccess dataAccess)
	{
		Log.debug("Handling order push");

		String deviceSN = push.get("deviceSN");

		// A push whose deviceSN equals this device's id is dropped. A missing or empty deviceSN
		// lets the order download go ahead.
		if (!Utilities.isNullOrEmpty(deviceSN))
		{
			if (deviceSN.equals(dataAccess.getDeviceId(context)))
			{
				Log.error("Can't process push - deviceSN is same as this device");
				return;
			}
		}

		TransportManager.getInstance().getCabApiClient().downloadOrders(context, "cancel_refresh");
	}

	private void handlePush(Context context, String pushTypeString, Map<String, String> push, IDataAccess dataAccess)
	{
		Log.debug("Received push type: {}", pushTypeString);

		// An unrecognised name is logged and skipped, so the default branch is reached only by a
		// member that has no handler here.
		PushType pushType;

		try
		{
			pushType = PushType.valueOf(pushTypeString);
		}
		catch (IllegalArgumentException e)
		{
			Log.error("Can't process push - unknown pushType: {}", pushTypeString);
			return;
		}

		switch (pushType)
		{
			case Message:
				handleMessagePush(context);
				break;
			case Order:
				handleOrderPush(context, push, dataAccess);
				break;
			case FormRouting:
				handleTransferPush(context);
				break;
			case GpsSchema:
				handleGpsSchemaPush(context);
				break;
			case Modules:
				handleModulePush(context, push, dataAccess);
				break;
			default:
				Log.debug("handlePush(): Unknown PushType");
				break;
		}
	}

	private void handleTransferPush(Context context)
	{
		Log.debug("Handling transfer push");

		TransportManager.getInstance().getCabApiClient().downloadTransfers(context, "cancel_refresh");
	}

	public void processPush(Context context, Map<String, String> push)
	{
		Log.debug("RX push: {}", push);

		// The context must be one whose application context is MainApp, or the cast throws
		// ClassCastException. Pushes arriving before startup, with the database closed or while
		// logged out are dropped here, not queued.
		if (!(((MainApp) context.getApplicationContext()).isAppStartupComplete()))
		{
			Log.error("Can't process push - app startup in progress");
			return;
		}

		IDataAccess dataAccess = DataAccess.getInstance();

		if (!dataAccess.isUserDatabaseOpen())
		{
			Log.error("Can't process push - user database is not open");
			return;
		}

		if (!dataAccess.isLoggedIn())
		{
			Log.error("Can't process push - not logged in");
			return;
		}

		String pushTypeString = push.get("pushType");

		if (Utilities.isNullOrEmpty(pushTypeString))
		{
			Log.error("Can't process push - pushType is missing");
			return;
		}

		handlePush(context, pushTypeString, push, dataAccess);
	}
}
