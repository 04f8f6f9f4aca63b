/*
 * Implements IDataAccess as one process-wide object over two encrypted databases. A util database,
 * opened at construction, holds device values and push registrations. A per-user database, opened
 * by name, holds settings, modules, forms, section items, the transport queue, timekeeping,
 * messages, orders and transfers. Tokens, login flags and the API domain index live in encrypted
 * shared preferences, and some of them are cached in fields after the first read. Submit methods
 * queue payload, binary-file and URL-request rows in one transaction, tied by wait-mask bits, and
 * then start the transport job. Transport callbacks update history and drop finished rows, and
 * save methods merge server downloads and broadcast changes.
 */
package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.data.encryption.EncryptedSharedPreferences;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.BinaryUrlRequest;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.DebugUrlRequest;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FieldsContainer;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormExtraInfo;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GcmPushRegTemplate;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
import com.sollaren.customappbuilder.models.LanguagePack;
import com.sollaren.customappbuilder.models.LanguagePackData;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.models.LocationHistoryItem;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageData;
import com.sollaren.customappbuilder.models.MessageSubmitResponse;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderBinaryUrlRequest;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.OrderDataItem;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.OrderFormData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.models.OrderJobStatusFormUpdateData;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdate;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdateData;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.PushRegRequest;
import com.sollaren.customappbuilder.models.PushRegTemplate;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TimekeepingBinaryUrlRequest;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingEventData;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingState;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TimekeepingStateStatus;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.models.TrackingScheduleMode;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferFormInfo;
import com.sollaren.customappbuilder.models.TransferListSortOptions;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.models.TransferUser;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.transport.GroupDownloadJob;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportJobThread;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.transport.UserDownloadJob;
import com.sollaren.customappbuilder.transport.push.FirebaseUtils;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.MessagingActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.ui.fragment.TransferListFragment;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.FileCleaner;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.TestManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Several methods open their own transaction while a caller's transaction is already open. For
 * example, deleteSavedFormData and deleteSectionFormItems run inside submitFormData, and
 * submitTimekeepingEvent runs inside submitLegacyTimekeepingEvents. Their work therefore commits
 * or rolls back with the outer transaction.
 */
public class DataAccess implements IDataAccess {
	private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

	/**
	 * Preference key for the Base64 password that getDatabasePassword creates once and then
	 * returns for every database opened here.
	 */
	private static final String DATABASE_ENCRYPTION_PW_KEY = "token";
	/**
	 * Several methods below spell these key values as string literals instead of using the
	 * constants, for example "accessTokenKey" in getAccessToken and deleteTokenInfo. A renamed
	 * constant has to be matched in those literals, or the stored values will be read under a
	 * different key.
	 */
	private static final String USER_NAME_KEY = "userName";
	private static final String SESSION_ID_KEY = "sessionIdKey";
	private static final String LOGGED_IN_KEY = "loggedIn";
	private static final String LOGIN_ERROR_KEY = "loginError";
	private static final String CAB_API_DOMAIN_INDEX_KEY = "cabApiDomainIndex";
	private static final String ACCESS_TOKEN_KEY = "accessTokenKey";
	private static final String ACCESS_TOKEN_EXPIRES_KEY = "accessTokenExpiresKey";
	private static final String REFRESH_TOKEN_KEY = "refreshTokenKey";
	private static final String FORCE_PING_RATE_KEY = "forcePingRate";
	/**
	 * Bit length requested from generateRandomKey when getDatabasePassword finds no stored
	 * password yet.
	 */
	private static final int DATABASE_ENCRYPTION_PW_SIZE_BITS = 256;
	private static final String UTIL_DATABASE_NAME = "utilDatabase";
	/**
	 * Folder under the app files directory that holds forms too large for the database.
	 * getFormFileName writes the same value as a literal rather than through this constant.
	 */
	public static final String FORMS_FOLDER_NAME = "forms";
	/**
	 * Name of the encrypted preferences file. getSharedPreferences wraps it in a new
	 * EncryptedSharedPreferences on every call, so each read or write in this class goes through
	 * that wrapper.
	 */
	public static final String SHARED_PREF_KEY = "com.sollaren.cab.da_shared_pref";
	/**
	 * Preference key holding the name of the last opened user database. openUserDatabase commits
	 * it before opening, and getInstance reads it to reopen the same database after a process
	 * restart or after closeUserDatabase.
	 */
	public static final String USER_DATABASE_NAME_KEY = "userDatabaseName";
	/**
	 * Every user-table field from settingsTable onward is built in openUserDatabase on
	 * userDatabase and set to null by closeUserDatabase. Any method that touches these fields
	 * needs isUserDatabaseOpen() to be true, or it throws NullPointerException. utilTable and
	 * pushRegTable sit on utilDatabase and stay set from construction until dispose.
	 */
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
	/**
	 * Kept only in memory: setGcmRegistered sets it, finishLogout clears it, and it starts false
	 * in each new instance.
	 */
	private boolean gcmRegistered;
	/**
	 * Set last in openUserDatabase, after all table fields exist, and cleared first in
	 * closeUserDatabase. Both changes happen under syncObj.
	 */
	private boolean userDatabaseOpen = false;

	/**
	 * Static lock used when creating the singleton, when opening and closing the user database,
	 * and when reading or writing the stored login error.
	 */
	private static final Object syncObj = new Object();

	/**
	 * Last session computed by submitTimekeepingEvent and read by shouldBeTracking for the
	 * WhenClockedIn mode, both under trackingScheduleSyncObj. It starts null and is loaded from
	 * the table the first time it is needed.
	 */
	private TimekeepingSession timekeepingSession;
	/**
	 * Loaded from settings on the first shouldBeTracking call and replaced by saveGpsSettings.
	 * trackingEnabled is read and written together with it under trackingScheduleSyncObj.
	 */
	private TrackingSchedule trackingSchedule;
	private boolean trackingEnabled;
	private final Object trackingScheduleSyncObj = new Object();
	/**
	 * Queue of pending module update actions, where the head is the action being handled.
	 * startModuleUpdateAction only peeks at the head and finishModuleUpdateAction removes it.
	 * Every access synchronizes on the list object itself.
	 */
	private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
	/**
	 * True from startModuleUpdateAction until finishModuleUpdateAction. While it is true,
	 * saveAndHandleModuleUpdateAction only queues a new action instead of handling it.
	 */
	private boolean moduleUpdateActionInProgress = false;
	/**
	 * Single object returned by getInstance; dispose sets it back to null so the next call builds
	 * a fresh one.
	 */
	private static IDataAccess instance;
	/**
	 * Caches of boolean preferences. UNSET means the value has not been read yet; after the first
	 * read the stored value becomes TRUE or FALSE. The matching setter updates both the preference
	 * and the cache.
	 */
	private TriStateBoolEnum loggedIn = TriStateBoolEnum.UNSET;
	private TriStateBoolEnum forcePingRate = TriStateBoolEnum.UNSET;
	/**
	 * Caches of the stored access token and its expiry. saveAccessToken fills both, and
	 * deleteTokenInfo sets both back to null so the next getter reads the preferences again.
	 */
	private String accessToken = null;
	private DateTime accessTokenExpires = null;

	/**
	 * Opens only the util database. The user database is opened afterwards by getInstance or
	 * openUserDatabase once a database name is known.
	 */
	private DataAccess() {
		openUtilDatabase();
	}

	/**
	 * Runs before the module row is written, so the SVG stored in the database is already
	 * unescaped. A module whose SVG icon is empty or null keeps its icon update flag as it was. A
	 * module that carries SVG markup is marked as not needing a bitmap icon update.
	 */
	private void checkForSvgIcon(Module module) {
		if(!TextUtils.isEmpty(module.getSvgIcon())) {
			// The HTML decode unescapes the markup. Any "&quot;" still left after that is turned
			// into a literal quote.
			String svgIcon = Html.fromHtml(module.getSvgIcon()).toString().replace("&quot;", "\"");
			module.setSvgIcon(svgIcon);
			module.setNeedsIconUpdate(false);
		}
	}

	/**
	 * When a module that had a bitmap icon file now carries SVG markup, the old file is removed
	 * through deleteImage. Nothing happens for a new module (previousModule null), for one without
	 * a stored iconUri, or when the current SVG is empty. Both callers run this after the module
	 * row has been saved.
	 */
	private void checkSwitchToSvgIcon(Module previousModule, Module currentModule) {
		if(previousModule != null && (!TextUtils.isEmpty(previousModule.getIconUri())) &&
				(!TextUtils.isEmpty(currentModule.getSvgIcon()))) {
			Log.debug("Deleting module icon image - name: {} iconUri: {}", currentModule.getName(), previousModule.getIconUri());
			deleteImage(previousModule.getIconUri());
		}
	}

	/**
	 * Only dispose calls this. After it runs, any call on this object that reaches utilTable or
	 * pushRegTable throws NullPointerException.
	 */
	private void closeUtilDatabase() {
		if (utilDatabase != null) {
			utilDatabase.close();
		}

		utilTable = null;
		pushRegTable = null;
	}

	/**
	 * Section forms keep their items in the section tables, keyed by the owning form's header id
	 * plus the page and field index of the section field. This walks every section field of the
	 * form and appends each stored item's values to fd, rewriting each value's path so it nests
	 * under the parent field and item number. Section fields without field data, hidden ones and
	 * ones with no items are skipped. A null form or fd does nothing. The submit methods call this
	 * before building HTML and JSON.
	 */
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
								// The header id goes where the getter's parameter is named
								// companyModuleId. saveSectionFormItem stores headers under the
								// same owner id, page and field, so the lookup matches.
								int sectionFormItemCount = getSectionFormItemsCount(formHeaderId, fieldsContainer.getIndex(), sectionField.getIndex());

								if (sectionFormItemCount > 0) {
									Log.debug("Copying {} section form items for field {} - [P:{};F:{}]", sectionFormItemCount, sectionField.getCaption(), pageIndex, fieldIndex);

									// Items are numbered from 1 up to the stored count, the same
									// numbering saveSectionFormItem uses when it appends.
									for (int i = 1; i <= sectionFormItemCount; i++) {
										FormData sectionFd = getSectionFormItem(formHeaderId, fieldsContainer.getIndex(), sectionField.getIndex(), i);
										List<FormFieldData> sectionFieldValues = sectionFd.getFieldValues();

										for (FormFieldData sectionFieldValue : sectionFieldValues) {
											// Example: a section field at page 2, field 5, item 3
											// holding a value at section field 1, instance 0 gets
											// the path built from (2, 5, 3, 1, 0). parsePath then
											// refreshes the value's index fields from that path.
											sectionFieldValue.setPath(FieldPathUtils.buildPath(pageIndex, fieldIndex, i, sectionFieldValue.getFieldIndex(), sectionFieldValue.getInstanceNum()));
											sectionFieldValue.parsePath();
										}

										// Values are appended to fd's own list, so the caller's
										// FormData grows. Nothing is removed first, so running
										// this twice on one FormData adds the items twice.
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

	/**
	 * Data type 8 rows point at one file by full name, as sendDebugData queues them. Every other
	 * type owns a folder named after its file path, or after its entity id when the path is empty.
	 * Example: entity 4711 with no file path removes the folder "4711".
	 */
	private void deleteBinaryFiles(Context context, TransportItem transportItem) {
		if (transportItem.getDataType() == 8) {
			Utilities.deleteFile(context, transportItem.getFileName());
		} else {
			String folderName = TextUtils.isEmpty(transportItem.getFilePath()) ? String.valueOf(transportItem.getEntityId()) : transportItem.getFilePath();
			Utilities.deleteFolder(context, folderName);
		}
	}

	/**
	 * Handles a Removed module update action. Rows are deleted in one transaction. The icon,
	 * saved-form folders and timekeeping image folder are deleted only after that transaction
	 * ends, using the lists gathered inside it. A failing transaction throws past those steps, so
	 * the files stay in place. A module id that is not stored is only logged.
	 */
	private void deleteModule(long companyModuleId) {
		Log.debug("deleteModule(): companyModuleId={}", companyModuleId);
		List<SavedFormDataItem> savedFormDataItems = new ArrayList<>();
		long sessionId = -1;
		Module module = getModule(companyModuleId);

		if (module == null) {
			Log.error("Module does not exist");
		} else {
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

	/**
	 * Deletes the module row and the data that belongs to its type. The module's saved form items
	 * are added to savedFormDataItems before their rows go, so the caller can remove their folders
	 * afterwards. Returns the last timekeeping session id for a TimeKeeping module and -1
	 * otherwise. For TimeKeeping and Messaging modules it wipes every row of the timekeeping
	 * table, or of the users and messages tables. Both callers run it inside their own
	 * transaction.
	 */
	private long deleteModuleAndData(Module module, List<SavedFormDataItem> savedFormDataItems) {
		long sessionId = -1;
		modulesTable.deleteModule(module.getCompanyModuleId());

		if (module.getType() == ModuleType.Form) {
			moduleFormsTable.deleteModuleForm(module.getCompanyModuleId(), null);
			savedFormDataItems.addAll(savedFormDataTable.getList(module.getCompanyModuleId(), false));
			savedFormDataTable.deleteSavedFormDataByModule(module.getCompanyModuleId(), false);
			languagePacksTable.deleteLanguagePacks(module.getCompanyModuleId());
		} else if (module.getType() == ModuleType.TimeKeeping) {
			moduleTimekeepingTable.deleteTimekeepingDefinition(module.getCompanyModuleId(), null, false);
			// Read before the timekeeping rows are wiped, because afterwards no session is left to
			// name the image folder to clean up.
			sessionId = timekeepingTable.getLastSessionId();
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

	/**
	 * deleteImage tries the stored path first and then the same relative path under the current
	 * user folder.
	 */
	private void deleteModuleIcon(Module module) {
		Log.debug("Deleting module icon image - name: {} iconUri: {}", module.getName(), module.getIconUri());
		deleteImage(module.getIconUri());
	}

	/**
	 * Each saved form's attachments live in a folder named after its form id; for example, form
	 * 1200 uses the folder "1200".
	 */
	private void deleteSavedFormDataImages(List<SavedFormDataItem> savedFormDataList) {
		for (SavedFormDataItem savedFormDataItem : savedFormDataList) {
			Context context = MainApp.getAppContext();
			Log.debug("Deleting saved module form images - formId: {}", savedFormDataItem.getFormId());
			Utilities.deleteFolder(context, String.valueOf(savedFormDataItem.getFormId()));
		}
	}

	/**
	 * -1 is what deleteModuleAndData returns for modules that are not timekeeping modules, so
	 * there is no session folder to remove.
	 */
	private void deleteTimekeepingFormImages(long sessionId) {
		if (sessionId != -1) {
			Context context = MainApp.getAppContext();
			Log.debug("Deleting saved timekeeping form images - session Id: {}", sessionId);
			Utilities.deleteFolder(context, String.valueOf(sessionId));
		}
	}

	/**
	 * Returns the shared password for both databases and creates it on first use. Random bytes
	 * from generateRandomKey are Base64 encoded without line breaks and committed synchronously,
	 * so a caller right after sees the same value. Both databases are opened with whatever this
	 * returns, so the stored value has to stay the same across runs. It is kept only in the
	 * encrypted preferences.
	 */
	public static String getDatabasePassword() {
		SharedPreferences preferences = getSharedPreferences();
		String databasePassword = preferences.getString(DATABASE_ENCRYPTION_PW_KEY, null);

		// Generate and persist a random password on first use
		if (TextUtils.isEmpty(databasePassword)) {
			byte[] randomBytes = EncryptDecryptFactory.create().generateRandomKey(DATABASE_ENCRYPTION_PW_SIZE_BITS);
			SharedPreferences.Editor editor = preferences.edit();
			databasePassword = Base64.encodeToString(randomBytes, Base64.NO_WRAP);
			editor.putString(DATABASE_ENCRYPTION_PW_KEY, databasePassword);
			editor.commit();
		}

		return databasePassword;
	}

	/**
	 * Creates the singleton under syncObj. On every call it also reopens the user database when
	 * that database is closed and a name is stored. closeUserDatabase keeps the stored name, so
	 * the next getInstance after a close reopens that same database. With no stored name, as
	 * before first setup, the object comes back with only the util database open.
	 */
	public static IDataAccess getInstance() {
		synchronized (syncObj) {
			if (instance == null) {
				instance = new DataAccess();
			}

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

	/**
	 * Builds a new EncryptedSharedPreferences wrapper with a fresh EncryptDecryptFactory instance
	 * on each call. No editor is kept between calls, and every edit in this class is committed
	 * synchronously with commit().
	 */
	private static SharedPreferences getSharedPreferences() {
		return new EncryptedSharedPreferences(MainApp.getAppContext(), SHARED_PREF_KEY, EncryptDecryptFactory.create());
	}

	/**
	 * Opens the util database with the shared password and builds its two tables.
	 * getDatabasePassword may create that password here on the first launch.
	 */
	private void openUtilDatabase() {
		Log.debug("Attempting to open database: {}", UTIL_DATABASE_NAME);
		utilDatabase = new Database(UTIL_DATABASE_NAME, getDatabasePassword());
		utilTable = new UtilTable(utilDatabase);
		pushRegTable = new PushRegTable(utilDatabase);
		Log.debug("Database opened: {}", UTIL_DATABASE_NAME);
		Log.debug("Database engine version={}, Cipher provider={}", utilDatabase.getDatabaseEngineVersion(), utilDatabase.getCipherProvider());
	}

	/**
	 * The receiver gets the whole action in the "update_module_action" extra, so
	 * ModuleUpdateAction must be a type that Intent.putExtra accepts.
	 */
	private void sendModuleUpdateActionBroadcast(Context context, ModuleUpdateAction moduleAction) {
		Intent intent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MODULE");
		intent.putExtra("update_module_action", moduleAction);
		Broadcast.send(context, intent);
	}

	private void sendSubmissionHistoryUpdateBroadcast() {
		Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY"));
	}

	/**
	 * Picks the screen broadcast by transport data type. Types 3, 17 and 20 refresh timekeeping,
	 * and submitTimekeepingEvent queues its events as 17 and 20. Type 0 refreshes submissions, and
	 * submitFormData queues its form row as 0. Any other type is only logged. A submission history
	 * update is sent in every case.
	 */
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

		sendSubmissionHistoryUpdateBroadcast();
	}

	/**
	 * Each location becomes a history item made of the user time in milliseconds plus latitude and
	 * longitude. The whole batch is saved in one call, and purgeHistoryData trims this table
	 * later.
	 */
	private void updateLocationHistory(List<LocationData> locationDataList) {
		List<LocationHistoryItem> locationHistoryItems = new ArrayList<>();
		locationDataList.forEach(locationData -> locationHistoryItems.add(new LocationHistoryItem(locationData.getUserTime().getMillis(), locationData.getLatitude(), locationData.getLongitude())));
		locationHistoryTable.save(locationHistoryItems);
	}

	/**
	 * Compares the installed version code with the one setupFinished stores through
	 * setAppVersionCode. The answer stays true from an upgrade until that store happens. During
	 * that window getCustomListIds, okToRefreshSettings, saveModules and
	 * updatePushRegIfAppWasUpdated all see the upgrade. If the package lookup fails, -1 is
	 * compared.
	 */
	@Override
	public boolean appWasUpdated() {
		int currentAppVersionCode = getAppVersionCode();
		int lastVersionCode = settingsTable.getInt("app_version_code");
		Log.debug("App version code - last: {} current: {}", lastVersionCode, currentAppVersionCode);
		return currentAppVersionCode != lastVersionCode;
	}

	/**
	 * Results 0 and 2 from shouldBeTracking start tracking, and any other result stops it. If the
	 * location service is not running yet, this call only starts the service and applies no
	 * decision. It runs after login, after GPS settings change and after each timekeeping
	 * submission.
	 */
	@Override
	public void checkTrackingSchedule() {
		int startOrStop = shouldBeTracking(DateTime.now());
		LocationService locationService = MainApp.getInstance().getLocationService();

		if (locationService != null) {
			if (startOrStop == 0 || startOrStop == 2) {
				locationService.startTracking();
			} else {
				locationService.stopTracking();
			}
		} else {
			MainApp.getInstance().startLocationService();
		}
	}

	/**
	 * Asks the definitions table to check its stored definitions against engine version 10. The
	 * check itself is done inside the table class.
	 */
	@Override
	public boolean checkTransferFormDefinitionsEngineVersionSupported() {
		return transferFormDefinitionsTable.checkEngineVersionSupported(10);
	}

	/**
	 * Setting null makes the next getDeviceId generate and store a new id.
	 */
	@Override
	public void clearDeviceId() {
		utilTable.set("device_id", null);
	}

	/**
	 * Writes false to the preference and to the cached field together, so isLoggedIn answers false
	 * at once without reading the preferences again.
	 */
	public void clearLoggedInFlag() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(LOGGED_IN_KEY, false);
		editor.commit();
		loggedIn = TriStateBoolEnum.FALSE;
	}

	/**
	 * Marks the database closed first, then closes it and drops every user table. All of this runs
	 * under syncObj, so getInstance and openUserDatabase never see a half-closed state. The stored
	 * database name stays in preferences, so the next getInstance reopens it. A user-table method
	 * called in between throws NullPointerException.
	 */
	@Override
	public void closeUserDatabase() {
		synchronized (syncObj) {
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

	/**
	 * Turns flat field values, such as those in a transfer submission, back into section form
	 * items. Values that belong to section fields are grouped by their parent page, field and
	 * instance. Each value is moved into the section form's own coordinates (page 1, its section
	 * field index and section instance) and marked read-only as requested. Each group is then
	 * appended as a new item under the header for formHeaderId, page and field. Null or empty
	 * input, or input without section values, does nothing.
	 */
	@Override
	public void createSectionFormItemsFromFieldValues(long formHeaderId, List<FormFieldData> fieldValues, boolean readOnly) {
		if (fieldValues != null && !fieldValues.isEmpty()) {
			List<FormFieldData> sectionFieldValues = new ArrayList<>();

			for (FormFieldData fieldData : fieldValues) {
				// parsePath fills the page, field, instance and section indices from the value's
				// path string, and isSectionField relies on them.
				fieldData.parsePath();

				if (fieldData.isSectionField()) {
					sectionFieldValues.add(fieldData);
				}
			}

			if (!sectionFieldValues.isEmpty()) {
				// LinkedHashMap keeps the groups in first-seen order, so items are appended in the
				// order their values arrived.
				Map<String, FormData> fdMap = new LinkedHashMap<>();

				for (FormFieldData fieldValue : sectionFieldValues) {
					// The key is built from the parent page, field and instance, with -1 in the
					// section slots. Example: values with parents (2, 5, 1) and (2, 5, 2) give two
					// keys and become two items.
					String path = FieldPathUtils.buildPath(fieldValue.getPageIndex(), fieldValue.getFieldIndex(), fieldValue.getInstanceNum(), -1, -1);
					FormData fd = fdMap.get(path);

					if (fd == null) {
						fd = new FormData();
						fdMap.put(path, fd);
					}

					// These setters change the same objects held in the caller's list. The loop at
					// the end rebuilds their indices from the path strings, which stay untouched.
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
						// Only page and field are taken from the key. Item index -1 makes
						// saveSectionFormItem append, so insertion order picks each item's slot,
						// not the parent instance number. A group is never empty here, so the
						// early return for empty new items does not apply.
						saveSectionFormItem(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex(), -1, fd);
					}
				}

				// The path strings were never changed, so parsing them again restores the page,
				// field and instance fields the loop above overwrote. The read-only flag set above
				// stays.
				for (FormFieldData fieldValue : sectionFieldValues) {
					fieldValue.parsePath();
				}
			}
		}
	}

	/**
	 * Copies the form's section headers and values into snapshot rows in one transaction, dropping
	 * any earlier snapshot first. restoreSectionFormSnapshot can bring them back and
	 * deleteSectionFormSnapshot can discard them. Values are copied for every header id returned
	 * for the form. Nothing happens when no header ids come back.
	 */
	@Override
	public void createSectionFormSnapshot(long formHeaderId) {
		String headerIdsCsv = sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderId, false);

		if (!TextUtils.isEmpty(headerIdsCsv)) {
			userDatabase.get().beginTransaction();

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

	/**
	 * Part of IDataAccess; the methods in this class call System.currentTimeMillis directly rather
	 * than going through it.
	 */
	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Deletes an image by its stored path. If that path does not exist, the part after the user id
	 * is treated as relative to the current user folder. Example: "/a/b/u42/img/x.png" with user
	 * id "u42" becomes userFolder + "/" + "/img/x.png". A path without the user id is appended
	 * whole. A missing file is ignored. getUserId reads the settings table, so the user database
	 * must be open.
	 */
	@Override
	public void deleteImage(String imageFileName) {
		File file = new File(imageFileName);

		if (file.exists()) {
			file.delete();
		} else {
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

	/**
	 * Deletes the messages locally and, in the same transaction, queues a data type 5 transport
	 * row carrying the ids as a JSON array, then starts the transport job. The first id serves as
	 * the row's entity id. An empty list therefore throws IndexOutOfBoundsException inside the
	 * transaction, and the local delete is rolled back.
	 */
	@Override
	public void deleteMessages(List<Long> messageIds) {
		Log.debug("deleteMessages(): messageIds: {}", Table.idsToCsv(messageIds));
		userDatabase.get().beginTransaction();

		try {
			messagesTable.delete(messageIds);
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

		JobMgr.getInstance().startTransportJob();
	}

	/**
	 * Every call in this class passes a module version as formTitle, except deleteModuleAndData,
	 * which passes null for the whole module.
	 */
	@Override
	public void deleteModuleForm(long companyModuleId, String formTitle) {
		moduleFormsTable.deleteModuleForm(companyModuleId, formTitle);
	}

	/**
	 * Removes the registration row from the util database. saveGCMRegId calls this before
	 * registerPush when the push token changes.
	 */
	@Override
	public void deletePushReg(PushRegItem item) {
		Log.debug("Delete push reg: id: {} userId: {}", item.getId(), item.getUserId());
		pushRegTable.deleteReg(item.getId());
	}


    /**
     * Deletes a saved draft, its section items and, when nothing else needs it, the stored form
     * definition for the draft's version. The definition is dropped only when the draft's version
     * differs from the module's current version and no other draft uses that version. Example:
     * with the module at "3.0", deleting the only "2.1" draft removes the "2.1" definition and its
     * file, while a second "2.1" draft keeps both. Rows go in one transaction and files after it.
     * An unknown formId does nothing.
     */
    @Override
    public void deleteSavedFormData(Context context, long formId, boolean htmlFormCleanup) {
        Log.debug("deleteSavedFormData(): formId: {}", formId);
        SavedFormDataItem item = savedFormDataTable.getById(formId);
        if (item != null) {
            // See if we need to delete the module form
            boolean deleteModuleForm = false;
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
                // The file is removed only after the rows are committed, so a rolled-back delete
                // leaves the definition row and its file together.
                deleteModuleFormFile(context, item.getCompanyModuleId(), item.getVersion());
            }

            // Delete related files
            if (htmlFormCleanup) {
                // Attachments sit in a folder named after the form id; submitFormData passes false
                // here.
                Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(formId));
            }
        }
    }

    /**
     * Removes one item from a section field. The header is found from the owner id, page and
     * field, and the item's values are deleted. If this was the header's only item, the header
     * goes too. Otherwise the count drops by one and the values of later items are re-sequenced.
     * The count is read before any change, so 1 or less means the header would end up empty.
     */
    @Override
    public void deleteSectionFormItem(long headerId, int sectionId, int sectionNum, int sectionIndex) {
        userDatabase.get().beginTransaction();
        try {
            long id = sectionFormHeadersTable.getHeaderId(headerId, sectionId, sectionNum);
            int itemsCount = sectionFormHeadersTable.getItemsCount(id);
            sectionFormValuesTable.deleteInstanceValues(id, sectionIndex);
            if (itemsCount <= 1) {
                sectionFormHeadersTable.deleteHeader(id);
            } else {
                sectionFormHeadersTable.updateItemsCount(id, 1);
                sectionFormValuesTable.resequenceInstanceValues(id, sectionIndex);
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Clears every item of one section field by dropping all values under its header and then the
     * header itself. getHeaderId yields -1 when no header exists, and both deletes then run with
     * -1.
     */
    @Override
    public void deleteSectionFormItems(long headerId, int sectionId, int sectionNum) {
        userDatabase.get().beginTransaction();
        try {
            long id = sectionFormHeadersTable.getHeaderId(headerId, sectionId, sectionNum);
            sectionFormValuesTable.deleteHeaderValues(id);
            sectionFormHeadersTable.deleteHeader(id);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Discards the snapshot made by createSectionFormSnapshot, values first and then headers, in
     * one transaction. Nothing is done when no header ids come back for the snapshot.
     */
    @Override
    public void deleteSectionFormSnapshot(long headerId) {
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

    /**
     * Removes the refresh token, access token, expiry and session id in one synchronous commit and
     * clears the in-memory copies. The next getAccessToken then returns "" and
     * getAccessTokenExpires returns the start of the epoch in UTC.
     */
    @Override
    public void deleteTokenInfo() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove("refreshTokenKey");
        editor.remove("accessTokenKey");
        editor.remove("accessTokenExpiresKey");
        editor.remove("sessionIdKey");
        editor.commit();
        accessToken = null;
        accessTokenExpires = null;
    }

    /**
     * Closes the user database, then the util database, and drops the singleton. The next
     * getInstance builds a new object and reopens the stored user database.
     */
    @Override
    public void dispose() {
        closeUserDatabase();
        closeUtilDatabase();
        instance = null;
    }

    /**
     * Moves the registration to state 1 with the current time, the same state registerPush gives a
     * new row.
     */
    @Override
    public void expirePushRegId(PushRegItem item) {
        Log.debug("Expire push reg Id: id: {} userId: {} pushRegId: {}", item.getId(), item.getUserId(), item.getRegId());
        pushRegTable.updateRegState(item.getId(), System.currentTimeMillis(), 1);
    }

    /**
     * Gives up on a binary URL request. The entity's submission history row, and for timekeeping
     * binary URL types its timekeeping row, are marked Failed with msg. The transport item then
     * goes to state 5 with notify on. That deletes the transport rows, broadcasts and removes the
     * binary files, all before this transaction commits.
     */
    @Override
    public void failTransportBinUrls(Context context, TransportItem item, String msg) {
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

    /**
     * The login error is cleared first because shouldBeTracking returns 3 while an error is
     * stored, and checkTrackingSchedule would then stop tracking. The logged-in flag is set before
     * the schedule is checked because shouldBeTracking also needs isLoggedIn. Firebase
     * registration here does not require login, and FileCleaner runs last.
     */
    @Override
    public void finishLogin(Context context) {
        Log.debug("finishLogin(): Enter");
        saveLoginError(null);
        setLoggedInFlag();
        JobMgr.getInstance().startJobs(context,this);
        checkTrackingSchedule();
        startFirebase(context, false);
        new FileCleaner(context).clean();
    }

    /**
     * Clears the logging-out flag in the settings table first, so the user database must still be
     * open here. Then the login flag, the in-memory push flag, the tokens and any login error are
     * cleared, location updates are turned off and all jobs are cancelled.
     */
    @Override
    public void finishLogout() {
        Log.debug("finishLogout(): Enter");
        setLoggingOut(false);
        clearLoggedInFlag();
        setGcmRegistered(false);
        deleteTokenInfo();
        saveLoginError(null);
        LocationMgr.INSTANCE.disableLocationUpdates(true);
        JobMgr.getInstance().cancelAllJobs();
    }

    /**
     * Pops the head of the queue, which startModuleUpdateAction only peeked at, and clears the
     * in-progress flag so the next saveAndHandleModuleUpdateAction starts at once. An empty queue
     * is left as it is.
     */
    @Override
    public void finishModuleUpdateAction() {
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

    /**
     * Reads the preference once and caches it. With no stored token the cache holds "", and the
     * preference is not read again until deleteTokenInfo or saveAccessToken changes the cache.
     */
    @Override
    public String getAccessToken() {
        if (accessToken == null) {
            accessToken = getSharedPreferences().getString("accessTokenKey", "");
        }
        return accessToken;
    }

    /**
     * A missing expiry reads as 0, which becomes the start of the epoch in UTC, so a token that
     * was never saved looks long expired.
     */
    @Override
    public DateTime getAccessTokenExpires() {
        if (accessTokenExpires == null) {
            long expiresAt = getSharedPreferences().getLong("accessTokenExpiresKey", 0);
            accessTokenExpires = new DateTime(expiresAt).withZone(DateTimeZone.UTC);
        }
        return accessTokenExpires;
    }

    /**
     * Returns -1 when the package manager cannot find this package, and appWasUpdated then
     * compares that -1 with the stored code.
     */
    @Override
    public int getAppVersionCode() {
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
        // Flags in the settings table are stored as ints. Only 1 reads as true, and the matching
        // setter writes 1; any other stored value reads as false.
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
        // Carrier details come from NetworkMonitor and are serialized to JSON for sending.
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        return monitor.getCarrierInfo().toJson();
    }

    @Override
    public ClientCustomFieldsDefinition getClientCustomFieldsDefinition(long companyModuleId) {
        return orderDefinitionsTable.getClientCustomFieldsDefinition(companyModuleId);
    }

    @Override
    public Bitmap getCompanyLogo() {
        // The stored logo_uri is the absolute path returned by saveCompanyLogo, but getImage uses
        // only its file name under the user folder.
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

    /**
     * When the app was just upgraded from a version code between 1 and 689, the list ids are
     * rebuilt by scanning every stored form with searchCustomListIds and saved before the table is
     * read. appWasUpdated stays true until setAppVersionCode runs, so the scan repeats on each
     * call during that window. Example: last code 650 with the current code 700 scans; a last code
     * of 0 does not.
     */
    @Override
    public Set<Long> getCustomListIds() {
        Set<Long> ids;
        int lastAppVer = settingsTable.getInt("app_version_code");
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
        // Read from the util database, so the setting holds across users and logins.
        return (utilTable.getInt("debug_logging_enabled") == 1);
    }

    /**
     * Generates a device id once and keeps it in the util database, so it stays the same across
     * users until clearDeviceId. Dashes are removed and "a" is put in front: an id string
     * "12ab-34cd" gives "a12ab34cd".
     */
    @Override
    public String getDeviceId(Context context) {
        String deviceId = utilTable.getString("device_id");
        if (Utilities.isNullOrEmpty(deviceId)) {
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
        // Same tri-state caching as isLoggedIn; saveForcePingRate updates the preference and the
        // cache together.
        if (forcePingRate == TriStateBoolEnum.UNSET) {
            forcePingRate = getSharedPreferences().getBoolean("forcePingRate", false) ?
                    TriStateBoolEnum.TRUE : TriStateBoolEnum.FALSE;
        }
        return (forcePingRate == TriStateBoolEnum.TRUE);
    }

    /**
     * Builds the path for a form stored outside the database, with the dots in the version turned
     * into underscores. Example: files dir "/f", module 42 and version "1.2.3" give
     * "/f/forms/encrypted_42_1_2_3.json". Locale.US keeps the digits ASCII. A null version throws
     * NullPointerException.
     */
    public String getFormFileName(Context context, long companyModuleId, String version) {
        String ver = version.replace('.', '_');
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

    /**
     * An IllegalStateException from the table is logged and turned into null.
     */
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

    /**
     * Keeps groups that route messages, plus every ancestor of a kept group. The list is walked
     * from last to first, and a parent id is recorded when its child is kept, so a parent is found
     * only if it comes before its children in table order. Example: for [A, B child of A, C child
     * of B that routes], C is kept and records B, B is kept and records A, then A is kept, giving
     * [A, B, C].
     */
    @Override
    public List<Group> getGroupList() {
        Log.debug("Getting group list");
        List<Group> groups = groupsTable.getList();
        List<Long> parentGroups = new ArrayList<>();
        List<Group> filteredGroups = new ArrayList<>();
        for (int i = groups.size() - 1; i >= 0; i--) {
            Group group = groups.get(i);
            boolean isParent = parentGroups.contains(group.getGroupId());

            if (group.hasMessageRoutingModuleType() || isParent) {
                // Inserting at the front keeps the kept groups in the table's order.
                filteredGroups.add(0, group);

                long parentGroupId = group.getParentGroupId();
                if (parentGroupId != -1 && !parentGroups.contains(parentGroupId)) {
                    parentGroups.add(parentGroupId);
                }
                // Once a group is kept, its own id leaves the pending parent list. A parent id of
                // -1, which means no parent, is never recorded.
                parentGroups.remove(Long.valueOf(group.getGroupId()));
            }
        }
        Log.debug("Done getting group list with {} entries", filteredGroups.size());
        return filteredGroups;
    }

    /**
     * An empty setting gives Regular. Any other stored text must be an exact constant name,
     * because valueOf throws IllegalArgumentException otherwise.
     */
    @Override
    public HandsetSecurityLevelType getHandsetSecurityLevel() {
        String securityLevelStr = settingsTable.getString("handset_security_level");
        if (!TextUtils.isEmpty(securityLevelStr)) {
            return HandsetSecurityLevelType.valueOf(securityLevelStr);
        } else {
            return HandsetSecurityLevelType.Regular;
        }
    }

    /**
     * Only the file name of filePath is used, resolved under the current user folder. Example:
     * "/x/y/logo.png" loads userFolder + "/logo.png". Null or empty paths, missing files and
     * directories all give null.
     */
    @Override
    public Bitmap getImage(String filePath) {
        Bitmap image = null;
        if (!TextUtils.isEmpty(filePath)) {
            String fileName = Utilities.getUserFolderPath(MainApp.getAppContext()) + "/" + new File(filePath).getName();
            File file = new File(fileName);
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
        // Kept in the util database like the device id, so it survives user switches.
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

    /**
     * Locked on syncObj like saveLoginError. Stored JSON is turned back into a TransportError, and
     * no stored value gives null.
     */
    @Override
    public TransportError getLoginError() {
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

    /**
     * Loads the module form from the database and, when that gives nothing, from the file
     * saveFormModule writes for large forms. When isEncoreBased is true, the form is then
     * translated in place. The selected culture's pack is tried first and the defaultLangPack
     * next, and a pack that reports isNotDownloaded is never applied. A form found in neither
     * place returns null.
     */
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

    /**
     * For Form modules only, the name and description are replaced with a language pack's caption
     * and description. Packs for the selected culture are read once and matched by module id and
     * version. A module with no downloaded match falls back to its own default pack. Other module
     * types, and calls with applyTranslations false, keep the stored text.
     */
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
                if (mod.getType() == ModuleType.Form) {

                    // Attempt to find selected culture
                    LanguagePack pack = null;
                    if (packs != null) {
                        for (LanguagePack p : packs) {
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

    /**
     * New ids come from the settings table. Messages, timekeeping events, debug uploads and order
     * status updates take their transport entity ids from here.
     */
    @Override
    public long getNewEntityId() {
        long entityId = settingsTable.getNewEntityId();
        Log.debug("getNewEntityId(): id: {}", entityId);
        return entityId;
    }

    /**
     * Returns the statuses that may follow the given one, in the order of the definition's status
     * list rather than the order of the next-status list. Example: statuses with indices 0 to 3,
     * where status 1 lists next [3, 2], return [2, 3]. An unknown index gives an empty list, and a
     * next index listed twice is added twice.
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
     * Returns the next queued item of the given data types, loading its payload first. Binary
     * items read and decrypt an image or audio file from the folder named by their file path or
     * entity id. Data type 8 items read a plain file by full name. An unreadable item is marked
     * Failed in submission history, and in timekeeping for timekeeping binary types. Its rows are
     * then dropped at state 5 and its files removed, and the loop moves on. Null comes back only
     * when nothing is queued.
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
                        // A binary item that is neither image nor audio ends up in the catch below
                        // and is failed like an unreadable file.
                        throw new IllegalArgumentException("Unknown binary data type");
                    }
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
                this.userDatabase.get().beginTransaction();
                try {
                    if (item.isBinaryDataType()) {
                        this.submissionHistoryTable.updateStatus(item.getEntityId(), "Failed", error.toString(), submittedAt);
                    }
                    if (item.isTimekeepingBinaryDataType()) {
                        this.timekeepingTable.updateStatus(item.getEntityId(), "Failed", error.toString(), submittedAt);
                    }
                    // notify is false because the broadcast and file removal run just below, after
                    // the transaction ends.
                    updateTransportState(context, item, 5, null, false, submittedAt);
                    this.userDatabase.get().setTransactionSuccessful();
                } finally {
                    this.userDatabase.get().endTransaction();
                }
                sendUpdateBroadcast(item.getDataType());
                deleteBinaryFiles(context, item);
                // One call can fail several items in a row before it finds a readable one or runs
                // out of items.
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
     * Collects each distinct definition id once, in first-seen order, before a single table
     * lookup.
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

    /**
     * Returns 0 when the user database is closed or nobody is logged in, and in those cases the
     * settings table is never touched.
     */
    public int getPasswordExpirationDays() {
        return (!isUserDatabaseOpen() || !isLoggedIn()) ? 0 : this.settingsTable.getInt("password_expiration_days");
    }

    /**
     * Stored as a JSON string array in the util database. An empty value gives an empty set, and
     * the order of entries is not kept.
     */
    public Set<String> getPermissionHistory() {
        String permHistoryJson = this.utilTable.getString("permissions_history");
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

    /**
     * Only value types 0 to 4 are accepted. Each case keeps its own value, and any other type
     * returns null before any lookup. Null also comes back when getHeaderId finds no header (-1).
     */
    public Object getSectionFormAggregateValue(long companyModuleId, int rowId, int sectionId, int order, int valueType) {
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
        if (formHeaderId != -1) {
            return this.sectionFormValuesTable.getAggregateValue(formHeaderId, order, valueType);
        }
        return null;
    }

    /**
     * sectionFormEntryId is the 1-based item number. When no header exists, -1 is passed to the
     * values table.
     */
    public FormData getSectionFormItem(long companyModuleId, int rowId, int sectionId, int sectionFormEntryId) {
        return this.sectionFormValuesTable.getValues(this.sectionFormHeadersTable.getHeaderId(companyModuleId, rowId, sectionId), sectionFormEntryId);
    }

    /**
     * The item count stored on the header is passed along with the header id, and fieldIndices
     * goes through unchanged.
     */
    public List<FormData> getSectionFormItems(long companyModuleId, int rowId, int sectionId, String fieldIndices) {
        long formHeaderId = this.sectionFormHeadersTable.getHeaderId(companyModuleId, rowId, sectionId);
        int itemsCount = this.sectionFormHeadersTable.getItemsCount(formHeaderId);
        return this.sectionFormValuesTable.getValuesList(formHeaderId, fieldIndices, itemsCount);
    }

    public int getSectionFormItemsCount(long companyModuleId, int rowId, int sectionId) {
        return this.sectionFormHeadersTable.getItemsCount(this.sectionFormHeadersTable.getHeaderId(companyModuleId, rowId, sectionId));
    }

    public List<SectionFormItemsCount> getSectionFormItemsCounts(long companyModuleId) {
        return this.sectionFormHeadersTable.getItemsCounts(companyModuleId);
    }

    /**
     * Picks the API domain by the stored index. An index past the end of the configured array, for
     * example 3 when only 2 domains exist, is reset to 0. The stored tokens and session id are
     * deleted before the first domain is returned.
     */
    public String getSelectedCabApiDomain(Context context) {
        SharedPreferences prefs = getSharedPreferences();
        int cabApiDomainIndex = prefs.getInt("cabApiDomainIndex", 0);
        String[] cabApiDomains = context.getResources().getStringArray(R.array.cab_api_domains);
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

    /**
     * Each sender entry is comma separated, and its second part, lowercased, is the app id;
     * "default" is replaced by a fixed package name. Example: "proj,App.One" gives "app.one". An
     * entry without a comma throws ArrayIndexOutOfBoundsException. The same index reset as in
     * getSelectedCabApiDomain applies.
     */
    public String getSelectedCabGcmAppId(Context context) {
        SharedPreferences prefs = getSharedPreferences();
        int cabApiDomainIndex = prefs.getInt("cabApiDomainIndex", 0);
        String[] cabGcmSenderIds = context.getResources().getStringArray(R.array.cab_gcm_sender_ids);
        if (cabApiDomainIndex >= cabGcmSenderIds.length) {
            Log.error("getSelectedCabGcmAppId(): Selected ({}) >= Available ({})", Integer.valueOf(cabApiDomainIndex), Integer.valueOf(cabGcmSenderIds.length));
            setSelectedCabApiDomainIndex(0);
            deleteTokenInfo();
            cabApiDomainIndex = 0;
        }
        String appId = cabGcmSenderIds[cabApiDomainIndex].split(",")[1].toLowerCase();
        if (appId.equals("default")) {
            return "com.sollaren.federal";
        }
        return appId;
    }

    /**
     * Uses the first part of the same entry with its case kept: "proj,App.One" gives "proj".
     */
    public String getSelectedCabGcmProjectName(Context context) {
        int cabApiDomainIndex = getSharedPreferences().getInt("cabApiDomainIndex", 0);
        String[] cabGcmSenderIds = context.getResources().getStringArray(R.array.cab_gcm_sender_ids);
        if (cabApiDomainIndex >= cabGcmSenderIds.length) {
            Log.error("getSelectedCabGcmProjectName(): Selected ({}) >= Available ({})", Integer.valueOf(cabApiDomainIndex), Integer.valueOf(cabGcmSenderIds.length));
            setSelectedCabApiDomainIndex(0);
            deleteTokenInfo();
            cabApiDomainIndex = 0;
        }
        return cabGcmSenderIds[cabApiDomainIndex].split(",")[0];
    }

    /**
     * Returns null unless the user database is open and isEncoreBased is true.
     */
    public String getSelectedCulture() {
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
     * Uses the API domain index to pick a test mode entry. An index out of range, or text that is
     * not an integer, gives 0. Unlike the domain getters, this leaves the stored index as it is.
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
     * Builds a session from stored events, where -1 means the latest session. With events, the
     * module id, version and start come from the first event and the current status from the last.
     * Example: a root start at 08:00 with status 1, then a break start with status 5, give start
     * 08:00, current status 5 and started true. With no session, the fields get -1, null or false
     * and the event list is empty.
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

    /**
     * Submissions are loaded only when asked for and only when the form exists; a missing form
     * returns null.
     */
    public TransferForm getTransferForm(long id, boolean withSubmissions) {
        TransferForm transferForm = this.transferFormsTable.get(id);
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

    /**
     * Without stored options the list sorts by last submission, newest first. Stored options are
     * the JSON written by setTransferListSortOptions.
     */
    public TransferListSortOptions getTransferListSortOptions() {
        String sortOptions = this.settingsTable.getString("transfer_list_sort_options");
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

    /**
     * Reads the settings table, so it needs the user database open. Push registration, image
     * deletion and order sync all key on this value.
     */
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
     * Handles the head action or delays it. While logging out or logged out, the whole queue is
     * cleared. With the app hidden, the last settings refresh time is zeroed so
     * okToRefreshSettings allows the next refresh. Without the main menu showing, or while
     * isLoginAndSetupInProgress is true, the action stays at the head. A Removed action is applied
     * here, popped and followed by the next one. Other actions are only broadcast, and the head
     * stays until finishModuleUpdateAction is called.
     */
    public void handleModuleUpdateAction(Context context, ModuleUpdateAction moduleUpdateAction) {
        Log.debug("handleModuleUpdateAction(): {}", moduleUpdateAction.toString());
        if (isLoggingOut() || !isLoggedIn()) {
            Log.warn("Logging out or logged out - won't process module update");
            synchronized (this.moduleUpdateActions) {
                this.moduleUpdateActions.clear();
            }
        } else if (AppVisibilityMonitor.getInstance().isAppVisible()) {
            if (!AppVisibilityMonitor.getInstance().isActivityVisible(MainActivity.class)) {
                Log.warn("Main menu screen not visible - delaying module update");
            } else if (TransportManager.getInstance().getCabApiClient().isLoginAndSetupInProgress()) {
                Log.warn("Refresh in progress - delaying module update");
            } else if (moduleUpdateAction.getAction() == ModuleUpdateActionType.Removed) {
                startModuleUpdateAction();
                deleteModule(moduleUpdateAction.getCompanyModuleId());
                finishModuleUpdateAction();
                sendModuleUpdateActionBroadcast(context, moduleUpdateAction);
                // Moves on to whatever was queued meanwhile; this chain ends when the queue is
                // empty or an action is delayed.
                handlePendingModuleUpdateAction(context);
            } else {
                sendModuleUpdateActionBroadcast(context, moduleUpdateAction);
            }
        } else {
            Log.warn("App is not visible - delaying module update");
            this.settingsTable.set("last_settings_refresh_at", 0);
        }
    }

    /**
     * Peeks at the head, which marks an update in progress, and hands it to
     * handleModuleUpdateAction. An empty queue ends here and leaves the in-progress flag as it
     * was.
     */
    public void handlePendingModuleUpdateAction(Context context) {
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
     * Reads the preference once into the tri-state cache. setLoggedInFlag and clearLoggedInFlag
     * keep the cache and the preference in step.
     */
    public boolean isLoggedIn() {
        if (this.loggedIn == TriStateBoolEnum.UNSET) {
            this.loggedIn = getSharedPreferences().getBoolean("loggedIn", false) ? TriStateBoolEnum.TRUE : TriStateBoolEnum.FALSE;
        }
        return this.loggedIn == TriStateBoolEnum.TRUE;
    }

    /**
     * Uses the settings table, so the user database must be open; shouldBeTracking checks that
     * before calling it.
     */
    public boolean isLoggingOut() {
        return this.settingsTable.getInt("logging_out") == 1;
    }

    /**
     * True when the current user has a push registration row in state 4, the state setPushRegDone
     * writes.
     */
    @Override
    public boolean isPushRegistered()
    {
        PushRegItem pushRegItem = pushRegTable.getByUserId(getUserId(), 4, false);

        return pushRegItem != null;
    }

    /**
     * True when the current user has no row in state 3, the state unregisterPush writes.
     */
    @Override
    public boolean isPushUnregistered()
    {
        PushRegItem pushRegItem = pushRegTable.getByUserId(getUserId(), 3, false);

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

    /**
     * Updates the read flag locally and, in the same transaction, queues one transport row: data
     * type 6 for read and 7 for unread. The ids go as a JSON array and the first id is the entity
     * id. An empty list therefore throws inside the transaction, and the local change is rolled
     * back.
     */
    @Override
    public void markMessagesRead(List<Long> messageIds, boolean read)
    {
        Log.debug("markMessagesRead(): read: {} messageIds: {}", read, Table.idsToCsv(messageIds));

        userDatabase.get().beginTransaction();

        try
        {
            messagesTable.markRead(messageIds, read);

            transportTable.submitData("Message Read", 0L, messageIds.get(0), BaseModel.getGson().toJson(messageIds), read ? 6 : 7, 2, System.currentTimeMillis(), null, -1, 0L);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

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

    /**
     * Deletion is a flag plus a timestamp; purgeHistoryData removes rows flagged more than three
     * days earlier.
     */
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

    /**
     * 14400000 ms is four hours. The answer is never true while logging out. Otherwise it is true
     * when forced, after an app upgrade, when no refresh time is stored (0), or when the last
     * refresh is at least four hours old. Example: a refresh three hours ago gives an age of
     * 10800000 ms, so the answer is false unless one of the other conditions holds.
     */
    @Override
    public boolean okToRefreshSettings(boolean force)
    {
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

    /**
     * Switches to the named user database. An open database under a different stored name is
     * closed first, while the same name leaves everything as it is. Before opening, the name is
     * committed to preferences so getInstance reopens it later. All user tables are then built and
     * the open flag is set last, all under syncObj.
     */
    @Override
    public void openUserDatabase(String databaseName)
    {
        Log.debug("Attempting to open user database: {}", databaseName);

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

            Log.debug("Database engine version={}, Cipher provider={}", userDatabase.getDatabaseEngineVersion(), userDatabase.getCipherProvider());
        }
    }

    /**
     * Removes old local data relative to now. This covers submission, timekeeping and sent-message
     * history older than 30 days, plus the HTML files of purged history. It also covers section
     * cache records whose owner is no longer a saved form or order job, and transfer forms flagged
     * deleted over three days ago. Definitions checked against the cutoff, custom lists outside
     * the searched set and location history go too. The purge time is stored and four broadcasts
     * refresh the screens. Example: now at day 40 purges history before day 10.
     */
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

        if (deletedFileNames != null)
        {
            File formHtmlFolder = Utilities.getFormHtmlPath(context);

            for (String fileName : deletedFileNames)
            {
                File file = new File(formHtmlFolder, fileName);

                Log.debug("Deleting form HTML file: {}", file.getAbsoluteFile());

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

        // Saved form header ids and order job ids together form the owner list passed to
        // getHeaderIdsAsCsv.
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

        // With no saved forms and no order jobs there is no owner list to compare against, and the
        // section cache is left untouched.
        if (formHeaderIdsCsv.length() > 0)
        {
            String orphanedFormHeaderIdsCsv = sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderIdsCsv.toString(), true);

            if (!TextUtils.isEmpty(orphanedFormHeaderIdsCsv))
            {
                sectionFormValuesTable.deleteHeaderValuesByCsv(orphanedFormHeaderIdsCsv);
                sectionFormHeadersTable.deleteHeaderByCsv(orphanedFormHeaderIdsCsv);
            }
        }

        Log.debug("Purging orphaned saved form and order form section cache records finished");

        Log.debug("Purging old deleted transfer forms");

        // 3 days
        transferFormsTable.purgeMarkedDeleted(now - 259200000L);

        // Submissions are deleted only when at least one transfer form remains; with none left the
        // delete is skipped.
        String transferFormHeaderIdsCsv = transferFormsTable.getFormHeaderIdsAsCsv();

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

        // Ids in use are found by scanning every stored module form, order status form,
        // timekeeping form and transfer form. That set is what deleteUnusedCustomLists receives.
        Set<Long> customListIds = searchCustomListIds();

        customListsTable.deleteUnusedCustomLists(customListIds);

        Log.debug("Purging unused custom lists finished");

        Log.debug("Purging location history");

        // Purges against the current clock rather than the now argument.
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

    /**
     * Re-queues the binary URL request for one binary type of an entity. The file rows for that
     * type are reset to state 0 with time now. The entity's form row goes to state 0, and
     * updateWaitMaskBits is called with true for the type's bit. The URL request row for the type
     * goes to state 2. Example: an image (binary type 0) uses bit 1 on the form row. The form row
     * must exist, because get(0) on an empty list throws and the transaction rolls back.
     */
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

            TransportItem row = (TransportItem) transportTable.getByEntityIdAndDataType(transportItem.getEntityId(), dataType, false).get(0);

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

    /**
     * Does the same for a debug upload. Data type 8 rows for the entity, the file rows
     * sendDebugData queues, go to state 0, and the type 9 URL request rows go to state 2.
     */
    @Override
    public void refreshTransportDebugUrl(TransportItem transportItem)
    {
        userDatabase.get().beginTransaction();

        try
        {
            long now = System.currentTimeMillis();

            transportTable.updateStateByEntitiyIdAndDataType(transportItem.getEntityId(), 8, 0, now);
            transportTable.updateStateByEntitiyIdAndDataType(transportItem.getEntityId(), 9, 2, now);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    /**
     * Queues a new registration in state 1 for the current user, unless getByUserId with state 3
     * finds an existing row; in that case it is only logged.
     */
    @Override
    public void registerPush()
    {
        String userId = getUserId();

        Log.debug("Register push: userId: {}", userId);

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

    /**
     * Restores the values under the form's snapshot headers and its child headers together, then
     * the headers, in one transaction. When one of the two id lists is empty the comma is left
     * out, so the combined list never starts or ends with a comma.
     */
    @Override
    public void restoreSectionFormSnapshot(long formHeaderIdNew)
    {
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

    /**
     * Stores the token and an expiry of now in UTC plus tokenExpiresIn seconds, and updates both
     * caches. Example: 3600 received at 12:00 UTC stores the millis of 13:00 UTC. The seconds are
     * cast to int, so a value above Integer.MAX_VALUE wraps.
     */
    @Override
    public void saveAccessToken(String accessToken, long tokenExpiresIn)
    {
        SharedPreferences prefs = getSharedPreferences();

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("accessTokenKey", accessToken);

        DateTime tokenExpires = DateTime.now(DateTimeZone.UTC).plusSeconds((int) tokenExpiresIn);

        editor.putLong("accessTokenExpiresKey", tokenExpires.getMillis());

        editor.commit();

        this.accessToken = accessToken;
        this.accessTokenExpires = tokenExpires;
    }

    /**
     * Queues the action unless an equal one is already queued, as judged by
     * ModuleUpdateAction.equals. While another action is in progress, the new one only waits in
     * the queue. Otherwise the flag is set and the action is handled at once.
     */
    @Override
    public void saveAndHandleModuleUpdateAction(Context context, ModuleUpdateAction moduleUpdateAction)
    {
        Log.debug("saveAndHandleModuleUpdateAction(): {}", moduleUpdateAction.toString());

        boolean startHandle = true;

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

        if (startHandle)
        {
            startModuleUpdateAction();

            handleModuleUpdateAction(context, moduleUpdateAction);
        }
    }

    /**
     * Always writes logo.png in the user folder, replacing any earlier logo, and stores its
     * absolute path.
     */
    @Override
    public void saveCompanyLogo(Bitmap bmp) throws IOException
    {
        String logoUri = saveImage(bmp, "logo.png", Bitmap.CompressFormat.PNG);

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

    /**
     * Commits the preference and refreshes the cache, so getForcePingRate sees the change at once.
     */
    @Override
    public void saveForcePingRate(boolean force)
    {
        SharedPreferences prefs = getSharedPreferences();

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("forcePingRate", force);

        editor.commit();

        forcePingRate = force ? TriStateBoolEnum.TRUE : TriStateBoolEnum.FALSE;
    }

    /**
     * Saves the draft in one transaction. When markSaved is set, it also flags the transfer form
     * with the same header id as having a saved draft.
     */
    @Override
    public void saveFormData(String fileName, FormData formData, boolean markSaved)
    {
        Log.debug("saveFormData(): companyModuleId: {} version: {} name: {} transfer: {}", formData.getCompanyModuleId(), formData.getModuleVersion(), fileName, markSaved);

        userDatabase.get().beginTransaction();

        try
        {
            savedFormDataTable.save(fileName, formData, markSaved);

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

    /**
     * Stores a downloaded form module, its form definition and the custom list ids the form uses,
     * in one transaction. A null form is reported and replaced with an empty Form so the save
     * still goes through. When the version changed and no draft uses the old version, the old
     * definition row is dropped and its file is removed after commit. Forms longer than 2097152
     * characters are also written to the file that getModuleForm falls back on.
     */
    @Override
    public void saveFormModule(final Context context, FormModule formModule)
    {
        String oldModuleVersion;
        int formCharLength;
        boolean formDeleted;

        Log.debug("saveFormModule(): companyModuleId: {} version: {} name: {} ", formModule.getCompanyModuleId(), formModule.getVersion(), formModule.getName());

        if (formModule.getSettings().getForm() == null)
        {
            final String msg = "Form null for module " + formModule.getName() + " " + formModule.getCompanyModuleId();

            Utilities.showMessage(MainApp.getAppContext(), msg);

            Log.error("DataAccess.saveFormModule(): {}", msg);

            formModule.getSettings().setForm(new Form());
        }

        oldModuleVersion = modulesTable.getModuleVersion(formModule.getCompanyModuleId());

        formModule.getSettings().getForm().buildCalculations();

        Set<Long> customListIds = formModule.getSettings().getForm().getCustomListIds(formModule.getName(), null);

        userDatabase.get().beginTransaction();
        try
        {
            modulesTable.updateModule(formModule);

            formCharLength = moduleFormsTable.saveModuleForm(formModule.getCompanyModuleId(), formModule.getVersion(), formModule.getSettings().getForm());

            customListsTable.saveCustomListIds(customListIds);

            // Example: old version "1.0" and new version "1.1". With two drafts at "1.0" the old
            // definition stays, and with none it is deleted. When the version did not change, it
            // is kept in any case.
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

    /**
     * Stores a new push token in the util database; nothing happens when it equals the stored
     * token. When an earlier token existed and the user has a state 4 registration, that
     * registration is deleted and registerPush queues a fresh one. registerPush reads the user id
     * from the settings table, so that path needs the user database open.
     */
    @Override
    public void saveGCMRegId(String regId)
    {
        Log.debug("Saving new push reg ID: {}", regId);

        String oldRegId = getGCMRegId();

        boolean updateReg = TextUtils.isEmpty(oldRegId) || !regId.equals(oldRegId);

        if (updateReg)
        {
            utilDatabase.get().beginTransaction();

            try
            {
                utilTable.set("gcm_reg_id", regId);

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

    /**
     * Stores the settings, then replaces the cached flag and schedule under the tracking lock so
     * shouldBeTracking does not reload them. Tracking is re-evaluated right away.
     */
    @Override
    public void saveGpsSettings(GpsSettings gpsSettings)
    {
        settingsTable.saveGpsSettings(gpsSettings);

        synchronized (trackingScheduleSyncObj)
        {
            trackingEnabled = gpsSettings.isEnabled();
            trackingSchedule = gpsSettings.getTrackingSchedule();
        }

        checkTrackingSchedule();
    }


	// ------------------------------------ Methods ---------------------------------------


	/**
	 * Replace all group data
	 */

	@Override
	public void saveGroupData(GroupData groupData)
	{
		// The delete and the save share one transaction, so a failed save rolls the delete back as
		// well.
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
		// Writes into the user folder under the given name, replacing any file with that name. The
		// stream is closed even when compress throws. PNG is lossless, so quality 100 has no
		// effect for it.
		File destFile = new File(Utilities.getUserFolderPath(MainApp.getAppContext()), filename);
		FileOutputStream out = new FileOutputStream(destFile);
		try {
			bitmap.compress(format, 100, out);
			out.flush();
		} finally {
			out.close();
		}
		return (destFile.getAbsolutePath());
	}


	@Override
	public void saveLanguagePackData(long languagePackId, String languagePackName, String language, LanguagePackData data)
	{
		LanguagePack pack = data.getLanguagePack();
		long timeNow = System.currentTimeMillis();
		// Stored with the false flag and the current time. getModuleForm and getModules skip any
		// pack that reports isNotDownloaded.
		languagePacksTable.saveLanguagePack(languagePackId, languagePackName, language, pack, false, timeNow);
	}

	@Override
	public void saveLastDeviceTimeCheckAtMs(long lastDeviceTimeCheckAtMs) {
		utilTable.set("last_device_time_check_at_ms", lastDeviceTimeCheckAtMs);
	}


	/**
	 * Stores the error as JSON, or removes it when the error is null, under syncObj. A non-null
	 * error also sends the login error broadcast. While an error is stored, shouldBeTracking
	 * returns 3; finishLogin and finishLogout clear it.
	 */
	@Override
	public void saveLoginError(TransportError transportError) {


		if (transportError != null) {
			Log.warn("Save login error: {}", transportError.toString());
		}

		synchronized (syncObj) {
			SharedPreferences sharedPref = getSharedPreferences();
			SharedPreferences.Editor editor = sharedPref.edit();
			if (transportError != null) {
				editor.putString("loginError", transportError.toJson());
				Broadcast.send("com.sollaren.customappbuilder.broadcast.LOGIN_ERROR");
			}
			else {
				editor.remove("loginError");
			}
			editor.commit();
		}
	}

	/**
	 * Saves a message download in one transaction: the last-modified stamp, new messages,
	 * deletions and read or unread changes. The stamp therefore only advances together with the
	 * data. After commit, the users and groups named by the new messages are counted locally, and
	 * a download job starts when any are missing. The badge is always refreshed. Incoming messages
	 * also refresh the list and raise a notification.
	 */
	@Override
    public void saveMessageData(Context context, MessageData messageData, String dateTimeLastModified) {
        int numIncoming = 0;
        userDatabase.get().beginTransaction();
        try {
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
                // Example: messages from 4 distinct users with only 3 of them cached give 3
                // against 4, so the user download job starts.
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

        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE");

        // Fire off notification and reloading of messages if any ones that are incoming were downloaded

        if (numIncoming > 0) {
            Log.debug("Received new messages - creating notification");
            Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES"));

            Intent intent = new Intent(MainApp.getAppContext(), MessagingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Example: with 5 unread messages in total the notification text is "(5)", whatever
            // number just arrived.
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

		// Skips modules whose type is not valid. The SVG icon is decoded before the row is
		// written. The old bitmap icon is removed after the write, and only when the module
		// switched to SVG.
		Log.debug("saveModule(): companyModuleId={}", module.getCompanyModuleId());

		if (!module.isTypeValid()) {
			Log.debug("Null module type or is GPS tracking module - ignoring");
			return;
		}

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


	/**
	 * Saves the icon as "<companyModuleId>.png" in the user folder, so module 42 gives 42.png, and
	 * stores its path. A null bitmap stores an empty icon path instead. When saveImage throws
	 * IOException, the stored path stays as it was.
	 */
	@Override


	public void saveModuleIcon(Bitmap bitmap, long companyModuleId) throws IOException {
		if (bitmap != null) {
			String fileRelPath = saveImage(bitmap, String.valueOf(companyModuleId) + ".png", Bitmap.CompressFormat.PNG);
			if (fileRelPath != null) {
				modulesTable.saveIcon(fileRelPath, companyModuleId);
			}
		}
		else {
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

		// Compares the download with the stored modules by company module id. The passed list is
		// changed: invalid and unchanged modules are removed from it, so afterwards it holds only
		// new and changed modules, and only those are saved. Stored modules missing from the
		// download are deleted with their data. Example: stored {1, 2, 3} and a download of {2
		// unchanged, 3 changed, 4} save 3 and 4 and delete 1.
		Log.debug("saveModules(): {}", modules.getModules().size());

		// Remove any invalid entries from downloaded list

		for (int i = modules.getModules().size() - 1; i >= 0; i--) {
			if (!modules.getModules().get(i).isTypeValid()) {
				Log.debug("Null module type or is GPS tracking module - ignoring");
				modules.getModules().remove(i);
			}
		}

		// Get list of existing modules

		ModuleList existingModules = modulesTable.getModules();

		// Find any modules that have been deleted

		List<Module> deletedModules = new ArrayList<>();
		// After an app upgrade every matching module counts as changed, so all of them are saved
		// again.
		boolean forceUpdate = appWasUpdated();

		if (forceUpdate) {
			Log.debug("App was updated - forcing update on all modules");
		}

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


			// Takes the value returned for each deleted module in turn, so the image cleanup below
			// uses the one from the last deleted module. That value is -1 unless the last deleted
			// module was a timekeeping module.
			long timekeepingDefinitionId = -1;


			userDatabase.get().beginTransaction();
			try {

				if (modules.getModules().size() > 0) {
					modulesTable.saveModules(modules);
				}

				if (deletedModules.size() > 0) {
					for (Module deletedModule : deletedModules) {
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
				// This is null for new modules, and checkSwitchToSvgIcon does nothing with a null
				// previous module.
				Module existingModule = existingModules.findModule(newModule.getCompanyModuleId());
				checkSwitchToSvgIcon(existingModule, newModule);
			}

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
			// Compares messaging presence before and after the save to start or cancel the
			// download jobs. When presence is the same on both sides, nothing changes.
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

		// Merges downloaded orders with stored jobs. Every stored job is first marked Removed in
		// memory. A downloaded job with the same id and modified time becomes Read and is not
		// written. A changed time makes it Updated, or UpdatedSilent when the current user made
		// the change, and it keeps the stored form data and last status update. Unknown ids become
		// New. Stored jobs still marked Removed and not deleted are marked removed in the
		// database.
		Log.debug("saveOrderData(): {}", orderData.getOrders().size());

		// Get all existing jobs so we can compare

		List<OrderJob> existingOrderJobs = getOrderJobsList(null, true, true, SortOrder.Ascending);

		List<OrderJob> deleteRemovedJobs = new ArrayList<>();

		OrderJobInfo orderJobInfo = new OrderJobInfo();

		String userId = getUserId();

		HashSet<Long> customListIds = new HashSet<>();

		// Reset sync status of all existing orders

		for (OrderJob existingJob : existingOrderJobs) {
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
					if (existingOrderJob.getOrderJobId() == newOrderJob.getOrderJobId()) {
						// Order already exists
						isNewOrderJob = false;
						// isEqual compares instants, so the same time expressed in another zone
						// still counts as unchanged.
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
                                newOrderJob.setFormData(existingOrderJob.getFormData());
								newOrderJob.setFormDataStatusIndex(existingOrderJob.getFormDataStatusIndex());
                            }

							// Keep the last status update saved with the existing order

							if (existingOrderJob.getLastStatusUpdate() != null)
							{
								Log.debug("Order has saved last status: OrderJobStatusId: {} StartTime: {}", existingOrderJob.getLastStatusUpdate().getOrderJobStatusId(), existingOrderJob.getLastStatusUpdate().getStartTime());
								newOrderJob.setLastStatusUpdate(existingOrderJob.getLastStatusUpdate());
								// Only logged; the stored last status update is kept even when the
								// server reports a different status id.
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

                                newOrderJob.setSyncStatus(SyncStatusType.UpdatedSilent);
                                existingOrderJob.setSyncStatus(SyncStatusType.UpdatedSilent);

                                orderJobInfo.setUpdatedSilentCount(orderJobInfo.getUpdatedSilentCount() + 1);
                            } else {
                                newOrderJob.setSyncStatus(SyncStatusType.Updated);
                                existingOrderJob.setSyncStatus(SyncStatusType.Updated);

                                orderJobInfo.setUpdatedCount(orderJobInfo.getUpdatedCount() + 1);
                                // With several changes, orderJobInfo keeps only the last job id.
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

		try {
			for (OrderDataItem orderItem : orderData.getOrders()) {

				// Save the definition

				Order orderDefinition = orderItem.getDefinition();
				ClientCustomFieldsDefinition clientCustomFieldsDefinition = orderItem.getClientCustomFieldsDefinition();

				// Each definition is saved before its jobs so the jobs can carry the returned
				// definition id.
				long orderDefinitionId = orderDefinitionsTable.saveOrderDefinition(orderDefinition,clientCustomFieldsDefinition);

				// Save jobs that are new or have changed

				for (OrderJob orderJob : orderItem.getJobs()) {
					// Read jobs did not change on the server and are skipped. New, Updated and
					// UpdatedSilent jobs are written with the definition id, type caption and
					// status label filled in.
					if (orderJob.getSyncStatus() != SyncStatusType.Read) {
						orderJob.setOrderDefinitionId(orderDefinitionId);
						orderJob.setType(orderDefinition.getCaption());
						orderJob.setStatusLabel(orderDefinition.getOrderStatus(orderJob.getStatus()).getLabel());
						orderJobsTable.saveOrderJob(orderJob.getOrderJobId(), orderJob);
					}
				}
			}

			// Custom list ids from every status form of every downloaded definition are saved
			// together.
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


		// The badge is refreshed whether or not anything changed.
		Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE");


        //
		// Fire off broadcast if app is in foreground and changes were received
		//

		if (!orderJobInfo.allCountsZero()) {

			// When onlySilentUpdatesPresent is true, the broadcast goes out even with the app
			// hidden, so no notification is raised for those changes.
			if (orderJobInfo.onlySilentUpdatesPresent() || AppVisibilityMonitor.getInstance().isAppVisible()) {

				Log.debug("App is visible - sending broadcast");

				Intent intent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS");
				// The receiver is named by class and method strings, and orderJobInfo travels as
				// JSON together with its class name.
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

		// Null form data is only logged, and nothing is stored.
		Log.debug("saveOrderJobStatusFormData(): orderJobId: {} statusIndex: {}", orderJobId, statusIndex);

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

		// The set becomes a JSON string array in the util database, the format
		// getPermissionHistory reads back.
		String[] permissionArray = permissions.toArray(new String[permissions.size()]);

		json = BaseModel.getGson().toJson(permissionArray);

		utilTable.set("permissions_history", json);
	}


    @Override
    public void saveRefreshToken(String token, long sessionId){
        // Writes the refresh token and session id together. getSessionId returns 0 and
        // getRefreshToken returns "" until this runs.
        SharedPreferences.Editor preferencesEditor = getSharedPreferences().edit();
        preferencesEditor.putString("refreshTokenKey", token);
        preferencesEditor.putLong("sessionIdKey", sessionId);
        //synchronous
        preferencesEditor.commit();
    }

    /**
     * Saves one section item under the header for owner entityId, page pageId and field formId,
     * creating the header on first use. itemIndex -1 appends a new item after the current count,
     * and an empty new item is dropped before any transaction. For an existing item the old values
     * are deleted first. Empty data then removes the item and either drops the header or
     * re-sequences later items. Other data is stored at the same index. Example: a header with 2
     * items and itemIndex -1 stores item 3.
     */
    @Override
    public void saveSectionFormItem(long entityId, int pageId, int formId, int itemIndex, FormData data){
        Log.debug("Saving section form item: entityId: {} pageIndex: {} fieldIndex: {} instanceNum: {}", entityId, pageId, formId, itemIndex);
        boolean deletedEmptyNewItem = false;
        if((itemIndex == -1) && data.isEmpty())
            return;
        userDatabase.get().beginTransaction();
        try {
            long sectionFormHeaderId = sectionFormHeadersTable.getHeaderId(entityId, pageId, formId);
            if (sectionFormHeaderId == -1)
                sectionFormHeaderId = sectionFormHeadersTable.saveHeader(entityId, pageId, formId);
            if (itemIndex == -1) {
                //new instance
                // increment the count
                sectionFormHeadersTable.updateItemsCount(sectionFormHeaderId, 0);
                itemIndex = sectionFormHeadersTable.getItemsCount(sectionFormHeaderId);
            } else {
                sectionFormValuesTable.deleteInstanceValues(sectionFormHeaderId, itemIndex);

                if (data.isEmpty()) {
                    deletedEmptyNewItem = true;
                    // decrement the count
                    sectionFormHeadersTable.updateItemsCount(sectionFormHeaderId, 1);
                    if (sectionFormHeadersTable.getItemsCount(sectionFormHeaderId) == 0) {
                        // the last item was cleared - delete the header
                        sectionFormHeadersTable.deleteHeader(sectionFormHeaderId);
                    } else {
                        // an item was cleared - the following section values must be re-sequenced
                        sectionFormValuesTable.resequenceInstanceValues(sectionFormHeaderId, itemIndex);
                    }
                }
            }
            if(!deletedEmptyNewItem){
                // save instance values
                sectionFormValuesTable.saveValues(sectionFormHeaderId, itemIndex, data);
            }
            userDatabase.get().setTransactionSuccessful();
        }finally {
            userDatabase.get().endTransaction();
        }
    }


    @Override
    public void saveSelectedCulture(String culture) {
      settingsTable.set("selected_culture", culture);
    }

    @Override
    public void saveSetup(Setup setup) {
        // The user database is named after the setup's user id, so each user has a separate
        // database. It is opened, or switched to, before the setup is written.
        openUserDatabase(setup.getUserId());
        settingsTable.saveSetup(setup);
    }

    @Override
    public void saveTimekeepingModule(TimekeepingModule module) {
        // Stores a timekeeping module, its definition and the custom list ids in one transaction.
        // A null definition is reported and replaced with an empty one. The root status is flagged
        // as root and calculations are built before the save. Custom list ids come from the root's
        // start and end forms.
        Log.debug("saveTimekeepingModule(): companyModuleId: {} version: {} name: {} ", module.getCompanyModuleId(), module.getVersion(), module.getName());
        if(module.getSettings().getDefinition() == null){
            String errorMessage = "Timekeeping definition null for module "+module.getName()+" "+module.getCompanyModuleId();
            Utilities.showMessage(MainApp.getAppContext(), errorMessage);
            Log.error("DataAccess.saveTimekeepingModule(): {}", errorMessage);
            module.getSettings().setDefinition(new TimekeepingModuleDefinition());
        }
        module.getSettings().getDefinition().getRoot().setRoot(true);
        module.getSettings().getDefinition().buildCalculations();
        HashSet<Long> customListIds = new HashSet<Long>();
        Form startForm = module.getSettings().getDefinition().getRoot().getStartForm();
        if (startForm != null) {
            startForm.getCustomListIds(module.getName()+" start", customListIds);
        }
        Form endForm = module.getSettings().getDefinition().getRoot().getEndForm();
        if (endForm != null) {
            endForm.getCustomListIds(module.getName()+" stop", customListIds);
        }
        userDatabase.get().beginTransaction();
        try {
            modulesTable.updateModule(module);
            moduleTimekeepingTable.saveTimekeepingDefinition(module.getCompanyModuleId(), module.getVersion(), module.getSettings().getDefinition());
            customListsTable.saveCustomListIds(customListIds);
            userDatabase.get().setTransactionSuccessful();
        }finally {
            userDatabase.get().endTransaction();
        }
      }

    @Override
    public void saveTimekeepingStateData(Context context, TimekeepingStateData timekeepingStateData, boolean forceUpdate) {
        // Merges server timekeeping state into local events. Null data with forceUpdate deletes
        // the latest session's events and history rows. With data present, the state and module
        // versions must match. Events already stored for this root are skipped unless forced, and
        // then they are deleted and all recreated. When none are stored, an active unrelated
        // latest session is deleted. Events are built per status with the root end last, and the
        // definition is saved when missing. Nothing is written without events to insert.
        TimekeepingState state = timekeepingStateData != null ? timekeepingStateData.getTimekeepingState() : null;
        TimekeepingModule module = timekeepingStateData != null ? timekeepingStateData.getTimeKeepingModule() : null;
        Log.debug("Saving timekeeping state data - RootSubmittedStatusId: {} statuses: {} state ver: {} module ver: {} force update: {}",
                state != null ? state.getRootSubmittedStatusId() : "", state != null && state.getStatuses() != null ? state.getStatuses().size() : 0, state != null ? state.getModuleVersion() : "", module != null ? module.getVersion() : "", forceUpdate);
        // if timekeeping state is not received or is empty, and the force flag is on, the existing timekeeping session should be removed
        if (timekeepingStateData != null) {
            if (state != null && state.getStatuses() != null && module != null) {
                if (state.getModuleVersion().equals(module.getVersion())) {
                    // The root's submitted status id doubles as the session id, the same value
                    // submitTimekeepingEvent gives a root event. Looking up the session by it
                    // therefore finds the events of this root.
                    List<TimekeepingEvent> eventsToInsert = new ArrayList<>();
                    // check for existing events with this root id, so they are not inserted twice
                    TimekeepingSession existingEvents = getTimekeepingSession(state.getRootSubmittedStatusId(), false, false);
                    TimekeepingSession unrelatedActiveTimekeepingSession = null;
                    if(forceUpdate && !existingEvents.isEmpty()){
                        Log.debug("Active timekeeping session exists and forcing update, will delete");
                    }
                    else {
                        if (existingEvents.isEmpty()) {
                            // find an active session unrelated to this root id, it will be deleted
                            TimekeepingSession activeTimekeepingSessionForThisModule = getTimekeepingSession(-1L, false, false);
                            if (activeTimekeepingSessionForThisModule.isActive()) {
                                Log.debug("Unrelated active timekeeping session exists, will delete - sessionId: {}", activeTimekeepingSessionForThisModule.getSessionId());
                                unrelatedActiveTimekeepingSession = activeTimekeepingSessionForThisModule;
                            }
                        }
                    }
                    // Statuses are sorted before the events are built, so the events are inserted
                    // in that sorted order.
                    state.sortStatuses();
                    TimekeepingStatusDefinition stateMostNestedStatusDefinition = null;
                    TimekeepingStateStatus mostNestedStatus = null;
                    for (TimekeepingStateStatus status : state.getStatuses()) {
                        TimekeepingStatusDefinition statusDefinition = module.getSettings().getDefinition().findStatusDefinitionByStatusId(status.getStatusId());
                        // The code treats status id 1 as the root. Its start event is built here,
                        // and its end event waits until all nested events have been built.
                        if (status.getStatusId() == 1) {
                            //root event
                            if (status.getStart() != null
                                    && (!existingEvents.hasEvent(status.getSubmittedStatusId(), true) || forceUpdate)) {
                                Log.debug("Saving timekeeping root start event - SubmittedStatusId: {}", status.getSubmittedStatusId());
                                long entityId = getNewEntityId();
                                TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, state, status, statusDefinition, true, entityId, this);
                                eventsToInsert.add(timekeepingEvent);
                            }
                            mostNestedStatus = status;
                            stateMostNestedStatusDefinition = statusDefinition;
                        } else {
                            if (status.getStart() != null
                                    && (!existingEvents.hasEvent(status.getSubmittedStatusId(), true) || forceUpdate)) {
                                Log.debug("Saving timekeeping start event - SubmittedStatusId: {}", status.getSubmittedStatusId());
                                long entityId = getNewEntityId();
                                TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, state, status, statusDefinition, true, entityId, this);
                                eventsToInsert.add(timekeepingEvent);
                            }
                            if (status.getEnd() != null
                                    && (!existingEvents.hasEvent(status.getSubmittedStatusId(), false) || forceUpdate)) {
                                Log.debug("Saving timekeeping end event - SubmittedStatusId: {}", status.getSubmittedStatusId());
                                long entityId = getNewEntityId();
                                TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, state, status, statusDefinition, false, entityId, this);
                                eventsToInsert.add(timekeepingEvent);
                            }
                        }
                    }



                    // the root end event is saved after all nested events
                    if (mostNestedStatus != null) {
                        if (mostNestedStatus.getEnd() != null) {
                            if (!existingEvents.hasEvent(mostNestedStatus.getSubmittedStatusId(), false) || forceUpdate) {
                                Log.debug("Saving timekeeping root end event - SubmittedStatusId: {}", mostNestedStatus.getSubmittedStatusId());
                                long entityId = getNewEntityId();
                                TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, state, mostNestedStatus, stateMostNestedStatusDefinition, false, entityId, this);
                                eventsToInsert.add(timekeepingEvent);
                            }
                        }
                    }
                    TimekeepingModuleDefinition definition = getModuleTimekeeingDefinition(module.getCompanyModuleId(), module.getVersion());
                    Set<Long> customListIds = null;
                    if (definition == null) {
                        Log.debug("Timekeeping module def does not exist - will save");
                        // pull custom list ids to save here as well
                        module.getSettings().getDefinition().getRoot().setRoot(true);
                        module.getSettings().getDefinition().buildCalculations();
                        Form startForm = module.getSettings().getDefinition().getRoot().getStartForm();
                        if (startForm != null) {
                            // The first call receives null and returns a set, which the second
                            // call then adds to.
                            customListIds = startForm.getCustomListIds("Timekeeping state start", customListIds);
                        }
                        Form endForm = module.getSettings().getDefinition().getRoot().getEndForm();
                        if (endForm != null) {
                            customListIds = endForm.getCustomListIds("Timekeeping state stop", customListIds);
                        }
                    }
                    else{
                        Log.debug("Timekeeping module def already exist - won't save");
                    }
                    // Stale events are deleted only inside this block, so those deletions are
                    // skipped when there is nothing new to insert.
                    if (eventsToInsert.size() > 0) {
                        userDatabase.get().beginTransaction();
                        try {
                            if (unrelatedActiveTimekeepingSession != null) {
                                for (TimekeepingEvent timekeepingEvent : unrelatedActiveTimekeepingSession.getTimekeepingEvents()) {
                                    timekeepingTable.deleteRecord(timekeepingEvent.getId());
                                    // also delete related history
                                    submissionHistoryTable.deleteRecord(timekeepingEvent.getTransportEntityId());
                                }
                            }
                            // whenever force update is on, delete data related to this root ID and re-insert them
                            if(forceUpdate && !existingEvents.isEmpty()){
                                for (TimekeepingEvent timekeepingEvent : existingEvents.getTimekeepingEvents()) {
                                    timekeepingTable.deleteRecord(timekeepingEvent.getId());
                                    submissionHistoryTable.deleteRecord(timekeepingEvent.getTransportEntityId());
                                }
                            }
                            for (TimekeepingEvent timekeepingEvent : eventsToInsert) {
                                long eventId = timekeepingTable.addEvent(timekeepingEvent);
                                timekeepingEvent.setId(eventId);

                                TimekeepingStatusDefinition eventStatusDefinition = module.getSettings().getDefinition().findStatusDefinitionByStatusId(timekeepingEvent.getStatusId());
                                String label = timekeepingEvent.isStart() ? eventStatusDefinition.getStartLabel(context) : eventStatusDefinition.getEndLabel(context);
                                // Events built from server state are recorded as Completed, with a
                                // duration of 0 in their extra info.
                                submissionHistoryTable.saveData(timekeepingEvent.getTransportEntityId(), timekeepingEvent.getCompanyModuleId(), label, null, null, "Completed", timekeepingEvent.getTimestamp().getMillis(), ModuleType.TimeKeeping, TimekeepingExtraInfo.create(timekeepingEvent, 0L));
                            }
                            // save the timekeeping definition if it is not stored yet
                            if (definition == null) {
                                moduleTimekeepingTable.saveTimekeepingDefinition(module.getCompanyModuleId(), module.getVersion(), module.getSettings().getDefinition());
                                if (customListIds != null) {
                                    customListsTable.saveCustomListIds(customListIds);
                                }
                            }
                            userDatabase.get().setTransactionSuccessful();
                        } finally {
                            userDatabase.get().endTransaction();
                        }
                        // The image folder of the deleted session is removed only after the
                        // commit.
                        if (unrelatedActiveTimekeepingSession != null) {
                            Log.debug("Deleting saved timekeeping form images - session Id: {}", unrelatedActiveTimekeepingSession.getSessionId());
                            Utilities.deleteFolder(context, String.valueOf(unrelatedActiveTimekeepingSession.getSessionId()));
                        }
                    }
                }
                else{
                    Log.error("Timekeeping state and module versions do not match - aborting save");
                }
            }
            else{
                Log.error("Timekeeping state, statuses or module definition are not present - aborting save");
            }
        }
        else{
            if(forceUpdate){
                TimekeepingSession activeTimekeepingSessionForThisModule = getTimekeepingSession(-1L, false, false);
                if (!activeTimekeepingSessionForThisModule.isEmpty()) {
                    Log.debug("Timekeeping session exists and forcing update, will delete - sessionId: {}", activeTimekeepingSessionForThisModule.getSessionId());
                    userDatabase.get().beginTransaction();
                    try {
                        for (TimekeepingEvent timekeepingEvent : activeTimekeepingSessionForThisModule.getTimekeepingEvents()) {
                            timekeepingTable.deleteRecord(timekeepingEvent.getId());
                            // also delete related history
                            submissionHistoryTable.deleteRecord(timekeepingEvent.getTransportEntityId());
                        }
                        userDatabase.get().setTransactionSuccessful();
                    }
                    finally {
                        userDatabase.get().endTransaction();
                    }
                }
            }
            else
                Log.error("Timekeeping state data not present - aborting save");
        }
    }
    @Override
    public void saveTransferFormData(Context context, ActiveTransfersResponse activeTransfersResponse) {
        // Merges downloaded transfer forms with stored ones by form header id. Stored forms are
        // first marked Removed in memory. A downloaded form with the same last status and declined
        // flag as its stored copy is unchanged, a differing one is saved again, and an unknown one
        // is new. A form is saved only when its definition is found, either stored or downloaded.
        // Stored forms still marked Removed and not already deleted are marked removed. A badge
        // broadcast follows, and changes trigger a list broadcast or a notification.
        Log.debug("saveTransferFormData(): {}", activeTransfersResponse.getForms().size());
        Set<Long> customListIds = new HashSet<>();
        List<TransferFormDefinition> transferFormDefs = activeTransfersResponse.getFormDefinitions();
        for (TransferFormDefinition tfd : transferFormDefs) {
            Log.debug(
                "New transfer form def: companyModuleId={}, version={}, name={}",
                tfd.getCompanyModuleId(), tfd.getVersion(), tfd.getName()
            );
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
            existingForm.setSyncStatus(SyncStatusType.Removed);
        }
        List<TransferForm> newForms = activeTransfersResponse.getForms();
        //Check if we have any new forms, and additionally find updated forms
        for (TransferForm newForm : newForms) {
            //Set the last user, status, etc. from the last submission
            List<TransferSubmission> submissions = newForm.getSubmissions();
            int numSubmissions = submissions.size();
            if (numSubmissions > 0) {
                TransferSubmission lastSubmission = submissions.get(numSubmissions - 1);
                // The last user is the decliner for a declined submission and the submitter
                // otherwise. A form without submissions keeps the fields it arrived with.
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
                // Stored definitions are searched first, then the downloaded ones, matching both
                // module id and version.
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
                    // Marked Read so the save loop, which writes only New forms, skips it.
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
                    // Old section items are cleared before they are rebuilt from every submission.
                    // Values from declined submissions stay editable, and the rest become
                    // read-only.
                    deleteSectionFormItems(transferForm.getFormHeaderId());
                    for (TransferSubmission transferSubmission : transferForm.getSubmissions()) {
                        createSectionFormItemsFromFieldValues(transferForm.getFormHeaderId(), transferSubmission.getFieldValues(), !transferSubmission.getDeclined());
                    }
                    // Section values are now stored as section items, so they are stripped before
                    // the submissions are saved. The old submissions are replaced.
                    transferForm.removeSectionFieldsFromSubmissions();
                    transferSubmissionsTable.deleteByFormHeaderId(transferForm.getFormHeaderId());
                    transferSubmissionsTable.save(transferForm.getFormHeaderId(), transferForm.getSubmissions());
                }
            }
            for (TransferForm removedForm : removedForms) {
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
            // Unlike saveOrderData there is no silent path here: any change raises a notification
            // when the app is hidden.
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
        // Replaces all users and the last-modified stamp in one transaction. The JSON is passed to
        // the table as it was received.
        userDatabase.get().beginTransaction();
        try {
            settingsTable.set("users_last_modified", lastModified);
            Log.debug("Deleting all users");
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
        editor.commit();
    }
    @Override
    public Set<Long> searchCustomListIds() {
        // Collects ids from all four form sources into one set; getCustomListIds and
        // purgeHistoryData use the result.
        Log.debug("searchCustomLists(); Enter");
        long startTime = System.currentTimeMillis();
        Set<Long> customListIds = new HashSet<>();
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
        // Type 1 zips the log folder and type 2 zips the user database file; other types queue
        // nothing. A zip that is already present throws FileExistsException, because
        // deleteBinaryFiles removes that file by name only when its transport row finishes. With
        // quiet set, a zip failure is only logged and the file is still queued. The queue gets a
        // data type 8 file row in state 0 and a type 9 URL request row in state 2, both with the
        // same new entity id.
        String fileName = null;
        String sourcePath = null;
        if (type == 1) {
            Log.debug("Sending debug logs");
            String dirPath = LogFileLayout.getLogStorageDir(context);
            fileName = LogFileLayout.DEBUG_LOG_ZIP_FILE_NAME;
            sourcePath = dirPath + "/" + fileName;
            File file = new File(sourcePath);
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
            // After zipping, logging is restarted when debug logging is on; otherwise the log
            // files are deleted.
            if (getDebugLoggingEnabled()) {
                LogFileLayout.initLogging(context, true, false);
            } else {
                LogFileLayout.deleteExistingLogFiles(context);
            }
        } else if (type == 2) {
            String dbName = getSharedPreferences().getString("userDatabaseName", "");
            Log.debug("Sending database {}", dbName);
            // ".db" is added when missing, so the name "u42" gives the file u42.db in the app's
            // database folder.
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
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(sourcePath)) {
            long entityId = getNewEntityId();
            long timestamp = System.currentTimeMillis();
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
            JobMgr.getInstance().startTransportJob();
        }
    }
    @Override
    public void setPushRegDone(PushRegItem pushRegItem) {
        Log.debug("Update push reg done: id: {} userId: {}", pushRegItem.getId(), pushRegItem.getUserId());
        // State 4 is the state isPushRegistered looks for.
        pushRegTable.updateRegState(pushRegItem.getId(), System.currentTimeMillis(), 4);
    }
    @Override
    public void setSelectedCabApiDomainIndex(int index) {
        // No range check is done here; the domain getters reset an index outside the configured
        // arrays to 0.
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
        // Runs only with the user database open. It queues push registration, stores the current
        // version code, which ends the window in which appWasUpdated is true, and stamps the
        // settings refresh time.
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
        // Shows when the days left are at most 6 and not -1, and differ from the count last
        // recorded by setPasswordExpirationDaysShown. Example: 5 days left after 6 was shown gives
        // true; after 5 is recorded it stays false until the count changes. A closed database or a
        // logged-out user gives false.
        boolean shouldShow = false;
        if (isUserDatabaseOpen() && isLoggedIn()) {
            int days = getPasswordExpirationDays();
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
        // With requireLogin set, nothing happens for a logged-out user. The project name and app
        // id come from the entry chosen by the API domain index.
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
        // A registered user gets a state 3 unregister row and the push job starts; otherwise any
        // pending push job is cancelled. Firebase is then unregistered, the purge and download
        // jobs are cancelled, and the location service is stopped.
        Log.debug("startLogout(): Enter");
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
        // Stores the installed version code, after which appWasUpdated returns false until the
        // next upgrade.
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
        // A test override other than -1 from TestManager replaces the server value.
        int days = TestManager.INSTANCE.getPasswordExpireDays();
        settingsTable.set("password_expiration_days", days != -1 ? days : passwordExpirationDays);
    }
    @Override
    public void setPasswordExpirationDaysShown(int passwordExpirationDays) {
        settingsTable.set("password_expiration_days_shown", passwordExpirationDays);
    }


    @Override
    public ModuleUpdateAction startModuleUpdateAction() {
        // Peeks at the head without removing it and marks an update in progress. Returns null when
        // nothing is queued and leaves the flag as it was.
        synchronized (moduleUpdateActions) {
            if (moduleUpdateActions.size() > 0) {
                moduleUpdateActionInProgress = true;
                return moduleUpdateActions.get(0);
            } else {
                return null;
            }
        }
    }

    @Override
    public void submitEventData(EventData eventData, boolean execute) {
        // Sends one event wrapped in a one-element JSON array as data type 11, outside any
        // transaction. With execute set, the transport thread runs now instead of waiting for a
        // job.
        EventData[] eventDataSet = {eventData};
        Log.debug("Submit event: {}", eventData.toString());
        String message = BaseModel.getGson().toJson(eventDataSet, EventData[].class);
        transportTable.submitData("Event", 0, 0, message,
                11, 2, System.currentTimeMillis(), null, -1, 0);

        // Kick off the job thread immediately when requested
        if (execute) {
            TransportJobThread.getInstance().runJobThread();
        }
    }

    /**
     * Queues a submitted form for sending. Transfer forms take their entity id from the form
     * status id, and other forms from the form header id. Section items are flattened in and HTML
     * is built, and a decline or cancel drops the values and attachments. In one transaction, each
     * attachment gets a file row and each attachment kind gets a URL request row and a wait bit.
     * The form row carries the combined mask. History is recorded as Pending, and the draft and
     * section items are removed. Returns the form row id.
     */
    @Override
    public long submitFormData(Context context, com.sollaren.customappbuilder.models.Module module, Form form, FormData formData) {


        long postDataId;
        // Use form status id from form data to link a transfer form together
        if (formData.isTransfer()) {
            postDataId = formData.getFormStatusId();
        } else {
            // Use form header id from form data to link a normal form together
            postDataId = formData.getFormHeaderId();
        }

        TransferForm transferForm = null;
        String moduleName = module.getName();
        if(formData.isTransfer()){
            transferForm = getTransferForm(formData.getFormHeaderId(), true);
            // The transfer form can have a different name than the containing module
            if (transferForm != null) {
                moduleName = transferForm.getName();
            }

            // Remove field values for form fields that are not visible at the next visible transfer point
            if(!formData.isTransferDeclineOrCancel()){
                // Field values beyond the next visible transfer point are cleared; -1 means there
                // is no such point, and nothing is cleared.
                int lastTransferPointPageNumber = TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);

                if(lastTransferPointPageNumber != -1){
                    formData.clearFieldValues(lastTransferPointPageNumber, form.getPages());
                }
            }
        }


        Log.debug("Submit form: name={}, formHeaderId={}, formStatusId={}, isTransfer={}, entityId={}",
                moduleName, formData.getFormHeaderId(), formData.getFormStatusId(), formData.isTransfer(),
                postDataId);

        copySectionFormItems(form, formData);

        String html = null;
        // Forms of driver punch modules get no HTML preview, and their history row stores no
        // payload either.
        if (formData != null && !module.usesDriverPunch() && !module.usesDriverHelperPunch()) {
            html = HTMLGenerator.generateHTML(context, moduleName, formData.getSubmitted().getTime(), form, formData, transferForm, postDataId);
        }

        // Remove the field values on decline/cancel
        if (formData.isTransferDeclineOrCancel()) {
            formData.removeFieldValues();
            // Remove binary files for a decline/cancel too
            Utilities.deleteFolder(context, String.valueOf(formData.getFormHeaderId()));
        }

        List<String> audioBinaryIds = formData.getBinaryIds(1);
        List<String> imageBinaryIds = formData.getBinaryIds(0);
        Log.debug("Form audio: {} - images: {}", audioBinaryIds.size(), imageBinaryIds.size());

        long sendTimestamp = System.currentTimeMillis();

        String taskId = null;
        if (formData.isTransfer()) {
            taskId = String.valueOf(formData.getFormHeaderId());
        }
        long jobId = 0;
        userDatabase.get().beginTransaction();
        try {
            long binaryWaitMask = 0;
            if (audioBinaryIds.size() > 0) {
                for (String binaryId : audioBinaryIds) {
                    // Example: two images and one audio give three file rows and two URL request
                    // rows. The form row then gets mask 1 | 2 = 3 and starts in state 0 instead of
                    // 2.
                    transportTable.submitFile("Audio", formData.getCompanyModuleId(), postDataId, binaryId, 1, 0, sendTimestamp, taskId, 1);
                }
                BinaryUrlRequest audioUrlRequest = new BinaryUrlRequest();
                audioUrlRequest.setFormHeaderId(formData.getFormHeaderId());
                audioUrlRequest.setCreated(new DateTime(formData.getCreated()));
                audioUrlRequest.setIds(audioBinaryIds);
                transportTable.submitData("Audio URL Req", formData.getCompanyModuleId(), postDataId, audioUrlRequest.toJson(), 2, 2, sendTimestamp, null, 1, 0);
                binaryWaitMask |= binaryDataTypeToWaitMask(1);
            }
            if (imageBinaryIds.size() > 0) {
                for (String binaryId : imageBinaryIds) {
                    transportTable.submitFile("Image", formData.getCompanyModuleId(), postDataId, binaryId, 1, 0, sendTimestamp, taskId, 0);
                }
                BinaryUrlRequest imageUrlRequest = new BinaryUrlRequest();
                imageUrlRequest.setFormHeaderId(formData.getFormHeaderId());
                imageUrlRequest.setCreated(new DateTime(formData.getCreated()));
                imageUrlRequest.setIds(imageBinaryIds);
                transportTable.submitData("Image URL Req", formData.getCompanyModuleId(), postDataId, imageUrlRequest.toJson(), 2, 2, sendTimestamp, null, 0, 0);
                binaryWaitMask |= binaryDataTypeToWaitMask(0);
            }
            // Locations at exactly zero latitude and longitude are dropped from the payload.
            if (formData.getCreatedAt() != null && Utilities.isZeroLatLon(formData.getCreatedAt().getLatitude(), formData.getCreatedAt().getLongitude())) {
                formData.setCreatedAt(null);
            }
            if (formData.getSubmittedAt() != null && Utilities.isZeroLatLon(formData.getSubmittedAt().getLatitude(), formData.getSubmittedAt().getLongitude())) {
                formData.setSubmittedAt(null);
            }
            String formValuesJson = formData.toJson(false);
            // A form without attachments starts in state 2 with mask 0; a form with attachments
            // starts in state 0 with the collected mask.
            jobId = transportTable.submitData(moduleName, formData.getCompanyModuleId(), postDataId, formValuesJson, 0, (audioBinaryIds.size() <= 0 && imageBinaryIds.size() <= 0) ? 2 : 0, sendTimestamp, taskId, -1, binaryWaitMask);

            submissionHistoryTable.saveData(postDataId, formData.getCompanyModuleId(), moduleName, (!module.usesDriverPunch() && !module.usesDriverHelperPunch()) ? formValuesJson : null, html, "Pending", sendTimestamp, formData.isTransfer() ? ModuleType.FormRouting : ModuleType.Form, formData.isTransfer() ? TransferExtraInfo.create(context, transferForm, formData) : FormExtraInfo.fromForm(formData));

            // These calls open their own transactions inside this one, so the draft removal
            // commits or rolls back together with the queued rows.
            deleteSavedFormData(context, formData.getFormHeaderId(), false);
            deleteSectionFormItems(formData.getFormHeaderId());
            if (formData.isTransfer()) {
                markTransferFormDeleted(formData.getFormHeaderId(), true);
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        JobMgr.getInstance().startTransportJob();

        return jobId;
    }

    @Override
    public void submitLegacyTimekeepingEvents(Context context, long sessionId, TimekeepingModuleDefinition moduleDefinition) {
        // Resubmits the legacy events still pending in the session, all inside one transaction
        // that nests each submitTimekeepingEvent. A root start goes with its stored form data and
        // its status's start form. Every other legacy event goes without a form.
        Log.debug("Submit legacy timekeeping events - sessiond ID: {}", sessionId);
        TimekeepingSession sessionStored = getTimekeepingSession(sessionId, true, false);

        userDatabase.get().beginTransaction();
        try {
            for (TimekeepingEvent event : sessionStored.getTimekeepingEvents()) {
                if (event.isLegacyEvent()) {
                    if (event.isRoot() && event.isStart()) {
                        submitTimekeepingEvent(context, event, moduleDefinition.findStatusDefinitionByStatusId(event.getStatusId()).getStartForm(), event.getFormData());
                    } else {
                        submitTimekeepingEvent(context, event, null, null);
                    }
                }
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void submitLocationData(ArrayList<LocationData> locationDataArrayList) {
        // Logs the debug-safe text of each point and queues all points as one data type 10 row
        // outside a transaction. It then runs the transport thread and adds the points to the
        // local location history.
        StringBuilder sb = new StringBuilder();
        for (LocationData data : locationDataArrayList) {
            sb.append(data.toDebugSafeString());
        }
        Log.debug("String Submit location: {}", sb);
        String message = BaseModel.getGson().toJson(locationDataArrayList, locationDataArrayList.getClass());
        transportTable.submitData("Location", 0, 0, message,
                10, 2, System.currentTimeMillis(), null, -1, 0);
        TransportJobThread.getInstance().runJobThread();
        // Update the location history
        updateLocationHistory(locationDataArrayList);
    }

    @Override
    public void submitMessage(Message message) {
        List<Message> messages = new ArrayList<>();
        messages.add(message);
        submitMessages(messages);
    }

    @Override
    public void submitMessages(List<Message> messages) {
        // Messages without an id (-1) get a new entity id, and all of them are saved locally as
        // Sent and Pending with no error. The whole list is then queued as one data type 4 row,
        // keyed by the first message's id, in the same transaction. An empty list throws there,
        // and nothing is kept.
        Log.debug("submitMessages(): {}", messages.size());
        userDatabase.get().beginTransaction();
        try {
            for (Message message : messages) {
                if (message.getMessageId() == -1) {
                    message.setMessageId(getNewEntityId());
                }
                message.setMessageType(MessageType.Sent);
                message.setStatus("Pending");
                message.setError(null);
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(), message.getRecipients().toDebugString(true));
                } else {
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(), message.getRecipients().toDebugString(false));
                }
                messagesTable.save(message);
            }
            String message = BaseModel.getGson().toJson(messages);
            transportTable.submitData("Message", 0, messages.get(0).getMessageId(), message,
                    4, 2, System.currentTimeMillis(), null, -1, 0);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public OrderJob submitOrderJobStatusFormUpdate(Context context, long orderJobId, int statusIndex, Form form, FormData formData) {
        // Queues a status form for an order job; the status must exist in the job's definition, or
        // IllegalArgumentException is thrown. The last status update supplies the status id, index
        // and UTC start. A new entity id keys the file rows (type 25), URL requests (type 26), the
        // form row (type 24) and the history row. The job's form data and section items are
        // cleared, and a job whose status is final is flagged deleted. Returns the job with its
        // new status and label.
        Log.debug("submitOrderJobStatusFormUpdate(): orderJobId: {} statusIndex: {}", orderJobId, statusIndex);

        OrderJob orderJob = getOrderJob(orderJobId);

        List<OrderStatus> statuses = orderDefinitionsTable.getOrderStatusList(orderJob.getOrderDefinitionId());

        OrderStatus status = null;
        for (OrderStatus curStatus : statuses) {
            if (curStatus.getIndex() == statusIndex) {
                status = curStatus;
                break;
            }
        }

        if (status == null) {
            throw new IllegalArgumentException("Could not find order status for index " + statusIndex);
        }

        orderJob.setStatus(status.getIndex());
        orderJob.setStatusLabel(status.getLabel());

        OrderJobStatusFormUpdateData orderJobStatusFormData = new OrderJobStatusFormUpdateData();
        orderJobStatusFormData.setOrderId(orderJob.getOrderId());
        orderJobStatusFormData.setOrderJobId(orderJobId);
        if (orderJob.getLastStatusUpdate() != null) {
            orderJobStatusFormData.setOrderJobStatusId(orderJob.getLastStatusUpdate().getOrderJobStatusId());
            orderJobStatusFormData.setStatusIndex(orderJob.getLastStatusUpdate().getStatus());
            orderJobStatusFormData.setStatusStartUTC(orderJob.getLastStatusUpdate().getStartTime().withZone(DateTimeZone.UTC));
        }
        orderJobStatusFormData.setStatusFormData(new OrderFormData(formData.getFieldValues()));

        long jobId = getNewEntityId();

        copySectionFormItems(form, formData);

        String title = context.getResources().getString(R.string.status) + " " + context.getResources().getString(R.string.form);
        long now = System.currentTimeMillis();
        String html = HTMLGenerator.generateHTML(context, title, now, form, formData, null, jobId);

        List<String> audioBinaryIds = formData.getBinaryIds(1);
        List<String> imageBinaryIds = formData.getBinaryIds(0);

        long binaryWaitMask = 0;

        userDatabase.get().beginTransaction();

        try {
            if (audioBinaryIds.size() > 0) {
                for (String binaryId : audioBinaryIds) {
                    transportTable.submitFile("Order Job Audio", 0, jobId, binaryId, 25, 0, now, String.valueOf(orderJobId), 1);
                }
                OrderBinaryUrlRequest audioUrlRequest = new OrderBinaryUrlRequest();
                audioUrlRequest.setOrderId(orderJob.getOrderId());
                audioUrlRequest.setOrderJobId(orderJobId);
                // When the order's created date is known, it sets both created fields. Otherwise
                // created is now in UTC and orderCreated stays unset.
                if (orderJob.getCreatedDate() != null) {
                    // Use the order's created date when available
                    audioUrlRequest.setOrderCreated(orderJob.getCreatedDate().withZone(DateTimeZone.UTC));
                    audioUrlRequest.setCreated(audioUrlRequest.getOrderCreated());
                } else {
                    audioUrlRequest.setCreated(new DateTime(now).withZone(DateTimeZone.UTC));
                }
                audioUrlRequest.setIds(audioBinaryIds);
                transportTable.submitData("Order Job Audio URL Req", 0, jobId, audioUrlRequest.toJson(), 26, 2, now, null, 1, 0);
                binaryWaitMask |= binaryDataTypeToWaitMask(1);
            }
            if (imageBinaryIds.size() > 0) {
                for (String binaryId : imageBinaryIds) {
                    transportTable.submitFile("Order Job Image", 0, jobId, binaryId, 25, 0, now, String.valueOf(orderJobId), 0);
                }
                OrderBinaryUrlRequest imageUrlRequest = new OrderBinaryUrlRequest();
                imageUrlRequest.setOrderId(orderJob.getOrderId());
                imageUrlRequest.setOrderJobId(orderJobId);
                if (orderJob.getCreatedDate() != null) {
                    // Use the order's created date when available
                    imageUrlRequest.setOrderCreated(orderJob.getCreatedDate().withZone(DateTimeZone.UTC));
                    imageUrlRequest.setCreated(imageUrlRequest.getOrderCreated());
                } else {
                    imageUrlRequest.setCreated(new DateTime(now).withZone(DateTimeZone.UTC));
                }
                imageUrlRequest.setIds(imageBinaryIds);
                transportTable.submitData("Order Job Image URL Req", 0, jobId, imageUrlRequest.toJson(), 26, 2, now, null, 0, 0);
                binaryWaitMask |= binaryDataTypeToWaitMask(0);
            }

            String orderJobStatusFormUpdateDataJson = orderJobStatusFormData.toJson();
            // The task id is the order job id only when attachments exist; the file rows above
            // carry it in every case.
            transportTable.submitData("Order Job Status Form Update", 0, jobId, orderJobStatusFormUpdateDataJson, 24, (audioBinaryIds.size() <= 0 && imageBinaryIds.size() <= 0) ? 2 : 0, now, (audioBinaryIds.size() > 0 || imageBinaryIds.size() > 0) ? String.valueOf(orderJob.getOrderJobId()) : null, -1, binaryWaitMask);

            submissionHistoryTable.saveData(jobId, 0, title, orderJobStatusFormUpdateDataJson, html, "Pending", now, ModuleType.Dispatching, OrderExtraInfo.fromOrderJob(orderJob, true));

            // Clear the form data in the order job and delete its section fields
            orderJobsTable.clearFormData(orderJobId);
            deleteSectionFormItems(orderJobId);

            // Delete the order job if its status is final
            if (orderJob.statusIsFinal()) {
                orderJobsTable.updateDeleted(orderJobId, true);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        JobMgr.getInstance().startTransportJob();

        return orderJob;
    }

    @Override
    public void submitOrderJobStatusUpdate(Context context, long orderJobId, OrderStatus status) {
        // Queues a status change for an order job with a new status update id and the last known
        // position. The job's stored status and last status update are replaced. A final status
        // with no status form flags the job deleted here. A final status with a form leaves that
        // to submitOrderJobStatusFormUpdate, which flags the job when its status is final.
        Log.debug("submitOrderJobStatusUpdate(): orderJobId: {} status: {} isFinal: {}", orderJobId, status.getLabel(), status.isFinalStatus());

        OrderJob orderJob = getOrderJob(orderJobId);

        DateTime now = new DateTime();

        OrderJobStatusUpdateData statusData = new OrderJobStatusUpdateData();
        statusData.setOrderId(orderJob.getOrderId());
        statusData.setOrderJobId(orderJob.getOrderJobId());
        statusData.setStatus(status.getIndex());
        long orderStatusId = getNewEntityId();
        statusData.setOrderJobStatusId(orderStatusId);
        statusData.setStartTime(now);
        statusData.setPosition(LocationMgr.INSTANCE.getLastKnownModelPosition(context));

        orderJob.setStatusLabel(status.getLabel());

        OrderJobStatusUpdate statusUpdate = new OrderJobStatusUpdate();
        statusUpdate.setOrderJobStatusId(statusData.getOrderJobStatusId());
        statusUpdate.setStatus(status.getIndex());
        statusUpdate.setStartTime(now);

        String statusDataJson = statusData.toJson();

        userDatabase.get().beginTransaction();
        try {
            transportTable.submitData("Order Job Status Update Data", 0, statusData.getOrderJobStatusId(), statusDataJson, 23, 2, now.getMillis(), null, -1, 0);

            submissionHistoryTable.saveData(statusData.getOrderJobStatusId(), 0, context.getResources().getString(R.string.status), statusDataJson, null, "Pending", now.getMillis(), ModuleType.Dispatching, OrderExtraInfo.fromOrderJob(orderJob, false));

            orderJobsTable.updateStatus(orderJobId, status, statusUpdate);

            // Delete the order job immediately if it has a final status and there
            // is no status form
            if (status.isFinalStatus() && status.getForm() == null) {
                orderJobsTable.updateDeleted(orderJobId, true);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        JobMgr.getInstance().startTransportJob();
    }
  
  /**
   * Records one timekeeping event and queues it. Section items are flattened in, a preview is
   * built when form data exists, and a missing location takes the last known one. The transport
   * entity id is the form header id, or a new id when there is no form data. A root event's
   * submitted status id is the session id, a nested start gets a new id, and an end reuses the id
   * of the last event with its status. After the insert, the root duration is recomputed, the
   * attachments and event are queued, and tracking is checked again.
   */
  @Override
  public void submitTimekeepingEvent(Context context, TimekeepingEvent event, Form form, FormData data)
  {
    FormData submittedData = data;
    Log.debug("Submit timekeeping event: {} time: {} isRoot: {} isPaid: {} isStart: {} isLegacy: {}", new Object[] { Long.valueOf(event.getSessionId()), event.getTimestamp().toString(), Boolean.valueOf(event.isRoot()), Boolean.valueOf(event.isPaid()), Boolean.valueOf(event.isStart()), Boolean.valueOf(event.isLegacyEvent()) });
    copySectionFormItems(form, data);
    com.sollaren.customappbuilder.models.Module module = this.modulesTable.getModule(event.getCompanyModuleId());
    // The module's timekeeping definition for the event's version must be stored, or the status
    // lookup fails with NullPointerException.
    TimekeepingStatusDefinition definition = getModuleTimekeeingDefinition(event.getCompanyModuleId(), event.getModuleVersion()).findStatusDefinitionByStatusId(event.getStatusId());
    String label;
    if (event.isStart())
      label = definition.getStartLabel(context);
    else
      label = definition.getEndLabel(context);
    String preview = null;
    if (data != null)
      preview = HTMLGenerator.generateHTML(context, label, event.getTimestamp().getMillis(), form, data, null, data.getFormHeaderId());
    event.setFormData(data);
    boolean hasPreview = false;
    event.setHasFormData(data != null);
    event.setFormPreview(preview);
    if (!TextUtils.isEmpty(preview))
      hasPreview = true;
    event.setHasFormPreview(hasPreview);
    if (event.getLocation() == null)
      event.setLocation(LocationMgr.INSTANCE.getLastKnownModelPosition(context));
    TimekeepingSession session = getTimekeepingSession(event.getSessionId(), false, false);
    // Read before the event is stored, so it is the previous event with this status. End events
    // take their submitted status id and attachment start time from it, so an end event with no
    // earlier event of its status fails.
    TimekeepingEvent lastEvent = session.getLastEvent(event.getStatusId(), event.getId());
    event.setStatus("Pending");
    // For a legacy event, the form data the event already holds is what gets submitted.
    if ((event.isLegacyEvent()) && (event.getFormData() != null))
      submittedData = event.getFormData();
    this.userDatabase.get().beginTransaction();
    TimekeepingSession updatedSession;
    try
    {
      long formHeaderId;
      if (submittedData != null)
        formHeaderId = submittedData.getFormHeaderId();
      else
        formHeaderId = getNewEntityId();
      event.setTransportEntityId(formHeaderId);
      if (event.isRoot())
      {
        event.setSubmittedStatusId(session.getSessionId());
      }
      else if (event.isStart())
      {
        event.setSubmittedStatusId(getNewEntityId());
      }
      else
      {
        event.setSubmittedStatusId(lastEvent.getSubmittedStatusId());
      }
      // Legacy events already have a row and only get their ids updated; other events are
      // inserted.
      if (!event.isLegacyEvent())
      {
        event.setId(this.timekeepingTable.addEvent(event));
      }
      else
      {
        this.timekeepingTable.updateIds(event);
      }
      // Reloaded after the insert so the duration and active state include this event.
      updatedSession = getTimekeepingSession(event.getSessionId(), false, false);
      long rootDuration = updatedSession.getRootDuration();
      boolean active = updatedSession.isActive();
      TimekeepingEvent rootEvent = updatedSession.getRootEvent(true);
      TimekeepingTable rootTable = this.timekeepingTable;
      long rootEventId = rootEvent.getId();
      boolean rootEnded;
      if (!active)
        rootEnded = true;
      else
        rootEnded = false;
      // Both root rows, start and end when present, get the same duration and are marked ended
      // once the session is no longer active.
      rootTable.updateDuration(rootEventId, rootDuration, rootEnded);
      TimekeepingEvent otherRootEvent = updatedSession.getRootEvent(false);
      if (otherRootEvent != null)
      {
        TimekeepingTable otherRootTable = this.timekeepingTable;
        long otherRootEventId = otherRootEvent.getId();
        boolean otherRootEnded;
        if (!active)
          otherRootEnded = true;
        else
          otherRootEnded = false;
        otherRootTable.updateDuration(otherRootEventId, rootDuration, otherRootEnded);
      }
      long now = System.currentTimeMillis();
      List<String> audioIds = event.getBinaryIds(1);
      List<String> imageIds = event.getBinaryIds(0);
      long waitMask = 0L;
      if (audioIds.size() > 0)
      {
        for (String audioId : audioIds)
          this.transportTable.submitFile("Timekeeping Form Audio", 0L, formHeaderId, audioId, event.isStart() ? 18 : 21, 0, now, null, 1);
        TimekeepingBinaryUrlRequest audioRequest = new TimekeepingBinaryUrlRequest();
        audioRequest.setRootSubmittedStatusId(updatedSession.getSessionId());
        audioRequest.setSubmittedStatusId(event.getSubmittedStatusId());
        if (event.isStart())
        {
          audioRequest.setSubmittedStartUTCDateTime(event.getTimestamp().withZone(DateTimeZone.UTC));
        }
        else
        {
          audioRequest.setSubmittedStartUTCDateTime(lastEvent.getTimestamp().withZone(DateTimeZone.UTC));
        }
        audioRequest.setIds(audioIds);
        this.transportTable.submitData("Timekeeping Audio URL Req", 0L, formHeaderId, audioRequest.toJson(), event.isStart() ? 19 : 22, 2, now, null, 1, 0L);
        // Audio contributes bit 2 and images bit 1, so an event with both kinds of attachment
        // waits on mask 3.
        waitMask = binaryDataTypeToWaitMask(1) | 0L;
      }
      if (imageIds.size() > 0)
      {
        for (String imageId : imageIds)
          this.transportTable.submitFile("Timekeeping Form Image", 0L, formHeaderId, imageId, event.isStart() ? 18 : 21, 0, now, null, 0);
        TimekeepingBinaryUrlRequest imageRequest = new TimekeepingBinaryUrlRequest();
        imageRequest.setRootSubmittedStatusId(updatedSession.getSessionId());
        imageRequest.setSubmittedStatusId(event.getSubmittedStatusId());
        if (event.isStart())
        {
          imageRequest.setSubmittedStartUTCDateTime(event.getTimestamp().withZone(DateTimeZone.UTC));
        }
        else
        {
          imageRequest.setSubmittedStartUTCDateTime(lastEvent.getTimestamp().withZone(DateTimeZone.UTC));
        }
        imageRequest.setIds(imageIds);
        this.transportTable.submitData("Timekeeping Image URL Req", 0L, formHeaderId, imageRequest.toJson(), event.isStart() ? 19 : 22, 2, now, null, 0, 0L);
        waitMask |= binaryDataTypeToWaitMask(0);
      }
      String eventJson = TimekeepingEventData.fromTimekeepingEvent(event, lastEvent).toJson();
      // The event waits for its binary URL requests when it has attachments
      this.transportTable.submitData("Timekeeping", updatedSession.getCompanyModuleId(), formHeaderId, eventJson, event.isStart() ? 17 : 20, audioIds.size() <= 0 && imageIds.size() <= 0 ? 2 : 0, now, null, -1, waitMask);
      this.submissionHistoryTable.saveData(formHeaderId, updatedSession.getCompanyModuleId(), label, eventJson, preview, "Pending", now, ModuleType.TimeKeeping, TimekeepingExtraInfo.create(event, rootDuration));
      // When the session has ended and more than one timekeeping definition is stored, this
      // module's definition is deleted.
      if ((!updatedSession.isActive()) && (this.moduleTimekeepingTable.getCount() > 1))
        this.moduleTimekeepingTable.deleteTimekeepingDefinition(module.getCompanyModuleId(), module.getVersion(), false);
      if (submittedData != null)
        deleteSectionFormItems(submittedData.getFormHeaderId());
      this.userDatabase.get().setTransactionSuccessful();
    }
    finally
    {
      this.userDatabase.get().endTransaction();
    }
    JobMgr.getInstance().startTransportJob();
    // The session is cached for shouldBeTracking before the schedule is checked, so the
    // WhenClockedIn mode sees the state after this event.
    synchronized (this.trackingScheduleSyncObj)
    {
      this.timekeepingSession = updatedSession;
    }
    checkTrackingSchedule();
  }
  /**
   * Moves the user's registration to state 3 and starts the push job.
   */
  @Override
  public void unregisterPush()
  {
    String userId = getUserId();
    Log.debug("Unregister push: userId: {}", userId);
    this.pushRegTable.updateRegState(userId, System.currentTimeMillis(), 3);
    PushRegJob.startJob();
  }
  @Override
  public void updateLastSettingsRefreshAt()
  {
    long now = System.currentTimeMillis();
    Log.debug("Setting last setttings refresh at: {}", Long.valueOf(now));
    this.settingsTable.set("last_settings_refresh_at", now);
  }
  /**
   * In one transaction, finishes the message transport row without a broadcast or file removal,
   * and writes each returned status and error to its message.
   */
  @Override
  public void updateMessageStatus(Context context, TransportItem item, MessageSubmitResponse[] responses)
  {
    this.userDatabase.get().beginTransaction();
    try
    {
      updateTransportState(context, item, 5, null, false);
      int count = responses.length;
      for (int index = 0; index < count; ++index)
      {
        MessageSubmitResponse response = responses[index];
        this.messagesTable.updateStatus(response.getMessageId(), response.getStatus(), response.getErrorDetails());
      }
      this.userDatabase.get().setTransactionSuccessful();
    }
    finally
    {
      this.userDatabase.get().endTransaction();
    }
  }
  /**
   * Builds the registration template from placeholder tokens and stores it, with the new
   * registration id, in state 2. The collapse key joins four of the tokens with "+", giving
   * "$(Type)+$(DeviceSN)+$(ModuleAction)+$(CompanyModuleId)". High priority is set from API level
   * 23 up, and the handle is the token saved by saveGCMRegId.
   */
  @Override
  public void updatePushRegId(PushRegItem item, String pushRegId)
  {
    Log.debug("Update push reg Id: id: {} userId: {} pushRegId: {}", Long.valueOf(item.getId()), item.getUserId(), pushRegId);
    PushRegTemplate template = new PushRegTemplate();
    template.setPushType("$(Type)");
    template.setDeviceSN("$(DeviceSN)");
    template.setModuleAction("$(ModuleAction)");
    template.setModuleType("$(ModuleType)");
    template.setCompanyModuleId("$(CompanyModuleId)");
    GcmPushRegTemplate gcmTemplate = new GcmPushRegTemplate();
    gcmTemplate.setData(template);
    StringBuilder collapseKey = new StringBuilder();
    collapseKey.append(template.getPushType());
    collapseKey.append("+");
    collapseKey.append(template.getDeviceSN());
    collapseKey.append("+");
    collapseKey.append(template.getModuleAction());
    collapseKey.append("+");
    collapseKey.append(template.getCompanyModuleId());
    gcmTemplate.setCollapse_key(collapseKey.toString());
    if (Build.VERSION.SDK_INT >= 23)
      gcmTemplate.setPriority("high");
    PushRegRequest request = new PushRegRequest();
    request.setPnsHandle(this.utilTable.getString("gcm_reg_id"));
    request.setTemplate(gcmTemplate.toJson());
    this.pushRegTable.updateRegId(item.getId(), pushRegId, System.currentTimeMillis(), 2, request);
  }
  /**
   * Acts only after an upgrade to version code 552 or later. An existing state 4 registration is
   * expired; otherwise a new one is queued.
   */
  @Override
  public void updatePushRegIfAppWasUpdated()
  {
    int appVersionCode = getAppVersionCode();
    if ((appWasUpdated()) && (appVersionCode >= 552))
    {
      PushRegItem pushRegItem = this.pushRegTable.getByUserId(getUserId(), 4, false);
      if (pushRegItem != null)
      {
        Log.debug("updatePushRegIfAppWasUpdated(): App was updated({}), push reg exists - updating", Integer.valueOf(appVersionCode));
        expirePushRegId(pushRegItem);
      }
      else
      {
        Log.debug("updatePushRegIfAppWasUpdated(): App was updated({}), no push reg exists - registering", Integer.valueOf(appVersionCode));
        registerPush();
      }
    }
  }
  /**
   * Stores fresh binary URLs; URLs that have already expired are logged but still stored. The
   * binary rows get their URLs and state 2, and the URL request row moves to state 4. On the form
   * row, updateWaitMaskBits is called with false for this type's bit, where
   * refreshTransportBinUrls passes true. The form row is released to state 2 when isWaitMaskClear
   * passes for this bit, and that check reads the row as it was loaded, before the bit update.
   */
  @Override
  public void updateTransportBinUrls(TransportItem item, BinaryUrlItem[] urlItems)
  {
    this.userDatabase.get().beginTransaction();
    try
    {
      long now = System.currentTimeMillis();
      for (BinaryUrlItem urlItem : urlItems)
      {
        if (urlItem.checkExpirationDate())
          Log.error("URL is already expired - new expiration: {} URL: {}", urlItem.getExpiration(), urlItem.getUrl());
      }
      this.transportTable.updatBinaryUrls(urlItems, 2, now);
      // The entity's form row must exist, because get(0) on an empty list throws and the
      // transaction rolls back.
      List formItems = this.transportTable.getByEntityIdAndDataType(item.getEntityId(), item.getFormDataType(), false);
      TransportItem formItem = (TransportItem)formItems.get(0);
      long waitMask = binaryDataTypeToWaitMask(item.getBinaryDataType());
      if (formItem.isWaitMaskClear(waitMask))
        this.transportTable.updateState(formItem.getId(), 2, now);
      this.transportTable.updateWaitMaskBits(formItem.getId(), waitMask, false);
      this.transportTable.updateState(item.getId(), 4, now);
      this.userDatabase.get().setTransactionSuccessful();
    }
    finally
    {
      this.userDatabase.get().endTransaction();
    }
  }
  /**
   * Stores the upload URL on the entity's data type 8 rows in state 2 and moves the URL request
   * row to state 4. An expired URL is logged but still stored.
   */
  @Override
  public void updateTransportDebugUrl(TransportItem item, DebugUrlItem urlItem)
  {
    this.userDatabase.get().beginTransaction();
    try
    {
      if (urlItem.checkExpirationDate())
        Log.error("URL is already expired - new expiration: {} URL: {}", urlItem.getExpiration(), urlItem.getUrlForUploading());
      this.transportTable.updatDebugUrl(item.getEntityId(), 8, urlItem, 2, System.currentTimeMillis());
      this.transportTable.updateState(item.getId(), 4, System.currentTimeMillis());
      this.userDatabase.get().setTransactionSuccessful();
    }
    finally
    {
      this.userDatabase.get().endTransaction();
    }
  }
  /**
   * Same as the six-argument form, using the current time.
   */
  @Override
  public void updateTransportState(Context context, TransportItem item, int state, String statusCheckUrl, boolean notify)
  {
    updateTransportState(context, item, state, statusCheckUrl, notify, System.currentTimeMillis());
  }
  /**
   * Applies a server status to a transport item. A failed form row (data type 0) whose error names
   * InvalidStatusSubmissionTimeTag counts as a transfer failure. Its payload gives the form header
   * id, so the transfer form's deleted flag is cleared again. History and timekeeping rows are
   * updated when the item needs it. Completed or Failed sets state 5, which deletes the rows; any
   * other status sets state 3. Broadcasts, file removal and failure notifications follow after
   * commit.
   */
  @Override
  public void updateTransportStatus(Context context, TransportItem item, String status, String errorDetails)
  {
    int dataType = item.getDataType();
    boolean transferFailed = false;
    boolean timekeepingFailed = false;
    long formHeaderId = -1L;
    FormData formData;
    // Example: status "Failed" with details containing "InvalidStatusSubmissionTimeTag" on data
    // type 0 marks the transfer failed even when the payload cannot be parsed. The header id then
    // stays -1, and no form is restored.
    if ((dataType == 0) && (status.equals("Failed")) && (errorDetails != null) && (errorDetails.contains("InvalidStatusSubmissionTimeTag")))
      if ((item.getData() != null) && (formData = BaseModel.fromJson(item.getData().toString(), FormData.class)) != null)
      {
        formHeaderId = formData.getFormHeaderId();
        transferFailed = true;
      }
      else
      {
        transferFailed = true;
      }
    this.userDatabase.get().beginTransaction();
    int newState;
    try
    {
      long now = System.currentTimeMillis();
      if (item.needsSubmissionHistoryUpdate())
      {
        this.submissionHistoryTable.updateStatus(item.getEntityId(), status, errorDetails, now);
        if (item.isTimekeepingDataType())
        {
          this.timekeepingTable.updateStatus(item.getEntityId(), status, errorDetails, now);
          if (status.equals("Failed"))
            timekeepingFailed = true;
        }
        else if ((transferFailed) && (formHeaderId != -1L))
        {
          markTransferFormDeleted(formHeaderId, false);
        }
      }
      if ((status != null) && ((status.equals("Completed")) || (status.equals("Failed"))))
      {
        newState = 5;
      }
      else
      {
        newState = 3;
      }
      updateTransportState(context, item, newState, null, false, now);

      this.userDatabase.get().setTransactionSuccessful();
    }
    finally
    {
      this.userDatabase.get().endTransaction();
    }
    sendUpdateBroadcast(item.getDataType());
    // Files go with the item once it reaches state 5.
    if ((newState == 4) || (newState == 5))
      deleteBinaryFiles(context, item);
    if (timekeepingFailed)
    {
      TimekeepingActivity.createTimekeepingSubmissionFailedNotification(context, item.getCompanyModuleId());
    }
    else if (transferFailed)
    {
      // With the transfer list showing, the failure is sent as a broadcast flagged
      // submission_failure instead of a notification.
      if (!AppVisibilityMonitor.getInstance().isFragmentVisible(TransferListFragment.class))
      {
        TransferActivity.createTransferSubmissionFailedNotification(context, item.getCompanyModuleId());
      }
      else
      {
        Intent intent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS");
        intent.putExtra("submission_failure", true);
        Broadcast.send(intent);
      }
    }
  }
  /**
   * Returns a tracking decision and logs its reason. It returns 3 when the user database is
   * closed, nobody is logged in, logout is running or a login error is stored, and 4 when tracking
   * is off. It returns 0 for the Always mode, a clocked-in session without an unpaid break, or an
   * active days-of-week schedule. It returns 1 when clocked out or on an unpaid break, and 2 when
   * the days-of-week schedule is not active at time. The checks run in this order.
   */
  private int shouldBeTracking(DateTime time)
  {
    String reason = "";
    int result = 0;
    if (!isUserDatabaseOpen())
    {
      reason = "User database not open";
      result = 3;
    }
    else if (!isLoggedIn())
    {
      reason = "User not logged in";
      result = 3;
    }
    else if (isLoggingOut())
    {
      reason = "User is logging out";
      result = 3;
    }
    else if (getLoginError() != null)
    {
      reason = "Login error detected";
      result = 3;
    }
    else
    {
      synchronized (this.trackingScheduleSyncObj)
      {
        if (this.trackingSchedule == null)
        {
          // The flag and the schedule are loaded together from settings the first time; afterwards
          // only saveGpsSettings replaces them.
          this.trackingEnabled = (this.settingsTable.getInt("tracking_enabled") == 1);
          this.trackingSchedule = this.settingsTable.getTrackingSchedule();
        }
        if (!this.trackingEnabled)
        {
          reason = "Tracking not enabled";
          result = 4;
        }
        else if (this.trackingSchedule.getScheduleMode() == TrackingScheduleMode.Always)
        {
          reason = "scheduleMode=Always";
          result = 0;
        }
        else if (this.trackingSchedule.getScheduleMode() == TrackingScheduleMode.WhenClockedIn)
        {
          // Loaded once from the latest session; submitTimekeepingEvent keeps it current after
          // that.
          if (this.timekeepingSession == null)
            this.timekeepingSession = getTimekeepingSession(-1L, false, false);
          if (this.timekeepingSession.isActive())
          {
            if (this.timekeepingSession.isUnpaidBreakActive())
            {
              reason = "scheduleMode=WhenClockedIn, tkStatus=Unpaid break";
              result = 1;
            }
            else
            {
              reason = "scheduleMode=WhenClockedIn, tkStatus=Clocked in";
              result = 0;
            }
          }
          else
          {
            reason = "scheduleMode=WhenClockedIn, tkStatus=Clocked out";
            result = 1;
          }
        }
        else if (!this.trackingSchedule.isTrackingScheduleActive(time))
        {
          reason = "scheduleMode=DaysOfWeek, schedule=not active";
          result = 2;
        }
        else
        {
          reason = "scheduleMode=DaysOfWeek, schedule=active";
          result = 0;
        }
      }
    }
    Log.debug("shouldBeTracking(): result={}, reason={}", Integer.valueOf(result), reason);
    return result;
  }
  @Override
  public com.sollaren.customappbuilder.models.Module getModule(ModuleType type)
  {
    return this.modulesTable.getModule(type);
  }
  /**
   * State 5 removes the item: every row of its entity for multipart types, or only this row
   * otherwise. With notify it also broadcasts and removes the files. Without a status check URL,
   * the state is written with a repeat counter: the same state again adds one, and a new state
   * restarts it at 0. With a URL, the state and URL are written together with the history row's
   * URL in one transaction. Example: an item at state 3 with count 2, set to 3 again, stores count
   * 3.
   */
  public void updateTransportState(Context context, TransportItem item, int state, String statusCheckUrl, boolean notify, long timestamp)
  {
    if (state == 5)
    {
      if (item.isMultipartDataType())
      {
        this.transportTable.deleteByEntityId(item.getEntityId());
      }
      else
      {
        this.transportTable.deleteRecord(item.getId());
      }
      if (notify)
      {
        sendUpdateBroadcast(item.getDataType());
        deleteBinaryFiles(context, item);
      }
    }
    else if (statusCheckUrl == null)
    {
      TransportTable table = this.transportTable;
      long itemId = item.getId();
      int stateCount;
      if (item.getState() == state)
        stateCount = item.getStateCount() + 1;
      else
        stateCount = 0;
      table.updateState(itemId, state, timestamp, stateCount);
    }
    else
    {
      this.userDatabase.get().beginTransaction();
      try
      {
        this.transportTable.updateState(item.getId(), state, timestamp, statusCheckUrl);
        this.submissionHistoryTable.updateStatusCheckUrl(item.getEntityId(), statusCheckUrl);
        this.userDatabase.get().setTransactionSuccessful();
      }
      finally
      {
        this.userDatabase.get().endTransaction();
      }
    }
  }
  /**
   * Deletes every section header and value owned by one form, values first, in one transaction.
   * Nothing happens when the form has none.
   */
  @Override
  public void deleteSectionFormItems(long formHeaderId)
  {
    String headerIdsCsv = this.sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderId, false);
    if (!TextUtils.isEmpty(headerIdsCsv))
    {
      this.userDatabase.get().beginTransaction();
      try
      {
        this.sectionFormValuesTable.deleteHeaderValuesByCsv(headerIdsCsv);
        this.sectionFormHeadersTable.deleteHeaderByCsv(headerIdsCsv);
        this.userDatabase.get().setTransactionSuccessful();
      }
      finally
      {
        this.userDatabase.get().endTransaction();
      }
    }
  }
  /**
   * Gives the wait bit for each binary type. Images (0) use 1 and audio (1) use 2, matching the
   * types the submit methods pass for their image and audio rows. Any other type gives 0, and a
   * row waiting on both kinds holds 3.
   */
  @Override
  public long binaryDataTypeToWaitMask(int binaryDataType)
  {
    long mask = 0L;
    if (binaryDataType == 0)
    {
      mask = 1L;
    }
    else if (binaryDataType == 1)
    {
      mask = 2L;
    }
    return mask;
  }
}
