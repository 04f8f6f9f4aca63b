/*
 * Gives every model the same Gson setup. fromJson and toJson both go through getGson, which
 * registers adapters for form-field data, Date, Joda DateTime, LocalTime and messages, so every
 * subclass reads and writes those types the same way.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class BaseModel {
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return getGson().fromJson(json, classOfT);
    }

    public static Gson getGson() {
        // A new Gson is built on each call. The form-field factory gets false here, while FormData
        // builds its own Gson and passes its own delta flag.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(false));
        gsonBuilder.registerTypeAdapter(Date.class, new ISODateTypeAdapter());
        gsonBuilder.registerTypeAdapter(DateTime.class, new ISODateTimeTypeAdapter());
        gsonBuilder.registerTypeAdapter(LocalTime.class, new ISOLocalTimeTypeAdapter());
        gsonBuilder.registerTypeAdapterFactory(new MessageTypeAdapterFactory());
        return gsonBuilder.create();
    }

    public String toJson() {
        // Serializes with the runtime class, so subclass fields are written and not only those
        // declared on BaseModel; the text then passes through Utilities.encodeUtf8.
        return Utilities.encodeUtf8(getGson().toJson(this, getClass()));
    }
}
