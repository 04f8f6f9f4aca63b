package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.TimekeepingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

import org.joda.time.DateTime;

/**
 * Timekeeping events (clock in/out, breaks) of all sessions. The event itself is kept as json; the
 * columns beside it are what the queries and the status updates use. An event stored without a
 * status was never queued for sending: it is a legacy event.
 */
public class TimekeepingTable extends Table {
	public static final String TABLE_NAME = "timekeeping";
	public static final String KEY_SESSION_ID = "session_id";
	public static final String KEY_TRANSPORT_ENTITY_ID = "transport_entity_id";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_STATUS = "status";
	public static final String KEY_STATUS_ERROR = "status_error";
	public static final String KEY_STATUS_TIMESTAMP = "status_timestamp";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_SESSION_CLOSED = "session_closed";
	public static final String KEY_DATA = "data";		// json of the TimekeepingEvent

	private static final String STATUS_PENDING = "Pending";
	private static final String STATUS_FAILED = "Failed";

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_SESSION_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_TRANSPORT_ENTITY_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_STATUS_ERROR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_STATUS_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_DURATION, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_SESSION_CLOSED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
	};

	public TimekeepingTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	private TimekeepingEvent createEvent(Cursor cursor) {
		TimekeepingEvent event = BaseModel.fromJson(getString(cursor, KEY_DATA, ""), TimekeepingEvent.class);
		event.setId(getLong(cursor, KEY_ID, -1));
		int index = cursor.getColumnIndex(KEY_STATUS);
		if (cursor.isNull(index)) {
			event.setLegacyEvent();
		} else {
			event.setStatus(cursor.getString(index));
		}
		event.setStatusError(cursor.getString(cursor.getColumnIndex(KEY_STATUS_ERROR)));
		index = cursor.getColumnIndex(KEY_STATUS_TIMESTAMP);
		if (!cursor.isNull(index)) {
			event.setStatusTimestamp(new DateTime(cursor.getLong(index)));
		}
		event.setDuration(getLong(cursor, KEY_DURATION, 0));
		event.setSessionClosed(getInt(cursor, KEY_SESSION_CLOSED, 0) == 1);
		return event;
	}

	private ArrayList<TimekeepingEvent> getListBySql(String sql, String... args) {
		ArrayList<TimekeepingEvent> list = new ArrayList<>();
		Cursor cursor = checkCursor(database.get().rawQuery(sql, args));
		if (cursor != null) {
			try {
				do {
					list.add(createEvent(cursor));
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	private static ContentValues eventValues(TimekeepingEvent event) {
		ContentValues values = new ContentValues();
		values.put(KEY_SESSION_ID, event.getSessionId());
		values.put(KEY_TRANSPORT_ENTITY_ID, event.getTransportEntityId());
		values.put(KEY_TIMESTAMP, event.getTimestamp().getMillis());
		values.put(KEY_DURATION, event.getDuration());
		values.put(KEY_SESSION_CLOSED, event.isSessionClosed() ? 1 : 0);
		values.put(KEY_DATA, event.toJson());
		return values;
	}

	/**
	 * Stores a new event with its status. Returns its id.
	 */
	public long addEvent(TimekeepingEvent event) {
		ContentValues values = eventValues(event);
		values.put(KEY_STATUS, event.getStatus());
		return database.get().insertOrThrow(TABLE_NAME, null, values);
	}

	/**
	 * Rewrites the stored event with its ids and status, as set when a legacy event is submitted.
	 */
	public void updateIds(TimekeepingEvent event) {
		ContentValues values = eventValues(event);
		values.put(KEY_STATUS, event.getStatus());
		set(values, KEY_ID + "=?", String.valueOf(event.getId()));
	}

	/**
	 * Sets the status of the event sent under the given transport entity id.
	 */
	public void updateStatus(long transportEntityId, String status, String error, long statusTimestamp) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, status);
		values.put(KEY_STATUS_ERROR, error);
		values.put(KEY_STATUS_TIMESTAMP, statusTimestamp);
		set(values, KEY_TRANSPORT_ENTITY_ID + "=?", String.valueOf(transportEntityId));
	}

	/**
	 * Sets the duration of the (root) event and whether its session is closed.
	 */
	public void updateDuration(long id, long duration, boolean sessionClosed) {
		ContentValues values = new ContentValues();
		values.put(KEY_DURATION, duration);
		values.put(KEY_SESSION_CLOSED, sessionClosed ? 1 : 0);
		set(values, KEY_ID + "=?", String.valueOf(id));
	}

	public TimekeepingEvent getEventById(long id) {
		ArrayList<TimekeepingEvent> list = getListBySql(String.format(Locale.US, "select * from %s where %s=?", TABLE_NAME, KEY_ID), String.valueOf(id));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The session's events in time order.
	 * @param pendingOnly only events not yet sent: pending or legacy ones
	 * @param filterEvents leave out failed events
	 */
	public ArrayList<TimekeepingEvent> getEventsBySessionId(long sessionId, boolean pendingOnly, boolean filterEvents) {
		StringBuilder where = new StringBuilder(KEY_SESSION_ID + "=?");
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(sessionId));
		if (pendingOnly) {
			where.append(String.format(Locale.US, " and (%s is null or %s=?)", KEY_STATUS, KEY_STATUS));
			args.add(STATUS_PENDING);
		}
		if (filterEvents) {
			where.append(String.format(Locale.US, " and (%s is null or %s<>?)", KEY_STATUS, KEY_STATUS));
			args.add(STATUS_FAILED);
		}
		String sql = String.format(Locale.US, "select * from %s where %s order by %s, %s", TABLE_NAME, where, KEY_TIMESTAMP, KEY_ID);
		return getListBySql(sql, args.toArray(new String[0]));
	}

	/**
	 * The session of the latest event, or -1 when there is none.
	 */
	public long getLastSessionId() {
		String sql = String.format(Locale.US, "select %s from %s order by %s desc, %s desc limit 1", KEY_SESSION_ID, TABLE_NAME, KEY_TIMESTAMP, KEY_ID);
		Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
		if (cursor == null) {
			return -1;
		}
		try {
			return cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * The clock-in event of each session queued for sending (legacy ones left out), newest first.
	 */
	public ArrayList<TimekeepingEvent> getSubmissionHistory() {
		String sql = String.format(Locale.US, "select * from %s where %s is not null order by %s desc, %s desc", TABLE_NAME, KEY_STATUS, KEY_TIMESTAMP, KEY_ID);
		ArrayList<TimekeepingEvent> list = getListBySql(sql);
		list.removeIf(event -> !event.isRoot() || !event.isStart());
		return list;
	}

	/**
	 * Deletes the events older than historyTime, except those of the latest session.
	 */
	public void purgeSubmissionHistory(long historyTime) {
		database.get().delete(TABLE_NAME, KEY_TIMESTAMP + "<? and " + KEY_SESSION_ID + "<>?",
				new String[] {String.valueOf(historyTime), String.valueOf(getLastSessionId())});
	}
}
