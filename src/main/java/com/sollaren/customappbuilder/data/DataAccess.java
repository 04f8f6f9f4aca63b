package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.data.encryption.EncryptedSharedPreferences;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FieldsContainer;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.models.LocationHistoryItem;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton data layer. It holds one util database that is opened when the instance is created and
 * stays open for its lifetime, plus one per-user database whose table objects exist only while
 * that database is open. Calling a user-table method while the user database is closed hits a null
 * table.
 */
public class DataAccess implements IDataAccess {
	private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

	private static final String DATABASE_ENCRYPTION_PW_KEY = "token";
	private static final String USER_NAME_KEY = "userName";
	private static final String SESSION_ID_KEY = "sessionIdKey";
	private static final String LOGGED_IN_KEY = "loggedIn";
	private static final String LOGIN_ERROR_KEY = "loginError";
	private static final String CAB_API_DOMAIN_INDEX_KEY = "cabApiDomainIndex";
	private static final String ACCESS_TOKEN_KEY = "accessTokenKey";
	private static final String ACCESS_TOKEN_EXPIRES_KEY = "accessTokenExpiresKey";
	private static final String REFRESH_TOKEN_KEY = "refreshTokenKey";
	private static final String FORCE_PING_RATE_KEY = "forcePingRate";
	private static final int DATABASE_ENCRYPTION_PW_SIZE_BITS = 256;
	private static final String UTIL_DATABASE_NAME = "utilDatabase";
	public static final String FORMS_FOLDER_NAME = "forms";
	public static final String SHARED_PREF_KEY = "com.sollaren.cab.da_shared_pref";
	public static final String USER_DATABASE_NAME_KEY = "userDatabaseName";
	private UtilTable utilTable;
	private Database utilDatabase;
	private Database userDatabase;
	private SettingsTable settingsTable;
	private ModulesTable modulesTable;
	private ModuleFormsTable moduleFormsTable;
	private TransportTable transportTable;
	private SavedFormDataTable savedFormDataTable;
	private TimekeepingTable timekeepingTable;
	private ModuleTimekeepingTable moduleTimekeepingTable;
	private MessagesTable messagesTable;
	private UsersTable usersTable;
	private OrderDefinitionsTable orderDefinitionsTable;
	private OrderJobsTable orderJobsTable;
	private PushRegTable pushRegTable;
	private SubmissionHistoryTable submissionHistoryTable;
	private LanguagePacksTable languagePacksTable;
	private SectionFormHeadersTable sectionFormHeadersTable;
	private SectionFormValuesTable sectionFormValuesTable;
	private TransferFormDefinitionsTable transferFormDefinitionsTable;
    private TransferFormsTable transferFormsTable;
	private TransferSubmissionsTable transferSubmissionsTable;
	private GroupsTable groupsTable;
	private CustomListsTable customListsTable;
	private LocationHistoryTable locationHistoryTable;
	private boolean gcmRegistered;
	private boolean userDatabaseOpen = false;

	/**
	 * Static lock shared by getInstance and closeUserDatabase, so the singleton cannot reopen the
	 * user database while it is being closed.
	 */
	private static final Object syncObj = new Object();

	private TimekeepingSession timekeepingSession;
	private TrackingSchedule trackingSchedule;
	private boolean trackingEnabled;
	private final Object trackingScheduleSyncObj = new Object();
	private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
	private boolean moduleUpdateActionInProgress = false;
	private static IDataAccess instance;
	private TriStateBoolEnum loggedIn = TriStateBoolEnum.UNSET;
	private TriStateBoolEnum forcePingRate = TriStateBoolEnum.UNSET;
	private String accessToken = null;
	private DateTime accessTokenExpires = null;

	private DataAccess() {
		openUtilDatabase();
	}

	private void checkForSvgIcon(Module module) {
		if(!TextUtils.isEmpty(module.getSvgIcon())) {
			// The HTML decode unescapes the markup. Any "&quot;" still left after that is turned
			// into a literal quote.
			String svgIcon = Html.fromHtml(module.getSvgIcon()).toString().replace("&quot;", "\"");
			module.setSvgIcon(svgIcon);
			module.setNeedsIconUpdate(false);
		}
	}

	private void checkSwitchToSvgIcon(Module previousModule, Module currentModule) {
		// The old image file is removed only when the module moves from an image icon to an SVG
		// icon.
		if(previousModule != null && (!TextUtils.isEmpty(previousModule.getIconUri())) &&
				(!TextUtils.isEmpty(currentModule.getSvgIcon()))) {
			Log.debug("Deleting module icon image - name: {} iconUri: {}", currentModule.getName(), previousModule.getIconUri());
			deleteImage(previousModule.getIconUri());
		}
	}

	private void closeUtilDatabase() {
		if (utilDatabase != null) {
			utilDatabase.close();
		}

		utilTable = null;
		pushRegTable = null;
	}

	private void copySectionFormItems(Form form, FormData fd) {
		if (form != null && fd != null) {
			Log.debug("Copying section form items for form Id: {}", fd.getFormHeaderId());

			for (FieldsContainer fieldsContainer : form.getPages()) {
				for (FormField sectionField : fieldsContainer.getFields()) {
					if (sectionField.isSectionField()) {
						long formHeaderId = fd.getFormHeaderId();
						int pageIndex = fieldsContainer.getIndex();
						int fieldIndex = sectionField.getIndex();
						FormFieldData sectionFieldData = fd.findFieldValue(pageIndex, fieldIndex);

						if (sectionFieldData != null) {
							if (!sectionFieldData.isHidden()) {
								int sectionFormItemCount = getSectionFormItemsCount(formHeaderId, fieldsContainer.getIndex(), sectionField.getIndex());

								if (sectionFormItemCount > 0) {
									Log.debug("Copying {} section form items for field {} - [P:{};F:{}]", sectionFormItemCount, sectionField.getCaption(), pageIndex, fieldIndex);

									// Section items are numbered from 1 through the count,
									// inclusive. That number becomes the instance part of each
									// copied value's path.
									for (int i = 1; i <= sectionFormItemCount; i++) {
										FormData sectionFd = getSectionFormItem(formHeaderId, fieldsContainer.getIndex(), sectionField.getIndex(), i);
										List<FormFieldData> sectionFieldValues = sectionFd.getFieldValues();

										for (FormFieldData sectionFieldValue : sectionFieldValues) {
											sectionFieldValue.setPath(FieldPathUtils.buildPath(pageIndex, fieldIndex, i, sectionFieldValue.getFieldIndex(), sectionFieldValue.getInstanceNum()));
											sectionFieldValue.parsePath();
										}

										// Values are appended to fd, so copying twice into the
										// same FormData adds them twice.
										fd.getFieldValues().addAll(sectionFieldValues);
									}
								} else {
									Log.debug("No section form items found for field {} - [P:{};F:{}]", sectionField.getCaption(), pageIndex, fieldIndex);
								}
							} else {
								Log.debug("Section field is hidden {} - [P:{};F:{}]", sectionField.getCaption(), pageIndex, fieldIndex);
							}
						} else {
							Log.debug("Section form field data not found {} - [P:{};F:{}]", sectionField.getCaption(), pageIndex, fieldIndex);
						}
					}
				}
			}
		}
	}

	private void deleteBinaryFiles(Context context, TransportItem transportItem) {
		// Data type 8 owns a single file. Other types own a folder, named by the file path or, if
		// that is empty, by the entity ID.
		if (transportItem.getDataType() == 8) {
			Utilities.deleteFile(context, transportItem.getFileName());
		} else {
			String folderName = TextUtils.isEmpty(transportItem.getFilePath()) ? String.valueOf(transportItem.getEntityId()) : transportItem.getFilePath();
			Utilities.deleteFolder(context, folderName);
		}
	}

	private void deleteModule(long companyModuleId) {
		Log.debug("deleteModule(): companyModuleId={}", companyModuleId);
		List<SavedFormDataItem> savedFormDataItems = new ArrayList<>();
		long sessionId = -1;
		Module module = getModule(companyModuleId);

		if (module == null) {
			Log.error("Module does not exist");
		} else {
			// Only the row deletions are inside the transaction. Files are removed after it
			// commits, and only if no exception was thrown. A failed delete therefore never leaves
			// rows pointing at removed files.
			userDatabase.get().beginTransaction();

			try {
				sessionId = deleteModuleAndData(module, savedFormDataItems);
				userDatabase.get().setTransactionSuccessful();
			} finally {
				userDatabase.get().endTransaction();
			}

			deleteModuleIcon(module);
			deleteSavedFormDataImages(savedFormDataItems);
			deleteTimekeepingFormImages(sessionId);
		}
	}

	private long deleteModuleAndData(Module module, List<SavedFormDataItem> savedFormDataItems) {
		long sessionId = -1;
		modulesTable.deleteModule(module.getCompanyModuleId());

		if (module.getType() == ModuleType.Form) {
			moduleFormsTable.deleteModuleForm(module.getCompanyModuleId(), null);
			// The saved items are read before their rows are deleted, because their form IDs name
			// the image folders removed after the commit.
			savedFormDataItems.addAll(savedFormDataTable.getList(module.getCompanyModuleId(), false));
			savedFormDataTable.deleteSavedFormDataByModule(module.getCompanyModuleId(), false);
			languagePacksTable.deleteLanguagePacks(module.getCompanyModuleId());
		} else if (module.getType() == ModuleType.TimeKeeping) {
			moduleTimekeepingTable.deleteTimekeepingDefinition(module.getCompanyModuleId(), null, false);
			// The last session ID must be read before the timekeeping rows are wiped, because it
			// names the image folder deleted afterwards. For other module types it stays -1, which
			// deleteTimekeepingFormImages skips.
			sessionId = timekeepingTable.getLastSessionId();
			// Timekeeping and messaging modules clear their whole tables, not just the rows for
			// this company module ID.
			timekeepingTable.deleteAllRecords("timekeeping");
		} else if (module.getType() == ModuleType.Messaging) {
			usersTable.deleteAllRecords("users");
			messagesTable.deleteAllRecords("messages");
		}

		return sessionId;
	}

	private void deleteModuleFormFile(Context context, long companyModuleId, String formName) {
		Utilities.deleteFile(context, getFormFileName(context, companyModuleId, formName));
	}

	private void deleteModuleIcon(Module module) {
		Log.debug("Deleting module icon image - name: {} iconUri: {}", module.getName(), module.getIconUri());
		deleteImage(module.getIconUri());
	}

	private void deleteSavedFormDataImages(List<SavedFormDataItem> savedFormDataList) {
		for (SavedFormDataItem savedFormDataItem : savedFormDataList) {
			Context context = MainApp.getAppContext();
			Log.debug("Deleting saved module form images - formId: {}", savedFormDataItem.getFormId());
			Utilities.deleteFolder(context, String.valueOf(savedFormDataItem.getFormId()));
		}
	}

	private void deleteTimekeepingFormImages(long sessionId) {
		if (sessionId != -1) {
			Context context = MainApp.getAppContext();
			Log.debug("Deleting saved timekeeping form images - session Id: {}", sessionId);
			Utilities.deleteFolder(context, String.valueOf(sessionId));
		}
	}

	public static String getDatabasePassword() {
		SharedPreferences preferences = getSharedPreferences();
		String databasePassword = preferences.getString(DATABASE_ENCRYPTION_PW_KEY, null);

		// Generate and persist a random password on first use
		if (TextUtils.isEmpty(databasePassword)) {
			// 256 bits give 32 random bytes. Base64 without line wrapping turns them into a
			// 44-character password.
			byte[] randomBytes = EncryptDecryptFactory.create().generateRandomKey(DATABASE_ENCRYPTION_PW_SIZE_BITS);
			SharedPreferences.Editor editor = preferences.edit();
			databasePassword = Base64.encodeToString(randomBytes, Base64.NO_WRAP);
			editor.putString(DATABASE_ENCRYPTION_PW_KEY, databasePassword);
			// commit writes synchronously, so the password is stored before any database is opened
			// with it. If a later call generated a different value, the existing database could
			// not be opened.
			editor.commit();
		}

		return databasePassword;
	}

	public static IDataAccess getInstance() {
		synchronized (syncObj) {
			if (instance == null) {
				instance = new DataAccess();
			}

			// Reopens the user database on every call where it is closed and a database name is
			// stored. An empty or missing name leaves it closed, and the user tables stay null.
			if (!instance.isUserDatabaseOpen()) {
				SharedPreferences prefs = getSharedPreferences();
				String databaseName = prefs.getString(USER_DATABASE_NAME_KEY, "");

				if (!Utilities.isNullOrEmpty(databaseName)) {
					instance.openUserDatabase(databaseName);
				}
			}

			return instance;
		}
	}

	private static SharedPreferences getSharedPreferences() {
		// A new encrypting wrapper is built on every call. Nothing is cached here.
		return new EncryptedSharedPreferences(MainApp.getAppContext(), SHARED_PREF_KEY, EncryptDecryptFactory.create());
	}

	private void openUtilDatabase() {
		Log.debug("Attempting to open database: {}", UTIL_DATABASE_NAME);
		utilDatabase = new Database(UTIL_DATABASE_NAME, getDatabasePassword());
		utilTable = new UtilTable(utilDatabase);
		pushRegTable = new PushRegTable(utilDatabase);
		Log.debug("Database opened: {}", UTIL_DATABASE_NAME);
		Log.debug("Database engine version={}, Cipher provider={}", utilDatabase.getDatabaseEngineVersion(), utilDatabase.getCipherProvider());
	}

	private void sendModuleUpdateActionBroadcast(Context context, ModuleUpdateAction moduleAction) {
		Intent intent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MODULE");
		intent.putExtra("update_module_action", moduleAction);
		Broadcast.send(context, intent);
	}

	private void sendSubmissionHistoryUpdateBroadcast() {
		Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY"));
	}

	private void sendUpdateBroadcast(int dataType) {
		switch (dataType) {
			case 3:
			case 17:
			case 20:
				Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING"));
				break;
			case 0:
				Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS"));
				break;
			default:
				Log.debug("sendUpdateBroadcast(): Unknown Broadcast Data Type {}", dataType);
				break;
		}

		// The submission history broadcast is sent for every data type, including unknown ones.
		sendSubmissionHistoryUpdateBroadcast();
	}

	private void updateLocationHistory(List<LocationData> locationDataList) {
		List<LocationHistoryItem> locationHistoryItems = new ArrayList<>();
		// User time is stored as epoch milliseconds.
		locationDataList.forEach(locationData -> locationHistoryItems.add(new LocationHistoryItem(locationData.getUserTime().getMillis(), locationData.getLatitude(), locationData.getLongitude())));
		locationHistoryTable.save(locationHistoryItems);
	}

	@Override
	public boolean appWasUpdated() {
		int currentAppVersionCode = getAppVersionCode();
		int lastVersionCode = settingsTable.getInt("app_version_code");
		Log.debug("App version code - last: {} current: {}", lastVersionCode, currentAppVersionCode);
		// Any difference counts as an update, a lower current code included.
		return currentAppVersionCode != lastVersionCode;
	}

	@Override
	public void checkTrackingSchedule() {
		int startOrStop = shouldBeTracking(DateTime.now());
		LocationService locationService = MainApp.getInstance().getLocationService();

		if (locationService != null) {
			// Results 0 and 2 start tracking, and any other value stops it. If there is no service
			// yet, only the service is started here.
			if (startOrStop == 0 || startOrStop == 2) {
				locationService.startTracking();
			} else {
				locationService.stopTracking();
			}
		} else {
			MainApp.getInstance().startLocationService();
		}
	}

	@Override
	public boolean checkTransferFormDefinitionsEngineVersionSupported() {
		return transferFormDefinitionsTable.checkEngineVersionSupported(10);
	}

	@Override
	public void clearDeviceId() {
		utilTable.set("device_id", null);
	}

	public void clearLoggedInFlag() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(LOGGED_IN_KEY, false);
		editor.commit();
		// The cached value is updated after the preference is written, so both agree.
		loggedIn = TriStateBoolEnum.FALSE;
	}

	@Override
	public void closeUserDatabase() {
		synchronized (syncObj) {
			// The flag is cleared first, under the same lock as getInstance. The nulled tables
			// then make any later use fail at once rather than run against a closed database.
			userDatabaseOpen = false;

			if (userDatabase != null) {
				userDatabase.close();
			}

			userDatabase = null;
			settingsTable = null;
			modulesTable = null;
			moduleFormsTable = null;
			transportTable = null;
			savedFormDataTable = null;
			timekeepingTable = null;
			moduleTimekeepingTable = null;
			messagesTable = null;
			usersTable = null;
			orderDefinitionsTable = null;
			orderJobsTable = null;
			submissionHistoryTable = null;
			languagePacksTable = null;
			sectionFormHeadersTable = null;
			sectionFormValuesTable = null;
			transferFormDefinitionsTable = null;
			transferFormsTable = null;
			transferSubmissionsTable = null;
			groupsTable = null;
			customListsTable = null;
			locationHistoryTable = null;
		}
	}

	@Override
	public void createSectionFormItemsFromFieldValues(long formHeaderId, List<FormFieldData> fieldValues, boolean readOnly) {
		if (fieldValues != null && !fieldValues.isEmpty()) {
			List<FormFieldData> sectionFieldValues = new ArrayList<>();

			for (FormFieldData fieldData : fieldValues) {
				// Parsing first fills the index fields that isSectionField and the grouping below
				// read.
				fieldData.parsePath();

				if (fieldData.isSectionField()) {
					sectionFieldValues.add(fieldData);
				}
			}

			if (!sectionFieldValues.isEmpty()) {
				Map<String, FormData> fdMap = new LinkedHashMap<>();

				for (FormFieldData fieldValue : sectionFieldValues) {
					// The key has -1 for the inner field and instance, so all values of one
					// section instance share one FormData. LinkedHashMap keeps the order in which
					// instances first appear.
					String path = FieldPathUtils.buildPath(fieldValue.getPageIndex(), fieldValue.getFieldIndex(), fieldValue.getInstanceNum(), -1, -1);
					FormData fd = fdMap.get(path);

					if (fd == null) {
						fd = new FormData();
						fdMap.put(path, fd);
					}

					// Each value is rewritten as a field on page 1 of a standalone form, using its
					// indices inside the section. Its path string is left unchanged.
					fieldValue.setPageIndex(1);
					fieldValue.setFieldIndex(fieldValue.getSectionFieldIndex());
					fieldValue.setInstanceNum(fieldValue.getSectionFieldInstanceNum());
					fieldValue.setReadOnly(readOnly);
					fd.getFieldValues().add(fieldValue);
				}

				if (!fdMap.isEmpty()) {
					for (Map.Entry<String, FormData> entry : fdMap.entrySet()) {
						FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(entry.getKey());
						FormData fd = entry.getValue();
						saveSectionFormItem(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex(), -1, fd);
					}
				}

				// Re-parsing the unchanged path restores the original page, field and instance
				// indices on the caller's objects.
				for (FormFieldData fieldValue : sectionFieldValues) {
					fieldValue.parsePath();
				}
			}
		}
	}

	@Override
	public void createSectionFormSnapshot(long formHeaderId) {
		String headerIdsCsv = sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderId, false);

		if (!TextUtils.isEmpty(headerIdsCsv)) {
			userDatabase.get().beginTransaction();

			// The old snapshot is deleted and the new one created in one transaction, so a failure
			// leaves the previous snapshot in place. The header ID list is read before the header
			// snapshot is touched.
			try {
				sectionFormValuesTable.deleteSnapshot(headerIdsCsv);
				sectionFormValuesTable.createSnapshot(headerIdsCsv);
				sectionFormHeadersTable.deleteSnapshot(formHeaderId);
				sectionFormHeadersTable.createSnapshot(formHeaderId);
				userDatabase.get().setTransactionSuccessful();
			} finally {
				userDatabase.get().endTransaction();
			}
		}
	}

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public void deleteImage(String imageFileName) {
		File file = new File(imageFileName);

		if (file.exists()) {
			file.delete();
		} else {
			// If the stored path no longer exists, everything up to and including the user ID is
			// dropped, and the rest is resolved under the current user folder. For example,
			// "/a/u1/img/p.jpg" with user ID "u1" becomes the user folder + "/" + "/img/p.jpg". If
			// the ID is not found, the whole name is appended. Failed deletes are ignored.
			String uid = getUserId();
			int userIdIndex = imageFileName.indexOf(uid);
			String relativePath = imageFileName;

			if (userIdIndex != -1) {
				relativePath = imageFileName.substring(userIdIndex + uid.length());
			}

			Context context = MainApp.getAppContext();
			String absolutePath = Utilities.getUserFolderPath(context) + "/" + relativePath;
			file = new File(absolutePath);

			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	public void deleteMessages(List<Long> messageIds) {
		Log.debug("deleteMessages(): messageIds: {}", Table.idsToCsv(messageIds));
		userDatabase.get().beginTransaction();

		try {
			messagesTable.delete(messageIds);
			// An empty list throws here after the rows were deleted. The exception skips
			// setTransactionSuccessful, so the deletion is rolled back.
			long companyId = messageIds.get(0);
			String csvMessageIds = BaseModel.getGson().toJson(messageIds);
			transportTable.submitData("Message Delete",
					0,
					companyId,
					csvMessageIds,
					5,
					2,
					System.currentTimeMillis(),
					null,
					-1,
					0);

			userDatabase.get().setTransactionSuccessful();
		} finally {
			userDatabase.get().endTransaction();
		}

		// Started after the commit, so the transport job can see the queued item.
		JobMgr.getInstance().startTransportJob();
	}

	@Override
	public void deleteModuleForm(long companyModuleId, String formTitle) {
		moduleFormsTable.deleteModuleForm(companyModuleId, formTitle);
	}

	@Override
	public void deletePushReg(PushRegItem item) {
		Log.debug("Delete push reg: id: {} userId: {}", item.getId(), item.getUserId());
		pushRegTable.deleteReg(item.getId());
	}
}
