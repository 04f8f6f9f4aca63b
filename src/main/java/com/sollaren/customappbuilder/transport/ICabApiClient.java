/*
 * Declares the client's contract with the server: REST path templates under /api/v1/ plus
 * operations that report their outcome to a RequestListener instead of returning a value. Most
 * operations take a tag string of the kind cancelAll accepts, so a caller can group its pending
 * calls under one tag. Templates containing %s or %d have to be formatted with matching arguments
 * before they form a usable path. The download* operations take a Context but no listener, so they
 * give the caller no callback, and setDataAccess hands the client an IDataAccess.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.location.Location;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.CustomListRequest;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.TransportItem;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Client for the server API: downloads data from the server and submits local data to it.
 */
public interface ICabApiClient {
    /**
     * Every path constant below starts with this same prefix but spells it out in full instead of
     * building on this field, so moving to another API version means editing each constant
     * separately.
     */
    String API_URL_PATH = "/api/v1/";
    String API_MINOR_VERSION = "1";

    String SETUP_URL_PATH = "/api/v1/setup";
    String GPS_SETTINGS_URL_PATH = "/api/v1/gps/settings";
    String AUTHENTICATION_URL_PATH = "/api/v1/token";
    /**
     * The %s takes the username as a query value; formatting with "user1" gives
     * /api/v1/account/resetpassword?username=user1.
     */
    String RESET_PASSWORD_REQUEST_URL_PATH = "/api/v1/account/resetpassword?username=%s";
    String CHANGE_PASSWORD_PATH = "/api/v1/account/password";
    String PASSWORD_STATUS_PATH = "/api/v1/account/password/status";
    /**
     * The culture string fills the query value here, the same way it does for EULA_URL_PATH.
     */
    String PASSWORD_POLICY_PATH = "/api/v1/account/passwordpolicy?culture=%s";
    String SIGNOUT_URL_PATH = "/api/v1/account/signout";
    String EULA_URL_PATH = "/api/v1/eula?culture=%s";
    String EULA_IS_ACCEPTED_URL_PATH = "/api/v1/eula/isaccepted";
    String EULA_ACCEPT_URL_PATH = "/api/v1/eula/accept";
    String PUSH_REG_URL_PATH = "/api/v1/push/createid";
    /**
     * Update and delete share identical template text, so the path alone cannot tell the two
     * operations apart; both take one string argument.
     */
    String PUSH_UPDATE_REG_URL_PATH = "/api/v1/push/%s";
    String PUSH_DELETE_REG_URL_PATH = "/api/v1/push/%s";

    String GET_TIMEKEEPING_STATE_URL_PATH = "/api/v1/timekeeping/state";
    /**
     * %d requires an integral argument such as a long module id; formatting it with a String
     * throws IllegalFormatConversionException.
     */
    String TIMEKEEPING_MODULE_URL_PATH = "/api/v1/timekeeping/id/%d";

    String FORM_SUBMIT_URL_PATH = "/api/v1/form/submit";
    String FORM_MODULE_URL_PATH = "/api/v1/form/active/id/%d";
    String ACTIVE_TRANSFERS_REQUEST_URL_PATH = "/api/v1/form/activetransfers";
    String FORM_TRANSFER_USERS_REQUEST_URL_PATH = "/api/v1/form/users";
    String MODULES_GROUPS_REQUEST_URL_PATH = "/api/v1/modules/groups";
    String MODULES_USERS_REQUEST_URL_PATH = "/api/v1/modules/users";
    String FORM_BINARY_URLS_REQUEST_URL_PATH = "/api/v1/form/binaries";
    /**
     * The %s sits inside a path segment: formatting with BINARY_URL_TYPE_IMAGE gives
     * /api/v1/form/uploadimageurl, and BINARY_URL_TYPE_AUDIO gives /api/v1/form/uploadaudiourl;
     * the timekeeping and order upload templates follow the same pattern.
     */
    String BINARY_URLS_REQUEST_URL_PATH = "/api/v1/form/upload%surl";
    String USERS_REQUEST_URL_PATH = "/api/v1/users";

    /**
     * Two placeholders, filled in order: first an integral number, then a string.
     */
    String LANGUAGE_PACK_URL_PATH = "/api/v1/forms/langpack/%d/%s";

    String ORDERS_REQUEST_URL_PATH = "/api/v1/orders";

    String ORDERS_SUBMIT_URL_PATH = "/api/v1/orders/submit";

    String MESSAGES_REQUEST_URL_PATH = "/api/v1/messages";
    /**
     * Same path as MESSAGES_REQUEST_URL_PATH, so fetching and submitting messages differ only in
     * how the request is made, not in its path.
     */
    String MESSAGES_SUBMIT_URL_PATH = "/api/v1/messages";
    String MESSAGES_READ_URL_PATH = "/api/v1/messages/markasread";
    String MESSAGES_UNREAD_URL_PATH = "/api/v1/messages/markasunread";
    String MESSAGES_DELETE_URL_PATH = "/api/v1/messages/delete";

    String TIMEKEEPING_SUBMIT_URL_PATH = "/api/v1/timekeeping/submit";
    String TIMEKEEPING_START_SUBMIT_URL_PATH = "/api/v1/timekeeping/submit/start";
    String TIMEKEEPING_END_SUBMIT_URL_PATH = "/api/v1/timekeeping/submit/end";
    String TIMEKEEPING_BINARY_URLS_REQUEST_URL_PATH = "/api/v1/timekeeping/upload%surl";

    String ORDER_STATUS_FORM_URL_PATH = "/api/v1/orders/submit/form";
    String ORDER_STATUS_URL_PATH = "/api/v1/orders/submit/start";
    String ORDER_BINARY_URLS_REQUEST_URL_PATH = "/api/v1/orders/upload%surl";

    String MODULE_URL_PATH = "/api/v1/module/%d";
    String MODULES_URL_PATH = "/api/v1/modules";

    String EVENT_SUBMIT_URL_PATH = "/api/v1/events";


    String LOCATION_SUBMIT_URL_PATH = "/api/v1/gps/submit";

    String DEBUG_URL_REQUEST_URL_PATH = "/api/v1/log";

    String CARRIER_INFO_SEND_URL_PATH = "/api/v1/carrierinfo";
    String UTC_TIME_URL_PATH = "/api/v1/currenttime";

    String CUSTOM_LIST_DEFINITION_URL_PATH = "/api/v1/custom-lists/definitions/%d";

    /**
     * Set from a static interface method call rather than a literal, so unlike the constants above
     * it is not a compile-time constant and cannot be used as a switch case label or an annotation
     * value.
     */
    String CUSTOM_LIST_DATA_URL_PATH = buildCustomListDataUrlPath();
    static String buildCustomListDataUrlPath() {
        return "/api/v1/custom-lists/getdata/%d";
    }

    String CUSTOM_LIST_UNIQUE_DATA_URL_PATH = buildCustomListUniqueDataUrlPath();
    static String buildCustomListUniqueDataUrlPath() {
        return "/api/v1/custom-lists/get-unique-data/%d";
    }

    /**
     * Values that fill the %s in the upload%surl templates.
     */
    String BINARY_URL_TYPE_IMAGE = "image";
    String BINARY_URL_TYPE_AUDIO = "audio";

    boolean isLoginAndSetupInProgress();

    void setDataAccess(IDataAccess dataAccess);

    /**
     * Gets setup data.
     *
     * @param tag the tag for cancelling requests
     * @param loginListener the response listener
     */
    void getSetup(String tag, RequestListener loginListener);

    /**
     * Downloads GPS settings.
     */
    void downloadGpsSettings(Context context, String tag);

    /**
     * Gets GPS settings from Server.
     */
    void getGpsSettings(String tag, final RequestListener listener);

    /**
     * Logs the user in without doing setup
     */
    void login(String username, String password, DateTime loginTime, Location loginLocation, boolean rememberMe, boolean forceLogin, String tag,
               RequestListener loginListener);

    /**
     * Logs the user in and downloads setup
     */
    void loginAndSetup(String username, String password, DateTime loginTime, Location loginLocation, boolean rememberMe, boolean forceLogin,
                       boolean forceLogout, String tag, RequestListener setupListener);

    /**
     * Like login, sign-out carries the client-side time and location of the event along with the
     * tag and listener.
     */
    void signOut(DateTime signOutTime, Location signOutLocation, String tag, RequestListener signOutListener);

    void sendCarrierInfo(String carrierInfo, String tag, RequestListener responseListener);

    /**
     * Unlike getModule, this takes the ModuleType as well as the id.
     */
    void getModuleAndData(long moduleId, ModuleType moduleType, String tag, RequestListener responseListener);

    void getModule(long moduleId, String tag, RequestListener responseListener);

    void getUtcTime(String tag, RequestListener responseListener);

    /**
     * The only operation with a useCache flag; skipIfOffline also appears on getActiveTransfers,
     * getOrders, getMessages and getLanguagePacks.
     */
    void getTimekeepingState(String tag, RequestListener responseListener, boolean useCache, boolean skipIfOffline);

    void getActiveTransfers(String tag, RequestListener responseListener, boolean skipIfOffline);

    void getUsers(String tag, RequestListener responseListener);

    void getModules(String tag, RequestListener responseListener);

    void getModuleList(String tag, RequestListener responseListener);

    void getGroups(String tag, RequestListener responseListener);

    void getTransferUsers(List<Integer> moduleIds, List<Long> groupIds, String tag, RequestListener responseListener);

    void getBinaryUrls(TransportItem data, String tag, RequestListener responseListener);

    void getOrders(String tag, RequestListener responseListener, boolean skipIfOffline);

    void getMessages(String tag, RequestListener responseListener, boolean skipIfOffline);

    /**
     * These download operations return nothing and take no listener, so the caller learns nothing
     * of their outcome through this call.
     */
    void downloadOrders(Context context, final String tag);

    void downloadMessages(Context context, final String tag);

    void downloadTransfers(Context context, final String tag);

    void downloadUsers(Context context, final String tag);

    void updatePushReg(PushRegItem regItem, String tag, RequestListener responseListener);

    void deletePushReg(PushRegItem regItem, String tag, RequestListener responseListener);

    /**
     * Push registration uses the PushRegItem for create, update and delete, matching the createid
     * and %s push paths.
     */
    void getPushRegId(PushRegItem pushRegItem, String tag, RequestListener responseListener);

    void getModuleIcons(String tag, RequestListener responseListener);

    void submitTimekeepingData(TransportItem data, String tag, RequestListener loginListener);

    void submitMessageData(TransportItem data, String tag, RequestListener loginListener);

    void submitMessageUpdateData(TransportItem data, String tag, RequestListener responseListener);

    void submitFormData(TransportItem data, String tag, RequestListener loginListener);

    void submitOrderStatusData(TransportItem data, String tag, RequestListener loginListener);

    void submitOrderUpdateData(TransportItem data, String tag, RequestListener loginListener);

    void submitOrderStatusFormData(TransportItem data, String tag, RequestListener loginListener);

    void submitLocationData(TransportItem data, String tag, RequestListener responseListener);

    void submitEventData(TransportItem data, String tag, RequestListener responseListener);

    /**
     * Takes a TransportItem, as the submit operations do, rather than an id.
     */
    void getItemStatus(TransportItem data, String tag, RequestListener responseListener);

    void getLanguagePacks(String pack_id, ModuleList moduleList, String tag, RequestListener responseListener, boolean skipIfOffline);

    void submitBinaryData(TransportItem data, String tag, RequestListener responseListener);

    /**
     * This and getFormBinary are the only request operations without a tag parameter, so their
     * requests cannot be grouped under a caller's tag.
     */
    void getFormBinaryUrl(long formId, DateTime createdTime, String recordGuid, int formType, String pdfFileName, RequestListener responseListener);

    void getFormBinary(String binaryUrl, String binaryFilename, RequestListener responseListener);

    void getEula(String tag, RequestListener responseListener);

    void getEulaIsAccepted(String tag, RequestListener responseListener);

    /**
     * The accepted EULA is identified by an int version number.
     */
    void setEulaAccepted(int version, String tag, RequestListener responseListener);

    void getCompanyLogo(String tag, RequestListener responseListener);

    void submitDebugData(TransportItem data, String tag, RequestListener responseListener);

    void getDebugUrl(TransportItem data, String tag, RequestListener responseListener);

    void getCustomLists(String tag, RequestListener responseListener);

    void getCustomListData(String tag,
                           long method_id,
                           boolean forOrderLookup,
                           CustomListRequest customListRequest,
                           RequestListener responseListener);

    /**
     * Takes the same tag string that the request operations accept.
     */
    void cancelAll(String tag);

    void getPasswordPolicy(String tag, String culture, RequestListener requestListener);

    void resetPassword(String username, String tag, RequestListener responseListener);
    void getPasswordStatus(String tag, RequestListener responseListener);

    void changePassword(String username, String currentPassword, String newPassword, String tag, RequestListener responseListener);
}
