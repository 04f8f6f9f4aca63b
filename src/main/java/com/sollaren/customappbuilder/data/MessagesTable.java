/*
 * Keeps messages in one table keyed by message id and type. Each row holds the json plus sent
 * time, read, status and error columns, and these columns can change without the json being
 * rewritten. createMessage parses the json and then lays the read column over it, and also the
 * status and error columns when a status is stored, so updates to these columns win over the json.
 * Every read goes through getListBySql. The bulk methods build an IN clause with one placeholder
 * per id and bind the ids from idArgs.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Incoming and sent messages, keyed by message id and type. The message is kept as json; read
 * flag and send status are columns of their own because they change after the message is saved.
 */
public class MessagesTable extends Table {
	public static final String TABLE_NAME = "messages";
	public static final String KEY_MESSAGE_ID = "message_id";
	public static final String KEY_MESSAGE_TYPE = "message_type";
	public static final String KEY_SENT_TIME = "sent_time";
	public static final String KEY_READ = "read";
	public static final String KEY_STATUS = "status";
	public static final String KEY_ERROR = "error";
	public static final String KEY_DATA = "data";		// json of the Message

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_MESSAGE_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_MESSAGE_TYPE, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_SENT_TIME, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_READ, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_ERROR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
	};

	public MessagesTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	private Message createMessage(Cursor cursor) {
		Message message = BaseModel.fromJson(getString(cursor, KEY_DATA, ""), Message.class);
		// markRead changes only this column, so it overrides the read flag saved in the json.
		message.setRead(getInt(cursor, KEY_READ, 0) == 1);
		int index = cursor.getColumnIndex(KEY_STATUS);
		// Error is taken only together with a non-null status. A null status keeps the status and
		// error parsed from the json, even if the error column holds text.
		if (!cursor.isNull(index)) {
			message.setStatus(cursor.getString(index));
			message.setError(cursor.getString(cursor.getColumnIndex(KEY_ERROR)));
		}
		return message;
	}

	/**
	 * As in the other tables, a non-null cursor from checkCursor is read before moveToNext, so it
	 * must already be on a row.
	 */
	private List<Message> getListBySql(String sql, String... args) {
		List<Message> list = new ArrayList<>();
		Cursor cursor = checkCursor(database.get().rawQuery(sql, args));
		if (cursor != null) {
			try {
				do {
					list.add(createMessage(cursor));
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Saves or replaces the message. Its status, as set on the message, goes with the json.
	 */
	public void save(Message message) {
		ContentValues values = new ContentValues();
		values.put(KEY_MESSAGE_ID, message.getMessageId());
		// Stored by enum name, which getById, getUnreadCount, updateStatus and purgeMessageHistory
		// compare against, so renaming a MessageType constant leaves stored rows unmatched.
		values.put(KEY_MESSAGE_TYPE, message.getMessageType().name());
		// A message without a sent time is stored as 0. It comes first in ascending order and
		// falls under any positive purge cutoff.
		values.put(KEY_SENT_TIME, message.getSentTime() != null ? message.getSentTime().getMillis() : 0);
		values.put(KEY_READ, message.isRead() ? 1 : 0);
		values.put(KEY_DATA, message.toJson());
		// REPLACE deletes the old row, so a status and error written by updateStatus are cleared.
		// createMessage then goes back to the status inside the json.
		database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void save(List<Message> messages) {
		for (Message message : messages) {
			save(message);
		}
	}

	/**
	 * One argument per id, in list order, to match the placeholders built from the same size.
	 */
	private static String[] idArgs(List<Long> ids) {
		String[] args = new String[ids.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = String.valueOf(ids.get(i));
		}
		return args;
	}

	public void delete(List<Long> messageIds) {
		// Type is not part of the condition, so an id is deleted for both incoming and sent
		// messages.
		database.get().delete(TABLE_NAME, KEY_MESSAGE_ID + " in (" + placeholders(messageIds.size()) + ")", idArgs(messageIds));
	}

	/**
	 * Applies to every row with a listed id, of either type; the json keeps the flag it was saved
	 * with.
	 */
	public void markRead(List<Long> messageIds, boolean read) {
		ContentValues values = new ContentValues();
		values.put(KEY_READ, read ? 1 : 0);
		set(values, KEY_MESSAGE_ID + " in (" + placeholders(messageIds.size()) + ")", idArgs(messageIds));
	}

	public Message getById(long messageId, MessageType type) {
		String sql = String.format(Locale.US, "select * from %s where %s=? and %s=?", TABLE_NAME, KEY_MESSAGE_ID, KEY_MESSAGE_TYPE);
		// type.name() has to match the name that save() stored.
		List<Message> list = getListBySql(sql, String.valueOf(messageId), type.name());
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * All messages ordered by the time they were sent.
	 */
	public List<Message> getList(SortOrder sortOrder) {
		// Any value other than Descending, null included, sorts ascending.
		String order = sortOrder == SortOrder.Descending ? "desc" : "asc";
		// Rows with equal sent times, such as several stored as 0, come back in no set order.
		return getListBySql(String.format(Locale.US, "select * from %s order by %s %s", TABLE_NAME, KEY_SENT_TIME, order));
	}

	public int getUnreadCount() {
		// Only incoming messages count; the read flag of sent messages is ignored.
		return getInt("count(*)", 0, KEY_MESSAGE_TYPE + "=? and " + KEY_READ + "=0", MessageType.Incoming.name());
	}

	/**
	 * Sets the send status of the sent message with that id.
	 */
	public void updateStatus(long messageId, String status, String error) {
		ContentValues values = new ContentValues();
		// A null status clears the column. createMessage then ignores the error column too and
		// keeps the json's values.
		values.put(KEY_STATUS, status);
		values.put(KEY_ERROR, error);
		set(values, KEY_MESSAGE_ID + "=? and " + KEY_MESSAGE_TYPE + "=?", String.valueOf(messageId), MessageType.Sent.name());
	}

	/**
	 * Deletes the sent messages sent before historyTime.
	 */
	public void purgeMessageHistory(long historyTime) {
		// Compares the stored milliseconds with historyTime. For example, a cutoff of 1000 removes
		// a Sent row at 999, keeps one at 1000 and keeps all incoming messages.
		database.get().delete(TABLE_NAME, KEY_MESSAGE_TYPE + "=? and " + KEY_SENT_TIME + "<?", new String[] {MessageType.Sent.name(), String.valueOf(historyTime)});
	}
}
