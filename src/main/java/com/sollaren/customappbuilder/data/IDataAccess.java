/*
 * Declares the data-access contract through which the app reads and writes its persisted state:
 * login and session flags, push registration, modules and forms, timekeeping, orders, messages,
 * transfer forms, saved form and section data, the outgoing transport queue, and UI preferences.
 * Besides methods, it fixes shared int and string codes (transport data types, transport states
 * and statuses, push-registration states, tracking answers, aggregate kinds, purge ages), so
 * callers and implementations agree on the same values. Many lookups are marked @Nullable, so
 * callers must handle a missing result.
 */
package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
import com.sollaren.customappbuilder.models.LanguagePackData;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.models.LocationHistoryItem;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageData;
import com.sollaren.customappbuilder.models.MessageSubmitResponse;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferListSortOptions;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.transport.TransportError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The suppression covers the whole interface, so the unused-parameter inspection is silenced for
 * every declared method.
 */
@SuppressWarnings("UnusedParameters")
public interface IDataAccess {
    /**
     * The 27 transport data type codes run without gaps from 0x00 to 0x1a. They are plain ints
     * rather than an enum, so nothing in the type system rejects an out-of-range code, and a new
     * code must not reuse an existing number.
     */
    int TRANSPORT_DATA_TYPE_FORM = 0x00;
    int TRANSPORT_DATA_TYPE_BINARY = 0x01;
    int TRANSPORT_DATA_TYPE_BINARY_URL = 0x02;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING = 0x03;
    int TRANSPORT_DATA_TYPE_MESSAGE = 0x04;
    int TRANSPORT_DATA_TYPE_MESSAGE_DELETE = 0x05;
    int TRANSPORT_DATA_TYPE_MESSAGE_READ = 0x06;
    int TRANSPORT_DATA_TYPE_MESSAGE_UNREAD = 0x07;
    int TRANSPORT_DATA_TYPE_DEBUG = 0x08;
    int TRANSPORT_DATA_TYPE_DEBUG_URL = 0x09;
    int TRANSPORT_DATA_TYPE_LOCATION = 0x0a;
    int TRANSPORT_DATA_TYPE_EVENT = 0x0b;
    int TRANSPORT_DATA_TYPE_ORDER_UPDATE = 0x0c;
    int TRANSPORT_DATA_TYPE_ORDER_BINARY = 0x0d;
    int TRANSPORT_DATA_TYPE_ORDER_BINARY_URL = 0x0e;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY = 0x0f;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY_URL = 0x10;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_START = 0x11;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY = 0x12;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY_URL = 0x13;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_END = 0x14;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY = 0x15;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY_URL = 0x16;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS = 0x17;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM = 0x18;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY = 0x19;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY_URL = 0x1a;

    /**
     * Takes one of the TRANSPORT_DATA_TYPE codes and returns a long; a long has 64 bit positions,
     * more than the 27 codes declared above.
     */
    long binaryDataTypeToWaitMask(int dataType);

    /**
     * Binary media kinds use their own numbering, which overlaps the data type codes (0 is both
     * IMAGE and FORM, 1 is both AUDIO and BINARY), so the two sets must not be mixed.
     */
    int TRANSPORT_BINARY_DATA_TYPE_IMAGE = 0;
    int TRANSPORT_BINARY_DATA_TYPE_AUDIO = 1;

    /**
     * Transport item names are display strings, not keys. Only some data types have one: for
     * example, there is none for debug or message-unread items.
     */
    String TRANSPORT_ITEM_NAME_FORM_BINARY_IMAGE = "Image";
    String TRANSPORT_ITEM_NAME_FORM_BINARY_AUDIO = "Audio";
    String TRANSPORT_ITEM_NAME_FORM_BINARY_IMAGE_URL_REQUEST = "Image URL Req";
    String TRANSPORT_ITEM_NAME_FORM_BINARY_AUDIO_URL_REQUEST = "Audio URL Req";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_STATUS_EVENT = "Timekeeping";
    String TRANSPORT_ITEM_NAME_EVENT = "Event";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_IMAGE = "Order Job Image";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_AUDIO = "Order Job Audio";
    String TRANSPORT_ITEM_NAME_DISPATCH_STATUS_UPDATE = "Order Job Status Update Data";
    String TRANSPORT_ITEM_NAME_DISPATCH_STATUS_FORM_UPDATE = "Order Job Status Form Update";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_IMAGE_URL_REQUEST = "Order Job Image URL Req";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_AUDIO_URL_REQUEST = "Order Job Audio URL Req";
    String TRANSPORT_ITEM_NAME_LOCATION = "Location";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_IMAGE = "Timekeeping Form Image";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_AUDIO = "Timekeeping Form Audio";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_IMAGE_URL_REQUEST = "Timekeeping Image URL Req";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_AUDIO_URL_REQUEST = "Timekeeping Audio URL Req";
    String TRANSPORT_ITEM_NAME_MESSAGE = "Message";
    String TRANSPORT_ITEM_NAME_MESSAGE_DELETE = "Message Delete";
    String TRANSPORT_ITEM_NAME_MESSAGE_READ = "Message Read";

    /**
     * Transport states are numbered 0 to 5, and updateTransportState receives its state as an int.
     * getNextTransport takes an int[] of state codes rather than a single state.
     */
    int TRANSPORT_STATE_WAIT = 0;
    int TRANSPORT_STATE_SEND_DELAYED = 1;
    int TRANSPORT_STATE_SEND = 2;
    int TRANSPORT_STATE_STATUS_REQ = 3;
    int TRANSPORT_STATE_DONE = 4;
    int TRANSPORT_STATE_DELETE = 5;

    /**
     * Statuses are compared as strings, so case and spacing matter: the in-queue and in-progress
     * values are camel case with no space.
     */
    String TRANSPORT_STATUS_OK = "OK";
    String TRANSPORT_STATUS_COMPLETED = "Completed";
    String TRANSPORT_STATUS_PENDING = "Pending";
    String TRANSPORT_STATUS_INQUEUE = "InQueue";
    String TRANSPORT_STATUS_INPROGRESS = "InProgress";
    String TRANSPORT_STATUS_FAILED = "Failed";
    String TRANSPORT_STATUS_UNKNOWN = "Unknown";

    /**
     * A single error code string, matched alongside the status strings above.
     */
    String TRANSPORT_INVALID_SUBMISSION_TIMETAG_ERROR = "InvalidStatusSubmissionTimeTag";

    /**
     * Push-registration states start at 1, so 0 is not a defined state here. getNextPushReg
     * receives its state filter as an int.
     */
    int PUSH_REG_STATE_REG_ID = 1;
    int PUSH_REG_STATE_REG_UPDATE = 2;
    int PUSH_REG_STATE_DELETE = 3;
    int PUSH_REG_STATE_DONE = 4;

    /**
     * Codes for the int that shouldBeTracking returns: only 0 means tracking should run, and each
     * of the values 1 to 4 names a different reason for not tracking.
     */
    int SHOULD_BE_TRACKING_YES = 0;
    int SHOULD_BE_TRACKING_TK_NO = 1;
    int SHOULD_BE_TRACKING_SCHED_NO = 2;
    int SHOULD_BE_TRACKING_NOT_LOGGED_IN = 3;
    int SHOULD_BE_TRACKING_DISABLED = 4;

    /**
     * Debug data kinds start at 1, and sendDebugData receives its kind through its int type
     * parameter.
     */
    int DEBUG_DATA_TYPE_LOG = 1;
    int DEBUG_DATA_TYPE_DB = 2;

    /**
     * Sort keys are strings, and the date option uses the key "last_submitted".
     */
    String TRANSFER_FORM_SORT_BY_NAME = "name";
    String TRANSFER_FORM_SORT_BY_DATE = "last_submitted";

    /**
     * Aggregate kinds 0 to 4, in the same int form as the type parameter of
     * getSectionFormAggregateValue.
     */
    int SECTION_FORM_AGGREGATE_TYPE_SUM = 0;
    int SECTION_FORM_AGGREGATE_TYPE_MAX = 1;
    int SECTION_FORM_AGGREGATE_TYPE_MIN = 2;
    int SECTION_FORM_AGGREGATE_TYPE_AVG = 3;
    int SECTION_FORM_AGGREGATE_TYPE_COUNT = 4;

    /**
     * Timekeeping status ids start at 1 for the root status; paid and unpaid breaks get their own
     * ids, 2 and 3.
     */
    int TIMEKEEPING_ROOT_STATUS_ID = 1;
    int TIMEKEEPING_PAID_BREAK_STATUS_ID = 2;
    int TIMEKEEPING_UNPAID_BREAK_STATUS_ID = 3;

    // 3 days
    int DELETED_ORDERS_PURGE_AGE_MS = 259200000;
    /**
     * 3 days is 3 × 86,400,000 = 259,200,000 ms, which is below Integer.MAX_VALUE (2,147,483,647),
     * so an int can hold it.
     */
    int DELETED_TRANSFER_FORMS_PURGE_AGE_MS = 259200000;
    // 30 days
    long HISTORY_DATA_PURGE_AGE_MS = 2592000000L;
    /**
     * 30 × 86,400,000 = 2,592,000,000 ms exceeds Integer.MAX_VALUE, so these constants must be
     * long with the L suffix; as a plain int literal, the value would not compile.
     * purgeHistoryData takes its age as a long for the same reason.
     */
    long TRANSFER_FORM_DEFINITIONS_PURGE_AGE_MS = 2592000000L;
    // 1 day
    long HISTORY_DATA_PURGE_INTERVAL_MS = 86400000L;
    // 4 hours
    long MIN_SETTINGS_REFRESH_INTERVAL_MS = 14400000L;

    /**
     * A count in days, per its name; getPasswordExpirationDays also returns an int day count.
     */
    int PASSWORD_EXPIRATION_DAYS_NOTIFY_THRESHOLD = 6;

    /**
     * A one-character string constant.
     */
    String DEVICE_ID_PLATFORM_PREFIX = "a";

    /**
     * Three states let "never set" (UNSET) be told apart from an explicit FALSE, which a primitive
     * boolean cannot do.
     */
    enum TriStateBoolEnum {
        TRUE,
        FALSE,
        UNSET
    }

    void dispose();

    /**
     * Login and logout are each split into start and finish calls, and only the login pair takes a
     * Context. setLoggedInFlag takes no value, unlike setLoggingOut, which takes a boolean.
     */
    void startLogin(Context context);
    void finishLogin(Context context);
    void startLogout();
    void finishLogout();
    boolean isLoggingOut();
    void setLoggingOut(boolean loggingOut);
    boolean isLoggedIn();
    void setLoggedInFlag();

    /**
     * enableConfig is passed in by the caller at startup.
     */
    void startFirebase(Context context, boolean enableConfig);

    /**
     * Entity ids are longs, the same type that getSavedFormData, getTransportByEntityId and the
     * submission-history methods take as entityId.
     */
    long getNewEntityId();
    long getSessionId();
    long currentTimeMillis();

    /**
     * setAppVersionCode takes no argument, so the value it records is not supplied by the caller.
     */
    int getAppVersionCode();
    void setAppVersionCode();

    /**
     * The saved TransportError is what getLoginError later hands back.
     */
    void saveLoginError(TransportError error);
    TransportError getLoginError();
    boolean isPushRegistered();
    boolean isPushUnregistered();
    /**
     * The api URL is stored with the user id, but only the id has a getter here.
     */
    void saveUserData(String userId, String apiUrl);
    String getUserId();

    /**
     * The open and close pair comes with isUserDatabaseOpen, so a caller can test the state
     * instead of tracking it.
     */
    void openUserDatabase(String userId);

    void closeUserDatabase();

    boolean isUserDatabaseOpen();
    /**
     * The interface also declares MIN_SETTINGS_REFRESH_INTERVAL_MS, which is 4 × 3,600,000 =
     * 14,400,000 ms.
     */
    boolean okToRefreshSettings(boolean checkLastPushTime);
    void updateLastSettingsRefreshAt();
    /**
     * Punch time is held as epoch-style milliseconds in a long.
     */
    long getDriverPunchTimeMs();

    void setDriverPunchTimeMs(long driverPunchTimeMs);

    /**
     * Getter and setter pair for one millisecond timestamp.
     */
    long getLastDeviceTimeCheckAtMs();

    void saveLastDeviceTimeCheckAtMs(long lastDeviceTimeCheckAtMs);

    PushRegItem getPushRegById(long id);

    /**
     * Returns null when no item matches, so callers must check. bumpRetryCount and maxRetries are
     * both passed in by the caller.
     */
    @Nullable PushRegItem getNextPushReg(int state, boolean bumpRetryCount, int maxRetries);

    /**
     * Each push-registration operation works on a PushRegItem, which can be obtained from
     * getPushRegById or getNextPushReg.
     */
    void setPushRegDone(PushRegItem pushReg);

    void updatePushRegId(PushRegItem pushReg, String regId);

    void deletePushReg(PushRegItem pushReg);

    void refreshPushReg(PushRegItem pushReg);

    /**
     * The immediate flag is chosen by the caller for each event.
     */
    void submitEventData(EventData eventData, boolean immediate);

    /**
     * appWasUpdated returns a boolean, and updatePushRegIfAppWasUpdated takes no arguments.
     */
    boolean appWasUpdated();
    void updatePushRegIfAppWasUpdated();
    boolean getForcePingRate();
    void saveForcePingRate(boolean forcePingRate);

    /**
     * Takes the same PushRegItem type as the other push-registration calls.
     */
    void expirePushRegId(PushRegItem pushReg);

    // GCM
    boolean isGcmRegistered();
    /**
     * getTestMode returns an int mode and needs a Context.
     */
    void setGcmRegistered(boolean gcmRegistered);
    int getTestMode(Context context);

    /**
     * The selected CAB values are read through a Context, while the selected index is read and set
     * without one.
     */
    String getSelectedCabApiDomain(Context context);
    String getSelectedCabGcmAppId(Context context);

    String getSelectedCabGcmProjectName(Context context);

    /**
     * hasMultipleCabApiDomains tells a caller whether choosing an index with
     * setSelectedCabApiDomainIndex has any effect.
     */
    boolean hasMultipleCabApiDomains(Context context);
    int getSelectedCabApiDomainIndex();

    void setSelectedCabApiDomainIndex(int index);

    /**
     * getDeviceId may return null, for example after clearDeviceId, so callers must check.
     */
    void clearDeviceId();
    @Nullable String getDeviceId(Context context);

    /**
     * The GCM registration id is stored and read back as a plain string.
     */
    String getGCMRegId();
    void saveGCMRegId(String regId);

    /**
     * Neither call takes arguments.
     */
    void registerPush();
    void unregisterPush();


    /**
     * The last-modified value is an opaque string; saveMessageData takes a lastModified string,
     * the same type this getter returns.
     */
    String getMessagesLastModified();

    void saveMessageData(Context context, MessageData messageData, String lastModified);

    /**
     * A matching users setter with a lastModified string is not declared in this interface.
     */
    String getUsersLastModified();

    /**
     * Both filters are nullable, so a caller can pass null for either.
     */
    List<User> getUserList(@Nullable ModuleType moduleType, @Nullable String apiModuleId);

    /**
     * The getter returns a Date, while the setter takes a long time value.
     */
    Date getModulesModified();

    void setModulesModifiedTime(long modifiedTime);

    /**
     * May return null even when forceRefresh is true, so callers must check.
     */
    @Nullable
    ModuleList getModules(boolean forceRefresh);

    /**
     * startModuleUpdateAction returns the action that saveAndHandleModuleUpdateAction and
     * handleModuleUpdateAction later take. handlePendingModuleUpdateAction takes only a Context.
     */
    ModuleUpdateAction startModuleUpdateAction();

    void finishModuleUpdateAction();

    void saveAndHandleModuleUpdateAction(Context context, ModuleUpdateAction moduleUpdateAction);

    void handleModuleUpdateAction(Context context, ModuleUpdateAction moduleUpdateAction);

    void handlePendingModuleUpdateAction(Context context);

    /**
     * Takes a whole ModuleList, while saveModule below takes a single Module.
     */
    void saveModules(Context context, ModuleList modules);

    /**
     * A form is looked up by module id, form id and module version together, and the result may be
     * null.
     */
    @Nullable Form getModuleForm(Context context, long moduleId, String formId, String moduleVersion);

    /**
     * deleteModuleForm uses the same module id and form id pair as the lookup.
     */
    void saveFormModule(Context context, FormModule formModule);

    void deleteModuleForm(long moduleId, String formId);

    /**
     * All three order lookups may return null, so callers must check.
     */
    @Nullable Form getOrderForm(long formId);

    @Nullable List<OrderStatus> getNextOrderStatusList(long orderId, int orderStatusId);

    @Nullable Form getOrderStatusForm(long orderId, int orderStatusId);

    /**
     * Nullable lookup keyed by a long definition id.
     */
    @Nullable ClientCustomFieldsDefinition getClientCustomFieldsDefinition(long clientCustomFieldsDefinitionId);

    /**
     * final on interface parameters does not bind implementations in Java; it only documents
     * intent.
     */
    void saveTransferFormData(final Context context, final ActiveTransfersResponse activeTransfers);

    /**
     * Returns a boolean result.
     */
    boolean checkTransferFormDefinitionsEngineVersionSupported();

    /**
     * Keyed by module id and form id, like getModuleForm, but without a version; the result may be
     * null.
     */
    @Nullable
    Form getTransferFormDefinition(long moduleId, String formId);

    /**
     * Returns a list of definitions rather than a single Form.
     */
    List<TransferFormDefinition> getTransferFormDefinitionList();

    /**
     * Module is written fully qualified throughout the interface. It can be fetched by numeric id,
     * by ModuleType or by api module id.
     */
    void saveModule(com.sollaren.customappbuilder.models.Module module);

    com.sollaren.customappbuilder.models.Module getModule(long moduleId);

    com.sollaren.customappbuilder.models.Module getModule(ModuleType moduleType);

    com.sollaren.customappbuilder.models.Module getModuleByApiModuleId(String apiModuleId);

    /**
     * destination is nullable. The String return can be ignored, which the suppression allows.
     * Write failures surface as IOException.
     */
    @SuppressWarnings("UnusedReturnValue")
    String saveImage(@NonNull Bitmap source, @Nullable String destination, @NonNull Bitmap.CompressFormat format) throws IOException;
    /**
     * The logo and module-icon saves also throw IOException on failure.
     */
    void saveCompanyLogo(@NonNull Bitmap source) throws IOException;
    void saveModuleIcon(@NonNull Bitmap source, long moduleId) throws IOException;

    /**
     * Reads one boolean, while saveGpsSettings takes a full GpsSettings object.
     */
    boolean getGpsTrackingEnabled();

    void saveGpsSettings(GpsSettings gpsSettings);

    /**
     * Images are read and deleted by file name; the company logo has its own getter.
     */
    Bitmap getImage(String fileName);
    Bitmap getCompanyLogo();

    void deleteImage(String fileName);


    /**
     * The method name is spelled as declared here; the result may be null.
     */
    @Nullable TimekeepingModuleDefinition getModuleTimekeeingDefinition(long moduleId, String timekeepingFormName);

    /**
     * Takes both the time form and its attached form data along with the event.
     */
    void submitTimekeepingEvent(Context context, TimekeepingEvent timekeepingEvent, Form timeForm, FormData attachedFormData);

    /**
     * Timekeeping events are fetched by a long id.
     */
    TimekeepingEvent getTimekeepingEvent(long timekeepingEventId);

    /**
     * Returns the number of modules as an int.
     */
    int getModuleCount();

    void saveSetup(Setup setup);

    /**
     * Both tokens are saved with a long tokenLife, but only the access token has an expiry getter,
     * which returns a Joda DateTime.
     */
    void saveRefreshToken(String refreshtoken, long tokenLife);

    String getRefreshToken();

    void saveAccessToken(String accessToken, long tokenLife);

    String getAccessToken();
    DateTime getAccessTokenExpires();

    /**
     * Getter pair for the user name, which may return null.
     */
    void saveUserName(String userName);

    @Nullable
    String getUserName();

    /**
     * The company name may also be null.
     */
    @Nullable
    String getCompanyName();

    /**
     * A boolean check comes alongside the full history list.
     */
    boolean hasLocationHistory();

    List<LocationHistoryItem> getLocationHistory();

    /**
     * Location points arrive as an ArrayList.
     */
    void submitLocationData(ArrayList<LocationData> locationData);

    /**
     * showDebug is a caller-chosen flag.
     */
    void saveTimekeepingStateData(Context context, TimekeepingStateData state, boolean showDebug);

    /**
     * Saves a GroupData; the group list getter may return null.
     */
    void saveGroupData(GroupData groupData);

    @Nullable
    List<Group> getGroupList();

    /**
     * deleteTokenInfo takes no arguments.
     */
    void deleteTokenInfo();

    /**
     * The selected culture may be null; saveSelectedCulture stores a new one.
     */
    @Nullable
    String getSelectedCulture();

    void saveSelectedCulture(String culture);

    /**
     * Returns an ArrayList of TimekeepingEvent.
     */
    ArrayList<TimekeepingEvent> getTimekeepingHistory();

    /**
     * The expiry day count is read and set here, and setPasswordExpirationDaysShown records a day
     * count as shown; shouldShowPasswordExpirationNotification returns the yes or no answer.
     */
    int getPasswordExpirationDays();

    void setPasswordExpirationDays(int passwordExpirationDays);

    @SuppressWarnings("SameReturnValue")
    boolean getBackgroundTrackingDisclosureShown();

    /**
     * Takes no value, so it can only record that the disclosure was shown.
     */
    void setBackgroundTrackingDisclosureShown();

    void setPasswordExpirationDaysShown(int passwordExpirationDays);

    boolean shouldShowPasswordExpirationNotification();

    /**
     * Returns one of the SHOULD_BE_TRACKING codes declared above.
     */
    void checkTrackingSchedule();

    int shouldBeTracking();

    /**
     * The two include flags let a caller leave out events or breaks.
     */
    TimekeepingSession getTimekeepingSession(long id, boolean includeEvents, boolean includeBreaks);

    /**
     * Returns the tracking interval as an int.
     */
    int getTrackingInterval();

    /**
     * Saves a TimekeepingModule.
     */
    void saveTimekeepingModule(TimekeepingModule timekeepingModule);

    /**
     * Order data is saved with a Context.
     */
    void saveOrderData(Context context, OrderData orderData);

    /**
     * The unread order-job count may be ignored, which the suppression allows.
     */
    @SuppressWarnings("UnusedReturnValue")
    int getUnreadOrderJobCount();

    int getUnreadMessageCount();

    int getUnreadTransferFormsCount();

    /**
     * entityIds together with the two include flags narrow the list; SortOrder sets its order.
     */
    List<OrderJob> getOrderJobsList(List<Long> entityIds, boolean includeAll, boolean includeCompleted, SortOrder sortOrder);

    /**
     * getFullData selects how complete each returned Order is.
     */
    List<Order> getOrders(List<OrderJob> orderJobList, boolean getFullData);

    /**
     * Jobs are marked read or deleted by a long id.
     */
    void markOrderJobRead(long orderJobId);
    void markOrderJobDeleted(long orderJobId);

    /**
     * Fetches a single OrderJob by its long id.
     */
    OrderJob getOrderJob(long orderJobId);

    /**
     * The message list is ordered by the given SortOrder.
     */
    List<Message> getMessageList(SortOrder sortOrder);

    /**
     * A message is looked up by its id together with its MessageType.
     */
    Message getMessage(long messageId, MessageType messageType);

    /**
     * Messages can be submitted one at a time or as a list.
     */
    void submitMessage(Message m);

    void submitMessages(List<Message> ms);

    /**
     * includeOnServer decides whether marking a message read goes beyond local state.
     * deleteMessages takes no such flag.
     */
    void markMessageRead(long messageId, boolean includeOnServer);

    void markMessagesRead(List<Long> messageIds, boolean includeOnServer);

    void deleteMessages(List<Long> messageIds);

    /**
     * The caller supplies the current time in ms, the same unit that currentTimeMillis returns,
     * together with the states to consider.
     */
    TransportItem getNextTransport(Context context, int[] transportUnwaitStates, long timeNow);

    /**
     * Status strings come from the TRANSPORT_STATUS constants above.
     */
    void updateTransportStatus(Context context, TransportItem transItem, String status, String transportItemDone);

    /**
     * state is a TRANSPORT_STATE code, and errs carries error text. delaySend is a caller-chosen
     * flag.
     */
    void updateTransportState(Context context, TransportItem transItem, int state, String errs, boolean delaySend);

    /**
     * Binary URLs arrive as an array; debug URLs come as a single item.
     */
    void updateTransportBinUrls(TransportItem transItem, BinaryUrlItem[] binUrls);

    void refreshTransportBinUrls(TransportItem transItem);

    void failTransportBinUrls(Context context, TransportItem transItem, String errs);

    void refreshTransportDebugUrl(TransportItem transItem);

    void updateTransportDebugUrl(TransportItem transItem, DebugUrlItem debugUrlResp);

    /**
     * Takes the array of submit responses for one transport item.
     */
    void updateMessageStatus(Context context, TransportItem transItem, MessageSubmitResponse[] messageResp);

    /**
     * Transport items can be fetched by their own id, by entity id, or as a full list, with a
     * separate count.
     */
    TransportItem getTransportById(long id);

    List<TransportItem> getTransportByEntityId(long entityId);

    List<TransportItem> getTransportList();

    int getTransportItemCount();

    /**
     * Takes the legacy user id and the definition to use.
     */
    void submitLegacyTimekeepingEvents(Context context, long legacyUserId, TimekeepingModuleDefinition timekeepingDefinition);

    void submitOrderJobStatusUpdate(Context context, long orderJobId, OrderStatus orderStatus);

    /**
     * Returns the updated OrderJob; the plain status update returns nothing.
     */
    OrderJob submitOrderJobStatusFormUpdate(Context context, long orderJobId, int orderStatusId, Form form, FormData formData);

    void saveOrderJobStatusFormData(long orderJobId, int orderStatusId, FormData formData);

    /**
     * Returns a long, the same type as the entity ids used by getSavedFormData and
     * deleteSavedFormData.
     */
    long submitFormData(Context context, com.sollaren.customappbuilder.models.Module module, Form form, FormData formData);

    @Nullable FormData getSavedFormData(long entityId);

    /**
     * isSubmitted tells the delete whether the form was already submitted.
     */
    void deleteSavedFormData(Context context, long entityId, boolean isSubmitted);

    /**
     * saveFormData takes the module id as a String, while the related queries take it as a long.
     */
    void saveFormData(String moduleId, FormData formData, boolean showDebug);

    int getSavedFormDataCount(long moduleId, boolean includeSubmitted);

    List<SavedFormDataItem> getSavedFormDataList(long moduleId, boolean includeSubmitted);

    String getSavedFormDataModuleVersion(long moduleId);

    /**
     * type is a SECTION_FORM_AGGREGATE_TYPE code, and okIfNaN is an int, not a boolean. The result
     * is an untyped Object.
     */
    @SuppressWarnings("UnusedReturnValue")
    Object getSectionFormAggregateValue(long savedFormId, int defId, int fieldId, int type, int okIfNaN);

    /**
     * Section items are addressed by saved form id, section id and item id, and a single item adds
     * oid.
     */
    int getSectionFormItemsCount(long savedFormId, int sectionId, int itemId);

    void deleteSectionFormItem(long savedFormId, int sectionId, int itemId, int oid);

    /**
     * Returns null when no item matches the given keys.
     */
    @Nullable
    FormData getSectionFormItem(long savedFormId, int sectionId, int itemId, int oid);

    /**
     * fieldIndices is passed as one String.
     */
    @Nullable
    List<FormData> getSectionFormItems(long savedFormId, int sectionId, int itemId, String fieldIndices);

    void saveSectionFormItem(long savedFormId, int sectionId, int itemId, int oid, FormData sectionFormItemData);

    /**
     * Two overloads exist: with section and item ids, or with the saved form id alone.
     */
    void deleteSectionFormItems(long savedFormId, int sectionId, int itemId);

    void deleteSectionFormItems(long savedFormId);

    /**
     * applyOverride is a caller-chosen flag.
     */
    void createSectionFormItemsFromFieldValues(final long savedFormId, final List<FormFieldData> fieldDataList, boolean applyOverride);

    /**
     * Snapshots are created, deleted and restored per saved form id.
     */
    void createSectionFormSnapshot(long savedFormId);

    void deleteSectionFormSnapshot(long savedFormId);

    void restoreSectionFormSnapshot(long savedFormId);

    /**
     * includeRead and the sort options shape the list.
     */
    List<TransferForm> getTransferFormsList(boolean includeRead, TransferListSortOptions sortOptions);

    void markTransferFormRead(long formId);

    /**
     * isDeleted lets the same call set or clear the deleted mark.
     */
    void markTransferFormDeleted(long xferId, boolean isDeleted);

    List<SectionFormItemsCount> getSectionFormItemsCounts(long savedFormId);

    /**
     * Form history is keyed by entity id, while getSubmissionHistoryList filters by a nullable
     * module id string.
     */
    int getFormSubmissionHistoryCount(long entityId);

    List<SubmissionHistoryItem> getFormSubmissionHistoryList(long entityId, SortOrder sortOrder);

    SubmissionHistoryItem getFormSubmissionHistoryItemById(long id);

    List<SubmissionHistoryItem> getSubmissionHistoryList(@Nullable String moduleId);

    SubmissionHistoryItem getSubmissionHistoryItemById(long submissionId);

    /**
     * Language packs are keyed by module id, culture and module version.
     */
    void saveLanguagePackData(long moduleId, String culture, String moduleVersion, LanguagePackData languagePackData);

    CustomList getCustomList(long customListId);

    /**
     * Both id sets are Set<Long>.
     */
    Set<Long> getCustomListIds();

    Set<Long> searchCustomListIds();

    void saveCustomList(long listId, CustomList list);

    /**
     * Theme colors and layout are returned as strings.
     */
    String getAccentColor();
    String getAccentTextColor();

    String getButtonColor();
    String getButtonTextColor();

    String getLayout();

    String getLargeLogoUrl();
    String getMediumLogoUrl();
    String getSmallLogoUrl();

    /**
     * purgeAgeMs is a long, in the same form as the purge constants above.
     */
    void purgeHistoryData(Context context, long purgeAgeMs);

    /**
     * The debug flag has a getter and a setter.
     */
    void setDebugLoggingEnabled(boolean enable);

    boolean getDebugLoggingEnabled();

    /**
     * Throws FileExistsException or IOException; wifiOnly is a caller-chosen flag.
     */
    void sendDebugData(Context context, int type, boolean wifiOnly) throws FileExistsException, IOException;
    @Nullable String getCarrierInfoForSend();

    /**
     * The sort options are read and written as a TransferListSortOptions object.
     */
    TransferListSortOptions getTransferListSortOptions();

    void setTransferListSortOptions(TransferListSortOptions sortOptions);

    /**
     * markRead lets a single fetch also mark the form read.
     */
    TransferForm getTransferForm(long transferFormId, boolean markRead);

    /**
     * Returns a HandsetSecurityLevelType.
     */
    HandsetSecurityLevelType getHandsetSecurityLevel();

    /**
     * Each help-shown setter takes no value, so it can only record that the help was shown.
     */
    boolean getOrderListHelpShown();

    void setOrderListHelpShown();

    boolean getFormHelpShown();

    void setFormHelpShown();

    boolean getFormOptionsHelpShown();

    void setFormOptionsHelpShown();

    boolean getFormTimeHelpShown();

    void setFormTimeHelpShown();

    boolean getMainMenuHelpShown();

    void setMainMenuHelpShown();

    boolean getTransferListHelpShown();

    void setTransferListHelpShown();

    /**
     * setupFinished takes no arguments.
     */
    void setupFinished();

    /**
     * Permission history is read and saved as a whole Set<String>.
     */
    Set<String> getPermissionHistory();

    void savePermissionHistory(Set<String> permissionHistory);

    /**
     * Brush size, color and style are stored as ints; the style is set through an index.
     */
    void setBrushSize(int brushSize);

    int getBrushSize();

    void setBrushColor(int brushColor);

    int getBrushColor();

    void setBrushStyle(int index);

    int getBrushStyle();
}
