/*
 * Header names, content-type constants and small helpers that build and inspect Volley header
 * maps. Each add method puts one or two entries into the given map, creating a new map when it is
 * null, and returns that map. Callers that pass null must use the return value, or the header is
 * lost. The is and get helpers read a map that must not be null. toStringWithoutPiiHeaders
 * produces the header text used in request and response logs.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class HeaderUtils {

    public static final String ACCEPT = "Accept";
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String API_MINOR_VERSION = "X-API-Version";
    public static final String AUTHORIZATION = "Authorization";
    public static final String COMPRESSION = "gzip";
    public static final String CONNECTION = "Connection";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String DATE = "Date";
    public static final String DEVICE_ID = "X-Device-SN";
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String PROTOCOL_CHARSET = "utf-8";
    public static final String JSON_CONTENT_TYPE = String.format(Locale.US, "application/json;charset=%s", PROTOCOL_CHARSET);
    public static final String TEXT_CONTENT_TYPE = String.format(Locale.US, "text/plain;charset=%s", PROTOCOL_CHARSET);
    public static final String XML_CONTENT_TYPE = "application/xml";
    public static final String LAST_MODIFIED = "Last-Modified";
    public static final String URL_ENCODED_CONTENT_TYPE = "x-www-form-urlencoded";
    public static final String USER_AGENT = "User-Agent";
    public static final String PASSCODE_DISABLED = "X-Passcode-Disabled";
    public static final String JAILBROKEN = "X-Jailbroken";
    public static final String BINARY_CONTENT_TYPE = "application/octet-stream";
    public static final String USER_TIME = "X-Usertime";
    public static final String LATITUDE = "X-Latitude";
    public static final String LONGITUDE = "X-Longitude";

    /**
     * Package-private, unlike the other helpers; the version string is stored exactly as given.
     */
    static Map<String, String> addApiMinorVersionHeader(String version, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(API_MINOR_VERSION, version);
        return headers;
    }

    public static Map<String, String> addAcceptHeader(String type, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(ACCEPT, type);
        return headers;
    }

    public static Map<String, String> addAcceptEncodingHeader(Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(ACCEPT_ENCODING, COMPRESSION);
        return headers;
    }

    public static Map<String, String> addAuthHeader(String credentials, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(AUTHORIZATION, String.format(Locale.US, "Bearer %s", credentials));
        return headers;
    }

    public static Map<String, String> addConnectionHeader(Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(CONNECTION, "close");
        return headers;
    }

    public static Map<String, String> addContentEncodingHeader(Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(CONTENT_ENCODING, COMPRESSION);
        return headers;
    }

    public static Map<String, String> addDateHeader(DateTime date, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        // The header uses English day and month names and the UTC clock with a literal "GMT"
        // suffix, for example "Mon, 05 Jan 2015 14:30:00 GMT" whatever the DateTime's own zone.
        DateTimeFormatter headerFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
        headerFormatter = headerFormatter.withLocale(Locale.US);
        headerFormatter = headerFormatter.withZoneUTC();
        headers.put(DATE, headerFormatter.print(date));
        return headers;
    }

    public static Map<String, String> addDeviceIdHeader(String deviceId, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(DEVICE_ID, deviceId);
        return headers;
    }

    public static Map<String, String> addIfModifiedSinceHeader(String lastModified, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        // A null value leaves the map unchanged, so a first request with no stored Last-Modified
        // is sent unconditionally.
        if (lastModified != null) {
            headers.put(IF_MODIFIED_SINCE, lastModified);
        }
        return headers;
    }

    public static String getLastModified(Map<String, String> headers) {
        // Returns null when the response has no Last-Modified entry; the lookup is by exact key.
        return headers.get(LAST_MODIFIED);
    }

    public static boolean isTextContentType(Map<String, String> headers) {
        return headers.containsKey(CONTENT_TYPE) && headers.get(CONTENT_TYPE).replace(" ", "").toLowerCase().equals(TEXT_CONTENT_TYPE);
    }

    public static boolean isJsonContentType(Map<String, String> headers) {
        // Spaces are removed and the value is lowercased before the exact comparison, so
        // "application/json; charset=UTF-8" matches, but "application/json" with no charset does
        // not.
        return headers.containsKey(CONTENT_TYPE) && headers.get(CONTENT_TYPE).replace(" ", "").toLowerCase().equals(JSON_CONTENT_TYPE);
    }

    public static boolean isXmlContentType(Map<String, String> headers) {
        // Unlike the JSON and text checks, this compares case and spacing exactly, with no
        // parameters allowed, so "application/xml;charset=utf-8" does not match.
        return headers.containsKey(CONTENT_TYPE) && headers.get(CONTENT_TYPE).equals(XML_CONTENT_TYPE);
    }

    public static boolean isCompressedContentEncoding(Map<String, String> headers) {
        // True only when Content-Encoding is exactly "gzip". The key lookup is also exact, so a
        // differently cased header name is not found.
        return (headers.containsKey(CONTENT_ENCODING) && headers.get(CONTENT_ENCODING).equals(COMPRESSION));
    }

    public static Map<String, String> addUserAgentHeader(Context context, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        // The value has the form "Android/<OS release> <package name>/<app version>".
        headers.put(USER_AGENT, String.format(Locale.US, "Android/%s %s/%s", Build.VERSION.RELEASE, context.getApplicationContext().getPackageName(), Utilities.getAppVersion(context)));
        return headers;
    }

    public static Map<String, String> addSecurityHeaders(boolean passcodeDisabled, boolean jailbroken, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        // Booleans are written as the strings "true" and "false".
        headers.put(PASSCODE_DISABLED, passcodeDisabled ? "true" : "false");
        headers.put(JAILBROKEN, jailbroken ? "true" : "false");
        return headers;
    }

    public static String toStringWithoutPiiHeaders(Map<String, String> h) {
        StringBuilder s = new StringBuilder();
        s.append("{");
        for (Map.Entry<String, String> entry : h.entrySet()) {
            // && binds tighter than ||, so an entry is printed when its key is none of the four
            // identifying names, or when this is an internal build, in which case every entry is
            // printed. Key matching is exact and case-sensitive.
            if (!entry.getKey().equals(AUTHORIZATION) && !entry.getKey().equals(DEVICE_ID)
                    && !entry.getKey().equals(LATITUDE) && !entry.getKey().equals(LONGITUDE)
                    || BuildConfigUtils.isCabInternal()) {
                s.append(entry.getKey());
                s.append("=");
                s.append(entry.getValue());
                // Each entry is followed by ", ", so the result ends with ", }", and an empty map
                // gives "{}".
                s.append(", ");
            }
        }
        s.append("}");
        return s.toString();
    }

    public static Map<String, String> addUserSessionHeaders(DateTime userTime, Location lastLoc, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }

        if (userTime != null) {
            // The time is written in ISO 8601 form without milliseconds, keeping its own offset.
            headers.put(USER_TIME, ISODateTimeFormat.dateTimeNoMillis().print(userTime));
        }

        if (lastLoc != null) {
            try {
                NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                // The US locale keeps the decimal point regardless of device settings, and values
                // are rounded to at most six fraction digits. For example, 12.3456789 becomes
                // "12.345679" and 45.5 stays "45.5".
                nf.setMaximumFractionDigits(6);
                headers.put(LATITUDE, nf.format(lastLoc.getLatitude()));
                headers.put(LONGITUDE, nf.format(lastLoc.getLongitude()));
            } catch (IllegalArgumentException e) {
                //ok if value is invalid, just don't include headers
                headers.remove(LATITUDE);
                // Both keys are removed, so the map never holds only one coordinate, including any
                // coordinate already present before this call.
                headers.remove(LONGITUDE);
            }
        }
        return headers;
    }
}
