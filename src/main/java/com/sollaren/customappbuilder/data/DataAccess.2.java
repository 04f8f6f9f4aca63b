package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
import com.sollaren.customappbuilder.models.LanguagePack;
import com.sollaren.customappbuilder.models.LocationHistoryItem;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.FileCleaner;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAccess implements IDataAccess {
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);
    private static final java.lang.Object syncObj = new java.lang.Object();

    private Database userDatabase;
    private static IDataAccess instance;
    private CustomListsTable customListsTable;
    private GroupsTable groupsTable;
    private LanguagePacksTable languagePacksTable;
    private LocationHistoryTable locationHistoryTable;
    private MessagesTable messagesTable;
    private ModuleFormsTable moduleFormsTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private ModulesTable modulesTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private PushRegTable pushRegTable;
    private SavedFormDataTable savedFormDataTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private SettingsTable settingsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private TimekeepingTable timekeepingTable;
    private UtilTable utilTable;

    /**
     * moduleUpdateActions is a queue handled through its head. Access is synchronized on the list
     * itself.
     */
    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
    private boolean moduleUpdateActionInProgress = false;

    /**
     * This chained assignment sets both forcePingRate and loggedIn to UNSET. UNSET means shared
     * preferences have not been read yet.
     */
    private TriStateBoolEnum forcePingRate = loggedIn = TriStateBoolEnum.UNSET;

    private String accessToken = null;
    private DateTime accessTokenExpires = null;

    @Override
    public void deleteSavedFormData(Context context, long formId, boolean htmlFormCleanup) {
        Log.debug("deleteSavedFormData(): formId: {}", formId);
        SavedFormDataItem item = savedFormDataTable.getById(formId);
        if (item != null) {
            // See if we need to delete the module form
            boolean deleteModuleForm = false;
            // A module form is removed with its saved data only when the item's version differs
            // from the module's current version and no other saved form for the same module still
            // uses that version. The current version's form is always kept.
            String version = modulesTable.getModuleVersion(item.getCompanyModuleId());
            if (!item.getVersion().equals(version)) {
                boolean hasVersion = false;
                List<SavedFormDataItem> list = getSavedFormDataList(item.getCompanyModuleId(), false);
                for (SavedFormDataItem item2 : list) {
                    if (item2.getFormId() != item.getFormId() && item2.getVersion().equals(item.getVersion())) {
                        hasVersion = true;
                        break;
                    }
                }
                deleteModuleForm = !hasVersion;
            }

            // Delete stuff
            try {
                // The saved data, its section items and the module form row are deleted in one
                // transaction, so a failure leaves none of them half removed.
                userDatabase.get().beginTransaction();
                savedFormDataTable.deleteSavedFormData(formId);
                deleteSectionFormItems(formId);
                if (deleteModuleForm) {
                    deleteModuleForm(item.getCompanyModuleId(), item.getVersion());
                }
                userDatabase.get().setTransactionSuccessful();
            } finally {
                userDatabase.get().endTransaction();
            }

            // Delete the module form file
            if (deleteModuleForm) {
                // The form file is deleted only after the transaction ends, because a file
                // deletion cannot be rolled back with the database.
                deleteModuleFormFile(context, item.getCompanyModuleId(), item.getVersion());
            }

            // Delete related files
            if (htmlFormCleanup) {
                // The related files live in a folder named after the form id.
                Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(formId));
            }
        }
    }

    @Override
    public void deleteSectionFormItem(long headerId, int sectionId, int sectionNum, int sectionIndex) {
        userDatabase.get().beginTransaction();
        try {
            long id = sectionFormHeadersTable.getHeaderId(headerId, sectionId, sectionNum);
            int itemsCount = sectionFormHeadersTable.getItemsCount(id);
            sectionFormValuesTable.deleteInstanceValues(id, sectionIndex);
            // itemsCount was read before the values were deleted. A count of 1 or less means this
            // was the last instance, so the header goes too.
            if (itemsCount <= 1) {
                sectionFormHeadersTable.deleteHeader(id);
            } else {
                sectionFormHeadersTable.updateItemsCount(id, 1);
                // Values of the remaining instances are resequenced only after the instance at
                // sectionIndex is deleted.
                sectionFormValuesTable.resequenceInstanceValues(id, sectionIndex);
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void deleteSectionFormItems(long headerId, int sectionId, int sectionNum) {
        userDatabase.get().beginTransaction();
        try {
            long id = sectionFormHeadersTable.getHeaderId(headerId, sectionId, sectionNum);
            // Values are deleted before their header, inside one transaction.
            sectionFormValuesTable.deleteHeaderValues(id);
            sectionFormHeadersTable.deleteHeader(id);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void deleteSectionFormSnapshot(long headerId) {
        // An empty list of header ids means there is no snapshot, so no transaction is opened.
        String headerIdsCsv = sectionFormHeadersTable.getHeaderIdsAsCsv(headerId, true);
        if (!TextUtils.isEmpty(headerIdsCsv)) {
            userDatabase.get().beginTransaction();
            try {
                sectionFormValuesTable.deleteSnapshot(headerIdsCsv);
                sectionFormHeadersTable.deleteSnapshot(headerId);
                userDatabase.get().setTransactionSuccessful();
            } finally {
                userDatabase.get().endTransaction();
            }
        }
    }

    @Override
    public void deleteTokenInfo() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove("refreshTokenKey");
        editor.remove("accessTokenKey");
        editor.remove("sessionIdKey");
        // commit writes synchronously. The cached fields are cleared afterwards so the next
        // getters read the emptied preferences.
        editor.commit();
        accessToken = null;
        accessTokenExpires = null;
    }

    @Override
    public void dispose() {
        // Both databases are closed, and the static instance is cleared.
        closeUserDatabase();
        closeUtilDatabase();
        instance = null;
    }

    @Override
    public void expirePushRegId(PushRegItem item) {
        Log.debug("Expire push reg Id: id: {} userId: {} pushRegId: {}", item.getId(), item.getUserId(), item.getRegId());
        // The registration is marked with state 1 and stamped with the current time.
        pushRegTable.updateRegState(item.getId(), System.currentTimeMillis(), 1);
    }

    @Override
    public void failTransportBinUrls(Context context, TransportItem item, String msg) {
        // The submission history status and the transport state change together in one
        // transaction. The timekeeping row is updated only for timekeeping binary URL items.
        userDatabase.get().beginTransaction();
        try {
            // Update entity
            long now = System.currentTimeMillis();
            submissionHistoryTable.updateStatus(item.getEntityId(), "Failed", msg, now);
            if (item.isTimekeepingBinaryUrlDataType()) {
                timekeepingTable.updateStatus(item.getEntityId(), "Failed", msg, now);
            }

            // Update transport
            updateTransportState(context, item, 5, null, true);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void finishLogin(Context context) {
        Log.debug("finishLogin(): Enter");
        // A stale login error is cleared before the logged-in flag is set and background jobs,
        // tracking and Firebase are started.
        saveLoginError(null);
        setLoggedInFlag();
        JobMgr.getInstance().startJobs(context,this);
        checkTrackingSchedule();
        startFirebase(context, false);
        new FileCleaner(context).clean();
    }

    @Override
    public void finishLogout() {
        Log.debug("finishLogout(): Enter");
        // Logout clears local state, including flags, push registration, tokens and the login
        // error. It then stops location updates and cancels every scheduled job.
        setLoggingOut(false);
        clearLoggedInFlag();
        setGcmRegistered(false);
        deleteTokenInfo();
        saveLoginError(null);
        LocationMgr.INSTANCE.disableLocationUpdates(true);
        JobMgr.getInstance().cancelAllJobs();
    }

    @Override
    public void finishModuleUpdateAction() {
        // Removal of the queue head and clearing of the in-progress flag share the list's lock, so
        // other code locking the list never sees one without the other. An empty queue only clears
        // the flag.
        synchronized(moduleUpdateActions) {
            if (moduleUpdateActions.size() > 0) {
                moduleUpdateActions.remove(0);
            }
            moduleUpdateActionInProgress = false;
        }
    }


    @Override
    public String getAccentColor() {
        return settingsTable.getString("accent_color");
    }

    @Override
    public String getAccentTextColor() {
        return settingsTable.getString("accent_text_color");
    }

    @Override
    public String getAccessToken() {
        // A missing key yields "" rather than null, so after the first read the value stays cached
        // until deleteTokenInfo resets it.
        if (accessToken == null) {
            accessToken = getSharedPreferences().getString("accessTokenKey", "");
        }
        return accessToken;
    }

    @Override
    public DateTime getAccessTokenExpires() {
        if (accessTokenExpires == null) {
            // A missing key yields 0, so the expiry becomes the epoch in UTC, which lies in the
            // past.
            long expiresAt = getSharedPreferences().getLong("accessTokenExpiresKey", 0);
            accessTokenExpires = new DateTime(expiresAt).withZone(DateTimeZone.UTC);
        }
        return accessTokenExpires;
    }

    @Override
    public int getAppVersionCode() {
        // The method returns -1 when the package cannot be found.
        int verCode = -1;
        try {
            Context appContext = MainApp.getAppContext();
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),0);
            verCode = info.versionCode;

        } catch (PackageManager.NameNotFoundException ex) {
            Log.error("getAppVersionCode(): ", ex);
        }
        return verCode;
    }

    @Override
    public boolean getBackgroundTrackingDisclosureShown() {
        // Only a stored value of 1 counts as shown. Any other value reads as false.
        return (settingsTable.getInt("background_tracking_disclosure_shown") == 1);
    }

    @Override
    public int getBrushColor() {
        return settingsTable.getInt("brush_color");
    }

    @Override
    public int getBrushSize() {
        return settingsTable.getInt("brush_size");
    }

    @Override
    public int getBrushStyle() {
        return settingsTable.getInt("brush_style");
    }

    @Override
    public String getButtonColor() {
        return settingsTable.getString("button_color");
    }

    @Override
    public String getButtonTextColor() {
        return settingsTable.getString("button_text_color");
    }

    @Override
    public String getCarrierInfoForSend() {
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        return monitor.getCarrierInfo().toJson();
    }

    @Override
    public ClientCustomFieldsDefinition getClientCustomFieldsDefinition(long companyModuleId) {
        return orderDefinitionsTable.getClientCustomFieldsDefinition(companyModuleId);
    }

    @Override
    public Bitmap getCompanyLogo() {
        String logoFileName = settingsTable.getString("logo_uri");
        return getImage(logoFileName);
    }

    @Override
    public String getCompanyName() {
        return settingsTable.getString("company_name");
    }

    @Override
    public CustomList getCustomList(long listId) {
        return customListsTable.getCustomList(listId);
    }

    @Override
    public Set<Long> getCustomListIds() {
        Set<Long> ids;
        int lastAppVer = settingsTable.getInt("app_version_code");
        // This rescan runs only after an update from a recorded version code between 1 and 689.
        // For example, updating from 685 rebuilds and saves the ids, while updating from 690 does
        // not. A recorded 0 skips the rescan.
        if (appWasUpdated() && lastAppVer > 0 && lastAppVer < 690) {
            ids = searchCustomListIds();
            customListsTable.saveCustomListIds(ids);
            Log.debug("getCustomListIds(): Ids updated: {}", ids.toString());
        }
        ids = customListsTable.getCustomListIds();
        return ids;
    }

    @Override
    public boolean getDebugLoggingEnabled() {
        return (utilTable.getInt("debug_logging_enabled") == 1);
    }

    @Override
    public String getDeviceId(Context context) {
        String deviceId = utilTable.getString("device_id");
        if (Utilities.isNullOrEmpty(deviceId)) {
            // The id is generated once, with hyphens stripped and "a" prepended, then stored so
            // later calls return the same value.
            deviceId = "a" + Utilities.getUniqueId(context).toString().replace("-", "");
            utilTable.set("device_id", deviceId);
        }
        return deviceId;
    }

    @Override
    public long getDriverPunchTimeMs() {
        return settingsTable.getLong("driver_punch_time");
    }

    @Override
    public boolean getForcePingRate() {
        // The preference is read once and cached as TRUE or FALSE. A missing key counts as false.
        if (forcePingRate == TriStateBoolEnum.UNSET) {
            forcePingRate = getSharedPreferences().getBoolean("forcePingRate", false) ?
                    TriStateBoolEnum.TRUE : TriStateBoolEnum.FALSE;
        }
        return (forcePingRate == TriStateBoolEnum.TRUE);
    }

    public String getFormFileName(Context context, long companyModuleId, String version) {
        String ver = version.replace('.', '_');
        // Locale.US keeps %d in ASCII digits whatever the device locale. For example,
        // companyModuleId 42 and version "1.2.3" give <filesDir>/forms/encrypted_42_1_2_3.json.
        return String.format(Locale.US, "%s/%s/%s%d_%s.json",
                context.getFilesDir(),
                "forms",
                "encrypted_",
                companyModuleId,
                ver);
    }

    @Override
    public boolean getFormHelpShown() {
        return (settingsTable.getInt("form_help_shown") == 1);
    }

    @Override
    public boolean getFormOptionsHelpShown() {
        return (settingsTable.getInt("form_options_help_shown") == 1);
    }

    @Override
    public int getFormSubmissionHistoryCount(long id) {
        return submissionHistoryTable.getCount(id);
    }

    @Override
    public SubmissionHistoryItem getFormSubmissionHistoryItemById(long id) {
        SubmissionHistoryItem item = null;
        try {
            item = submissionHistoryTable.getById(id);
        } catch (IllegalStateException ex) {
            Log.error("getFormSubmissionHistoryItemById(): ", ex);
        }
        return item;
    }

    @Override
    public List<SubmissionHistoryItem> getFormSubmissionHistoryList(long companyModuleId, SortOrder sortOrder) {
        return submissionHistoryTable.getList(companyModuleId, sortOrder);
    }

    @Override
    public boolean getFormTimeHelpShown() {
        return (settingsTable.getInt("form_time_help_shown") == 1);
    }

    @Override
    public String getGCMRegId() {
        return utilTable.getString("gcm_reg_id");
    }

    @Override
    public boolean getGpsTrackingEnabled() {
        return (settingsTable.getInt("tracking_enabled") == 1);
    }

    @Override
    public List<Group> getGroupList() {
        Log.debug("Getting group list");
        List<Group> groups = groupsTable.getList();
        List<Long> parentGroups = new ArrayList<>();
        List<Group> filteredGroups = new ArrayList<>();
        // Groups are walked from last to first and kept ones are inserted at the front, so the
        // result keeps the table order. A group is kept if it has a message routing module, or if
        // a kept group listed after it names it as parent. A parent listed after its child is
        // therefore not kept on that account.
        for (int i = groups.size() - 1; i >= 0; i--) {
            Group group = groups.get(i);
            boolean isParent = parentGroups.contains(group.getGroupId());

            if (group.hasMessageRoutingModuleType() || isParent) {
                filteredGroups.add(0, group);

                long parentGroupId = group.getParentGroupId();
                // A parent id of -1 means no parent. Each id is recorded once and removed once
                // matched.
                if (parentGroupId != -1 && !parentGroups.contains(parentGroupId)) {
                    parentGroups.add(parentGroupId);
                }
                parentGroups.remove(Long.valueOf(group.getGroupId()));
            }
        }
        Log.debug("Done getting group list with {} entries", filteredGroups.size());
        return filteredGroups;
    }

    @Override
    public HandsetSecurityLevelType getHandsetSecurityLevel() {
        String securityLevelStr = settingsTable.getString("handset_security_level");
        if (!TextUtils.isEmpty(securityLevelStr)) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            // An empty or missing value gives Regular.
            return HandsetSecurityLevelType.valueOf(securityLevelStr);
        } else {
            return HandsetSecurityLevelType.Regular;
        }
    }

    @Override
    public Bitmap getImage(String filePath) {
        Bitmap image = null;
        if (!TextUtils.isEmpty(filePath)) {
            // Only the file name part of the stored path is used. It is resolved inside the user
            // folder.
            String fileName = Utilities.getUserFolderPath(MainApp.getAppContext()) + "/" + new File(filePath).getName();
            File file = new File(fileName);
            // The method returns null for an empty path, a missing file or a directory.
            if (file.exists() && file.isFile()) {
                image = Utilities.decodeFile(file);
            }
        }
        return image;
    }

    @Override
    public String getLargeLogoUrl() {
        return settingsTable.getString("large_logo_url");
    }

    @Override
    public long getLastDeviceTimeCheckAtMs() {
        return utilTable.getLong("last_device_time_check_at_ms");
    }

    @Override
    public String getLayout() {
        return settingsTable.getString("layout");
    }

    @Override
    public List<LocationHistoryItem> getLocationHistory() {
        return locationHistoryTable.getLocations();
    }

    @Override
    public TransportError getLoginError() {
        // Reads of the stored login error are serialized on syncObj. The method returns null when
        // no error is stored.
        synchronized (syncObj) {
            SharedPreferences preferences = getSharedPreferences();
            TransportError error = null;
            String errorStr = preferences.getString("loginError", null);
            if (errorStr != null) {
                error = TransportError.fromJson(errorStr);
            }
            return error;
        }
    }

    @Override
    public boolean getMainMenuHelpShown() {
        return (settingsTable.getInt("main_menu_help_shown") == 1);
    }

    @Override
    public String getMediumLogoUrl() {
        return settingsTable.getString("medium_logo_url");
    }

    @Override
    public Message getMessage(long id, MessageType type) {
        return messagesTable.getById(id, type);
    }

    @Override
    public List<Message> getMessageList(SortOrder sortOrder) {
        return messagesTable.getList(sortOrder);
    }

    @Override
    public String getMessagesLastModified() {
        return settingsTable.getString("messages_last_modified");
    }

    @Override
    public com.sollaren.customappbuilder.models.Module getModule(long companyModuleId) {
        return modulesTable.getModule(companyModuleId);
    }

    @Override
    public com.sollaren.customappbuilder.models.Module getModuleByApiModuleId(String apiModuleId) {
        return modulesTable.getModuleByApiModuleId(apiModuleId);
    }

    @Override
    public int getModuleCount() {
        return modulesTable.getCount();
    }

    @Override
    public Form getModuleForm(Context context, long companyModuleId, String version, String defaultLangPack) {
        Form form = null;

        // First try loading from database
        form = moduleFormsTable.getModuleForm(companyModuleId, version);

        // If that fails, try file
        if (form == null) {
            String fileName = getFormFileName(context, companyModuleId, version);
            String json = Utilities.readFileAsString(fileName, true);
            Log.debug("getModuleForm(): Could not get form from DB, attempt load from: {}, size={}", fileName, json != null ? json.length() : 0);
            if (!TextUtils.isEmpty(json)) {
                form = BaseModel.fromJson(json, Form.class);
            }
        }

        // Apply translations for encore based modules
        if (form != null && BuildConfigUtils.isEncoreBased()) {
            LanguagePack pack = null;

            // Get selected culture
            String selectedCulture = settingsTable.getString("selected_culture");
            if (!TextUtils.isEmpty(selectedCulture)) {
                pack = languagePacksTable.getLanguagePack(companyModuleId, selectedCulture, version, true);
            }

            // If we didn't find the selected culture, get the default language pack
            if (pack == null || pack.isNotDownloaded()) {
                pack = languagePacksTable.getLanguagePack(companyModuleId, defaultLangPack, version, true);
            }

            // Translate all the form entries
            if (pack != null && !pack.isNotDownloaded()) {
                pack.translateForm(form);
            }
        }

        return form;
    }

    @Override
    public TimekeepingModuleDefinition getModuleTimekeeingDefinition(long companyModuleId, String moduleVersion) {
        return moduleTimekeepingTable.getTimekeepingDefinition(companyModuleId, moduleVersion);
    }

    @Override
    public ModuleList getModules(boolean applyTranslations) {
        ModuleList list = modulesTable.getModules();

        // Apply translations for encore based modules
        if (applyTranslations && BuildConfigUtils.isEncoreBased()) {
            // Get the language packs for the selected culture
            List<LanguagePack> packs = null;
            String selectedCulture = settingsTable.getString("selected_culture");
            if (!TextUtils.isEmpty(selectedCulture)) {
                packs = languagePacksTable.getLanguagePacks(selectedCulture, false);
            }

            for (com.sollaren.customappbuilder.models.Module mod : list.getModules()) {
                // Only form modules get a translated name and description.
                if (mod.getType() == ModuleType.Form) {

                    // Attempt to find selected culture
                    LanguagePack pack = null;
                    if (packs != null) {
                        for (LanguagePack p : packs) {
                            // A pack for the selected culture is used only if it matches the
                            // module's id and version and is downloaded.
                            if (mod.getCompanyModuleId() == p.getCompanyModuleId() &&
                                    mod.getVersion().equals(p.getVersion()) &&
                                    !p.isNotDownloaded()) {
                                pack = p;
                                break;
                            }
                        }
                    }

                    // If we didn't find selected culture, get default language pack
                    if (pack == null) {
                        pack = languagePacksTable.getLanguagePack(mod.getCompanyModuleId(), mod.getDefaultLangPack(), mod.getVersion(), false);
                    }

                    // If we have a translated module list item, lets use it!
                    if (pack != null && !pack.isNotDownloaded()) {
                        mod.setName(pack.getCaption());
                        mod.setDescription(pack.getDescription());
                    }
                }
            }
        }

        return list;
    }

    @Override
    public Date getModulesModified() {
        return modulesTable.getModified();
    }

    @Override
    public long getNewEntityId() {
        long entityId = settingsTable.getNewEntityId();
        Log.debug("getNewEntityId(): id: {}", entityId);
        return entityId;
    }

}
