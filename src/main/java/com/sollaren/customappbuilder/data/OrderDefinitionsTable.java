/*
 * Stores order definitions in an encrypted SQLite table whose primary key is the pair of type and
 * version, while callers refer to each definition by SQLite's rowid. Forms, status definitions and
 * client custom fields are kept as JSON text and parsed with the shared Gson from BaseModel.
 * createOrder turns rows into Order objects, and separate getters read one JSON column by rowid.
 * saveOrderDefinition inserts a new definition. When the type and version already exist, it
 * rewrites only that row's client custom fields.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteConstraintException;

public class OrderDefinitionsTable extends Table {

    public static final String TABLE_NAME = "order_definitions";
    public static final String KEY_TYPE = "type";
    public static final String KEY_VERSION = "version";
    public static final String KEY_ENGINE_VERSION = "engine_version";
    public static final String _KEY_FORM_DEFINITION = "form_definition";
    public static final String KEY_FORM = "form";
    public static final String KEY_STATUS_DEFINITIONS = "status_definitions";
    public static final String KEY_CLIENT_CUSTOM_FIELDS_DEFINITION = "client_custom_fields_definition";


    /**
     * Rows tagged 2 and 3 add the form and client custom fields columns. The tag-1 form_definition
     * row is marked for deletion rather than given a type.
     */
    private static final int TABLE_VERSION = 3;

    private TableRow[] tableDef = new TableRow[]{
            new TableRow(1, KEY_TYPE, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_VERSION, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_ENGINE_VERSION, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, _KEY_FORM_DEFINITION, TableRow.Delete.TRUE),
            new TableRow(1, KEY_STATUS_DEFINITIONS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            new TableRow(2, KEY_FORM, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(3, KEY_CLIENT_CUSTOM_FIELDS_DEFINITION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
    };

    public OrderDefinitionsTable(Database database) {
        super(database);
        // Opening in the constructor makes a new instance ready for queries.
        open();
    }

    /**
     * Builds an Order from the current row using the inherited getters with fallbacks: -1 for
     * rowid and engine version, and the empty string for text. The type column becomes the
     * caption. Client custom fields are not read here; getClientCustomFieldsDefinition loads them.
     */
    private Order createOrder(Cursor cursor) {
        Order order = new Order();

        order.setOrderDefinitionId(getLong(cursor, "rowid", -1));
        order.setCaption(getString(cursor, KEY_TYPE, ""));
        order.setVersion(getString(cursor, KEY_VERSION, ""));
        order.setEngineVersion(getInt(cursor, KEY_ENGINE_VERSION, -1));

        String form = getString(cursor, KEY_FORM, "");
        // An empty value, including the "" fallback, leaves the form unset.
        if (!TextUtils.isEmpty(form)) {
            order.setForm(BaseModel.fromJson(form, Form.class));
        }

        String definitions = getString(cursor, KEY_STATUS_DEFINITIONS, "");
        if (!TextUtils.isEmpty(definitions)) {
            OrderStatus[] statusDefinitions = BaseModel.getGson().fromJson(definitions, OrderStatus[].class);
            // Arrays.asList gives a fixed-size list backed by the parsed array, so adding to it
            // throws UnsupportedOperationException.
            order.setStatusDefinitions(Arrays.asList(statusDefinitions));
        }

        return order;
    }

    public ClientCustomFieldsDefinition getClientCustomFieldsDefinition(long orderDefinitionId) {
		String query = String.format(Locale.US, "select %s from %s where %s=%d",
                KEY_CLIENT_CUSTOM_FIELDS_DEFINITION,
                TABLE_NAME,
                "rowid",
                orderDefinitionId
		);

        // Rowid selects at most one row. A null cursor makes the method return null.
        Cursor cursor = checkCursor(database.get().rawQuery(query, null));
        if (cursor != null) {
            try {
                String strClientList = getString(cursor, KEY_CLIENT_CUSTOM_FIELDS_DEFINITION, "");
                return BaseModel.fromJson(strClientList, ClientCustomFieldsDefinition.class);
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Custom list IDs on forms in the order statuses also need to be loaded.
     *
     * @param listIds List in which to add the list IDs.
     */
    void getCustomListIdsFromStatusForms(Set<Long> listIds) {
		// Reads the status JSON of every definition from column 0, the only column selected.
		// Results collect in the caller's set, so an id used by several statuses or definitions is
		// kept once. Each form gets a context string built from its status label.
		String query = String.format(Locale.US, "select %s from %s", KEY_STATUS_DEFINITIONS, TABLE_NAME);

		Cursor cursor = checkCursor(database.get().rawQuery(query, null));
		if (cursor != null) {
			try {
				do {
					String orderStatusesJson = cursor.getString(0);
					OrderStatus[] orderStatuses = BaseModel.getGson().fromJson(orderStatusesJson, OrderStatus[].class);

					for (OrderStatus orderStatus : orderStatuses) {
						// A status without a form adds no ids.
						if (orderStatus.getForm() != null) {
							orderStatus.getForm().getCustomListIds("Order status: " + orderStatus.getLabel(), listIds);
						}
					}
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
    }

    public long getOrderDefinitionId(String orderType, String version) {
        String query = String.format(Locale.US, "select %s from %s where %s=? and %s=?",
                "rowid",
                OrderDefinitionsTable.TABLE_NAME,
                OrderDefinitionsTable.KEY_TYPE,
                OrderDefinitionsTable.KEY_VERSION
        );

        // Type and version are bound as arguments and together form the primary key, so at most
        // one rowid comes back; -1 means no match.
        Cursor cursor = checkCursor(database.get().rawQuery(query, new String[] {orderType, version}));
        if (cursor != null) {
            try {
                return getLong(cursor, "rowid", -1l);
            } finally {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * @param orderDefinitionIds ids
     * @param fullDefinitions If true, all columns are loaded.  If false, the form and status definitions are left out.
     * @return The orders identified by ids.
     */
    public List<Order> getOrderDefinitions(List<Long> orderDefinitionIds, boolean fullDefinitions) {
        // The light query selects the columns from getColumnNames with form and status definitions
        // excluded. The full query prefixes rowid because select * does not include it for this
        // table's text key.
        String columns = !fullDefinitions
                ? getColumnNames(tableDef, new String[] {KEY_FORM, KEY_STATUS_DEFINITIONS})
                : "rowid, *";

		// idsToCsv supplies the in list. With no order by, results need not follow the order of
		// the ids, and ids with no row are skipped.
		String query = String.format(Locale.US, "select %s from %s where %s in (%s)",
                columns,
                TABLE_NAME,
                "rowid",
                idsToCsv(orderDefinitionIds)
		);

        List<Order> orders = new ArrayList<>();

        // The do-while reads the current row before moving; a null cursor leaves the list empty.
        Cursor cursor = checkCursor(database.get().rawQuery(query, null));
        if (cursor != null) {
            try {
                do {
                    orders.add(createOrder(cursor));
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }

        return orders;
    }

    public Form getOrderForm(long orderDefinitionId) {
		// Reads only the form JSON of one definition by rowid, and returns null when checkCursor
		// gives no cursor.
		String query = String.format(Locale.US, "select %s from %s where %s=%d",
                KEY_FORM,
                TABLE_NAME,
                "rowid",
                orderDefinitionId
		);

        Cursor cursor = checkCursor(database.get().rawQuery(query, null));
        if (cursor != null) {
            try {
                String strForm = getString(cursor, KEY_FORM, "");
                return BaseModel.fromJson(strForm, Form.class);
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    public List<OrderStatus> getOrderStatusList(long orderDefinitionId) {
		String query = String.format(Locale.US, "select %s from %s where %s=%d",
                KEY_STATUS_DEFINITIONS,
                TABLE_NAME,
                "rowid",
                orderDefinitionId
		);

        Cursor cursor = checkCursor(database.get().rawQuery(query, null));
        if (cursor != null) {
            try {
                String strStatuses = getString(cursor, KEY_STATUS_DEFINITIONS, "");
                OrderStatus[] orderStatuses = BaseModel.getGson().fromJson(strStatuses, OrderStatus[].class);
                // The status column is NOT NULL in the schema. The parsed array is wrapped as a
                // fixed-size list.
                return Arrays.asList(orderStatuses);
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    /**
     * Returns the rowid of the new row, or of the existing row with the same type and version.
     */
    public long saveOrderDefinition(Order m, ClientCustomFieldsDefinition clientCustomFieldsDefinition) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_TYPE, m.getCaption());
        contentValues.put(KEY_VERSION, m.getVersion());
        contentValues.put(KEY_ENGINE_VERSION, m.getEngineVersion());
        if (m.getForm() != null) {
            contentValues.put(KEY_FORM, m.getForm().toJson());
        }
        if (m.getStatusDefinitions() != null) {
            contentValues.put(KEY_STATUS_DEFINITIONS, BaseModel.getGson().toJson(m.getStatusDefinitions(),
                    m.getStatusDefinitions().getClass()));
        }
        if (clientCustomFieldsDefinition != null) {
            contentValues.put(KEY_CLIENT_CUSTOM_FIELDS_DEFINITION,
                    BaseModel.getGson().toJson(clientCustomFieldsDefinition, ClientCustomFieldsDefinition.class));
        }

        try {
            // insertOrThrow raises a constraint clash as SQLiteConstraintException instead of
            // returning -1, which leads to the update path.
            return database.get().insertOrThrow(TABLE_NAME, null, contentValues);
        } catch (SQLiteConstraintException e) {
            // On a clash the existing row keeps its engine version, form and status definitions,
            // and only the client custom fields are written. If none were given they are set to
            // "", which clears a stored definition. For example, saving type Delivery version 2 a
            // second time without client fields keeps the first form and empties the client
            // fields.
            long rowId = getOrderDefinitionId(m.getCaption(), m.getVersion());
            contentValues.remove(KEY_TYPE);
            contentValues.remove(KEY_VERSION);
            contentValues.remove(KEY_ENGINE_VERSION);
            contentValues.remove(KEY_FORM);
            contentValues.remove(KEY_STATUS_DEFINITIONS);
            if (!contentValues.containsKey(KEY_CLIENT_CUSTOM_FIELDS_DEFINITION)) {
                contentValues.put(KEY_CLIENT_CUSTOM_FIELDS_DEFINITION, "");
            }

            database.get().update(TABLE_NAME,
                    contentValues,
                    String.format(Locale.US, "%s=%d", "rowid", rowId),
                    null);

            return rowId;
        }
    }

}
