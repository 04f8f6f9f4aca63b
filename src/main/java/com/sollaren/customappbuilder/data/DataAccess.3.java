package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferListSortOptions;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAccess implements IDataAccess {
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private boolean gcmRegistered;
    private LocationHistoryTable locationHistoryTable;
    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
    private MessagesTable messagesTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private PushRegTable pushRegTable;
    private SavedFormDataTable savedFormDataTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private SettingsTable settingsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private TimekeepingTable timekeepingTable;
    private TransferFormDefinitionsTable transferFormDefinitionsTable;
    private TransferFormsTable transferFormsTable;
    private TransferSubmissionsTable transferSubmissionsTable;
    private TransportTable transportTable;
    private Database userDatabase;
    private UsersTable usersTable;
    private UtilTable utilTable;
    
    /**
     * Starts as UNSET when nothing has been read yet. It is filled in lazily by isLoggedIn.
     */
    private TriStateBoolEnum loggedIn;

    /**
     * The result follows the order of the definition's status list, not the order of
     * getNextStatuses. An unknown current index gives an empty list.
     */
    public List<OrderStatus> getNextOrderStatusList(long orderDefinitionId, int orderStatusIndex) {
        List<OrderStatus> orderStatusList = this.orderDefinitionsTable.getOrderStatusList(orderDefinitionId);
        OrderStatus foundStatus = null;
        for (OrderStatus status : orderStatusList) {
            if (status.getIndex() == orderStatusIndex) {
                foundStatus = status;
                break;
            }
        }
        List<OrderStatus> orderStatusSecond = new ArrayList();
        if (foundStatus != null) {
            for (OrderStatus os : orderStatusList) {
                // A next-status index that appears twice adds the same status twice.
                for (Integer nextStatus : foundStatus.getNextStatuses()) {
                    if (os.getIndex() == nextStatus.intValue()) {
                        orderStatusSecond.add(os);
                    }
                }
            }
        }
        return orderStatusSecond;
    }

    public PushRegItem getNextPushReg(int dataType, boolean canSend, int maxRetryTime) {
        return this.pushRegTable.getNext(dataType, canSend, maxRetryTime);
    }

    /**
     * Loops until it finds an item whose payload can be loaded, or the table has no more items
     * (then returns null). Items that fail to load are marked failed and skipped, so a single bad
     * file never blocks the queue.
     */
    public TransportItem getNextTransport(Context context, int[] dataTypes, long timeoutInterval) {
        while (true) {
            TransportItem item = this.transportTable.getNext(dataTypes, timeoutInterval);
            if (item == null) {
                return item;
            }
            try {
                if (item.isBinaryDataType()) {
                    String path;
                    String fileNameField = item.getFileName();
                    // An empty file path falls back to the entity id as the folder name. For
                    // example, entity 42 with no path resolves under "42".
                    if (TextUtils.isEmpty(item.getFilePath())) {
                        path = String.valueOf(item.getEntityId());
                    } else {
                        path = item.getFilePath();
                    }
                    if (item.isImageBinaryDataType()) {
                        path = Utilities.getImagePath(context, path, fileNameField, false, true);
                    } else if (item.isAudioBinaryDataType()) {
                        path = Utilities.getAudioPath(context, path, fileNameField, false, true);
                    } else {
                        throw new IllegalArgumentException("Unknown binary data type");
                    }
                    // The zero-size check runs before decryption, so an empty file is reported
                    // under this caller's name.
                    Utilities.checkZeroSizeImage("DataAccess.getNextTransport", path);
                    byte[] plainData = EncryptDecryptFactory.create().readEncryptedFileAsByteArray(path);
                    if (plainData != null) {
                        item.setData(plainData);
                    } else {
                        throw new FileNotFoundException(path);
                    }
                } else if (item.getDataType() == 8) {
                    byte[] plainData2 = Utilities.readFileAsByteArray(item.getFileName());
                    if (plainData2 != null) {
                        item.setData(plainData2);
                    } else {
                        throw new FileNotFoundException(item.getFileName());
                    }
                }
            } catch (IllegalArgumentException | IOException | GeneralSecurityException | OutOfMemoryError e) {
                // Mark the unreadable item as failed, drop its files and try the next one
                Throwable error = e;
                Log.error("Error in getNextTransport(): ", error);
                long submittedAt = System.currentTimeMillis();
                // The history and timekeeping statuses and the transport state change in one
                // transaction, so either all three are written or none are.
                this.userDatabase.get().beginTransaction();
                try {
                    if (item.isBinaryDataType()) {
                        this.submissionHistoryTable.updateStatus(item.getEntityId(), "Failed", error.toString(), submittedAt);
                    }
                    if (item.isTimekeepingBinaryDataType()) {
                        this.timekeepingTable.updateStatus(item.getEntityId(), "Failed", error.toString(), submittedAt);
                    }
                    // Moves the item to state 5 with the same timestamp that was written into the
                    // history rows.
                    updateTransportState(context, item, 5, null, false, submittedAt);
                    this.userDatabase.get().setTransactionSuccessful();
                } finally {
                    this.userDatabase.get().endTransaction();
                }
                sendUpdateBroadcast(item.getDataType());
                // The files are deleted only after the commit and the broadcast, so they are still
                // there if the transaction throws.
                deleteBinaryFiles(context, item);
                // Retries with the next item. A failed item has already been moved to state 5
                // above.
                continue;
            }
            return item;
        }
    }

    public Form getOrderForm(long companyOrderDefinitionId) {
        return this.orderDefinitionsTable.getOrderForm(companyOrderDefinitionId);
    }

    public OrderJob getOrderJob(long companyOrderJobId) {
        return this.orderJobsTable.getOrderJob(companyOrderJobId);
    }

    public List<OrderJob> getOrderJobsList(List<Long> ids, boolean memberOnly, boolean includeCompleted, SortOrder sortOrder) {
        return this.orderJobsTable.getOrderJobs(ids, memberOnly, includeCompleted, sortOrder);
    }

    public boolean getOrderListHelpShown() {
        return this.settingsTable.getInt("order_list_help_shown") == 1;
    }

    public Form getOrderStatusForm(long companyOrderDefinitionId, int orderStatus) {
        Form orderStatusForm = null;
        for (OrderStatus status : this.orderDefinitionsTable.getOrderStatusList(companyOrderDefinitionId)) {
            if (status.getIndex() == orderStatus) {
                orderStatusForm = status.getForm();
                break;
            }
        }
        return orderStatusForm;
    }

    /**
     * Each definition id is collected once, in first-seen order, so jobs that share a definition
     * trigger one lookup.
     */
    public List<Order> getOrders(List<OrderJob> orderJobListItems, boolean includeCompleted) {
        List<Long> ids = new ArrayList();
        for (OrderJob item : orderJobListItems) {
            if (!ids.contains(Long.valueOf(item.getOrderDefinitionId()))) {
                ids.add(Long.valueOf(item.getOrderDefinitionId()));
            }
        }
        return this.orderDefinitionsTable.getOrderDefinitions(ids, includeCompleted);
    }

    public int getPasswordExpirationDays() {
        // Returns 0 when the user database is closed or nobody is logged in, so the settings table
        // is not read.
        return (!isUserDatabaseOpen() || !isLoggedIn()) ? 0 : this.settingsTable.getInt("password_expiration_days");
    }

    public Set<String> getPermissionHistory() {
        String permHistoryJson = this.utilTable.getString("permissions_history");
        // A null or empty stored value gives an empty set. Duplicate entries in the JSON collapse
        // into one.
        if (TextUtils.isEmpty(permHistoryJson)) {
            return new HashSet();
        }
        return new HashSet(Arrays.asList((String[]) BaseModel.getGson().fromJson(permHistoryJson, String[].class)));
    }

    public PushRegItem getPushRegById(long id) {
        return this.pushRegTable.getById(id);
    }

    public String getRefreshToken() {
        return getSharedPreferences().getString("refreshTokenKey", "");
    }

    public FormData getSavedFormData(long id) {
        return this.savedFormDataTable.getFormData(id);
    }

    public int getSavedFormDataCount(long companyModuleId, boolean includeFingerprintInfo) {
        return this.savedFormDataTable.getCount(companyModuleId, includeFingerprintInfo);
    }

    public List<SavedFormDataItem> getSavedFormDataList(long companyModuleId, boolean includeFingerprintInfo) {
        return this.savedFormDataTable.getList(companyModuleId, includeFingerprintInfo);
    }

    public String getSavedFormDataModuleVersion(long id) {
        return this.savedFormDataTable.getModuleVersion(id);
    }

    public Object getSectionFormAggregateValue(long companyModuleId, int rowId, int sectionId, int order, int valueType) {
        // Only value types 0 to 4 are accepted. Any other value returns null before any table is
        // queried.
        switch (valueType) {
            case 0:
                valueType = 0;
                break;
            case 1:
                valueType = 1;
                break;
            case 2:
                valueType = 2;
                break;
            case 3:
                valueType = 3;
                break;
            case 4:
                valueType = 4;
                break;
            default:
                return null;
        }
        long formHeaderId = this.sectionFormHeadersTable.getHeaderId(companyModuleId, rowId, sectionId);
        // A header id of -1 means no header exists for this module/row/section, so null is
        // returned.
        if (formHeaderId != -1) {
            return this.sectionFormValuesTable.getAggregateValue(formHeaderId, order, valueType);
        }
        return null;
    }

    public FormData getSectionFormItem(long companyModuleId, int rowId, int sectionId, int sectionFormEntryId) {
        return this.sectionFormValuesTable.getValues(this.sectionFormHeadersTable.getHeaderId(companyModuleId, rowId, sectionId), sectionFormEntryId);
    }

    public List<FormData> getSectionFormItems(long companyModuleId, int rowId, int sectionId, String groupName) {
        long formHeaderId = this.sectionFormHeadersTable.getHeaderId(companyModuleId, rowId, sectionId);
        // The header's item count is passed as the third argument of getValuesList.
        int sectionFormSchemaId = this.sectionFormHeadersTable.getItemsCount(formHeaderId);
        return this.sectionFormValuesTable.getValuesList(formHeaderId, groupName, sectionFormSchemaId);
    }

    public int getSectionFormItemsCount(long companyModuleId, int rowId, int sectionId) {
        return this.sectionFormHeadersTable.getItemsCount(this.sectionFormHeadersTable.getHeaderId(companyModuleId, rowId, sectionId));
    }

    public List<SectionFormItemsCount> getSectionFormItemsCounts(long companyModuleId) {
        return this.sectionFormHeadersTable.getItemsCounts(companyModuleId);
    }

    public String getSelectedCabApiDomain(Context context) {
        SharedPreferences prefs = getSharedPreferences();
        int cabApiDomainIndex = prefs.getInt("cabApiDomainIndex", 0);
        String[] cabApiDomains = context.getResources().getStringArray(R.array.cab_api_domains);
        // A stored index beyond the array (for example 3 when only 2 domains exist) is reset to 0,
        // and the saved token info is deleted with it.
        if (cabApiDomainIndex >= cabApiDomains.length) {
            Log.error("getSelectedCabApiDomain(): Selected ({}) >= Available ({})", Integer.valueOf(cabApiDomainIndex), Integer.valueOf(cabApiDomains.length));
            setSelectedCabApiDomainIndex(0);
            deleteTokenInfo();
            cabApiDomainIndex = 0;
        }
        return cabApiDomains[cabApiDomainIndex];
    }

    public int getSelectedCabApiDomainIndex() {
        return getSharedPreferences().getInt("cabApiDomainIndex", 0);
    }

    public String getSelectedCabGcmAppId(Context context) {
        SharedPreferences prefs = getSharedPreferences();
        int cabApiDomainIndex = prefs.getInt("cabApiDomainIndex", 0);
        String[] cabGcmSenderIds = context.getResources().getStringArray(R.array.cab_gcm_sender_ids);
        // Applies the same out-of-range reset as getSelectedCabApiDomain, against the sender id
        // array.
        if (cabApiDomainIndex >= cabGcmSenderIds.length) {
            Log.error("getSelectedCabGcmAppId(): Selected ({}) >= Available ({})", Integer.valueOf(cabApiDomainIndex), Integer.valueOf(cabGcmSenderIds.length));
            setSelectedCabApiDomainIndex(0);
            deleteTokenInfo();
            cabApiDomainIndex = 0;
        }
        // Each entry is split on a comma: index 0 is the project name and index 1 is the app id.
        // An app id of "default" maps to the package name.
        String appId = cabGcmSenderIds[cabApiDomainIndex].split(",")[1].toLowerCase();
        if (appId.equals("default")) {
            return "com.sollaren.federal";
        }
        return appId;
    }

    public String getSelectedCabGcmProjectName(Context context) {
        int cabApiDomainIndex = getSharedPreferences().getInt("cabApiDomainIndex", 0);
        String[] cabGcmSenderIds = context.getResources().getStringArray(R.array.cab_gcm_sender_ids);
        // Applies the same out-of-range reset as getSelectedCabApiDomain, against the sender id
        // array.
        if (cabApiDomainIndex >= cabGcmSenderIds.length) {
            Log.error("getSelectedCabGcmProjectName(): Selected ({}) >= Available ({})", Integer.valueOf(cabApiDomainIndex), Integer.valueOf(cabGcmSenderIds.length));
            setSelectedCabApiDomainIndex(0);
            deleteTokenInfo();
            cabApiDomainIndex = 0;
        }
        return cabGcmSenderIds[cabApiDomainIndex].split(",")[0];
    }

    public String getSelectedCulture() {
        // The culture is read only for Encore-based builds with an open user database. Otherwise
        // it is null.
        if (isUserDatabaseOpen() && BuildConfigUtils.isEncoreBased()) {
            return this.settingsTable.getString("selected_culture");
        }
        return null;
    }

    public long getSessionId() {
        return getSharedPreferences().getLong("sessionIdKey", 0);
    }

    public String getSmallLogoUrl() {
        return this.settingsTable.getString("small_logo_url");
    }

    public SubmissionHistoryItem getSubmissionHistoryItemById(long id) {
        try {
            return this.submissionHistoryTable.getById(id);
        } catch (IllegalStateException e) {
            Log.error("getSubmissionHistoryItemById(): ", e);
            return null;
        }
    }

    public List<SubmissionHistoryItem> getSubmissionHistoryList(String groupName) {
        return this.submissionHistoryTable.getList(groupName);
    }

    /**
     * Indexed by the API domain index. An index out of range or a non-numeric entry yields 0, and
     * the stored index is not reset here.
     */
    public int getTestMode(Context context) {
        int cabTestModeIndex = getSharedPreferences().getInt("cabApiDomainIndex", 0);
        int testModeEnabled = 0;
        String[] cabTestModes = context.getResources().getStringArray(R.array.cab_test_mode);
        if (cabTestModeIndex < cabTestModes.length) {
            try {
                testModeEnabled = Integer.parseInt(cabTestModes[cabTestModeIndex]);
            } catch (NumberFormatException e) {
            }
        }
        return testModeEnabled;
    }

    public TimekeepingEvent getTimekeepingEvent(long id) {
        return this.timekeepingTable.getEventById(id);
    }

    public ArrayList<TimekeepingEvent> getTimekeepingHistory() {
        return this.timekeepingTable.getSubmissionHistory();
    }

    /**
     * An id of -1 means the last session. If that is also -1, an empty session with placeholder
     * values is returned.
     */
    public TimekeepingSession getTimekeepingSession(long id, boolean pendingOnly, boolean filterEvents) {
        if (id == -1) {
            id = this.timekeepingTable.getLastSessionId();
        }
        TimekeepingSession session = new TimekeepingSession();
        session.setSessionId(id);
        if (id != -1) {
            session.setTimekeepingEvents(this.timekeepingTable.getEventsBySessionId(id, pendingOnly, filterEvents));
        } else {
            session.setCompanyModuleId(-1);
            session.setModuleVersion(null);
            session.setSessionStart(null);
            session.setCurrentStatusId(-1);
            session.setCurrentStatusIsStart(false);
            session.setTimekeepingEvents(new ArrayList());
        }
        // The company module, version and start time come from the first event; the current status
        // comes from the last event. For example, events [A at t1, B at t2] give start t1 and
        // current status B. With a real id but no events, these fields are not set here.
        if (session.getTimekeepingEvents().size() > 0) {
            TimekeepingEvent event = (TimekeepingEvent) session.getTimekeepingEvents().get(0);
            session.setCompanyModuleId(event.getCompanyModuleId());
            session.setModuleVersion(event.getModuleVersion());
            session.setSessionStart(event.getTimestamp());
            int count = session.getTimekeepingEvents().size();
            event = (TimekeepingEvent) session.getTimekeepingEvents().get(count - 1);
            session.setCurrentStatusId(event.getStatusId());
            session.setCurrentStatusIsStart(event.isStart());
        }
        return session;
    }

    public int getTrackingInterval() {
        return this.settingsTable.getInt("tracking_interval");
    }

    public TransferForm getTransferForm(long id, boolean withSubmissions) {
        TransferForm transferForm = this.transferFormsTable.get(id);
        // Submissions are attached only when requested and the form exists. A missing form returns
        // null either way.
        if (withSubmissions && transferForm != null) {
            transferForm.setSubmissions(this.transferSubmissionsTable.getList(id));
        }
        return transferForm;
    }

    public Form getTransferFormDefinition(long companyModuleId, String voucherId) {
        return this.transferFormDefinitionsTable.getForm(companyModuleId, voucherId);
    }

    public List<TransferFormDefinition> getTransferFormDefinitionList() {
        return this.transferFormDefinitionsTable.getList();
    }

    public List<TransferForm> getTransferFormsList(boolean includeReceived, TransferListSortOptions sortOrder) {
        return this.transferFormsTable.getList(includeReceived, sortOrder);
    }

    public boolean getTransferListHelpShown() {
        return this.settingsTable.getInt("transfer_list_help_shown") == 1;
    }

    public TransferListSortOptions getTransferListSortOptions() {
        String sortOptions = this.settingsTable.getString("transfer_list_sort_options");
        // With nothing saved, the default is last_submitted, descending.
        if (TextUtils.isEmpty(sortOptions)) {
            return new TransferListSortOptions("last_submitted", SortOrder.Descending);
        }
        return (TransferListSortOptions) BaseModel.fromJson(sortOptions, TransferListSortOptions.class);
    }

    public List<TransportItem> getTransportByEntityId(long entityId) {
        return this.transportTable.getByEntityId(entityId);
    }

    public TransportItem getTransportById(long id) {
        return this.transportTable.getById(id);
    }

    public int getTransportItemCount() {
        return this.transportTable.getCount();
    }

    public List<TransportItem> getTransportList() {
        return this.transportTable.getList();
    }

    public int getUnreadMessageCount() {
        return this.messagesTable.getUnreadCount();
    }

    public int getUnreadOrderJobCount() {
        return this.orderJobsTable.getUnreadCount();
    }

    public int getUnreadTransferFormsCount() {
        return this.transferFormsTable.getUnreadCount();
    }

    public String getUserId() {
        return this.settingsTable.getString("user_id");
    }

    public List<User> getUserList(ModuleType type, String filter) {
        Log.debug("Getting user list");
        List<User> userList = this.usersTable.getList(type, filter);
        Log.debug("Done getting user list with {} entries", Integer.valueOf(userList.size()));
        return userList;
    }

    public String getUserName() {
        return getSharedPreferences().getString("userName", "");
    }

    public String getUsersLastModified() {
        return this.settingsTable.getString("users_last_modified");
    }

    /**
     * Processes an action only when logged in, not logging out, the main screen is visible and no
     * login/setup is running. Otherwise it is left undone.
     */
    public void handleModuleUpdateAction(Context context, ModuleUpdateAction moduleUpdateAction) {
        Log.debug("handleModuleUpdateAction(): {}", moduleUpdateAction.toString());
        if (isLoggingOut() || !isLoggedIn()) {
            Log.warn("Logging out or logged out - won't process module update");
            // After logout, any queued actions are dropped rather than replayed for the next
            // session.
            synchronized (this.moduleUpdateActions) {
                this.moduleUpdateActions.clear();
            }
        } else if (AppVisibilityMonitor.getInstance().isAppVisible()) {
            if (!AppVisibilityMonitor.getInstance().isActivityVisible(MainActivity.class)) {
                Log.warn("Main menu screen not visible - delaying module update");
            } else if (TransportManager.getInstance().getCabApiClient().isLoginAndSetupInProgress()) {
                Log.warn("Refresh in progress - delaying module update");
            } else if (moduleUpdateAction.getAction() == ModuleUpdateActionType.Removed) {
                // The deletion is wrapped in start/finish. The broadcast comes after it, so
                // listeners already see the module gone.
                startModuleUpdateAction();
                deleteModule(moduleUpdateAction.getCompanyModuleId());
                finishModuleUpdateAction();
                sendModuleUpdateActionBroadcast(context, moduleUpdateAction);
                // Drains the queue. This recurses through handleModuleUpdateAction once per
                // pending removal.
                handlePendingModuleUpdateAction(context);
            } else {
                sendModuleUpdateActionBroadcast(context, moduleUpdateAction);
            }
        } else {
            Log.warn("App is not visible - delaying module update");
            // While the app is hidden, the action is not applied. Only the last settings refresh
            // time is reset to 0.
            this.settingsTable.set("last_settings_refresh_at", 0);
        }
    }

    public void handlePendingModuleUpdateAction(Context context) {
        // The value returned by startModuleUpdateAction is the next pending action, or null when
        // none are left.
        ModuleUpdateAction pendingAction = startModuleUpdateAction();
        Log.debug("handlePendingModuleUpdateAction(): {}", pendingAction != null ? pendingAction.toString() : "None left");
        if (pendingAction != null) {
            handleModuleUpdateAction(context, pendingAction);
        }
    }

    public boolean hasLocationHistory() {
        return this.locationHistoryTable.getCount() > 0;
    }

    public boolean hasMultipleCabApiDomains(Context context) {
        return context.getResources().getStringArray(R.array.cab_api_domains).length > 1;
    }

    public boolean isGcmRegistered() {
        return this.gcmRegistered;
    }

    /**
     * The stored flag is read from preferences once and then cached. Later changes to the
     * preference are not seen while the cached value is TRUE or FALSE.
     */
    public boolean isLoggedIn() {
        if (this.loggedIn == TriStateBoolEnum.UNSET) {
            this.loggedIn = getSharedPreferences().getBoolean("loggedIn", false) ? TriStateBoolEnum.TRUE : TriStateBoolEnum.FALSE;
        }
        return this.loggedIn == TriStateBoolEnum.TRUE;
    }

    public boolean isLoggingOut() {
        return this.settingsTable.getInt("logging_out") == 1;
    }
}
