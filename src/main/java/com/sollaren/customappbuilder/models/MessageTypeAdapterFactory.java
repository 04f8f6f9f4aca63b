/*
 * Gson factory that supplies an adapter only for MessageType. Reads accept null, a number or a
 * name; writes always emit the name.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a MessageType given either by name or by its number (0 Incoming, 1 Sent) and writes it by
 * name.
 */
public class MessageTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null lets Gson fall back to other factories for every other type.
        if (type.getRawType() != MessageType.class) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<MessageType>() {
            @Override
            public void write(JsonWriter jsonWriter, MessageType value) throws IOException {
                // A null value is written as JSON null.
                jsonWriter.value(value == null ? null : value.name());
            }

            @Override
            public MessageType read(JsonReader jsonReader) throws IOException {
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                    return null;
                }
                if (jsonReader.peek() == JsonToken.NUMBER) {
                    // The number is used as an ordinal index, so 1 gives Sent. A number outside
                    // 0..1 throws ArrayIndexOutOfBoundsException.
                    return MessageType.values()[jsonReader.nextInt()];
                }
                // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                // name.
                return MessageType.valueOf(jsonReader.nextString());
            }
        };
    }
}
