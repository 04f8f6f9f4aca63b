/*
 * Gson adapter for java.util.Date that reads ISO-8601 text with or without milliseconds and writes
 * it with milliseconds and offset.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.util.Date;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ISODateTypeAdapter extends TypeAdapter<Date> {
    private DateTimeFormatter dateTimeFormatterISO;
    private DateTimeFormatter dateTimeFormatterISONoMillis;

    public ISODateTypeAdapter() {
        dateTimeFormatterISO = ISODateTimeFormat.dateTime();
        dateTimeFormatterISONoMillis = ISODateTimeFormat.dateTimeNoMillis();
    }

    @Override
    public Date read(com.google.gson.stream.JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }

        String rawValue = jsonReader.nextString();
        long millis;
        // Text without milliseconds fails the first parser and is retried without them; if that
        // also fails, its IllegalArgumentException leaves read.
        try {
            millis = dateTimeFormatterISO.parseMillis(rawValue);
        } catch (IllegalArgumentException ex) {
            millis = dateTimeFormatterISONoMillis.parseMillis(rawValue);
        }

        return new Date(millis);
    }

    @Override
    public void write(com.google.gson.stream.JsonWriter jsonWriter, Date date) throws IOException {
        if (date == null) {
            jsonWriter.nullValue();
        } else {
            // A Date carries no zone, so the text uses the formatter's default zone; the instant
            // is kept but the original offset is not.
            String value = dateTimeFormatterISO.print(date.getTime());
            jsonWriter.value(value);
        }
    }
}
