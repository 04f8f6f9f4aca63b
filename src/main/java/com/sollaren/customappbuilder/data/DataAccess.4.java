package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferListSortOptions;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mobile app's data access layer that wraps the database tables.
 */
public class DataAccess implements IDataAccess
{
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private boolean userDatabaseOpen = false;
    private Database userDatabase;
    private Database utilDatabase;
    private SettingsTable settingsTable;
    private ModulesTable modulesTable;
    private ModuleFormsTable moduleFormsTable;
    private TransportTable transportTable;
    private SavedFormDataTable savedFormDataTable;
    private TimekeepingTable timekeepingTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private UtilTable utilTable;
    private MessagesTable messagesTable;
    private UsersTable usersTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private LanguagePacksTable languagePacksTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private TransferFormDefinitionsTable transferFormDefinitionsTable;
    private TransferFormsTable transferFormsTable;
    private TransferSubmissionsTable transferSubmissionsTable;
    private GroupsTable groupsTable;
    private CustomListsTable customListsTable;
    private PushRegTable pushRegTable;
    private LocationHistoryTable locationHistoryTable;

    private final Object trackingScheduleSyncObj = new Object();

    private boolean trackingEnabled;
    private TrackingSchedule trackingSchedule;

    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<ModuleUpdateAction>();
    private boolean moduleUpdateActionInProgress = false;

    private static final Object syncObj = new Object();

    /**
     * UNSET marks that no value has been loaded or saved yet, as distinct from TRUE or FALSE.
     */
    private TriStateBoolEnum forcePingRate = loggedIn = TriStateBoolEnum.UNSET;

	private String accessToken = null;
    private DateTime accessTokenExpires = null;

    @Override
    public boolean isPushRegistered()
    {
        PushRegItem pushRegItem = pushRegTable.getByUserId(getUserId(), 4, false);

        return pushRegItem != null;
    }

    @Override
    public boolean isPushUnregistered()
    {
        PushRegItem pushRegItem = pushRegTable.getByUserId(getUserId(), 3, false);

        // This returns true when no item matches, including when the user has no registration
        // rows.
        return pushRegItem == null;
    }

    @Override
    public boolean isUserDatabaseOpen()
    {
        return userDatabaseOpen;
    }

    @Override
    public void markMessageRead(long messageId, boolean read)
    {
        List<Long> messageIds = new ArrayList<Long>();
        messageIds.add(messageId);

        markMessagesRead(messageIds, read);
    }

    @Override
    public void markMessagesRead(List<Long> messageIds, boolean read)
    {
        Log.debug("markMessagesRead(): read: {} messageIds: {}", read, Table.idsToCsv(messageIds));

        userDatabase.get().beginTransaction();

        try
        {
            messagesTable.markRead(messageIds, read);

            // The outgoing transport record is written in the same transaction as the read flags,
            // so both commit or neither does. The first id is used as the entity id, so messageIds
            // must not be empty.
            transportTable.submitData("Message Read", 0L, messageIds.get(0), BaseModel.getGson().toJson(messageIds), read ? 6 : 7, 2, System.currentTimeMillis(), null, -1, 0L);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        // The transport job is started only after the transaction has ended, so it sees the
        // committed record.
        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public void markOrderJobDeleted(long orderJobId)
    {
        orderJobsTable.updateDeleted(orderJobId, true);
    }

    @Override
    public void markOrderJobRead(long orderJobId)
    {
        orderJobsTable.updateSyncStatus(orderJobId, SyncStatusType.Read);
    }

    @Override
    public void markTransferFormDeleted(long transferFormId, boolean deleted)
    {
        transferFormsTable.updateDeleted(transferFormId, deleted, System.currentTimeMillis());
    }

    @Override
    public void markTransferFormRead(long transferFormId)
    {
        transferFormsTable.updateSyncStatus(transferFormId, SyncStatusType.Read);
    }

    @Override
    public boolean okToRefreshSettings(boolean force)
    {
        // 14400000 ms is 4 hours. A refresh is allowed when it is forced, when the app was
        // updated, when no refresh was ever stored (0), or when the last one is at least 4 hours
        // old. While logging out it is never allowed.
        final long minSettingsRefreshInterval = 14400000L;

        boolean ok = false;

        if (!isLoggingOut())
        {
            long now = System.currentTimeMillis();
            long settingsRefreshedAt = settingsTable.getLong("last_settings_refresh_at");
            long lastRefreshAge = now - settingsRefreshedAt;

            boolean appWasUpdated = appWasUpdated();

            ok = force || appWasUpdated || settingsRefreshedAt == 0 || lastRefreshAge >= minSettingsRefreshInterval;

            Log.debug("Last settings refresh age: {} mS - min interval: {} mS - force: {} - appWasUpdated: {} - ok to refresh: {}", lastRefreshAge, minSettingsRefreshInterval, force, appWasUpdated, ok);
        }

        return ok;
    }

    @Override
    public void openUserDatabase(String databaseName)
    {
        Log.debug("Attempting to open user database: {}", databaseName);

        // The lock is static, so all instances open and close the user database one at a time. If
        // a different database is already open, it is closed first. Asking for the open name again
        // does nothing.
        synchronized (syncObj)
        {
            SharedPreferences prefs = getSharedPreferences();

            if (userDatabaseOpen)
            {
                String currentDatabaseName = prefs.getString("userDatabaseName", "");

                if (!databaseName.equals(currentDatabaseName))
                {
                    Log.debug("Closing user database: {}", currentDatabaseName);

                    closeUserDatabase();
                }
            }

            if (!userDatabaseOpen)
            {
                // The name is committed synchronously before opening, so the stored name matches
                // the database that is open. Every table object is rebuilt on the new Database.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("userDatabaseName", databaseName);
                editor.commit();

                userDatabase = new Database(databaseName, getDatabasePassword());

                settingsTable = new SettingsTable(userDatabase);
                modulesTable = new ModulesTable(userDatabase);
                moduleFormsTable = new ModuleFormsTable(userDatabase);
                transportTable = new TransportTable(userDatabase);
                savedFormDataTable = new SavedFormDataTable(userDatabase);
                timekeepingTable = new TimekeepingTable(userDatabase);
                moduleTimekeepingTable = new ModuleTimekeepingTable(userDatabase);
                messagesTable = new MessagesTable(userDatabase);
                usersTable = new UsersTable(userDatabase);
                orderDefinitionsTable = new OrderDefinitionsTable(userDatabase);
                orderJobsTable = new OrderJobsTable(userDatabase);
                submissionHistoryTable = new SubmissionHistoryTable(userDatabase);
                languagePacksTable = new LanguagePacksTable(userDatabase);
                sectionFormHeadersTable = new SectionFormHeadersTable(userDatabase);
                sectionFormValuesTable = new SectionFormValuesTable(userDatabase);
                transferFormDefinitionsTable = new TransferFormDefinitionsTable(userDatabase);
                transferFormsTable = new TransferFormsTable(userDatabase);
                transferSubmissionsTable = new TransferSubmissionsTable(userDatabase);
                groupsTable = new GroupsTable(userDatabase);
                customListsTable = new CustomListsTable(userDatabase);
                locationHistoryTable = new LocationHistoryTable(userDatabase);

                userDatabaseOpen = true;

                Log.debug("Database opened: {}", databaseName);
            }
            else
            {
                Log.debug("Database already opened: {}", databaseName);
            }

            // This runs in both branches, so userDatabase is always set at this point.
            Log.debug("Database engine version={}, Cipher provider={}", userDatabase.getDatabaseEngineVersion(), userDatabase.getCipherProvider());
        }
    }

    @Override
    public void purgeHistoryData(Context context, long now)
    {
        DateTime dateTime;

        // 30 days
        long historyTime = now - 2592000000L;

        // Purge submission history data

        dateTime = new DateTime(historyTime);

        Log.debug("Purging submission history older than {} {}", historyTime, dateTime.toString());

        List<String> deletedFileNames = submissionHistoryTable.purgeSubmisionHistory(historyTime);

        // A null list means there are no HTML files to remove. The result of each delete is
        // ignored.
        if (deletedFileNames != null)
        {
            File formHtmlFolder = Utilities.getFormHtmlPath(context);

            for (String fileName : deletedFileNames)
            {
                File file = new File(formHtmlFolder, fileName);

                Log.debug("Deleting form HTML file: {}", file.getAbsoluteFile());

                // A file that cannot be deleted is left in place, and its history row is already
                // gone.
                file.delete();
            }
        }

        Log.debug("Purging submission history finished");

        // Purge timekeeping history data

        Log.debug("Purging timekeeping history older than {} {}", historyTime, dateTime.toString());

        timekeepingTable.purgeSubmissionHistory(historyTime);

        Log.debug("Purging timekeeping history finished");

        // Purge sent message history data

        Log.debug("Purging sent message history older than {} {}", historyTime, dateTime.toString());

        messagesTable.purgeMessageHistory(historyTime);

        Log.debug("Purging sent message history finished");

        // Purge saved form data in section form caching tables

        Log.debug("Purging orphaned saved form and order form section cache records");

        // Saved-form header ids and order job ids are merged into one CSV, with a comma only when
        // both parts are present. If both are empty, the section cache query is skipped.
        StringBuilder formHeaderIdsCsv = new StringBuilder(savedFormDataTable.getFormHeaderIdsAsCsv());

        String orderJobIds = orderJobsTable.getOrderJobIdsAsCsv();

        if (!TextUtils.isEmpty(orderJobIds))
        {
            if (formHeaderIdsCsv.length() > 0)
            {
                formHeaderIdsCsv.append(',');
            }

            formHeaderIdsCsv.append(orderJobIds);
        }

        if (formHeaderIdsCsv.length() > 0)
        {
            String orphanedFormHeaderIdsCsv = sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderIdsCsv.toString(), true);

            if (!TextUtils.isEmpty(orphanedFormHeaderIdsCsv))
            {
                // Values are deleted before their headers.
                sectionFormValuesTable.deleteHeaderValuesByCsv(orphanedFormHeaderIdsCsv);
                sectionFormHeadersTable.deleteHeaderByCsv(orphanedFormHeaderIdsCsv);
            }
        }

        Log.debug("Purging orphaned saved form and order form section cache records finished");

        Log.debug("Purging old deleted transfer forms");

        // 3 days
        transferFormsTable.purgeMarkedDeleted(now - 259200000L);

        String transferFormHeaderIdsCsv = transferFormsTable.getFormHeaderIdsAsCsv();

        // Transfer submissions are pruned only when at least one transfer form header remains.
        // With none, nothing is deleted here.
        if (!TextUtils.isEmpty(transferFormHeaderIdsCsv))
        {
            transferSubmissionsTable.deleteNotInCsv(transferFormHeaderIdsCsv);
        }

        Log.debug("Purging old deleted transfer forms finished");

        Log.debug("Purging old transfer form definitions");

        List<TransferForm> transferForms = transferFormsTable.getList(false, new TransferListSortOptions("_id", SortOrder.Ascending));

        transferFormDefinitionsTable.purgeDefinitions(historyTime, transferForms);

        Log.debug("Purging old transfer form definitions finished");

        Log.debug("Purging unused custom lists");

        Set<Long> customListIds = searchCustomListIds();

        customListsTable.deleteUnusedCustomLists(customListIds);

        Log.debug("Purging unused custom lists finished");

        Log.debug("Purging location history");

        locationHistoryTable.purgeLocations(System.currentTimeMillis());

        Log.debug("Purging location history finished");

        // Save history purge time in settings

        settingsTable.set("history_data_purged_at", now);

        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY"));

        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING"));

        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES"));

        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS"));
    }

    @Override
    public void refreshPushReg(PushRegItem pushRegItem)
    {
        Log.debug("Refreshing push reg: id: {} userId: {} pushRegId: {}", pushRegItem.getId(), pushRegItem.getUserId(), pushRegItem.getRegId());

        pushRegTable.updateRegState(pushRegItem.getId(), System.currentTimeMillis(), 2);
    }

    @Override
    public void refreshTransportBinUrls(TransportItem transportItem)
    {
        userDatabase.get().beginTransaction();

        try
        {
            long now = System.currentTimeMillis();

            // Set earliest process time for next incomplete binary action as now

            transportTable.updateStateByEntitiyIdAndDataTypeAndBinaryDataType(transportItem.getEntityId(), transportItem.getDataType(), transportItem.getBinaryDataType(), 0, now);

            int dataType = transportItem.getFormDataType();
            int nextDataType = transportItem.getBinaryUrlDataType();

            // This assumes at least one row exists for the form data type. An empty result throws
            // before any update is made.
            TransportItem row = (TransportItem) transportTable.getByEntityIdAndDataType(transportItem.getEntityId(), dataType, false).get(0);

            // The form row is rescheduled for now, and the wait-mask bit for this binary type is
            // set on it. All of this is in one transaction with the binary rows.
            long waitBit = binaryDataTypeToWaitMask(transportItem.getBinaryDataType());

            transportTable.updateState(row.getId(), 0, now);
            transportTable.updateWaitMaskBits(row.getId(), waitBit, true);

            // Set delay on binary action 'waiting' for form/JSON data

            transportTable.updateStateByEntitiyIdAndDataTypeAndBinaryDataType(transportItem.getEntityId(), nextDataType, transportItem.getBinaryDataType(), 2, now);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void refreshTransportDebugUrl(TransportItem transportItem)
    {
        userDatabase.get().beginTransaction();

        try
        {
            long now = System.currentTimeMillis();

            // Both data types are updated in one transaction, so their states never diverge if one
            // update fails.
            transportTable.updateStateByEntitiyIdAndDataType(transportItem.getEntityId(), 8, 0, now);
            transportTable.updateStateByEntitiyIdAndDataType(transportItem.getEntityId(), 9, 2, now);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void registerPush()
    {
        String userId = getUserId();

        Log.debug("Register push: userId: {}", userId);

        // A registration is submitted only when getByUserId finds no item for this user, so
        // calling this again does not add a duplicate.
        PushRegItem pushRegItem = pushRegTable.getByUserId(userId, 3, true);

        if (pushRegItem == null)
        {
            pushRegTable.submitPushReg(userId, System.currentTimeMillis(), 1);
        }
        else
        {
            Log.debug("Skip push register, it already exists: id: {} pushRegId: {}", pushRegItem.getId(), pushRegItem.getRegId());
        }
    }

    @Override
    public void restoreSectionFormSnapshot(long formHeaderIdNew)
    {
        // The id CSV is built before the transaction starts. Values are restored before the
        // header, and both are in one transaction.
        StringBuilder formHeaderIdsCsv = new StringBuilder(sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderIdNew, true));

        String childFormHeaderIds = sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderIdNew, false);

        if (!TextUtils.isEmpty(childFormHeaderIds))
        {
            if (formHeaderIdsCsv.length() > 0)
            {
                formHeaderIdsCsv.append(',');
            }

            formHeaderIdsCsv.append(childFormHeaderIds);
        }

        userDatabase.get().beginTransaction();

        try
        {
            sectionFormValuesTable.restoreSnapshot(formHeaderIdsCsv.toString());
            sectionFormHeadersTable.restoreSnapshot(formHeaderIdNew);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveAccessToken(String accessToken, long tokenExpiresIn)
    {
        SharedPreferences prefs = getSharedPreferences();

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("accessTokenKey", accessToken);

        // tokenExpiresIn is taken as seconds and cast to int. For example, 3600 gives an expiry
        // one hour after the current UTC time.
        DateTime tokenExpires = DateTime.now(DateTimeZone.UTC).plusSeconds((int) tokenExpiresIn);

        editor.putLong("accessTokenExpiresKey", tokenExpires.getMillis());

        editor.commit();

        // The fields keep in-memory copies of the committed preference values.
        this.accessToken = accessToken;
        this.accessTokenExpires = tokenExpires;
    }

    @Override
    public void saveAndHandleModuleUpdateAction(Context context, ModuleUpdateAction moduleUpdateAction)
    {
        Log.debug("saveAndHandleModuleUpdateAction(): {}", moduleUpdateAction.toString());

        boolean startHandle = true;

        // Actions are compared with contains, so an equal action that is already queued is
        // discarded. If another action is being handled, the new one is only queued here.
        synchronized (moduleUpdateActions)
        {
            if (moduleUpdateActions.contains(moduleUpdateAction))
            {
                Log.error("Duplicate module update - discarding");
                startHandle = false;
            }
            else
            {
                moduleUpdateActions.add(moduleUpdateAction);

                if (moduleUpdateActionInProgress)
                {
                    Log.warn("Module update in progress already");

                    startHandle = false;
                }
            }
        }

        // Handling starts outside the lock, so other callers can keep queueing while it runs.
        if (startHandle)
        {
            startModuleUpdateAction();

            handleModuleUpdateAction(context, moduleUpdateAction);
        }
    }

    @Override
    public void saveCompanyLogo(Bitmap bmp) throws IOException
    {
        String logoUri = saveImage(bmp, "logo.png", Bitmap.CompressFormat.PNG);

        // The setting is updated only when saveImage returns a URI. Otherwise the stored logo
        // setting is left unchanged.
        if (logoUri != null)
        {
            settingsTable.set("logo_uri", logoUri);
        }
    }

    @Override
    public void saveCustomList(long customListId, CustomList customList)
    {
        customListsTable.saveCustomList(customListId, customList);
    }

    @Override
    public void saveForcePingRate(boolean force)
    {
        SharedPreferences prefs = getSharedPreferences();

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("forcePingRate", force);

        editor.commit();

        // The cached value is updated only after the preference has been committed.
        forcePingRate = force ? TriStateBoolEnum.TRUE : TriStateBoolEnum.FALSE;
    }

    @Override
    public void saveFormData(String fileName, FormData formData, boolean markSaved)
    {
        Log.debug("saveFormData(): companyModuleId: {} version: {} name: {} transfer: {}", formData.getCompanyModuleId(), formData.getModuleVersion(), fileName, markSaved);

        userDatabase.get().beginTransaction();

        try
        {
            savedFormDataTable.save(fileName, formData, markSaved);

            // The draft flag is set in the same transaction as the saved data, so it never marks
            // data that failed to save.
            if (markSaved)
            {
                transferFormsTable.updateDraftSaved(formData.getFormHeaderId(), true);
            }

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveFormModule(final Context context, FormModule formModule)
    {
        String oldModuleVersion;
        int formCharLength;
        boolean formDeleted;

        Log.debug("saveFormModule(): companyModuleId: {} version: {} name: {} ", formModule.getCompanyModuleId(), formModule.getVersion(), formModule.getName());

        // A null form is replaced with an empty Form, so the calculation, custom-list and save
        // steps below always have a form to work on. The user still sees the message.
        if (formModule.getSettings().getForm() == null)
        {
            final String msg = "Form null for module " + formModule.getName() + " " + formModule.getCompanyModuleId();

            Utilities.showMessage(MainApp.getAppContext(), msg);

            Log.error("DataAccess.saveFormModule(): {}", msg);

            formModule.getSettings().setForm(new Form());
        }

        // The old version must be read before updateModule overwrites the module row. Otherwise
        // the keep-or-delete decision below would compare the new version with itself.
        oldModuleVersion = modulesTable.getModuleVersion(formModule.getCompanyModuleId());

        formModule.getSettings().getForm().buildCalculations();

        Set<Long> customListIds = formModule.getSettings().getForm().getCustomListIds(formModule.getName(), null);

        userDatabase.get().beginTransaction();
        try
        {
            modulesTable.updateModule(formModule);

            formCharLength = moduleFormsTable.saveModuleForm(formModule.getCompanyModuleId(), formModule.getVersion(), formModule.getSettings().getForm());

            customListsTable.saveCustomListIds(customListIds);

            // The old form definition is kept when the version did not change or when saved drafts
            // still point at the old version. Otherwise it is deleted inside this transaction. Its
            // file is deleted only after the commit, at the formDeleted check below.
            if (formModule.getVersion().equals(oldModuleVersion) || savedFormDataTable.getCountByModuleAndVersion(formModule.getCompanyModuleId(), oldModuleVersion, false) != 0)
            {
                formDeleted = false;
            }
            else
            {
                deleteModuleForm(formModule.getCompanyModuleId(), oldModuleVersion);

                formDeleted = true;
            }

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        // Forms larger than 2 MB are stored in a file instead of the database
        if (formCharLength > 2097152)
        {
            String formFileName = getFormFileName(context, formModule.getCompanyModuleId(), formModule.getVersion());

            Log.debug("saveFormModule(): Form size too large for DB (size={}), instead saving to: {}", formCharLength, formFileName);

            Utilities.writeFileAsString(formFileName, formModule.getSettings().getForm().toJson(), true);
        }

        if (formDeleted)
        {
            deleteModuleFormFile(context, formModule.getCompanyModuleId(), oldModuleVersion);
        }
    }

    @Override
    public void saveGCMRegId(String regId)
    {
        Log.debug("Saving new push reg ID: {}", regId);

        String oldRegId = getGCMRegId();

        // The ID is saved when none is stored or when it differs. Saving the same ID again is a
        // no-op.
        boolean updateReg = TextUtils.isEmpty(oldRegId) || !regId.equals(oldRegId);

        if (updateReg)
        {
            utilDatabase.get().beginTransaction();

            try
            {
                utilTable.set("gcm_reg_id", regId);

                // Re-registration happens only when a non-empty stored ID changes. An existing
                // matching registration is deleted and a new one is submitted.
                if (!TextUtils.isEmpty(oldRegId) && !regId.equals(oldRegId))
                {
                    Log.debug("Push reg ID change detected - old reg ID: {}", oldRegId);

                    PushRegItem pushRegItem = pushRegTable.getByUserId(getUserId(), 4, false);

                    if (pushRegItem != null)
                    {
                        deletePushReg(pushRegItem);

                        registerPush();

                    }
                }

                utilDatabase.get().setTransactionSuccessful();
            }
            finally
            {
                utilDatabase.get().endTransaction();
            }
        }
    }

    @Override
    public void saveGpsSettings(GpsSettings gpsSettings)
    {
        settingsTable.saveGpsSettings(gpsSettings);

        // The enabled flag and the schedule are set together under the lock, so readers never see
        // one without the other. checkTrackingSchedule runs after the lock is released.
        synchronized (trackingScheduleSyncObj)
        {
            trackingEnabled = gpsSettings.isEnabled();
            trackingSchedule = gpsSettings.getTrackingSchedule();
        }

        checkTrackingSchedule();
    }
}
