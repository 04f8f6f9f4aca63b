package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.DebugUrlRequest;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferFormInfo;
import com.sollaren.customappbuilder.models.TransferListSortOptions;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.models.TransferUser;
import com.sollaren.customappbuilder.transport.push.FirebaseUtils;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.TestManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAccess implements IDataAccess {
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);
    private Database userDatabase;
    private SettingsTable settingsTable;
    private UtilTable utilTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private UsersTable usersTable;
    private PushRegTable pushRegTable;
    private ModulesTable modulesTable;
    private CustomListsTable customListsTable;
    private ModuleFormsTable moduleFormsTable;
    private TransportTable transportTable;
    private IDataAccess.TriStateBoolEnum loggedIn;
    private boolean gcmRegistered;
    private TransferFormsTable transferFormsTable;
    private TransferFormDefinitionsTable transferFormDefinitionsTable;
    private TransferSubmissionsTable transferSubmissionsTable;
    @Override
    public void saveTransferFormData(Context context, ActiveTransfersResponse activeTransfersResponse) {
        // getForms() must be non-null; its size is read before any check.
        Log.debug("saveTransferFormData(): {}", activeTransfersResponse.getForms().size());
        Set<Long> customListIds = new HashSet<>();
        List<TransferFormDefinition> transferFormDefs = activeTransfersResponse.getFormDefinitions();
        for (TransferFormDefinition tfd : transferFormDefs) {
            Log.debug(
                "New transfer form def: companyModuleId={}, version={}, name={}",
                tfd.getCompanyModuleId(), tfd.getVersion(), tfd.getName()
            );
            // Custom list ids from every definition collect into one set, so ids shared by several
            // forms are saved once.
            tfd.getForm().buildCalculations();
            tfd.getForm().getCustomListIds(tfd.getName(), customListIds);
        }
        TransferListSortOptions transferListSortOptions = new TransferListSortOptions("_id", SortOrder.Ascending);
        List<TransferForm> existingForms = getTransferFormsList(true, transferListSortOptions);
        List<TransferFormDefinition> existingFormDefs = transferFormDefinitionsTable.getList();
        List<TransferForm> removedForms = new ArrayList<>();
        TransferFormInfo pushNotificationInfo = new TransferFormInfo();
        //Mark all existing forms as removed by default
        for (TransferForm existingForm : existingForms) {
            // Every stored form starts as Removed. The loop below flips each one the response
            // still contains back to Read, so anything left as Removed afterwards is missing from
            // the response.
            existingForm.setSyncStatus(SyncStatusType.Removed);
        }
        List<TransferForm> newForms = activeTransfersResponse.getForms();
        //Check if we have any new forms, and additionally find updated forms
        for (TransferForm newForm : newForms) {
            //Set the last user, status, etc. from the last submission
            List<TransferSubmission> submissions = newForm.getSubmissions();
            int numSubmissions = submissions.size();
            if (numSubmissions > 0) {
                // The final entry is taken as the latest, so the response must list submissions
                // oldest first. The user must be non-null for whichever of declined or submitted
                // applies.
                TransferSubmission lastSubmission = submissions.get(numSubmissions - 1);
                TransferUser lastUser = lastSubmission.getDeclined() ? lastSubmission.getDeclinedByUser() : lastSubmission.getSubmittedByUser();
                newForm.setLastUserName(lastUser.getName());
                newForm.setLastUserId(lastUser.getId());
                newForm.setLastSubmitted(lastSubmission.getSubmitted());
                newForm.setLastFormStatusId(lastSubmission.getFormStatusId());
                newForm.setDeclined(lastSubmission.getDeclined());
            }
            boolean shouldSaveNewForm = true;
            for (TransferForm existingForm : existingForms) {
                if (existingForm.getFormHeaderId() == newForm.getFormHeaderId()) {
                    //See if the form has been updated
                    //Use formStatusId and declined to check if form has been updated
                    //Note: Could instead check last submission time
                    if (existingForm.getLastFormStatusId() == newForm.getLastFormStatusId() &&
                        existingForm.getDeclined() == newForm.getDeclined()) {
                        //Not updated, mark as unchanged and do not check any more existing forms
                        Log.debug(
                            "Existing transfer form: formHeaderId={}, companyModuleId={}, version={}, name={}, lastUserId/name={}/{}, lastFormStatusId={}, declined={}",
                            existingForm.getFormHeaderId(),
                            existingForm.getCompanyModuleId(),
                            existingForm.getVersion(),
                            existingForm.getName(),
                            existingForm.getLastUserId(),
                            BuildConfigUtils.isCabInternal() ? existingForm.getLastUserName() : "HIDDEN",
                            existingForm.getLastFormStatusId(),
                            existingForm.getDeclined()
                        );
                        existingForm.setSyncStatus(SyncStatusType.Read);
                        newForm.setSyncStatus(SyncStatusType.Read);
                        shouldSaveNewForm = false;
                        break;
                    } else {
                        //Updated, keep the existing form from being marked as removed and stop checking
                        existingForm.setSyncStatus(SyncStatusType.Read);
                        break;
                    }
                }
            }
            //Save data for a new/updated form
            if (shouldSaveNewForm) {
                TransferFormDefinition formDef = null;
                // Definitions already stored take precedence over those in the response. A match
                // needs both companyModuleId and version; version must be non-null, since equals
                // is called on it.
                for (TransferFormDefinition existingFormDef : existingFormDefs) {
                    if (existingFormDef.getCompanyModuleId() == newForm.getCompanyModuleId() &&
                        existingFormDef.getVersion().equals(newForm.getVersion())) {
                        formDef = existingFormDef;
                        break;
                    }
                }
                if (formDef == null) {
                    for (TransferFormDefinition transferFormDefinition : transferFormDefs) {
                        if (transferFormDefinition.getCompanyModuleId() == newForm.getCompanyModuleId() &&
                            transferFormDefinition.getVersion().equals(newForm.getVersion())) {
                            formDef = transferFormDefinition;
                            break;
                        }
                    }
                }
                if (formDef != null) {
                    newForm.setName(formDef.getName());
                    String description = formDef.getDescription();
                    if (description == null) {
                        description = "";
                    }
                    newForm.setDescription(description);
                    newForm.setSyncStatus(SyncStatusType.New);
                    int newCount = pushNotificationInfo.getNewCount();
                    pushNotificationInfo.setNewCount(newCount + 1);
                    // Each new form overwrites this id, so when several forms are new in one pass
                    // the info carries only the last one's id, alongside the total count.
                    pushNotificationInfo.setFormHeaderId(newForm.getFormHeaderId());
                    Log.debug(
                        "New transfer form: formHeaderId={}, companyModuleId={}, version={}, name={}, lastUserId/Name={}/{}, lastFormStatusId={}, declined={}",
                        newForm.getFormHeaderId(),
                        newForm.getCompanyModuleId(),
                        newForm.getVersion(),
                        newForm.getName(),
                        newForm.getLastUserId(),
                        BuildConfigUtils.isCabInternal() ? newForm.getLastUserName() : "Hidden",
                        newForm.getLastFormStatusId(),
                        newForm.getDeclined()
                    );
                } else {
                    //We can't use the form if there is no matching form definition
                    Log.debug(
                        "Missing form def on new transfer form - won't save: formHeaderId={}, companyModuleId={}, version={}, lastUserId/Name={}/{}, lastFormStatusId={}, declined={}",
                        newForm.getFormHeaderId(),
                        newForm.getCompanyModuleId(),
                        newForm.getVersion(),
                        newForm.getLastUserId(),
                        BuildConfigUtils.isCabInternal() ? newForm.getLastUserName() : "Hidden",
                        newForm.getLastFormStatusId(),
                        newForm.getDeclined()
                    );
                    // Without a definition the form is never written. If a stored copy matched but
                    // changed, that copy was already set to Read, so it is neither replaced nor
                    // removed.
                    newForm.setSyncStatus(SyncStatusType.Read);
                }
            }
        }
        //Check for removed forms
        //This list only contains existing forms that are not in the new list
        for (TransferForm existingForm : existingForms) {
            //Skip existing forms already marked for deletion
            if (existingForm.getSyncStatus() == SyncStatusType.Removed && !existingForm.getDeleted()) {
                Log.debug(
                    "Transfer form removed: formHeaderId={}, companyModuleId={}, version={}, name={}, lastUserId/Name={}/{}, lastFormStatusId={}, declined={}",
                    existingForm.getFormHeaderId(),
                    existingForm.getCompanyModuleId(),
                    existingForm.getVersion(),
                    existingForm.getName(),
                    existingForm.getLastUserId(),
                    BuildConfigUtils.isCabInternal() ? existingForm.getLastUserName() : "Hidden",
                    existingForm.getLastFormStatusId(),
                    existingForm.getDeclined()
                );
                removedForms.add(existingForm);
                int removeCount = pushNotificationInfo.getRemovedCount();
                pushNotificationInfo.setRemovedCount(removeCount + 1);
            }
        }
        //Save new data to db
        userDatabase.get().beginTransaction();
        try {
            transferFormDefinitionsTable.save(transferFormDefs);
            customListsTable.saveCustomListIds(customListIds);
            for (TransferForm transferForm : newForms) {
                if (transferForm.getSyncStatus() == SyncStatusType.New) {
                    transferFormsTable.save(transferForm);
                    // Old section items are cleared before rebuilding them from every submission,
                    // so saving the same form twice does not duplicate them. Declined submissions
                    // pass false.
                    deleteSectionFormItems(transferForm.getFormHeaderId());
                    for (TransferSubmission transferSubmission : transferForm.getSubmissions()) {
                        createSectionFormItemsFromFieldValues(transferForm.getFormHeaderId(), transferSubmission.getFieldValues(), !transferSubmission.getDeclined());
                    }
                    // This must come after the section items are built, since those are created
                    // from the same field values being stripped here.
                    transferForm.removeSectionFieldsFromSubmissions();
                    // Stored submissions are replaced as a whole set, not merged.
                    transferSubmissionsTable.deleteByFormHeaderId(transferForm.getFormHeaderId());
                    transferSubmissionsTable.save(transferForm.getFormHeaderId(), transferForm.getSubmissions());
                }
            }
            for (TransferForm removedForm : removedForms) {
                // Removed forms keep their rows; only their sync status changes.
                transferFormsTable.updateSyncStatus(removedForm.getFormHeaderId(), SyncStatusType.Removed);
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        //Broadcast #1 = update transfer forms badge
        //Note: this should be done regardless of whether or not a push notification was received
        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE");
        //Broadcast #2 = update transfer forms
        if (!pushNotificationInfo.allCountsZero()) {
            // When visible, the running UI is told through a local broadcast naming the handler
            // and carrying the info as JSON. Otherwise a notification opens TransferActivity in a
            // new task.
            if (AppVisibilityMonitor.getInstance().isAppVisible()) {
                Log.debug("App is visible - sending broadcast");
                Intent intent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS");
                intent.putExtra("push_handler_class", "com.sollaren.customappbuilder.ui.activity.TransferActivity");
                intent.putExtra("push_handler_method", "handlePushReceived");
                intent.putExtra("push_info_class", TransferFormInfo.class.getName());
                intent.putExtra("push_info", pushNotificationInfo.toJson());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                Log.debug("App is not visible - generating push notification");
                Intent intent = new Intent(MainApp.getAppContext(), TransferActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NotificationMgr.createNotification(
                    context,
                    1007,
                    context.getResources().getString(R.string.transfer_updates_available),
                    null,
                    null,
                    true,
                    false,
                    false,
                    -1L,
                    true,
                    "cab_high_importance_channel",
                    intent
                );
            }
        } else {
            Log.debug("No transfer updates received - suppressing push notification");
        }
    }
    @Override
    public void saveUserData(String jsonUsers, String lastModified) {
        // The last-modified stamp and the user list change together. If saving fails, the old
        // users and old stamp both remain.
        userDatabase.get().beginTransaction();
        try {
            settingsTable.set("users_last_modified", lastModified);
            Log.debug("Deleting all users");
            // The user list is fully replaced, never merged.
            usersTable.deleteAllRecords("users");
            Log.debug("Done deleting all users");
            Log.debug("Saving users");
            usersTable.save(jsonUsers);
            Log.debug("Done saving users");
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }
    @Override
    public void saveUserName(String userName) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userName", userName);
        // commit() writes synchronously; its result is ignored.
        editor.commit();
    }
    @Override
    public Set<Long> searchCustomListIds() {
        Log.debug("searchCustomLists(); Enter");
        long startTime = System.currentTimeMillis();
        Set<Long> customListIds = new HashSet<>();
        // All four sources add into one set, so ids shared between them appear once.
        moduleFormsTable.getCustomListIdsFromForms(customListIds);
        orderDefinitionsTable.getCustomListIdsFromStatusForms(customListIds);
        moduleTimekeepingTable.getCustomListIdsFromStatusForms(customListIds);
        transferFormDefinitionsTable.getCustomListIdsFromForms(customListIds);
        long elapsed = System.currentTimeMillis() - startTime;
        Log.debug("searchCustomLists(): Took {} mS", elapsed);
        return customListIds;
    }
    @Override
    public void sendDebugData(Context context, int type, boolean quiet) throws FileExistsException, IOException {
        String fileName = null;
        String sourcePath = null;
        if (type == 1) {
            Log.debug("Sending debug logs");
            String dirPath = LogFileLayout.getLogStorageDir(context);
            fileName = LogFileLayout.DEBUG_LOG_ZIP_FILE_NAME;
            sourcePath = dirPath + "/" + fileName;
            File file = new File(sourcePath);
            // An existing zip is treated as an earlier send still in progress. The call throws
            // rather than overwrite it.
            if (file.exists()) {
                Log.error("Previous debug logs still sending");
                throw new FileExistsException();
            }
            try {
                Utilities.zipFolder(dirPath, sourcePath, "zip");
            } catch (IOException e) {
                Log.error("sendDebugData():", e);
                if (!quiet) {
                    throw e;
                }
            }
            // Zipping happens first; logging is then restarted if still enabled, otherwise the log
            // files are deleted.
            if (getDebugLoggingEnabled()) {
                LogFileLayout.initLogging(context, true, false);
            } else {
                LogFileLayout.deleteExistingLogFiles(context);
            }
        } else if (type == 2) {
            String dbName = getSharedPreferences().getString("userDatabaseName", "");
            Log.debug("Sending database {}", dbName);
            // Appends ".db" only when missing: "user42" becomes "user42.db", while "user42.db"
            // stays as is.
            String fullPath = context.getDatabasePath(dbName + (!dbName.endsWith(".db") ? ".db" : "")).getAbsolutePath();
            String storageDir = Utilities.getUserFolderPath(context);
            fileName = "database.zip";
            sourcePath = storageDir + "/" + fileName;
            File file = new File(sourcePath);
            if (file.exists()) {
                Log.error("Previous database still sending");
                throw new FileExistsException();
            }
            try {
                Utilities.zipFile(fullPath, sourcePath);
            } catch (IOException e) {
                Log.error("sendDebugData():", e);
                if (!quiet) {
                    throw e;
                }
            }
        }
        // Only types 1 and 2 set these, so any other type sends nothing and starts no job.
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(sourcePath)) {
            long entityId = getNewEntityId();
            long timestamp = System.currentTimeMillis();
            // The file and its URL request share one entityId and timestamp and are queued
            // atomically, so neither is sent without the other.
            userDatabase.get().beginTransaction();
            try {
                transportTable.submitFile("Debug", 0L, entityId, sourcePath, 8, 0, timestamp, null, -1);
                DebugUrlRequest debugUrlRequest = new DebugUrlRequest();
                debugUrlRequest.setFileName(fileName);
                debugUrlRequest.setClientTimeStamp(new DateTime());
                transportTable.submitData("Debug URL Req", 0L, entityId, debugUrlRequest.toJson(), 9, 2, timestamp, null, -1, 0L);
                userDatabase.get().setTransactionSuccessful();
            } finally {
                userDatabase.get().endTransaction();
            }
            // Started after the commit so the job sees both queued rows.
            JobMgr.getInstance().startTransportJob();
        }
    }
    @Override
    public void setPushRegDone(PushRegItem pushRegItem) {
        Log.debug("Update push reg done: id: {} userId: {}", pushRegItem.getId(), pushRegItem.getUserId());
        pushRegTable.updateRegState(pushRegItem.getId(), System.currentTimeMillis(), 4);
    }
    @Override
    public void setSelectedCabApiDomainIndex(int index) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("cabApiDomainIndex", index);
        editor.commit();
    }
    @Override
    public void setTransferListHelpShown() {
        settingsTable.set("transfer_list_help_shown", 1);
    }
    @Override
    public void setTransferListSortOptions(TransferListSortOptions sortOptions) {
        settingsTable.set("transfer_list_sort_options", sortOptions.toJson());
    }
    @Override
    public void setupFinished() {
        Log.debug("setupFinished(): Enter");
        // Push registration and the stored version and refresh time need the user database, so
        // nothing runs before it is open.
        if (isUserDatabaseOpen()) {
            this.registerPush();
            this.setAppVersionCode();
            this.updateLastSettingsRefreshAt();
        }
    }
    @Override
    public int shouldBeTracking() {
        return this.shouldBeTracking(DateTime.now());
    }
    @Override
    public boolean shouldShowPasswordExpirationNotification() {
        boolean shouldShow = false;
        if (isUserDatabaseOpen() && isLoggedIn()) {
            int days = getPasswordExpirationDays();
            // -1 means no expiry is stored. Within 0 to 6 days, one notification is allowed per
            // distinct day value, compared against the value recorded by
            // setPasswordExpirationDaysShown.
            if (days != -1 && days <= 6) { //0 to 6 = 1 week
                int notificationsShown = settingsTable.getInt("password_expiration_days_shown");
                if (days != notificationsShown) {
                    shouldShow = true;
                }
            }
        }
        return shouldShow;
    }
    @Override
    public void startFirebase(Context context, boolean requireLogin) {
        // With requireLogin, nothing is registered until the user is logged in.
        if (requireLogin && !isLoggedIn()) {
            return;
        }
        FirebaseUtils.register(context, getSelectedCabGcmProjectName(context), getSelectedCabGcmAppId(context));
        FirebaseUtils.getToken();
    }
    @Override
    public void startLogin(Context context) {
        Log.debug("startLogin(): Enter");
        MainApp.getInstance().startLocationService();
    }
    @Override
    public void startLogout() {
        Log.debug("startLogout(): Enter");
        // A registered device is unregistered; otherwise only the pending registration job is
        // cancelled.
        if (isPushRegistered()) {
            unregisterPush();
        } else {
            PushRegJob.cancelJob();
        }
        FirebaseUtils.unregister();
        JobMgr.getInstance().cancelPurgeJob();
        JobMgr.getInstance().cancelDownloadJobs();
        MainApp.getInstance().stopLocationService();
    }
    @Override
    public void setAppVersionCode() {
        int appVersionCode = getAppVersionCode();
        Log.debug("Setting app version code: {}", appVersionCode);
        settingsTable.set("app_version_code", appVersionCode);
    }
    @Override
    public void setBackgroundTrackingDisclosureShown() {
        settingsTable.set("background_tracking_disclosure_shown", 1);
    }
    @Override
    public void setBrushColor(int color) {
        settingsTable.set("brush_color", color);
    }
    @Override
    public void setBrushSize(int size) {
        settingsTable.set("brush_size", size);
    }
    @Override
    public void setBrushStyle(int style) {
        settingsTable.set("brush_style", style);
    }
    @Override
    public void setDebugLoggingEnabled(boolean enabled) {
        // Kept in utilTable, unlike the other flags, which live in settingsTable.
        utilTable.set("debug_logging_enabled", enabled ? 1 : 0);
    }
    @Override
    public void setDriverPunchTimeMs(long driverPunchTimeMs) {
        settingsTable.set("driver_punch_time", driverPunchTimeMs);
    }
    @Override
    public void setFormHelpShown() {
        settingsTable.set("form_help_shown", 1);
    }
    @Override
    public void setFormOptionsHelpShown() {
        settingsTable.set("form_options_help_shown", 1);
    }
    @Override
    public void setFormTimeHelpShown() {
        settingsTable.set("form_time_help_shown", 1);
    }
    @Override
    public void setGcmRegistered(boolean gcmRegistered) {
        this.gcmRegistered = gcmRegistered;
    }
    @Override
    public void setLoggedInFlag() {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("loggedIn", true);
        editor.commit();
        // The cached flag is set only after commit() has written the preference synchronously, so
        // memory and storage agree.
        loggedIn = IDataAccess.TriStateBoolEnum.TRUE;
    }
    @Override
    public void setLoggingOut(boolean loggingOut) {
        settingsTable.set("logging_out", loggingOut ? 1 : 0);
    }
    @Override
    public void setMainMenuHelpShown() {
        settingsTable.set("main_menu_help_shown", 1);
    }
    @Override
    public void setModulesModifiedTime(long modulesModifiedTime) {
        Log.debug("Setting modules modified time to {}", modulesModifiedTime);
        modulesTable.setModulesModifiedTime(modulesModifiedTime);
    }
    @Override
    public void setOrderListHelpShown() {
        settingsTable.set("order_list_help_shown", 1);
    }
    @Override
    public void setPasswordExpirationDays(int passwordExpirationDays) {
        // A test override other than -1 replaces the given value.
        int days = TestManager.INSTANCE.getPasswordExpireDays();
        settingsTable.set("password_expiration_days", days != -1 ? days : passwordExpirationDays);
    }
    @Override
    public void setPasswordExpirationDaysShown(int passwordExpirationDays) {
        settingsTable.set("password_expiration_days_shown", passwordExpirationDays);
    }
}
