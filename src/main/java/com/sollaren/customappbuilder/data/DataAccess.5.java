package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.LanguagePack;
import com.sollaren.customappbuilder.models.LanguagePackData;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageData;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.OrderDataItem;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.transport.GroupDownloadJob;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.UserDownloadJob;
import com.sollaren.customappbuilder.ui.activity.MessagingActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access layer of the application
 */
public class DataAccess implements IDataAccess {

	private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

	// ------------------------------------ Members ---------------------------------------
	private final static Object syncObj = new Object();

	private Database userDatabase;

	// Tables
	private CustomListsTable customListsTable;
	private GroupsTable groupsTable;
	private LanguagePacksTable languagePacksTable;
	private MessagesTable messagesTable;
	private ModulesTable modulesTable;
	private OrderDefinitionsTable orderDefinitionsTable;
	private OrderJobsTable orderJobsTable;
	private SettingsTable settingsTable;
	private UsersTable usersTable;
	private UtilTable utilTable;


	// ------------------------------------ Methods ---------------------------------------


	/**
	 * Replace all group data
	 */

	@Override
	public void saveGroupData(GroupData groupData)
	{
		// Deleting and re-saving run in one transaction, so a failure before
		// setTransactionSuccessful rolls back and the old groups stay intact.
		userDatabase.get().beginTransaction();
		try
		{
			Log.debug("Deleting all groups");
			groupsTable.deleteAllRecords("groups");
			Log.debug("Done deleting all groups");

			Log.debug("Saving groups");
			groupsTable.save(groupData.getGroups(),-1,0,"");
			Log.debug("Done saving groups");

			userDatabase.get().setTransactionSuccessful();
		}
		finally
		{
			userDatabase.get().endTransaction();
		}
	}


	/**
	 * Save an image on the local device file system and return the full path where it saved
	 */

	@Override
	public String saveImage(Bitmap bitmap, String filename, Bitmap.CompressFormat format) throws IOException {
		File destFile = new File(Utilities.getUserFolderPath(MainApp.getAppContext()), filename);
		FileOutputStream out = new FileOutputStream(destFile);
		// For PNG the quality value 100 is ignored by Bitmap.compress, because PNG is lossless. An
		// existing file with the same name is truncated and overwritten.
		bitmap.compress(format, 100, out);
		out.flush();
		out.close();
		return (destFile.getAbsolutePath());
	}


	@Override
	public void saveLanguagePackData(long languagePackId, String languagePackName, String language, LanguagePackData data)
	{
		LanguagePack pack = data.getLanguagePack();
		// The current time is stored with the pack as its save time.
		long timeNow = System.currentTimeMillis();
		languagePacksTable.saveLanguagePack(languagePackId, languagePackName, language, pack, false, timeNow);
	}

	@Override
	public void saveLastDeviceTimeCheckAtMs(long lastDeviceTimeCheckAtMs) {
		utilTable.set("last_device_time_check_at_ms", lastDeviceTimeCheckAtMs);
	}


	@Override
	public void saveLoginError(TransportError transportError) {


		if (transportError != null) {
			Log.warn("Save login error: {}", transportError.toString());
		}

		// The static lock serializes login-error writes across all instances. commit() writes
		// synchronously, so the value is stored when this block exits.
		synchronized (syncObj) {
			SharedPreferences sharedPref = getSharedPreferences();
			SharedPreferences.Editor editor = sharedPref.edit();
			if (transportError != null) {
				editor.putString("loginError", transportError.toJson());
				Broadcast.send("com.sollaren.customappbuilder.broadcast.LOGIN_ERROR");
			}
			else {
				// A null error clears any stored login error, and no broadcast is sent in that
				// case.
				editor.remove("loginError");
			}
			editor.commit();
		}
	}

	@Override
    public void saveMessageData(Context context, MessageData messageData, String dateTimeLastModified) {
        int numIncoming = 0;
        userDatabase.get().beginTransaction();
        try {
            // The last-modified marker is written in the same transaction as the message changes,
            // so it advances only if they commit.
            settingsTable.set("messages_last_modified", dateTimeLastModified);

            if (messageData.getMessages() != null && messageData.getMessages().size() > 0) {
                messagesTable.save(messageData.getMessages());
                for (Message message : messageData.getMessages()) {
                    if (message.getMessageType() == MessageType.Incoming) {
                        numIncoming++;
                    }
                }
            }
            if (messageData.getDeletedMessages() != null && messageData.getDeletedMessages().size() > 0) {
                messagesTable.delete(messageData.getDeletedMessages());
            }
            // Read marks are applied before unread marks. A message that appears in both lists
            // therefore ends up unread.
            if (messageData.getReadMessages() != null && messageData.getReadMessages().size() > 0) {
                messagesTable.markRead(messageData.getReadMessages(), true);
            }
            if (messageData.getUnreadMessages() != null && messageData.getUnreadMessages().size() > 0) {
                messagesTable.markRead(messageData.getUnreadMessages(), false);
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        // Make sure the users and groups referenced by the messages are cached locally
        if (messageData.getMessages() != null && messageData.getMessages().size() > 0) {
            MessageData.UniqueUserIdsInfo userIds = messageData.getUniqueUserIdsCsv();
            if (userIds.getCount() > 0) {
                int count = usersTable.usersExistCount(userIds.getUserIdsCsv());
                // Compares how many of the unique referenced users exist locally with how many
                // were referenced. Any shortfall starts a full user download job rather than a
                // fetch of the missing ids.
                if (count != userIds.getCount()) {
                    // There are users in the list that have not been downloaded - start the download job
                    Log.warn("Detected messages from users that are not cached locally");
                    UserDownloadJob.startJob();
                }
            }

			MessageData.UniqueGroupIdsInfo groupIds = messageData.getUniqueGroupsIdsCsv();
			if (groupIds.getCount() > 0) {
				int count = groupsTable.groupsExistCount(groupIds.getGroupIdsCsv());
				if (count != groupIds.getCount()) {
					// There are groups in the list that have not been downloaded - start the download job
					Log.warn("Detected messages groups that are not cached locally");
					GroupDownloadJob.startJob();
				}
			}

        }

        // Sent on every call, even when nothing changed, so the badge is refreshed after each
        // download.
        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE");

        // Fire off notification and reloading of messages if any ones that are incoming were downloaded

        if (numIncoming > 0) {
            Log.debug("Received new messages - creating notification");
            Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES"));

            Intent intent = new Intent(MainApp.getAppContext(), MessagingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The notification text shows the total unread count from the database, not
            // numIncoming. Id 1001 is fixed for messages, apart from 1002 used for orders.
            NotificationMgr.createNotification(
                    context,
                    1001,
                    context.getResources().getString(R.string.new_messages),
                    String.format(Locale.US, "(%d)", getUnreadMessageCount()),
                    null,
                    true,
                    false,
                    false,
                    -1,
                    true,
                    "cab_high_importance_channel",
                    intent
            );
        } else {
            Log.debug("No new messages received");
        }
    }

	/**
	 * Save a single module
	 */

	@Override
	public void saveModule(Module module) {

		Log.debug("saveModule(): companyModuleId={}", module.getCompanyModuleId());

		// Modules that fail isTypeValid are not stored at all, the same rule saveModules applies
		// to downloaded lists.
		if (!module.isTypeValid()) {
			Log.debug("Null module type or is GPS tracking module - ignoring");
			return;
		}

		// Read before the save, because afterwards the lookup would return the new module.
		// checkSwitchToSvgIcon needs the previous state.
		Module prevModule = getModule(module.getCompanyModuleId());
		if (prevModule == null) {
			Log.debug("New module: companyModuleId={} version={} name={} ", module.getCompanyModuleId(), module.getVersion(), module.getName());
		}
		else {
			Log.debug("Module changed: companyModuleId={} version={} name={}", module.getCompanyModuleId(), module.getVersion(), module.getName());
		}

		checkForSvgIcon(module);

		modulesTable.saveModule(module);

		if (prevModule != null) {
			checkSwitchToSvgIcon(prevModule, module);
		}
	}


	@Override


	public void saveModuleIcon(Bitmap bitmap, long companyModuleId) throws IOException {
		if (bitmap != null) {
			// The file name comes from the module id, for example 42 gives "42.png", so saving a
			// new icon replaces the old file. saveImage returns an absolute path.
			String fileRelPath = saveImage(bitmap, String.valueOf(companyModuleId) + ".png", Bitmap.CompressFormat.PNG);
			if (fileRelPath != null) {
				modulesTable.saveIcon(fileRelPath, companyModuleId);
			}
		}
		else {
			// A null bitmap clears the stored icon path by saving an empty string.
			modulesTable.saveIcon("", companyModuleId);
		}
	}

	/**
	 * Save all modules
	 *
	 * - add modules that are new
	 * - update modules that have changed
	 * - remove modules that are still present but no longer required
	 */

	@Override
	public void saveModules(Context context, ModuleList modules) {

		Log.debug("saveModules(): {}", modules.getModules().size());

		// Remove any invalid entries from downloaded list

		for (int i = modules.getModules().size() - 1; i >= 0; i--) {
			// Walks the list from the end so that removing entry i does not shift entries that
			// have not been checked yet.
			if (!modules.getModules().get(i).isTypeValid()) {
				Log.debug("Null module type or is GPS tracking module - ignoring");
				modules.getModules().remove(i);
			}
		}

		// Get list of existing modules

		ModuleList existingModules = modulesTable.getModules();

		// Find any modules that have been deleted

		List<Module> deletedModules = new ArrayList<>();
		boolean forceUpdate = appWasUpdated();

		if (forceUpdate) {
			Log.debug("App was updated - forcing update on all modules");
		}

		// After this loop the downloaded list holds only new and changed modules, because
		// unchanged ones are removed from it. When forceUpdate is true, no existing module counts
		// as unchanged.
		for (Module existingModule : existingModules.getModules()) {
			Module newModule = modules.findModule(existingModule.getCompanyModuleId());
			if (newModule == null) {
				Log.debug("Module deleted: companyModuleId: {} version: {} name: {} ", existingModule.getCompanyModuleId(), existingModule.getVersion(), existingModule.getName());
				deletedModules.add(existingModule);
			}
			else if (!existingModule.getModifiedDate().equals(newModule.getModifiedDate()) || forceUpdate) {
				Log.debug("Module changed: companyModuleId: {} version: {} name: {}", newModule.getCompanyModuleId(), newModule.getVersion(), newModule.getName());
			}
			else {
				Log.debug("Module not changed: companyModuleId: {} version: {} name: {} ", existingModule.getCompanyModuleId(), existingModule.getVersion(), existingModule.getName());
				// Unchanged module found - remove it from the list of new modules
				modules.getModules().remove(newModule);
			}
		}

		// Find any new modules

		for (Module newModule : modules.getModules()) {
			checkForSvgIcon(newModule);
			Module existingModule = existingModules.findModule(newModule.getCompanyModuleId());
			if (existingModule == null) {
				Log.debug("New module: companyModuleId: {} version: {} name: {} ", newModule.getCompanyModuleId(), newModule.getVersion(), newModule.getName());
			}
		}

		// Only touch the database if something was added, changed or deleted

		if ((modules.getModules().size() > 0) ||
				(deletedModules.size() > 0)) {

			// Add or Update new or modified modules

			// SavedFormDataItem objects associated with deleted modules are added during this process

			List<SavedFormDataItem> savedFormData = new ArrayList<>();


			long timekeepingDefinitionId = -1;


			userDatabase.get().beginTransaction();
			try {

				if (modules.getModules().size() > 0) {
					modulesTable.saveModules(modules);
				}

				if (deletedModules.size() > 0) {
					for (Module deletedModule : deletedModules) {
						// Each call overwrites the previous value, so only the id returned for the
						// last deleted module reaches deleteTimekeepingFormImages. It stays -1
						// when nothing was deleted.
						timekeepingDefinitionId = deleteModuleAndData(deletedModule, savedFormData);
					}
				}

				userDatabase.get().setTransactionSuccessful();
			}
			finally {
				userDatabase.get().endTransaction();
			}

			// Delete module icons after database changes committed
			// Record changes where module changes from normal size icon to SVG or vice versa

			for (Module newModule : modules.getModules()) {
				Module existingModule = existingModules.findModule(newModule.getCompanyModuleId());
				checkSwitchToSvgIcon(existingModule, newModule);
			}

			// Icon files are deleted only after the commit. A rolled-back transaction therefore
			// never leaves module rows pointing at files that are already gone.
			for (Module deletedModule : deletedModules) {
				deleteModuleIcon(deletedModule);
			}

	        // Delete unused SavedFormData images

			deleteSavedFormDataImages(savedFormData);

	        // Delete timekeeping form images for deleted modules

			deleteTimekeepingFormImages(timekeepingDefinitionId);
		}

		// If logged in: toggle messaging download job

		if (isLoggedIn()) {
			// Reads the modules again after saving so the messaging check compares the state
			// before and after this call. The download jobs are started or cancelled only when the
			// module appears or disappears.
			ModuleList newModules = getModules(false);
			if (!existingModules.isMessagingModulePresent() && newModules.isMessagingModulePresent()) {
				// Messaging module was added
				JobMgr.getInstance().startDownloadJobs();
			}
			else if (existingModules.isMessagingModulePresent() && !newModules.isMessagingModulePresent()) {
				// Messaging module was removed
				JobMgr.getInstance().cancelDownloadJobs();
			}
		}
	}


	/**
	 * saveOrderData()
	 *
	 * - save server order data into database
	 * - save order definitions and new or updated order jobs
	 * - mark order jobs no longer sent by the server as removed
	 * - purge deleted orders that have expired
	 * - notify about new and updated orders
	 */

	@Override
	public void saveOrderData(Context context, OrderData orderData) {

		Log.debug("saveOrderData(): {}", orderData.getOrders().size());

		// Get all existing jobs so we can compare

		List<OrderJob> existingOrderJobs = getOrderJobsList(null, true, true, SortOrder.Ascending);

		List<OrderJob> deleteRemovedJobs = new ArrayList<>();

		OrderJobInfo orderJobInfo = new OrderJobInfo();

		String userId = getUserId();

		HashSet<String> customListIds = new HashSet<>();

		// Reset sync status of all existing orders

		for (OrderJob existingJob : existingOrderJobs) {
			// Every existing job starts as Removed so that, after the comparison loop below, only
			// the jobs the server did not send again are still Removed. This reset must run before
			// that loop; otherwise the removal check further down would match every job or none.
			existingJob.setSyncStatus(SyncStatusType.Removed);		// Temporarily mark as removed - may change back when compared with new
		}

		for (OrderDataItem newOrderItem : orderData.getOrders()) {

			Log.debug("Order updated: type: {} version: {} ", newOrderItem.getDefinition().getCaption(), newOrderItem.getDefinition().getVersion());

			if (newOrderItem.getDefinition().getStatusDefinitions() != null) {
				for (OrderStatus status : newOrderItem.getDefinition().getStatusDefinitions()) {
					if (status.getForm() != null) {
						status.getForm().buildCalculations();
						status.getForm().getCustomListIds("Order status: " + status.getLabel(), customListIds);
					}
				}
			}

			for (OrderJob newOrderJob : newOrderItem.getJobs()) {
				boolean isNewOrderJob = true;
				for (OrderJob existingOrderJob : existingOrderJobs) {
					// Jobs are matched by orderJobId with a linear scan of all existing jobs, and
					// the break stops at the first match.
					if (existingOrderJob.getOrderJobId() == newOrderJob.getOrderJobId()) {
						// Order already exists
						isNewOrderJob = false;
						if (existingOrderJob.getModifiedDate().isEqual(newOrderJob.getModifiedDate())) {
							// The modified date/time is the same - server has not changed the order
							if (BuildConfigUtils.isCabInternal()) {
								Log.debug("Order job not changed: orderJobId: {} client: {} ", newOrderJob.getOrderJobId(), newOrderJob.getClient().getName());
							} else {
								Log.debug("Order job not changed: orderJobId: {} ", newOrderJob.getOrderJobId());
							}

							newOrderJob.setSyncStatus(SyncStatusType.Read);
							existingOrderJob.setSyncStatus(SyncStatusType.Read);
						} else {
							// The modified date/time is different - server has updated this order
							if (BuildConfigUtils.isCabInternal()) {
                                Log.debug("Order job updated: orderJobId: {} client: {} ", newOrderJob.getOrderJobId(), newOrderJob.getClient().getName());
                            } else {
                                Log.debug("Order job updated: orderJobId: {}", newOrderJob.getOrderJobId());
                            }

                            // Keep saved form data attached to the existing order

                            if (existingOrderJob.getFormData() != null) {
                                Log.debug("Order has saved form: FormDataStatusIndex: {}", existingOrderJob.getFormDataStatusIndex());
                                // The server copy carries no locally saved form, so without
                                // copying it here the stored job would lose its saved form data
                                // and status index when it is saved in the transaction below.
                                newOrderJob.setFormData(existingOrderJob.getFormData());
								newOrderJob.setFormDataStatusIndex(existingOrderJob.getFormDataStatusIndex());
                            }

							// Keep the last status update saved with the existing order

							if (existingOrderJob.getLastStatusUpdate() != null)
							{
								Log.debug("Order has saved last status: OrderJobStatusId: {} StartTime: {}", existingOrderJob.getLastStatusUpdate().getOrderJobStatusId(), existingOrderJob.getLastStatusUpdate().getStartTime());
								newOrderJob.setLastStatusUpdate(existingOrderJob.getLastStatusUpdate());
								if (existingOrderJob.getLastStatusUpdate().getOrderJobStatusId() != newOrderJob.getOrderJobStatusId()) {
									Log.debug("New OrderJobStatusId is different: {}", newOrderJob.getOrderJobStatusId());
								}
						}

							//
							// If updated order was modified by the logged in user, update it silently
                            //

                            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(newOrderJob.getModifiedByUserId()) && newOrderJob.getModifiedByUserId().equals(userId)) {
                            	// Server has updated the order but the logged in user made the modification

								Log.debug("Order user Id is same as logged in user - will silently update order: {}", newOrderJob.getModifiedByUserId());

                                // Silent updates are counted apart from normal updates. When they
                                // are the only change, the broadcast branch further down is taken
                                // even while the app is hidden, so no notification is shown.
                                newOrderJob.setSyncStatus(SyncStatusType.UpdatedSilent);
                                existingOrderJob.setSyncStatus(SyncStatusType.UpdatedSilent);

                                orderJobInfo.setUpdatedSilentCount(orderJobInfo.getUpdatedSilentCount() + 1);
                            } else {
                                newOrderJob.setSyncStatus(SyncStatusType.Updated);
                                existingOrderJob.setSyncStatus(SyncStatusType.Updated);

                                orderJobInfo.setUpdatedCount(orderJobInfo.getUpdatedCount() + 1);
                                // Only the id of the last updated or new job seen is kept. With
                                // several changes, the pushed info names just one of them.
                                orderJobInfo.setOrderJobId(existingOrderJob.getOrderJobId());
                            }
						}
						break;
					}
				}
				if (isNewOrderJob) {
					if (BuildConfigUtils.isCabInternal()) {
                        Log.debug("New Order job: orderJobId: {} client: {} ", newOrderJob.getOrderJobId(), newOrderJob.getClient().getName());
                    } else {
                        Log.debug("New Order job: orderJobId: {} ", newOrderJob.getOrderJobId());
                    }
					newOrderJob.setSyncStatus(SyncStatusType.New);

					orderJobInfo.setNewCount(orderJobInfo.getNewCount() + 1);
					orderJobInfo.setOrderJobId(newOrderJob.getOrderJobId());
				}
			}
		}

		//
		// Any previous order job that was not sent again by the server and is not deleted should be removed
        //

		for (OrderJob existingOrderJob : existingOrderJobs) {
			if (existingOrderJob.getSyncStatus() == SyncStatusType.Removed && !existingOrderJob.isDeleted()) {
				getOrderJob(existingOrderJob.getOrderJobId());
				if (BuildConfigUtils.isCabInternal()){
					Log.debug("Order job removed: orderJobId: {} client name: {} ", existingOrderJob.getOrderJobId(), existingOrderJob.getClient().getName());
				} else {
                    Log.debug("Order job removed: orderJobId: {} ", existingOrderJob.getOrderJobId());
                }
				deleteRemovedJobs.add(existingOrderJob);
				orderJobInfo.setRemovedCount(orderJobInfo.getRemovedCount() + 1);
			}
		}

		//
		// Deleted orders older than three days are purged
		//

		long purgeAgeMs = System.currentTimeMillis() - 259200000L;

		//
		// Save order to database in one transaction
        //

		userDatabase.get().beginTransaction();

		// purgeAgeMs is the current time minus 259,200,000 ms (3 × 24 × 3600 × 1000 = three days).
		// The purge runs in the same transaction as the saves and removal marks.
		try {
			for (OrderDataItem orderItem : orderData.getOrders()) {

				// Save the definition

				Order orderDefinition = orderItem.getDefinition();
				ClientCustomFieldsDefinition clientCustomFieldsDefinition = orderItem.getClientCustomFieldsDefinition();

				long orderDefinitionId = orderDefinitionsTable.saveOrderDefinition(orderDefinition,clientCustomFieldsDefinition);

				// Save jobs that are new or have changed

				for (OrderJob orderJob : orderItem.getJobs()) {
					// Jobs still marked Read were not changed on the server and are not written
					// again. New, Updated and UpdatedSilent jobs are saved with the definition id
					// returned just above.
					if (orderJob.getSyncStatus() != SyncStatusType.Read) {
						orderJob.setOrderDefinitionId(orderDefinitionId);
						orderJob.setType(orderDefinition.getCaption());
						orderJob.setStatusLabel(orderDefinition.getOrderStatus(orderJob.getStatus()).getLabel());
						orderJobsTable.saveOrderJob(orderJob.getOrderJobId(), orderJob);
					}
				}
			}

			// Custom list ids are collected from the status forms of every downloaded order
			// definition, then saved once inside the transaction.
			customListsTable.saveCustomListIds(customListIds);

			// Mark jobs no longer sent by the server as removed

			for (OrderJob orderJob : deleteRemovedJobs) {
				orderJobsTable.updateSyncStatus(orderJob.getOrderJobId(), SyncStatusType.Removed);
			}

			// Purge still existing orders (IsDeleted = true) that have expired

			orderJobsTable.purgeDeletedOrders(purgeAgeMs);

			userDatabase.get().setTransactionSuccessful();
		}
		finally {
			userDatabase.get().endTransaction();
		}


		Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE");


        //
		// Fire off broadcast if app is in foreground and changes were received
		//

		if (!orderJobInfo.allCountsZero()) {

			// A broadcast is sent when the app is visible or when only silent updates arrived.
			// Otherwise a notification with the fixed id 1002 is created.
			if (orderJobInfo.onlySilentUpdatesPresent() || AppVisibilityMonitor.getInstance().isAppVisible()) {

				Log.debug("App is visible - sending broadcast");

				Intent intent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS");
				// The handler class and method are passed as plain strings, so renaming
				// OrderActivity or handlePushReceived requires changing these values too.
				intent.putExtra("push_handler_class", "com.sollaren.customappbuilder.ui.activity.OrderActivity");
				intent.putExtra("push_handler_method", "handlePushReceived");
				intent.putExtra("push_info_class", OrderJobInfo.class.getName());
				intent.putExtra("push_info", orderJobInfo.toJson());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			} else {
				Log.debug("App is not visible - generating push notification");

				Intent intent = new Intent(MainApp.getAppContext(), OrderActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				NotificationMgr.createNotification(
					context,
					1002,
					context.getResources().getString(R.string.order_updates_available),
					null,
					null,
					true,
					false,
					false,
					-1,
					true,
					"cab_high_importance_channel",
					intent);
			}
		}
		else {
			Log.debug("No order updates received - suppressing push notification");
		}
	}

	/**
	 * Save saved form data referenced by job
	 *
	 * @param orderJobId - key to saved form data
	 * @param statusIndex - which status tab this order is for
	 * @param formData - reference to item that was saved
	 */

	@Override
	public void saveOrderJobStatusFormData(long orderJobId, int statusIndex, FormData formData)
	{

		Log.debug("saveOrderJobStatusFormData(): orderJobId: {} statusIndex: {}", orderJobId, statusIndex);

		// A null formData leaves any previously stored form data for this job unchanged.
		if (formData != null) {
			orderJobsTable.updateFormData(orderJobId, statusIndex, formData);
		}
		else {
			Log.debug("saveOrderJobStatusFormData(): formData is null");
		}
	}


	/**
	 * Save permission history
	 */
	@Override
	public void savePermissionHistory(Set<String> permissions)
	{
		String json = null;

		// The set is stored as a JSON array in its iteration order, and an empty set is stored as
		// "[]".
		String[] permissionArray = permissions.toArray(new String[permissions.size()]);

		json = BaseModel.getGson().toJson(permissionArray);

		utilTable.set("permissions_history", json);
	}

}
