/*
 * Gson adapter for Joda DateTime that writes ISO-8601 text with milliseconds and offset, and reads
 * ISO text with or without milliseconds or zone.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.TypeAdapter;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ISODateTimeTypeAdapter extends TypeAdapter<DateTime> {
    private DateTimeFormatter dateTimeFormatterISO;
    private DateTimeFormatter dateTimeFormatterISONoMillis;
    private DateTimeFormatter dateTimeFormatterISONoMillisNoTz;

    public ISODateTimeTypeAdapter() {
        dateTimeFormatterISO = ISODateTimeFormat.dateTime();
        dateTimeFormatterISONoMillis = ISODateTimeFormat.dateTimeNoMillis();
        dateTimeFormatterISONoMillisNoTz = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
    }

    @Override
    public DateTime read(com.google.gson.stream.JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }

        String rawValue = jsonReader.nextString();
        long millis;
        // Only a trailing Z keeps the result in UTC. A numeric offset such as +02:00 gives the
        // same instant but in the default zone, so the original offset is not kept.
        boolean isMillisUTC = rawValue.endsWith("Z");

        // Parsers are tried from strictest to loosest: full ISO with milliseconds, then without
        // milliseconds, then a bare date and time with no zone, read in the default zone. If all
        // three fail, the last IllegalArgumentException leaves read.
        try {
            millis = dateTimeFormatterISO.parseMillis(rawValue);
        } catch (IllegalArgumentException ex) {
            try {
                millis = dateTimeFormatterISONoMillis.parseMillis(rawValue);
            } catch (IllegalArgumentException ex1) {
                millis = DateTime.parse(rawValue, dateTimeFormatterISONoMillisNoTz).getMillis();
            }
        }

        return isMillisUTC ? new DateTime(millis).withZone(DateTimeZone.UTC) : new DateTime(millis);
    }

    @Override
    public void write(com.google.gson.stream.JsonWriter jsonWriter, DateTime dateTime) throws IOException {
        if (dateTime == null) {
            jsonWriter.nullValue();
        } else {
            // Prints in the value's own zone, always with milliseconds.
            String value = dateTimeFormatterISO.print(dateTime);
            jsonWriter.value(value);
        }
    }
}
