/*
 * Serializes FormFieldData to JSON with Gson and reads it back, and returns null for every other
 * type so Gson handles those itself. The adapter writes a field as one object holding its path,
 * its value or values and its capture time and place, plus its last values and aggregate cache in
 * verbose mode. readValue, readValues and readAggregateValuesCache read those pieces back. The
 * readers and writeValue must agree on key names and key order, because readValue picks an
 * object's kind from its first key and then reads the rest in a fixed sequence.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormFieldDataTypeAdapterFactory implements TypeAdapterFactory {
    /**
     * Set once per factory. When true, write emits every field with its last values and aggregate
     * cache and keeps the full path. When false, it drops hidden, read-only and unchanged fields
     * and shortens bracketed paths.
     */
    private boolean verboseSerialization;

    public FormFieldDataTypeAdapterFactory(boolean verboseSerialization) {
        this.verboseSerialization = verboseSerialization;
    }

    /**
     * Reads an array of one-key objects, such as [{"Sum":5},{"Label":"x"}], into a map from key to
     * value. Each object must hold exactly one name, because endObject follows the first value. An
     * empty array gives an empty map, and a repeated key keeps its last value.
     */
    private Map<String, Object> readAggregateValuesCache(com.google.gson.stream.JsonReader jsonReader) throws IOException {
        Map<String, Object> result = new HashMap<>();

        jsonReader.beginArray();
        while (jsonReader.peek() != com.google.gson.stream.JsonToken.END_ARRAY) {
            jsonReader.beginObject();
            String name = jsonReader.nextName();
            Object value = readValue(jsonReader);
            jsonReader.endObject();

            result.put(name, value);
        }
        jsonReader.endArray();

        return result;
    }

    /**
     * Turns one JSON value into the plain object stored in FormFieldData: strings and booleans
     * stay as they are, numbers become BigInteger or BigDecimal, objects become Location,
     * FormFieldBinaryData or FormFieldScanData, and null stays null.
     */
    private Object readValue(com.google.gson.stream.JsonReader jsonReader) throws IOException {
        switch (jsonReader.peek()) {
            case STRING:
                return jsonReader.nextString();

            case NUMBER:
                // nextString returns the number's literal text, so no precision is lost: 42
                // becomes BigInteger 42 and 2.50 becomes BigDecimal 2.50. A literal with an
                // exponent but no dot, such as 1e5, goes to the BigInteger constructor, which
                // throws NumberFormatException.
                String numberValue = jsonReader.nextString();
                return numberValue.contains(".") ? new BigDecimal(numberValue) : new BigInteger(numberValue);

            case BOOLEAN:
                return jsonReader.nextBoolean();

            // The kind of object is decided by its first name alone: Latitude means Location, Id
            // (or a later binary name when Id was left out) means binary data, and ScanValue
            // means scan data. Names must come in the order
            // writeValue emits them.
            case BEGIN_OBJECT:
                jsonReader.beginObject();

                // Stays null when the first name matches none of the known kinds.
                BaseModel result = null;
                String nodeName = jsonReader.nextName();
                if (nodeName.equals("Latitude")) {
                    Location location = new Location();
                    result = location;
                    location.setLatitude(jsonReader.nextDouble());
                    // Longitude is read only when it is the very next name.
                    if (jsonReader.nextName().equals("Longitude")) {
                        location.setLongitude(jsonReader.nextDouble());
                    }
                }else if (nodeName.equals("Id") || nodeName.equals("Notes") || nodeName.equals("DurationSeconds") || nodeName.equals("BinaryDataType")) {
                    FormFieldBinaryData binaryData = new FormFieldBinaryData();
                    result = binaryData;
                    // A null Id is left out when nulls are not serialized.
                    final boolean hasId = nodeName.equals("Id");

                    if (hasId && jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
                        jsonReader.nextNull();
                    } else if (hasId) {
                        binaryData.setId(jsonReader.nextString());
                    }

                    // Without an Id, the first name is itself the second key, so it is handled
                    // here without reading another name.
                    if (!hasId || jsonReader.peek() == com.google.gson.stream.JsonToken.NAME) {
                        if (hasId) {
                            nodeName = jsonReader.nextName();
                        }
                        if (nodeName.equals("Notes")) {
                            if (jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
                                jsonReader.nextNull();
                            } else {
                                binaryData.setNotes(jsonReader.nextString());
                                // Notes imply type 0 and a duration implies type 1, so the type is
                                // right even if no BinaryDataType key follows; a later
                                // BinaryDataType still overrides it.
                                binaryData.setBinaryDataType(0);
                            }
                        } else if (nodeName.equals("DurationSeconds")) {
                            if (jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
                                jsonReader.nextNull();
                            } else {
                                binaryData.setDurationSeconds(jsonReader.nextInt());
                                binaryData.setBinaryDataType(1);
                            }
                        } else if (nodeName.equals("BinaryDataType")) {
                            if (jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
                                jsonReader.nextNull();
                            } else {
                                binaryData.setBinaryDataType(jsonReader.nextInt());
                            }
                        }
                    }

                    // Trace for {"Id":"a","Notes":"n","BinaryDataType":0}: Id sets a, the block
                    // above sets Notes and type 0, and this step reads the trailing type 0. When
                    // the type was already consumed above, the next token is END_OBJECT and this
                    // step does nothing.
                    if (jsonReader.peek() == com.google.gson.stream.JsonToken.NAME && jsonReader.nextName().equals("BinaryDataType")) {
                        if (jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
                            jsonReader.nextNull();
                        } else {
                            binaryData.setBinaryDataType(jsonReader.nextInt());
                        }
                    }
                }
                else if(nodeName.equals("ScanValue")) {
                    FormFieldScanData fieldScanData = new FormFieldScanData();
                    result = fieldScanData;
                    if (jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
                        jsonReader.nextNull();
                    } else {
                        fieldScanData.setScanValue(jsonReader.nextString());
                    }
                }
                jsonReader.endObject();

                return result;

            case NULL:
                jsonReader.nextNull();

                return null;
        }

        // Array tokens and any other kind reach here without being consumed and yield null.
        return null;
    }

    /**
     * Reads an array element by element. If any element reads as null, the whole result becomes
     * null and the rest of the array is skipped, so [1, null, 2] gives null while [] gives an
     * empty list.
     */
    private List<Object> readValues(com.google.gson.stream.JsonReader jsonReader) throws IOException {
        List<Object> result = new ArrayList<>();

        jsonReader.beginArray();
        while (jsonReader.peek() != com.google.gson.stream.JsonToken.END_ARRAY) {
            Object value = readValue(jsonReader);

            if (value == null) {
                result = null;
                while (jsonReader.hasNext()) {
                    jsonReader.skipValue();
                }
                break;
            }

            result.add(value);
        }
        jsonReader.endArray();

        return result;
    }

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // Only the exact class FormFieldData is handled; returning null lets Gson ask the next
        // factory, subclasses included.
        if (type.getRawType() != FormFieldData.class) {
            return null;
        }

        TypeAdapter<FormFieldData> formFieldDataAdapter = new TypeAdapter<FormFieldData>() {
            // Writes the map as an array of one-key objects, the shape readAggregateValuesCache
            // expects. A null map writes no key at all, while an empty map writes an empty array.
            private void writeAggregateValuesCache(com.google.gson.stream.JsonWriter jsonWriter, Map<String, Object> aggregateValuesCache) throws IOException {
                if (aggregateValuesCache != null) {
                    jsonWriter.name("AggregateValuesCache");
                    jsonWriter.beginArray();
                    for (Map.Entry<String,Object> entry : aggregateValuesCache.entrySet()) {
                        String keyName = entry.getKey();
                        Object valueData = entry.getValue();

                        jsonWriter.beginObject();
                        jsonWriter.name(keyName);
                        writeValue(gson, jsonWriter, valueData, true);
                        jsonWriter.endObject();
                    }
                    jsonWriter.endArray();
                }
            }

            private void writeCaptured(com.google.gson.stream.JsonWriter jsonWriter, Date captured, Location capturedAt) throws IOException {
                if (captured != null) {
                    jsonWriter.name("Captured");
                    // Both values go through gson, so the Date and Location adapters registered on
                    // that Gson instance decide their format.
                    gson.toJson(gson.toJsonTree(captured), jsonWriter);
                }

                // A location that Utilities.isZeroLatLon reports as zero is left out, just like a
                // null one.
                if (capturedAt != null && !Utilities.isZeroLatLon(capturedAt.getLatitude(), capturedAt.getLongitude())) {
                    jsonWriter.name("CapturedAt");
                    gson.toJson(gson.toJsonTree(capturedAt), jsonWriter);
                }
            }

            // Writes a value in the shape readValue reads back; types not listed here, such as
            // Integer, write nothing.
            private void writeValue(Gson gson, com.google.gson.stream.JsonWriter jsonWriter, Object value, boolean writeArray) throws IOException {
                if (value instanceof BigInteger) {
                    jsonWriter.value((BigInteger)value);
                } else if (value instanceof BigDecimal) {
                    jsonWriter.value((BigDecimal)value);
                } else if (value instanceof Long) {
                    jsonWriter.value((long)value);
                } else if (value instanceof Double) {
                    jsonWriter.value((double)value);
                } else if (value instanceof Boolean) {
                    jsonWriter.value((boolean)value);
                } else if (value instanceof String) {
                    jsonWriter.value(value.toString());
                } else if (value instanceof Location) {
                    jsonWriter.beginObject();
                    final Location location = (Location) value;
                    jsonWriter.name("Latitude").value(location.getLatitude());
                    jsonWriter.name("Longitude").value(location.getLongitude());
                    jsonWriter.endObject();
                } else if (value instanceof FormFieldBinaryData) {
                    jsonWriter.beginObject();
                    final FormFieldBinaryData binaryData = (FormFieldBinaryData)value;
                    // Id goes first and BinaryDataType last, with Notes only for type 0 and
                    // DurationSeconds only for type 1, matching the order readValue consumes.
                    jsonWriter.name("Id").value(binaryData.getId());
                    if (binaryData.getBinaryDataType() == 0) {
                        jsonWriter.name("Notes").value(binaryData.getNotes());
                    }else if(binaryData.getBinaryDataType() == 1) {
                        jsonWriter.name("DurationSeconds").value(binaryData.getDurationSeconds());
                    }
                    jsonWriter.name("BinaryDataType").value(binaryData.getBinaryDataType());
                    jsonWriter.endObject();
                } else if (value instanceof FormFieldScanData) {
                    jsonWriter.beginObject();
                    final FormFieldScanData scanData = (FormFieldScanData) value;
                    jsonWriter.name("ScanValue").value(scanData.getScanValue());
                    jsonWriter.endObject();
                }
            }

            // A single value takes precedence over a list, and nothing is written when both are
            // null. Outside the last-value case a list is also named Value; read tells the two
            // apart by peeking for an opening bracket.
            private void writeValues(com.google.gson.stream.JsonWriter jsonWriter, Object value, List<Object> values, boolean isLast, boolean writeArray) throws IOException {
                if (value != null) {
                    jsonWriter.name(isLast ? "lastValue" : "Value");

                    writeValue(gson, jsonWriter, value, writeArray);
                } else if (values != null) {
                    jsonWriter.name(isLast ? "lastValues" : "Value");
                    jsonWriter.beginArray();
                    for (Object valueData : values) {
                        writeValue(gson, jsonWriter, valueData, writeArray);
                    }

                    jsonWriter.endArray();
                }
            }

            // Applies the export rules in order: skip a null field, then (unless verbose) hidden
            // or read-only fields, then fields that are neither modified nor deleted. A
            // non-verbose deleted field writes only Path and Deleted true. Otherwise the current
            // value and capture data follow, and verbose mode adds last values and the aggregate
            // cache.
            @Override
            public void write(com.google.gson.stream.JsonWriter jsonWriter, FormFieldData value) throws IOException {
                FormFieldData fieldData = value;

                if (fieldData == null) {
                    return;
                } else if (!verboseSerialization && (fieldData.isHidden() || fieldData.isReadOnly())) {
                    // Do not export read-only or hidden fields
                    return;
                }

                final boolean isDeleted = fieldData.isDeleted();

                if (!fieldData.isModified() && !isDeleted && !verboseSerialization) {
                    return;
                }

                jsonWriter.beginObject();
                if (!TextUtils.isEmpty(fieldData.getPath())) {
                    jsonWriter.name("Path");

                    // For a path starting with a bracket, only the text inside the first pair is
                    // kept. For example, "[3].Name" gives start 1 and end 2, so 3 is written.
                    // Without a closing bracket, the text runs to the end.
                    if (!verboseSerialization && fieldData.getPath().startsWith("[")) {
                        // Prepare index from field path [n]
                        int start = fieldData.getPath().indexOf('[');
                        if (start == -1) {
                            start = 0;
                        } else {
                            start++;
                        }
                        int end = fieldData.getPath().indexOf(']');
                        if (end == -1) {
                            end = fieldData.getPath().length();
                        }

                        jsonWriter.value(fieldData.getPath().substring(start, end));
                    } else {
                        jsonWriter.value(fieldData.getPath());
                    }
                }

                if (verboseSerialization) {
                    writeValues(jsonWriter, fieldData.getLastValue(), fieldData.getLastValues(), true, true);
                    writeValues(jsonWriter, fieldData.getValue(), fieldData.getValues(), false, true);
                    writeCaptured(jsonWriter, fieldData.getCaptured(), fieldData.getCapturedAt());
                    writeAggregateValuesCache(jsonWriter, fieldData.getAggregateValuesCache());
                } else if (isDeleted) {
                    jsonWriter.name("Deleted").value(true);
                } else {
                    writeValues(jsonWriter, fieldData.getValue(), fieldData.getValues(), false, false);
                    writeCaptured(jsonWriter, fieldData.getCaptured(), fieldData.getCapturedAt());
                }

                jsonWriter.endObject();
            }

            // Rebuilds a FormFieldData from keys in any order; unknown keys, including Deleted,
            // are skipped. Each path setter is followed by parsePath so the parsed form matches
            // the new path. A JSON null yields null.
            @Override
            public FormFieldData read(com.google.gson.stream.JsonReader jsonReader) throws IOException {
                if (jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
                    jsonReader.nextNull();
                    return null;
                }

                FormFieldData instance = new FormFieldData();

                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String nodeName = jsonReader.nextName();

                    // Index and Path both set the path, so whichever comes later in the object
                    // wins.
                    if (nodeName.equals("Index")) {
                        instance.setPath(FieldPathUtils.buildPath(1, jsonReader.nextInt()).replace("[", "").replace("]", ""));
                        instance.parsePath();
                    } else if (nodeName.equals("Path")) {
                        instance.setPath(jsonReader.nextString());
                        instance.parsePath();
                    } else if (nodeName.equals("lastValue")) {
                        instance.setLastValue(readValue(jsonReader));
                    } else if (nodeName.equals("lastValues")) {
                        instance.setLastValues(readValues(jsonReader));
                    } else if (nodeName.equals("Value") && jsonReader.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
                        instance.setValues(readValues(jsonReader));
                    } else if (nodeName.equals("Value")) {
                        instance.setValue(readValue(jsonReader));
                    } else if (nodeName.equals("Captured")) {
                        instance.setCaptured(gson.fromJson(jsonReader, Date.class));
                    } else if (nodeName.equals("CapturedAt")) {
                        instance.setCapturedAt(gson.fromJson(jsonReader, Location.class));
                    } else if (nodeName.equals("AggregateValuesCache")) {
                        instance.setAggregateValuesCache(readAggregateValuesCache(jsonReader));
                    } else {
                        jsonReader.skipValue();
                    }
                }

                jsonReader.endObject();

                return instance;
            }
        };

        // The unchecked cast holds because T was checked to be FormFieldData above.
        return (TypeAdapter<T>)formFieldDataAdapter;
    }
}
