package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;
import com.android.volley.Request;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Represents an error response returned by the service.
 */
public class TransportError implements ExclusionStrategy {
    /*
     *
     * Logger
     *
     */

    /**
     * Logger associated with the TransportError class.
     */
    private static final Logger Log = LoggerFactory.getLogger(TransportError.class);

    /*
     *
     * Client error codes.
     *
     */

    public static final String INTERNAL_SERVER_ERROR = "1";
    /**
     * Codes are kept as strings and matched with String.equals, so the server must send exactly
     * these digits. For example, "03" does not match UNAUTHORIZED.
     */
    public static final String SERVICE_IS_UNAVAILABLE = "2";
    public static final String UNAUTHORIZED = "3";
    public static final String BAD_CREDENTIALS_DATA = "4";
    public static final String NO_USER_AGENT_HEADER = "5";
    public static final String INCORRECT_USER_AGENT_HEADER_VALUE = "6";
    public static final String CLIENT_APPLICATION_IS_NOT_SUPPORTED = "7";
    public static final String CLIENT_PLATFORM_IS_NOT_SUPPORTED = "8";
    public static final String COMPANY_NOT_FOUND = "9";
    public static final String THEME_NOT_FOUND = "10";
    public static final String REQUESTED_FORM_NOT_FOUND = "11";
    public static final String REQUESTED_MODULE_IS_NOT_FORM_MODULE = "12";
    public static final String SESSION_COUNTER_OVERFLOWED = "13";
    private static final String LANGUAGE_PACK_NOT_FOUND = "37";
    private static final String PUSH_REG_ID_EXPIRED = "27";
    public static final String INVALID_EVENT_TYPE = "49";
    public static final String NO_DATA = "14";
    public static final String INVALID_PROCESSING_ID = "15";
    public static final String STATUS_RECORD_NOT_FOUND = "16";
    public static final String INVALID_DEVICE_SERIAL_NUM = "998";
    public static final String INVALID_CLIENT_TIME_TAG = "999";
    public static final String ACCOUNT_LOCKED = "996";
    public static final String CHANGE_PASSWORD_INPUT_INVALID = "53";
    private static final String NEW_PASSWORD_INVALID = "52";
    private static final String OLD_PASSWORD_INVALID = "51";
    private static final String CHANGE_PASSWORD_ACCOUNT_LOCKED = "54";
    private static final String MODULE_NOT_AVAILABLE_FOR_USER = "50";
    public static final String INVALID_REFRESH_TOKEN = "997";
    public static final String INVALID_CRITERIA_TO_GET_UPLOAD_IMAGE_URLS = "17";
    public static final String EMPTY_MODULE_DEFINITION = "39";
    public static final String USER_IS_INACTIVE = "18";
    public static final String DEBUG_INVALID_INPUT = "19";
    public static final String NO_MOBILE_PERMISSION = "20";
    public static final String MESSAGES_INVALID_INPUT = "21";
    public static final String MESSAGES_DELETE_INVALID_INPUT = "22";
    public static final String MESSAGES_MARK_READ_INVALID_INPUT = "23";
    public static final String MESSAGES_MARK_UNREAD_INVALID_INPUT = "24";
    public static final String PUSH_REG_CREATE_INVALID_INPUT = "25";
    public static final String PUSH_REG_DELETE_INVALID_INPUT = "26";
    public static final String NO_ORDER_JOB_STATUS_ID = "28";
    public static final String INVALID_DEVICE_SERIAL_NUMBER = "29";
    public static final String DEVICE_SN_REQUIRED = "30";
    public static final String GPS_INVALID_INPUT = "31";
    public static final String DEVICE_AND_USER_NOT_ASSOCIATED = "32";
    public static final String NO_EULA = "33";
    public static final String ACCEPT_EULA_INVALID_INPUT = "34";
    public static final String GET_EULA_INVALIED_INPUT = "35";
    public static final String PAYMENTS_NOT_ENABLED = "36";
    public static final String CULTURE_NOT_FOUND = "38";
    public static final String CUSTOM_LIST_DEFINITION_NOT_EXIST = "56";
    public static final String CUSTOM_LIST_FILTER_NOT_TEXT = "57";
    public static final String CUSTOM_LIST_INVALID_PAGE_INDEX = "58";
    public static final String CUSTOM_LIST_INVALID_PAGE_SIZE = "59";
    public static final String CUSTOM_LIST_REQUEST_BODY_NOT_EXIST = "64";
    public static final String CUSTOM_LIST_INVALID_FILTER_CONDITION = "65";
    public static final String NO_BINARY_DATA_IDS = "46";
    public static final String PASSWORD_EXPIRED = "994";
    public static final String DEVICE_ROOTED = "993";
    public static final String PASSCODE_DISABLED = "992";
    public static final String INVALID_CARRIER_INFO = "42";
    public static final String DEVICE_NOT_FOUND = "43";
    public static final String USER_NOT_REGISTERED = "40";
    public static final String USER_status_NOT_SUPPORTED = "41";
    public static final String NO_USERS_OR_GROUPS = "45";
    public static final String INVALID_AUDIO_URL_CRITIERA = "44";
    public static final String SETUP_NOT_COMPLETED = "995";
    public static final String NO_ACTIVE_SESSION = "48";
    public static final String MISSING_SESSION_CLAIM = "47";

    /*
     *
     * Members
     *
     */

    /**
     * The client error code.
     */
    private String Code;

    /**
     * The client error message.
     */
    private String Message;

    /**
     * The email address.
     */
    private String EmailAddress;

    /**
     * Password lifetime specified for the user.
     */
    private String PasswordLifetime;

    /**
     * The context.
     */
    private Context context = null;

    /**
     * The exception if this error was generated as a result of an exception.
     */
    private Exception exception = null;

    /**
     * The request that generated the error.
     */
    private Request<?> request;

    /**
     * The HTTP response code.
     */
    private int responseCode = 0;

    /**
     * Is true when this error represents a successful sign in for a user with a temporary password.
     */
    private boolean hasTemporaryPassword;

    /**
     * Default constructor.
     *
     */
    public TransportError() {
        // Empty strings, not null, so the Code.equals checks in the predicates and in toString
        // work on an error that never received a code. Gson also builds instances through this
        // constructor, so a code or message missing from the JSON stays "".
        Code = "";
        Message = "";
    }

    /**
     * Alternate constructor.
     *
     * @param context The context.
     * @param responseCode The HTTP response code.
     * @param code The error code.
     * @param message The error message.
     */
    public TransportError(Context context, int responseCode, String code, String message) {
        // No null check is made here. A null code makes the is...Error predicates and toString
        // throw a NullPointerException when they call Code.equals.
        this.context = context;
        this.responseCode = responseCode;
        Code = code;
        Message = message;
    }

    /**
     * Constructs an error with a response code of 0 and no code with the specified exception.
     *
     * @param exception The exception.
     */
    public TransportError(Context context, Exception exception) {
        // Response code 0 with an empty code means no code-based predicate matches, and toString
        // appends no "(status,code)" suffix. The exception must be non-null, while its message may
        // be null.
        this(context, 0, "", exception.getMessage());
        this.exception = exception;
    }

    /**
     * Constructor used when an error is generated due to a successful sign in for a user with a temporary password.
     *
     * @param hasTemporaryPassword Is set to true if user has temporary password.
     */
    public TransportError(boolean hasTemporaryPassword) {
        // Code and Message stay null on this path, so set a code before calling any predicate or
        // toString. toErrorString alone substitutes "" for null values.
        this.hasTemporaryPassword = hasTemporaryPassword;
    }

    /**
     * Returns a new TransportError object initialized with the specified JSON-encoded error string.
     *
     * @param errorEncoding The JSON-encoded string.
     *
     * @return The TransportError object;
     */
    public static TransportError fromJson(String errorEncoding) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // A throwaway TransportError serves as the exclusion strategy. As a result only
        // responseCode, Code and Message are read from the JSON, and EmailAddress,
        // PasswordLifetime and the other fields are never filled here.
        gsonBuilder.setExclusionStrategies(new TransportError());
        Gson gson = gsonBuilder.create();
        // JSON keys must match the field names exactly, including the capital letters of "Code"
        // and "Message". Null input returns null, and malformed JSON throws JsonSyntaxException.
        return gson.fromJson(errorEncoding, TransportError.class);
    }

    /**
     * Returns a TransportError object initialized from the specified XML-encoded error string.
     *
     * @param errorEncoding The XML-encoded string.
     *
     * @return The TransportError object.
     *
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static TransportError fromXml(String errorEncoding) throws IOException, XmlPullParserException {
        // Skip everything up to the first <Error> tag
        final String ERROR_TAG_BEGIN = "<Error>";
        // The match is exact and case-sensitive. "<Error xmlns=...>" or "<error>" gives -1 and
        // throws, and any text before the tag, such as an XML declaration, is discarded.
        int errorBeginIndex = errorEncoding.indexOf(ERROR_TAG_BEGIN);
        if(errorBeginIndex == -1) {
            throw new IllegalArgumentException("Missing <Error> element");
        }

        // Initialize a TransportError object by parsing the XML error string
        TransportError error = new TransportError();

        // Parse the XML from the xmlEncoding string
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Without namespace handling, getName returns the raw tag including any prefix, so only
        // unprefixed <Code> and <Message> elements are picked up.
        factory.setNamespaceAware(false);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(errorEncoding.substring(errorBeginIndex)));

        // responseCode is never read from the XML and stays 0, so the caller must set it before
        // status-based checks can match.
        int eventType = xpp.next();
        while(eventType != XmlPullParser.END_DOCUMENT) {
            switch(eventType) {
                case XmlPullParser.START_TAG:
                    String beginTag = xpp.getName();
                    if(beginTag.equals("Code")) {
                        // nextText requires a text-only element and throws XmlPullParserException
                        // if a child element appears. If Code occurs more than once, the last
                        // value wins.
                        error.Code = xpp.nextText();
                    }
                    else if(beginTag.equals("Message")) {
                        error.Message = xpp.nextText();
                    }
                    break;
            }

            eventType = xpp.next();
        }

        // A missing Code or Message element leaves the "" from the default constructor.
        return error;
    }

    /**
     * Returns the client error code.
     *
     * @return The client error code.
     */
    public String getCode() {
        return Code;
    }

    /**
     * Gets the context.
     *
     * @return The context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Returns the email address associated with the account.
     *
     * @return The email address.
     */
    public String getEmailAddress() {
        return EmailAddress;
    }

    /**
     * Gets the exception for errors that are generated as a result of an exception.
     *
     * @return The exception, or null if the error was not generated as a result of an exception.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Returns the client error message.
     *
     * @return The client error message.
     */
    public String getMessage() {
        return Message;
    }

    /**
     * Returns the password lifetime specified for the user.
     *
     * @return The password lifetime, or null if no password lifetime has been specified for the user.
     */
    public String getPasswordLifetime() {
        return PasswordLifetime;
    }

    /**
     * Returns the request that generated the error.
     *
     * @return The request that generated the error.
     */
    public Request<?> getRequest() {
        return request;
    }

    /**
     * Returns the HTTP response code.
     *
     * @return The HTTP response code.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns true if this error represents a successful sign in for a user who has a temporary password.
     *
     * @return True if the user has a temporary password.
     */
    public boolean hasTemporaryPassword() {
        return hasTemporaryPassword;
    }

    /**
     * This method returns true when error response code is 401 and the Code element has a value of 3 (Unauthorized).
     *
     * @return True if the access token has been denied.
     */
    public boolean isAccessTokenDeniedError() {
        // Every code-specific predicate requires both the HTTP status and the client code. For
        // example, 401 with code "4" is not treated as a denied token.
        return (responseCode == 401 && Code.equals(UNAUTHORIZED));
    }

    /**
     * This method returns true when a custom list request has failed due to the fact that the custom list definition does not exist.
     *
     * @return True if the custom list definition does not exist.
     */
    public boolean isCustomListDefinitionNotExistError() {
        return (responseCode == 404 && Code.equals(CUSTOM_LIST_DEFINITION_NOT_EXIST));
    }

    /**
     * This method returns true when a custom list request has failed due to the fact that a filtered field is not a text field.
     *
     * @return True if a filtered field is not a text field.
     */
    public boolean isCustomListFilterNotTextError() {
        return (responseCode == 400 && Code.equals(CUSTOM_LIST_FILTER_NOT_TEXT));
    }

    /**
     * This method returns true when a custom list request has failed due to an invalid filter condition.
     *
     * @return True if an invalid filter condition was used in the request.
     */
    public boolean isCustomListInvalidFilterCondition() {
        return (responseCode == 400 && Code.equals(CUSTOM_LIST_INVALID_FILTER_CONDITION));
    }

    /**
     * This method returns true when a custom list request has failed due to invalid page index value.
     *
     * @return True if page index value was invalid.
     */
    public boolean isCustomListInvalidPageIndexError() {
        return (responseCode == 400 && Code.equals(CUSTOM_LIST_INVALID_PAGE_INDEX));
    }

    /**
     * This method returns true when a custom list request has failed due to invalid page size value.
     *
     * @return True if page size value was invalid.
     */
    public boolean isCustomListInvalidPageSizeError() {
        return (responseCode == 400 && Code.equals(CUSTOM_LIST_INVALID_PAGE_SIZE));
    }

    /**
     * This method returns true when a custom list request has failed due to a missing request body.
     *
     * @return True if the request body does not exist.
     */
    public boolean isCustomListRequestBodyNotExistError() {
        return (responseCode == 400 && Code.equals(CUSTOM_LIST_REQUEST_BODY_NOT_EXIST));
    }

    /**
     * This method returns true when a request has failed due to the fact that the associated module is not available for the user.
     *
     * @return True if the module is not available for the user.
     */
    public boolean isIgnorableForbiddenError() {
        // Only code "50" under 403 qualifies, and any other 403 returns false here.
        return (responseCode == 403 && Code.equals(MODULE_NOT_AVAILABLE_FOR_USER));
    }

    /**
     * Returns true if this error represents an internal server error.
     *
     * @return True if this error represents an internal server error.
     */
    public boolean isInternalServerError() {
        // Only the HTTP status is checked here, and the client code is ignored.
        return (responseCode == 500);
    }

    /**
     * This method returns true if the request was denied because of invalid request data.
     *
     * @return True if invalid request data.
     */
    public boolean isInvalidInputError() {
        // This is status only, so any 400, 404 or 411 counts regardless of the client code.
        return (responseCode == 400 || responseCode == 404 || responseCode == 411);
    }

    /**
     * This method returns true when a request has failed due to the fact that the language pack was not found.
     *
     * @return True if the language pack was not found.
     */
    public boolean isLanguagePackNotFoundError() {
        return (responseCode == 404 && Code.equals(LANGUAGE_PACK_NOT_FOUND));
    }

    /**
     * This method returns true when a request has failed due to the fact that the password has expired.
     *
     * @return True if the password has expired.
     */
    public boolean isPasswordExpired() {
        return (responseCode == 403 && Code.equals(PASSWORD_EXPIRED));
    }

    /**
     * This method returns true when a request has failed due to the fact that the push registration is no longer valid.
     *
     * @return True if the push registration has expired.
     */
    public boolean isPushRegExpired() {
        // Status 410 is required, and 410 with code "7" or "8" is handled by toString as an
        // unsupported client.
        return (responseCode == 410 && Code.equals(PUSH_REG_ID_EXPIRED));
    }

    /**
     * Returns true when a request has failed due to the fact that the user is forbidden, unauthorized, or gone.
     *
     * @return True if the user has been forbidden, unauthorized, or gone.
     */
    public boolean isUnauthroizedOrForbiddenOrGone() {
        // Status only: an error built from an exception has status 0 and is never included.
        return (responseCode == 401 || responseCode == 403 || responseCode == 410);
    }

    /**
     * Logs the error and any exception associated with this error.
     */
    public void log() {
        // Log the error
        Log.debug(toErrorString());

        // Log the exception if present
        if(exception != null) {
            // The stack trace is logged at error level, while the summary line above goes at
            // debug.
            Log.error("", exception);
        }
    }

    /**
     * Sets the client error code.
     *
     * @param code The client error code.
     */
    public void setCode(String code) {
        this.Code = code;
    }

    /**
     * Sets the context.
     *
     * @param context The context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Sets the email address associated with the account.
     *
     * @param emailAddress The email address.
     */
    public void setEmailAddress(String emailAddress) {
        EmailAddress = emailAddress;
    }

    /**
     * Sets the exception for errors generated due to an exception.
     *
     * @param exception The exception.
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Sets the client error message.
     *
     * @param message The client error message.
     */
    public void setMessage(String message) {
        this.Message = message;
    }

    /**
     * Sets the password lifetime specified for the user.
     *
     * @param passwordLifetime The password lifetime.
     */
    public void setPasswordLifetime(String passwordLifetime) {
        PasswordLifetime = passwordLifetime;
    }

    /**
     * Sets the request that generated the error.
     *
     * @param request The request.
     */
    public void setRequest(Request<?> request) {
        this.request = request;
    }

    /**
     * Sets the HTTP response code.
     *
     * @param responseCode The HTTP response code.
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Checks to see if a field should be skipped during JSON serialization and deserialization.
     *
     * @param field The field.
     *
     * @return True if skip, false otherwise
     */
    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // Every field declared on TransportError is skipped except these three names. A new field
        // meant to appear in JSON must be added here, and renaming Code or Message changes the
        // wire format.
        return (field.getDeclaringClass() == TransportError.class && !field.getName().equals("responseCode") && !field.getName().equals("Code") &&
                !field.getName().equals("Message"));
    }

    /**
     * Checks to see if a class should be skipped during JSON serialization and deserialization.
     *
     * @param theClass The class.
     *
     * @return True if skip, false otherwise.
     */
    @Override
    public boolean shouldSkipClass(Class<?> theClass) {
        // No class is excluded outright; filtering is done field by field.
        return false;
    }

    /**
     * Returns the error condition in string format.
     *
     * @return The error condition in string format.
     */
    public String toErrorString() {
        // Null-safe, with Locale.US so the status stays in ASCII digits. Example: "ResponseCode:
        // 401 Code: 3 Message: Unauthorized".
        return String.format(Locale.US, "ResponseCode: %d Code: %s Message: %s", responseCode, (Code != null) ? Code : "", (Message != null) ? Message : "");
    }

    /**
     * Returns the JSON encoding of this object.
     *
     * @return The JSON encoding of this object as a string.
     */
    public String toJson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The same exclusion strategy as fromJson, so the output carries only responseCode, Code
        // and Message and can be read back with fromJson.
        gsonBuilder.setExclusionStrategies(new TransportError());
        Gson gson = gsonBuilder.create();
        return Utilities.encodeUtf8(gson.toJson(this, TransportError.class));
    }

    /**
     * Returns a localized string representation of this error.
     *
     * @return The error generation in a localized string format.
     */
    @Override
    public String toString() {
        // toString has side effects: it stores the application context when none was given, and it
        // logs the error on every call, including implicit string concatenation.
        if(context == null) {
            context = MainApp.getAppContext();
        }

        log();

        // Return the error message composed to present to the end user
        String errorString = "";
        // This is used as a format string with errorString as its single argument. A resource
        // without a placeholder ignores the argument, and a literal '%' in the resource would
        // break String.format.
        final String LOCALIZED_ERROR;

        // Branches are tested in order and the first match wins. USER_IS_INACTIVE accepts either
        // 400 or 403, whereas the other codes are tied to one status.
        if((responseCode == 400) && Code.equals(USER_NOT_REGISTERED)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.invalid_user_name);
        }
        else if((responseCode == 400) && Code.equals(OLD_PASSWORD_INVALID)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.old_password_invalid);
        }
        else if((responseCode == 400) && Code.equals(NEW_PASSWORD_INVALID)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.new_password_invalid);
        }
        else if((responseCode == 400) && Code.equals(CHANGE_PASSWORD_ACCOUNT_LOCKED)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.account_locked_2);
        }
        else if((responseCode == 401 && Code.equals(UNAUTHORIZED))) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.invalid_credentials);
        }
        else if((responseCode == 403) && Code.equals(PASSWORD_EXPIRED))
        {
            LOCALIZED_ERROR = context.getString(R.string.password_expired);
        }
        else if((responseCode == 403) && Code.equals(INVALID_REFRESH_TOKEN)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.login_session_expired);
        }
        else if((responseCode == 403) && Code.equals(ACCOUNT_LOCKED)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.account_locked);
        }
        else if(((responseCode == 400) || (responseCode == 403)) && Code.equals(USER_IS_INACTIVE)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.inactive_user);
        }
        else if((responseCode == 403) && Code.equals(NO_MOBILE_PERMISSION)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.no_mobile_permission);
        }
        else if((responseCode == 403) && Code.equals(INVALID_CLIENT_TIME_TAG)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.invalid_client_timetag);
        }
        else if((responseCode == 403) && Code.equals(SETUP_NOT_COMPLETED)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.setup_not_completed);
        }
        else if((responseCode == 403) && Code.equals(PASSCODE_DISABLED)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.passcode_disabled);
        }
        else if((responseCode == 403) && Code.equals(DEVICE_ROOTED)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.device_rooted);
        }
        else if((responseCode == 410) && Code.equals(CLIENT_APPLICATION_IS_NOT_SUPPORTED)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.client_expired);
        }
        else if((responseCode == 410) && Code.equals(CLIENT_PLATFORM_IS_NOT_SUPPORTED)) {
            LOCALIZED_ERROR = context.getResources().getString(R.string.platform_expired);
        }
        else if ((responseCode == 503 && Code.equals(SERVICE_IS_UNAVAILABLE)) || TransportRetryPolicy.isNetworkException(exception)) {
            if (NetworkMonitor.getInstance().isNetworkDataAvailable() == false) {
                LOCALIZED_ERROR = context.getResources().getString(R.string.no_network);
            } else {
                LOCALIZED_ERROR = context.getResources().getString(R.string.retryable_error);
                // Only a real 503 appends the status and code. A network exception gets the retry
                // text alone.
                if (responseCode == 503) {
                    errorString = String.format(Locale.US, "(%d,%s)", responseCode, Code);
                }
            }
        }
        else {
            LOCALIZED_ERROR = context.getResources().getString(R.string.fatal_error);
            // Status 0 means no HTTP response was received, so nothing like "(0,)" is appended.
            if(responseCode != 0) {
                errorString = String.format(Locale.US, "(%d,%s)", responseCode, Code);
            }
        }

        // Example: status 500 with code "1" passes "(500,1)" into the fatal-error text. trim
        // removes the trailing space left when errorString is empty.
        return String.format(Locale.US, LOCALIZED_ERROR, errorString).trim();
    }
}
