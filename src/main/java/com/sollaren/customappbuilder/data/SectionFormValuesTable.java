/*
 * Persists the values of section form fields, one row per field value, keyed by header, snapshot
 * flag, record instance, field index and field instance, and rebuilds FormData objects from those
 * rows. Each value is tagged with a value type and kept in the value_text column as a big integer,
 * a decimal, prefixed text, a label marker or a whole field serialized as JSON. Live rows carry
 * snapshot 0. createSnapshot copies them to snapshot 1, and restoreSnapshot or deleteSnapshot
 * later brings that copy back or drops it. Reads, aggregates, instance deletes and resequencing
 * touch only snapshot 0 rows.
 */
package com.sollaren.customappbuilder.data;

import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormFieldData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store field values for all the section forms. One row per field value
 */
public class SectionFormValuesTable extends Table
{
    public static final String TABLE_NAME         = "section_form_values";
    /**
     * Matches the highest version number used in tableDef, so raising it must go together with
     * adding rows for the new version there.
     */
    private static final int   TABLE_VERSION      = 3;

    public static final String KEY_HEADER_ID      = "header_id";
    public static final String KEY_SNAPSHOT       = "snapshot";
    public static final String KEY_INSTANCE       = "instance";
    public static final String KEY_FIELD_INDEX    = "field_index";
    public static final String KEY_FIELD_INSTANCE = "field_instance";
    public static final String KEY_VALUE_TYPE     = "value_type";
    public static final String KEY_VALUE_TEXT     = "value_text";
    /**
     * Numeric column from version 1, superseded by value_text in version 2; the constructor still
     * copies its content across.
     */
    public static final String KEY_VALUE_DEPRICATED = "value";
    public static final String KEY_HIDDEN        = "hidden";
    public static final String KEY_READ_ONLY     = "read_only";

    public static final int VALUE_TYPE_INTEGER    = 0;
    public static final int VALUE_TYPE_DOUBLE     = 1;
    public static final int VALUE_TYPE_TEXT       = 2;
    public static final int VALUE_TYPE_FORM_FIELD_DATA  = 3;
    public static final int VALUE_TYPE_LABEL      = 4;
    /**
     * Text written by saveValues. It is stored with TEXT_VALUE_TYPE_PREFIX in front, and readers
     * strip the first character, whereas VALUE_TYPE_TEXT rows are read back unchanged.
     */
    public static final int VALUE_TYPE_TEXT2       = 5;

    public static final int AGGREGATE_TYPE_SUM    = 0;
    public static final int AGGREGATE_TYPE_MAX    = 1;
    public static final int AGGREGATE_TYPE_MIN    = 2;
    public static final int AGGREGATE_TYPE_AVG    = 3;
    public static final int AGGREGATE_TYPE_COUNT  = 4;

    /**
     * Prepended to every VALUE_TYPE_TEXT2 string, so stored text such as "12" becomes "x12" and
     * never reads as a number; each reader removes exactly one character.
     */
    private static final String TEXT_VALUE_TYPE_PREFIX = "x";

    /**
     * Column definitions tagged with the schema version that introduced them; the five PRIMARY_KEY
     * columns together form the row key.
     */
    private TableRow[]             tableDef;

    private static final Logger Log = LoggerFactory.getLogger(SectionFormValuesTable.class);


    public SectionFormValuesTable(Database database)
    {
        super(database);

        tableDef = new TableRow[]
                {

                        // Version 1
                        new TableRow(1, KEY_HEADER_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
                        new TableRow(1, KEY_SNAPSHOT, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE, 0),
                        new TableRow(1, KEY_INSTANCE, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
                        new TableRow(1, KEY_FIELD_INDEX, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
                        new TableRow(1, KEY_FIELD_INSTANCE, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
                        new TableRow(1, KEY_VALUE_TYPE, TableRow.DbType.INT, TableRow.Nullable.TRUE),
                        new TableRow(1, KEY_VALUE_DEPRICATED, TableRow.DbType.NUMERIC, TableRow.Nullable.TRUE),
                        new TableRow(1, KEY_HIDDEN, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),

                        // Version 2
                        new TableRow(2, KEY_VALUE_TEXT, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),

                        // Version 3
                        new TableRow(3, KEY_READ_ONLY, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0)
                };

        // Opening the table must come first, because the index and the update below need the table
        // and, on an upgraded schema, the value_text column.
        open();

        String sql = String.format(Locale.US, "create index if not exists header_field_index on %s(%s,%s,%s)",
                                   TABLE_NAME, KEY_HEADER_ID, KEY_SNAPSHOT, KEY_FIELD_INDEX);
        database.get().execSQL(sql);

        // Copies old numeric values into value_text wherever the text is still missing. It runs on
        // every construction but only changes rows not yet migrated, so running it again does
        // nothing.
        sql = String.format(Locale.US,"update %s set %s=%s where %s is null and %s is not null",
                            TABLE_NAME, KEY_VALUE_TEXT, KEY_VALUE_DEPRICATED, KEY_VALUE_TEXT, KEY_VALUE_DEPRICATED);
        database.get().execSQL(sql);
    }

    public void createSnapshot(String headerIds)
    {
        // Duplicates every row of the listed headers with snapshot set to 1. headerIds is spliced
        // in as a comma-separated id list. If a snapshot already exists for a header, the insert
        // hits the primary key, so deleteSnapshot must run first.
        String sql = String.format(Locale.US,"insert into %s(%s,%s,%s,%s,%s,%s,%s,%s,%s) select %s,1,%s,%s,%s,%s,%s,%s,%s from %s where %s in (%s)",
                                   TABLE_NAME, KEY_HEADER_ID, KEY_SNAPSHOT, KEY_INSTANCE, KEY_FIELD_INDEX, KEY_FIELD_INSTANCE,
                                   KEY_VALUE_TYPE, KEY_HIDDEN, KEY_VALUE_TEXT, KEY_READ_ONLY,
                                   KEY_HEADER_ID, KEY_INSTANCE, KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE,
                                   KEY_HIDDEN, KEY_VALUE_TEXT, KEY_READ_ONLY,
                                   TABLE_NAME, KEY_HEADER_ID, headerIds);
        database.get().execSQL(sql);
    }

    public void deleteHeaderValues(long headerId)
    {
        // Removes only the live rows of one header and leaves any snapshot copy in place.
        String sql = String.format(Locale.US,"delete from %s where %s=%d and %s=0", TABLE_NAME, KEY_HEADER_ID, headerId, KEY_SNAPSHOT);
        database.get().execSQL(sql);
    }

    public void deleteHeaderValuesByCsv(String headerIds)
    {
        String sql = String.format(Locale.US,"delete from %s where %s in (%s) and %s=0", TABLE_NAME, KEY_HEADER_ID, headerIds, KEY_SNAPSHOT);
        database.get().execSQL(sql);
    }

    public void deleteInstanceValues(long headerId, int instance)
    {
        // Deletes the live rows of a single record instance. Later instances keep their numbers
        // until resequenceInstanceValues shifts them down.
        String sql = String.format(Locale.US,"delete from %s %s", TABLE_NAME, getInstanceWhere(headerId, instance));
        database.get().execSQL(sql);

    }

    public void deleteSnapshot(String headerIds)
    {
        String sql = String.format(Locale.US,"delete from %s where %s in (%s) and %s=1", TABLE_NAME, KEY_HEADER_ID, headerIds, KEY_SNAPSHOT);
        database.get().execSQL(sql);
    }

    /**
     * Get aggregate amount of specific field for a specific header
     *
     * @param headerId     header for which aggregate is performed
     * @param fieldIndex   index of the field for which aggregate is performed
     * @param aggregateType aggregation type: sum, max, min, avg, count
     * @return Aggregate value or null
     */
    public Object getAggregateValue(long headerId, int fieldIndex, int aggregateType)
    {
        String agg = getAggregateTypeName(aggregateType);
        // The aggregate's second column, avg(value_type), stands in for the rows' type. When all
        // rows share one type the average equals it; a mix of 0 and 1 gives 0.5, which getInt
        // truncates to 0. Text2 rows are aggregated on their prefixed text, and every other type
        // is cast to numeric first. Hidden rows are excluded by getAggFieldWhere.
        String sql = String.format(Locale.US,"select %s(case when %s=%d then %s else cast(%s as numeric) end),avg(%s) from %s %s", agg, KEY_VALUE_TYPE, VALUE_TYPE_TEXT2, KEY_VALUE_TEXT, KEY_VALUE_TEXT, KEY_VALUE_TYPE, TABLE_NAME, getAggFieldWhere(headerId, fieldIndex));
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if(cursor != null)
        {
            try
            {
                // With no matching rows, sum, min, max and avg return null and the type reads as
                // 0, so the result becomes BigInteger 0. Count returns "0" and gives the same
                // result.
                String value = cursor.getString(0);
                int valueType = cursor.getInt(1);
                // Numeric results, and every count, are parsed by form: "42" becomes BigInteger 42
                // and "12.5" becomes BigDecimal 12.5.
                if(valueType == VALUE_TYPE_INTEGER || valueType == VALUE_TYPE_DOUBLE || aggregateType == AGGREGATE_TYPE_COUNT)
                {
                    if (TextUtils.isEmpty(value))
                        return BigInteger.valueOf(0);
                    else if (!value.contains("."))
                        return new BigInteger(value);
                    else
                        return new BigDecimal(value);
                }
                else if(valueType == VALUE_TYPE_TEXT2)
                {
                    // A min or max over text2 rows returns one stored string, so its prefix is
                    // removed here before the value is handed back.
                    if (value.startsWith(TEXT_VALUE_TYPE_PREFIX))
                        return value.substring(1);
                }
                return value;
            }
            finally
            {
                cursor.close();
            }
        }
        return null;
    }

    public FormData getValues(long headerId, int instance)
    {
        String sql = String.format(Locale.US,"select %s,%s,%s,%s,%s,%s from %s %s", KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_VALUE_TEXT, KEY_HIDDEN, KEY_READ_ONLY,
                                   TABLE_NAME, getInstanceWhere(headerId, instance));

        FormData values = new FormData();
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if(cursor != null)
        {
            try
            {
                // The loop reads the current row before advancing, so it relies on checkCursor
                // handing back a cursor already on its first row. Rows that createValue rejects
                // are skipped.
                do
                {
                    FormFieldData value = createValue(cursor, headerId, instance);
                    if(value != null)
                        values.getFieldValues().add(value);
                } while (cursor.moveToNext());
            }
            finally
            {
                cursor.close();
            }
        }
        return values;
    }

    public List<FormData> getValuesList(long headerId, String fieldIndices, int numInstances)
    {
        // Rows come ordered by instance and then by insertion (rowid), so each instance's fields
        // arrive together. The instance number is read from column 6. fieldIndices is spliced in
        // as a comma-separated list.
        String sql = String.format(Locale.US,"select %s,%s,%s,%s,%s,%s,%s from %s where %s=%d and %s=0 and %s in (%s) order by %s,%s",
                                   KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_VALUE_TEXT, KEY_HIDDEN, KEY_READ_ONLY,
                                   KEY_INSTANCE, TABLE_NAME,
                                   KEY_HEADER_ID, headerId, KEY_SNAPSHOT, KEY_FIELD_INDEX, fieldIndices, KEY_INSTANCE,
                                   "rowid");
        List<FormData> list = new ArrayList<>();
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if(cursor != null)
        {
            try
            {
                int i = 1;
                int instance;
                // Starting oldRow at the first row's instance keeps the first row from closing an
                // empty group.
                int oldRow = cursor.getInt(6);
                FormData values = new FormData();

                do
                {
                    instance = cursor.getInt(6);

                    // A new instance number closes the current group and moves the expected
                    // instance i forward by one.
                    if(instance != oldRow)
                    {
                        list.add(values);
                        values = new FormData();
                        i += 1;
                    }

                    // Instances without stored values get an empty entry
                    if(instance != i)
                    {
                        // Fills the gaps with empty FormData. For instances 1, 1, 3: the rows of 1
                        // are added, then an empty entry for 2, and 3 becomes the open group. If
                        // the first instance is 2, the empty entry for 1 is added first.
                        while(i < instance)
                        {
                            list.add(values);
                            values = new FormData();
                            i += 1;
                        }
                        i = instance;
                    }

                    FormFieldData value = createValue(cursor, headerId, instance);
                    if(value != null)
                        values.getFieldValues().add(value);

                    oldRow = instance;
                } while (cursor.moveToNext());

                // The last open group is added only here, after the loop ends.
                list.add(values);
            }
            finally
            {
                cursor.close();
            }
        }

        int count = list.size();
        // Pads with empty entries so that a header with no rows, or with fewer stored instances
        // than numInstances, still yields numInstances entries.
        while(count < numInstances)
        {
            list.add(new FormData());
            count++;
        }

        return list;
    }

    public void open()
    {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    public void resequenceInstanceValues(long headerId, int recordCount)
    {
        // Closes the gap left by a removed instance. With recordCount 2, instances 3 and 4 become
        // 2 and 3. The rows at recordCount must already be deleted, or the shifted rows collide
        // with them on the primary key.
        String sql = String.format(Locale.US,"update %s set %s=%s-1 where %s=%d and %s=0 and %s>%d",
                TABLE_NAME, KEY_INSTANCE, KEY_INSTANCE,
                KEY_HEADER_ID, headerId, KEY_SNAPSHOT,
                KEY_INSTANCE, recordCount);
        database.get().execSQL(sql);
    }

    public void restoreSnapshot(String headerIds)
    {
        // The live rows are deleted first, so that renumbering the snapshot rows to 0 cannot
        // collide with them on the primary key.
        String sql = String.format(Locale.US,"delete from %s where %s in (%s) and %s=0",TABLE_NAME, KEY_HEADER_ID, headerIds, KEY_SNAPSHOT);
        database.get().execSQL(sql);

        sql = String.format(Locale.US,"update %s set %s=0 where %s in (%s)", TABLE_NAME, KEY_SNAPSHOT, KEY_HEADER_ID, headerIds);
        database.get().execSQL(sql);
    }

    public void saveValues(long headerId, int instance, FormData values)
    {
        if (values != null)
        {
            // The snapshot column is not bound, so each row takes that column's default. "replace"
            // overwrites any existing row with the same key instead of failing.
            String sql = String.format(Locale.US,"replace into %s (%s,%s,%s,%s,%s,%s,%s,%s) values (?,?,?,?,?,?,?,?)",
                    TABLE_NAME, KEY_HEADER_ID, KEY_INSTANCE, KEY_FIELD_INDEX, KEY_FIELD_INSTANCE, KEY_VALUE_TYPE, KEY_VALUE_TEXT, KEY_HIDDEN, KEY_READ_ONLY);
            SQLiteStatement sqLiteStatement = database.get().compileStatement(sql);
            try
            {
                for (FormFieldData value : values.getFieldValues())
                {
                    // Page-only and empty fields are never stored, so saving does not remove a
                    // value already stored for such a field.
                    if (value.isPageOnly() || value.isEmpty())
                        continue;
                    sqLiteStatement.bindLong(1, headerId);
                    sqLiteStatement.bindLong(2, instance);
                    sqLiteStatement.bindLong(3, value.getFieldIndex());
                    sqLiteStatement.bindLong(4, value.getInstanceNum());
                    if (value.isLabel())
                    {
                        // A label has no value; only its type is recorded, and createValue
                        // rebuilds it from the type alone.
                        sqLiteStatement.bindLong(5, VALUE_TYPE_LABEL);
                        sqLiteStatement.bindNull(6);
                    }
                    else if (value.getValue() != null)
                    {
                        Object data = value.getValue();
                        if (data instanceof BigInteger)
                        {
                            sqLiteStatement.bindLong(5, VALUE_TYPE_INTEGER);
                            sqLiteStatement.bindString(6, data.toString());
                        }
                        else if (data instanceof BigDecimal)
                        {
                            sqLiteStatement.bindLong(5, VALUE_TYPE_DOUBLE);
                            sqLiteStatement.bindString(6, data.toString());
                        }
                        else if (data instanceof String)
                        {
                            sqLiteStatement.bindLong(5, VALUE_TYPE_TEXT2);
                            sqLiteStatement.bindString(6, TEXT_VALUE_TYPE_PREFIX + data.toString());
                        }
                        else
                        {
                            // Any other value object is stored by serializing the entire field as
                            // JSON. The field's path is read before clean() and put back
                            // afterwards, so the caller's field keeps its path while the JSON is
                            // built from the cleaned field.
                            sqLiteStatement.bindLong(5, VALUE_TYPE_FORM_FIELD_DATA);
                            String path = String.valueOf(value.getPath());
                            value.clean();
                            String json = value.toJson(true);
                            value.setPath(path);
                            sqLiteStatement.bindString(6, json);
                        }
                    }
                    else if (value.getValues() == null)
                    {
                        // A field with neither a single value nor a list of values is logged and
                        // written to nothing.
                        Log.error("saveValues(): Value/Values are null: headerId: {} pageIndex: {} fieldIndex: {} instance: {}", headerId, value.getPageIndex(), value.getFieldIndex(), instance);
                        continue;
                    }
                    else
                    {
                        sqLiteStatement.bindLong(5, VALUE_TYPE_FORM_FIELD_DATA);
                        String path = String.valueOf(value.getPath());
                        value.clean();
                        String json = value.toJson(true);
                        value.setPath(path);
                        sqLiteStatement.bindString(6, json);
                    }
                    sqLiteStatement.bindLong(7, (value.isHidden() ? 1 : 0));
                    sqLiteStatement.bindLong(8, (value.isReadOnly() ? 1 : 0));

                    sqLiteStatement.executeInsert();
                    // Bindings are cleared after each row so that no argument carries over into
                    // the next field's insert.
                    sqLiteStatement.clearBindings();

                }
            }
            finally
            {
                sqLiteStatement.close();
            }
        }

    }

    /**
     * Builds one field from a cursor row laid out as field index, field instance, type, text,
     * hidden, read-only. It returns null when a non-label row has no text. Page index is always
     * set to 1.
     */
    private FormFieldData createValue(Cursor cursor, long headerId, long instance)
    {
        int valueType = cursor.getInt(2);

        FormFieldData field = null;
        // For JSON rows the field is created by deserializing the stored text further down, so no
        // empty field is built here.
        if (valueType != VALUE_TYPE_FORM_FIELD_DATA)
        {
            field = new FormFieldData();
            field.setPageIndex(1);
            field.setFieldIndex(cursor.getInt(0));
            field.setInstanceNum(cursor.getInt(1));
        }

        if (valueType == VALUE_TYPE_LABEL)
        {
            field.setLabel(true);
        }
        else
        {
            String value = cursor.getString(3);
            if (value == null)
            {
                Log.error("getValues(): Value is null: headerId: {} pageIndex: {} fieldIndex: {} instance: {}", headerId, field.getPageIndex(), field.getFieldIndex(), instance);
                return null;
            }
            if (valueType == VALUE_TYPE_INTEGER)
            {
                field.setValue(new BigInteger(value));
            }
            else if (valueType == VALUE_TYPE_DOUBLE)
            {
                field.setValue(new BigDecimal(value));
            }
            else if (valueType == VALUE_TYPE_FORM_FIELD_DATA)
            {
                // The deserialized field replaces the whole object, and its page index, field
                // index and instance are then overwritten from the row's key columns.
                field = BaseModel.fromJson(value, FormFieldData.class);
                field.setPageIndex(1);
                field.setFieldIndex(cursor.getInt(0));
                field.setInstanceNum(cursor.getInt(1));
            }
            else if (valueType == VALUE_TYPE_TEXT2)
            {
                // Drops the one-character prefix that saveValues added.
                value = value.substring(1);
                field.setValue(value);
            }
            else
            {
                // VALUE_TYPE_TEXT, and any unknown type, is returned as the raw text.
                field.setValue(value);
            }
        }

        field.setHidden(cursor.getInt(4) == 1);
        field.setReadOnly(cursor.getInt(5) == 1);

        // The path is rebuilt only after the page index, field index and instance have been set.
        field.constructPath();
        return field;
    }

    private String getAggFieldWhere(long headerId, int fieldIndex)
    {
        // Covers the live rows of one field across all instances of the header, leaving out hidden
        // rows.
        return String.format(Locale.US,"where %s=%d and %s=0 and %s=%d and %s=0", KEY_HEADER_ID, headerId, KEY_SNAPSHOT, KEY_FIELD_INDEX, fieldIndex, KEY_HIDDEN);
    }

    private String getInstanceWhere(long headerId, int instance)
    {
        // Selects the live rows of one record instance; deleteInstanceValues and getValues share
        // it.
        return String.format(Locale.US,"where %s=%d and %s=0 and %s=%d", KEY_HEADER_ID, headerId, KEY_SNAPSHOT, KEY_INSTANCE, instance);
    }

    private String getAggregateTypeName(int aggregateType)
    {
        switch(aggregateType)
        {
            case AGGREGATE_TYPE_MIN:
                return "min";
            case AGGREGATE_TYPE_MAX:
                return "max";
            case AGGREGATE_TYPE_AVG:
                return "avg";
            case AGGREGATE_TYPE_SUM:
                return "sum";
            case AGGREGATE_TYPE_COUNT:
                return "count";
        }
        // An unknown type yields an empty name, so the query selects the bare case expression
        // alongside avg, and SQLite takes its value from one of the matching rows.
        return "";
    }

}
