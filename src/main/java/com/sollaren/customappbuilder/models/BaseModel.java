package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.e;
import com.google.gson.f;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class BaseModel {
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return getGson().i(json, classOfT);
    }

    /**
     * A new builder and instance are made on every call, so each fromJson or toJson pays that
     * cost.
     */
    public static e getGson() {
        f gsonBuilder = new f();
        // FormData builds its own instance and passes its delta flag here instead of false.
        gsonBuilder.d(new FormFieldDataTypeAdapterFactory(false));
        gsonBuilder.c(Date.class, new ISODateTypeAdapter());
        gsonBuilder.c(DateTime.class, new ISODateTimeTypeAdapter());
        gsonBuilder.c(LocalTime.class, new ISOLocalTimeTypeAdapter());
        gsonBuilder.d(new MessageTypeAdapterFactory());
        return gsonBuilder.b();
    }

    public String toJson() {
        // getClass() passes the runtime subclass rather than BaseModel, and the text goes through
        // Utilities.encodeUtf8 before return.
        return Utilities.encodeUtf8(getGson().s(this, getClass()));
    }
}
