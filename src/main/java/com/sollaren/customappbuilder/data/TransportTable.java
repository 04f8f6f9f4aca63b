/*
 * New rows come in through submitData and submitFile, which both go through one private insert,
 * and the transport job picks them with getNext, which skips rows that still wait on binaries and
 * rows whose state is newer than the timeout. Every state change goes through stateValues, so
 * state and timestamp are always written together, and that timestamp is what getNext measures the
 * timeout against. All reads share getListBySql and createTransportItem. getList, and
 * getByEntityIdAndDataType with withData false, leave the data column out of the select, and
 * createTransportItem copes with its absence. Wait mask bits are changed by one SQL update on the
 * stored value rather than read into Java and written back.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.TransportItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

import org.joda.time.DateTime;

/**
 * The upload queue. Each row is one item for the transport job: JSON data or a file to send, its
 * IDataAccess.TRANSPORT_DATA_TYPE_*, its TRANSPORT_STATE_* with the time that state was set and how
 * often it was set again, and the wait mask of binaries a form row waits for.
 */
public class TransportTable extends Table {
	public static final String TABLE_NAME = "transport";
	public static final String KEY_NAME = "name";
	public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
	public static final String KEY_ENTITY_ID = "entity_id";
	public static final String KEY_DATA = "data";
	public static final String KEY_FILE_NAME = "file_name";
	public static final String KEY_FILE_PATH = "file_path";			// folder of the file, the task id
	public static final String KEY_DATA_TYPE = "data_type";
	public static final String KEY_BINARY_DATA_TYPE = "binary_data_type";
	public static final String KEY_STATE = "state";
	/**
	 * Never written by insert; only the updateState overload that takes a stateCount sets it, and
	 * that overload stores the value as given.
	 */
	public static final String KEY_STATE_COUNT = "state_count";
	public static final String KEY_TIMESTAMP = "timestamp";			// when the state was set
	/**
	 * getNext returns a row only while this is 0; bits are set and cleared through
	 * updateWaitMaskBits, and file rows start at 0.
	 */
	public static final String KEY_WAIT_MASK = "wait_mask";
	/**
	 * Set only together with its expiration, by updatBinaryUrls for file rows and updatDebugUrl
	 * for entity and data type rows.
	 */
	public static final String KEY_SEND_URL = "send_url";
	public static final String KEY_SEND_URL_EXPIRATION = "send_url_expiration";
	/**
	 * Written only by the updateState overload that takes a statusCheckUrl.
	 */
	public static final String KEY_STATUS_CHECK_URL = "status_check_url";

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_ENTITY_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_FILE_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_FILE_PATH, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_DATA_TYPE, TableRow.DbType.INT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_BINARY_DATA_TYPE, TableRow.DbType.INT, TableRow.Nullable.FALSE, -1),
			new TableRow(1, KEY_STATE, TableRow.DbType.INT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_STATE_COUNT, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_WAIT_MASK, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_SEND_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_SEND_URL_EXPIRATION, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_STATUS_CHECK_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
	};

	/**
	 * Opens the table at once, so a new instance can be queried right away.
	 */
	public TransportTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	/**
	 * Reads the row the cursor is on. The data column may be left out of the select.
	 */
	private TransportItem createTransportItem(Cursor cursor) {
		TransportItem item = new TransportItem();
		item.setId(getLong(cursor, KEY_ID, -1));
		item.setName(getString(cursor, KEY_NAME, ""));
		item.setCompanyModuleId(getLong(cursor, KEY_COMPANY_MODULE_ID, 0));
		item.setEntityId(getLong(cursor, KEY_ENTITY_ID, 0));
		// The index is -1 when the select left the data column out, as getList does; the item's
		// data then stays unset instead of reading a column that is not there.
		int index = cursor.getColumnIndex(KEY_DATA);
		if (index != -1) {
			item.setData(cursor.getString(index));
		}
		// Null on rows queued by submitData, which passes no file name; file_path holds the task
		// id and may be null on either kind of row.
		item.setFileName(cursor.getString(cursor.getColumnIndex(KEY_FILE_NAME)));
		item.setFilePath(cursor.getString(cursor.getColumnIndex(KEY_FILE_PATH)));
		item.setDataType(getInt(cursor, KEY_DATA_TYPE, -1));
		item.setBinaryDataType(getInt(cursor, KEY_BINARY_DATA_TYPE, -1));
		item.setState(getInt(cursor, KEY_STATE, 0));
		item.setStateCount(getInt(cursor, KEY_STATE_COUNT, 0));
		item.setTimestamp(getLong(cursor, KEY_TIMESTAMP, 0));
		item.setWaitMask(getLong(cursor, KEY_WAIT_MASK, 0));
		item.setSendUrl(cursor.getString(cursor.getColumnIndex(KEY_SEND_URL)));
		// Checked for null so that an item without a send URL gets no expiration, rather than a
		// DateTime built from 0.
		index = cursor.getColumnIndex(KEY_SEND_URL_EXPIRATION);
		if (!cursor.isNull(index)) {
			item.setSendUrlExpiration(new DateTime(cursor.getLong(index)));
		}
		item.setStatusCheckUrl(cursor.getString(cursor.getColumnIndex(KEY_STATUS_CHECK_URL)));
		return item;
	}

	/**
	 * The do-while reads the current row before moving, so it relies on checkCursor returning
	 * either a cursor already on the first row or null; null yields an empty list. The cursor is
	 * closed even if building an item throws.
	 */
	private List<TransportItem> getListBySql(String sql, String... args) {
		List<TransportItem> list = new ArrayList<>();
		Cursor cursor = checkCursor(database.get().rawQuery(sql, args));
		if (cursor != null) {
			try {
				do {
					list.add(createTransportItem(cursor));
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Returns the first row or null. Callers either select by primary key or add limit 1, so at
	 * most one row comes back.
	 */
	private TransportItem getItemBySql(String sql, String... args) {
		List<TransportItem> list = getListBySql(sql, args);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * taskId goes into the file_path column. Either data or fileName is null, depending on which
	 * submit method called.
	 */
	private long insert(String name, long companyModuleId, long entityId, String data, String fileName, int dataType, int state, long timestamp, String taskId, int binaryDataType, long waitMask) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
		values.put(KEY_ENTITY_ID, entityId);
		values.put(KEY_DATA, data);
		values.put(KEY_FILE_NAME, fileName);
		values.put(KEY_FILE_PATH, taskId);
		values.put(KEY_DATA_TYPE, dataType);
		values.put(KEY_BINARY_DATA_TYPE, binaryDataType);
		values.put(KEY_STATE, state);
		values.put(KEY_TIMESTAMP, timestamp);
		values.put(KEY_WAIT_MASK, waitMask);
		return database.get().insertOrThrow(TABLE_NAME, null, values);
	}

	/**
	 * Queues JSON data. Returns the new row id.
	 */
	public long submitData(String name, long companyModuleId, long entityId, String data, int dataType, int state, long timestamp, String taskId, int binaryDataType, long waitMask) {
		// A null file name marks this as a data row.
		return insert(name, companyModuleId, entityId, data, null, dataType, state, timestamp, taskId, binaryDataType, waitMask);
	}

	/**
	 * Queues a file; taskId is the folder it lives in (null: the entity id's folder).
	 */
	public long submitFile(String name, long companyModuleId, long entityId, String fileName, int dataType, int state, long timestamp, String taskId, int binaryDataType) {
		// The wait mask is fixed at 0, so a file row never waits and getNext can pick it as soon
		// as its timeout has passed.
		return insert(name, companyModuleId, entityId, null, fileName, dataType, state, timestamp, taskId, binaryDataType, 0);
	}

	/**
	 * The oldest item in one of the given states whose state was set at least timeout ms ago, or
	 * null. Items waiting on binaries (wait mask not clear) are left out.
	 */
	public TransportItem getNext(int[] states, long timeout) {
		// One argument per state for the in list, then one more slot for the time cutoff.
		String[] args = new String[states.length + 1];
		for (int i = 0; i < states.length; i++) {
			args[i] = String.valueOf(states[i]);
		}
		// Example: with timeout 60000 and now at 1000000, the cutoff is 940000; a row stamped
		// 950000 is too new and one stamped 930000 qualifies. A timeout of 0 accepts any state set
		// up to now.
		args[states.length] = String.valueOf(System.currentTimeMillis() - timeout);
		// Ordering by timestamp and then id returns the row whose state has been unchanged
		// longest, with ties broken by insertion order.
		String sql = String.format(Locale.US, "select * from %s where %s in (%s) and %s=0 and %s<=? order by %s, %s limit 1",
				TABLE_NAME, KEY_STATE, placeholders(states.length), KEY_WAIT_MASK, KEY_TIMESTAMP, KEY_TIMESTAMP, KEY_ID);
		return getItemBySql(sql, args);
	}

	public TransportItem getById(long id) {
		return getItemBySql(String.format(Locale.US, "select * from %s where %s=?", TABLE_NAME, KEY_ID), String.valueOf(id));
	}

	public List<TransportItem> getByEntityId(long entityId) {
		return getListBySql(String.format(Locale.US, "select * from %s where %s=? order by %s", TABLE_NAME, KEY_ENTITY_ID, KEY_ID), String.valueOf(entityId));
	}

	/**
	 * @param withData false leaves the data column out of the items
	 */
	public List<TransportItem> getByEntityIdAndDataType(long entityId, int dataType, boolean withData) {
		// Without data, the items come back with data unset, which keeps large JSON out of memory
		// when only the states are needed.
		String columns = withData ? "*" : getColumnNames(tableDef, new String[] {KEY_DATA});
		String sql = String.format(Locale.US, "select %s from %s where %s=? and %s=? order by %s", columns, TABLE_NAME, KEY_ENTITY_ID, KEY_DATA_TYPE, KEY_ID);
		return getListBySql(sql, String.valueOf(entityId), String.valueOf(dataType));
	}

	/**
	 * All items in queue order, without their data.
	 */
	public List<TransportItem> getList() {
		// Ordered by id, which is insertion order.
		String sql = String.format(Locale.US, "select %s from %s order by %s", getColumnNames(tableDef, new String[] {KEY_DATA}), TABLE_NAME, KEY_ID);
		return getListBySql(sql);
	}

	private void update(ContentValues values, String whereClause, String... whereArgs) {
		database.get().update(TABLE_NAME, values, whereClause, whereArgs);
	}

	/**
	 * Every state write goes through this, so a state change always restarts the timeout that
	 * getNext checks.
	 */
	private static ContentValues stateValues(int state, long timestamp) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATE, state);
		values.put(KEY_TIMESTAMP, timestamp);
		return values;
	}

	public void updateState(long id, int state, long timestamp) {
		update(stateValues(state, timestamp), KEY_ID + "=?", String.valueOf(id));
	}

	public void updateState(long id, int state, long timestamp, int stateCount) {
		ContentValues values = stateValues(state, timestamp);
		values.put(KEY_STATE_COUNT, stateCount);
		update(values, KEY_ID + "=?", String.valueOf(id));
	}

	public void updateState(long id, int state, long timestamp, String statusCheckUrl) {
		ContentValues values = stateValues(state, timestamp);
		values.put(KEY_STATUS_CHECK_URL, statusCheckUrl);
		update(values, KEY_ID + "=?", String.valueOf(id));
	}

	/**
	 * Moves every row of the entity with that data type at once, whatever binary data type each
	 * row has.
	 */
	public void updateStateByEntitiyIdAndDataType(long entityId, int dataType, int state, long timestamp) {
		update(stateValues(state, timestamp), KEY_ENTITY_ID + "=? and " + KEY_DATA_TYPE + "=?", String.valueOf(entityId), String.valueOf(dataType));
	}

	/**
	 * Narrows the update to one binary data type within the entity and data type.
	 */
	public void updateStateByEntitiyIdAndDataTypeAndBinaryDataType(long entityId, int dataType, int binaryDataType, int state, long timestamp) {
		update(stateValues(state, timestamp), KEY_ENTITY_ID + "=? and " + KEY_DATA_TYPE + "=? and " + KEY_BINARY_DATA_TYPE + "=?",
				String.valueOf(entityId), String.valueOf(dataType), String.valueOf(binaryDataType));
	}

	/**
	 * Sets (set true) or clears the given bits of the item's wait mask.
	 */
	public void updateWaitMaskBits(long id, long bits, boolean set) {
		// Example: with a mask of 6, clearing bits 2 gives 6 & ~2 = 4, and setting bit 1 then
		// gives 5. getNext keeps skipping the row until the mask is back at 0.
		String sql = String.format(Locale.US, set ? "update %s set %s=%s|? where %s=?" : "update %s set %s=%s&~? where %s=?", TABLE_NAME, KEY_WAIT_MASK, KEY_WAIT_MASK, KEY_ID);
		database.get().execSQL(sql, new Object[] {bits, id});
	}

	/**
	 * Stores each URL on the file row of its binary id and moves that row to the given state.
	 */
	public void updatBinaryUrls(BinaryUrlItem[] urlItems, int state, long timestamp) {
		// Each URL item is matched to a row by its file name, so the binary id must equal the
		// stored file name. An item that matches no row changes nothing.
		for (BinaryUrlItem urlItem : urlItems) {
			ContentValues values = stateValues(state, timestamp);
			values.put(KEY_SEND_URL, urlItem.getUrl());
			// Stored in milliseconds; createTransportItem turns it back into a DateTime.
			values.put(KEY_SEND_URL_EXPIRATION, urlItem.getExpiration().getMillis());
			update(values, KEY_FILE_NAME + "=?", urlItem.getId());
		}
	}

	/**
	 * Every row of the entity with that data type gets the same URL, expiration and state.
	 */
	public void updatDebugUrl(long entityId, int dataType, DebugUrlItem urlItem, int state, long timestamp) {
		ContentValues values = stateValues(state, timestamp);
		values.put(KEY_SEND_URL, urlItem.getUrlForUploading());
		values.put(KEY_SEND_URL_EXPIRATION, urlItem.getExpiration().getMillis());
		update(values, KEY_ENTITY_ID + "=? and " + KEY_DATA_TYPE + "=?", String.valueOf(entityId), String.valueOf(dataType));
	}

	/**
	 * Removes every row of the entity, whatever its state or data type.
	 */
	public void deleteByEntityId(long entityId) {
		database.get().delete(TABLE_NAME, KEY_ENTITY_ID + "=?", new String[] {String.valueOf(entityId)});
	}
}
