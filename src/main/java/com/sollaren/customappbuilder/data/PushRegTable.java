/*
 * Tracks push registrations per user id in rows that move through numbered states, each state
 * change also setting a timestamp. submitPushReg inserts a row with only the user, state and time,
 * and updateRegId later fills in the reg id and the request json. Lookups by user, by id or by
 * state and age all go through getItemBySql, which maps a single row into a PushRegItem. getNext
 * pairs the state filter with the stored timestamp so that rows are picked up again only after a
 * minimum time in their state.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.PushRegRequest;

import java.util.Locale;

import net.sqlcipher.Cursor;

/**
 * Push registrations per user, kept in the util database. Each row moves through the
 * IDataAccess.PUSH_REG_STATE_* states; timestamp is when its state was last set.
 */
public class PushRegTable extends Table {
	public static final String TABLE_NAME = "push_reg";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_REG_ID = "reg_id";
	public static final String KEY_STATE = "state";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_REQUEST = "request";		// json of the PushRegRequest sent with the reg id

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_USER_ID, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_REG_ID, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_STATE, TableRow.DbType.INT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_REQUEST, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
	};

	public PushRegTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	private PushRegItem getItemBySql(String sql, String... args) {
		// Only the row the cursor stands on is mapped, so every query that feeds this method
		// matches a key or ends in limit 1; when checkCursor gives null the result is null. The
		// timestamp column is not copied into the item.
		PushRegItem item = null;
		Cursor cursor = checkCursor(database.get().rawQuery(sql, args));
		if (cursor != null) {
			try {
				item = new PushRegItem();
				item.setId(getLong(cursor, KEY_ID, -1));
				item.setUserId(getString(cursor, KEY_USER_ID, ""));
				item.setRegId(cursor.getString(cursor.getColumnIndex(KEY_REG_ID)));
				item.setState(getInt(cursor, KEY_STATE, 0));
				String request = cursor.getString(cursor.getColumnIndex(KEY_REQUEST));
				if (!TextUtils.isEmpty(request)) {
					item.setRequest(BaseModel.fromJson(request, PushRegRequest.class));
				}
			} finally {
				cursor.close();
			}
		}
		return item;
	}

	private static String stateWhere(boolean notInState) {
		return notInState ? KEY_STATE + "<>?" : KEY_STATE + "=?";
	}

	/**
	 * The user's registration in the given state, or with notInState in any other state.
	 */
	public PushRegItem getByUserId(String userId, int state, boolean notInState) {
		// Ordering by id makes the earliest inserted matching row win when a user has several
		// registrations.
		String sql = String.format(Locale.US, "select * from %s where %s=? and %s order by %s limit 1", TABLE_NAME, KEY_USER_ID, stateWhere(notInState), KEY_ID);
		return getItemBySql(sql, userId, String.valueOf(state));
	}

	/**
	 * The oldest registration in the given state (with notInState: in any other state) whose state
	 * was set at least maxAgeMs ago.
	 */
	public PushRegItem getNext(int state, boolean notInState, int maxAgeMs) {
		// E.g. maxAgeMs 60000 at a current time of 1,000,000 ms matches rows whose timestamp is at
		// most 940,000; the oldest one comes first, with the id breaking ties.
		String sql = String.format(Locale.US, "select * from %s where %s and %s<=? order by %s, %s limit 1", TABLE_NAME, stateWhere(notInState), KEY_TIMESTAMP, KEY_TIMESTAMP, KEY_ID);
		return getItemBySql(sql, String.valueOf(state), String.valueOf(System.currentTimeMillis() - maxAgeMs));
	}

	public PushRegItem getById(long id) {
		return getItemBySql(String.format(Locale.US, "select * from %s where %s=?", TABLE_NAME, KEY_ID), String.valueOf(id));
	}

	public long submitPushReg(String userId, long timestamp, int state) {
		// The reg id and the request are left null until updateRegId runs. insertOrThrow returns
		// the new row id and throws SQLException when the insert fails.
		ContentValues values = new ContentValues();
		values.put(KEY_USER_ID, userId);
		values.put(KEY_STATE, state);
		values.put(KEY_TIMESTAMP, timestamp);
		return database.get().insertOrThrow(TABLE_NAME, null, values);
	}

	private static ContentValues stateValues(long timestamp, int state) {
		// Every state update goes through here, so the timestamp always moves together with the
		// state, which is what getNext's age check reads.
		ContentValues values = new ContentValues();
		values.put(KEY_STATE, state);
		values.put(KEY_TIMESTAMP, timestamp);
		return values;
	}

	public void updateRegState(long id, long timestamp, int state) {
		set(stateValues(timestamp, state), KEY_ID + "=?", String.valueOf(id));
	}

	/**
	 * Sets the state of all of the user's registrations.
	 */
	public void updateRegState(String userId, long timestamp, int state) {
		set(stateValues(timestamp, state), KEY_USER_ID + "=?", userId);
	}

	public void updateRegId(long id, String regId, long timestamp, int state, PushRegRequest request) {
		// The request must not be null, since its json is taken here; it is stored together with
		// the reg id and the new state.
		ContentValues values = stateValues(timestamp, state);
		values.put(KEY_REG_ID, regId);
		values.put(KEY_REQUEST, request.toJson());
		set(values, KEY_ID + "=?", String.valueOf(id));
	}

	public void deleteReg(long id) {
		deleteRecord(id);
	}
}
