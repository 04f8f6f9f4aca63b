/*
 * Gson adapter for Joda LocalTime that stores a time as hour and minute text, such as 08:30.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.TypeAdapter;

import java.io.IOException;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ISOLocalTimeTypeAdapter extends TypeAdapter<LocalTime> {
    private DateTimeFormatter localTimeFormatterISO;

    public ISOLocalTimeTypeAdapter() {
        localTimeFormatterISO = ISODateTimeFormat.hourMinute();
    }

    @Override
    public LocalTime read(com.google.gson.stream.JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }

        // Text must be in hour:minute form; text the formatter cannot parse makes LocalTime.parse
        // throw IllegalArgumentException.
        return LocalTime.parse(jsonReader.nextString(), localTimeFormatterISO);
    }

    @Override
    public void write(com.google.gson.stream.JsonWriter jsonWriter, LocalTime localTime) throws IOException {
        if (localTime == null) {
            jsonWriter.nullValue();
        } else {
            // Seconds and milliseconds are dropped, so 08:30:15 is written as 08:30 and reads back
            // as 08:30:00.
            String value = localTimeFormatterISO.print(localTime);
            jsonWriter.value(value);
        }
    }
}
