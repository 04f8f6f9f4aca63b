package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Vector;

import net.sqlcipher.Cursor;

/**
 * Contains the workhorse routines to create, update, and delete in a table
 */
public abstract class Table {

	public final static String KEY_ID = "_id";
	public final static String KEY_ROW_ID = "rowid";
	/**
	 * Set by open(). _get, set, deleteRecord and getCount() all use it, so open() must run first.
	 */
	protected String tableName;
	protected Database database;

	public Table(Database database) {
		this.database = database;
	}


	/**
	 * Appends the id to a CSV string
	 * @param ids
	 * @param <T>
	 * @return
	 */
	public static <T> String idsToCsv(Iterable<T> ids) {
		// Example: [3, 7, 9] gives "3,7,9"; an empty iterable gives "".
		StringBuilder idsCsv = new StringBuilder();

		for (T id: ids) {
			idsCsv.append(id.toString());
			idsCsv.append(',');
		}

		// remove last comma
		if (idsCsv.length() > 0) {
			idsCsv.deleteCharAt(idsCsv.length()-1);
		}

		return idsCsv.toString();
	}


	/**
	 * "?,?,?" for count 3: the placeholders of an "in (...)" list of bound values
	 */
	public static String placeholders(int count) {
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < count; i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		return placeholders.toString();
	}

	/**
	 * Returns the cursor but you must remember to close it
	 * @param field
	 * @param whereClause
	 * @param whereParams these will be substituted for ? in the whereClause
	 * @return
	 */
	public Cursor _get(String field, String whereClause, String... whereParams) {
		// A null whereClause matches every row.
		return _get(new String[] {field}, whereClause, whereParams);
	}

	/**
	 * Returns null if cursor is empty.  Otherwise moveToFirst() is called.
	 * @param cursor
	 * @return
	 */
	public Cursor checkCursor(Cursor cursor) {
		// Callers rely on this: a non-null result has at least one row and sits on the first, so
		// do-while loops and direct reads need no moveToFirst. An empty cursor is closed here.
		if (cursor != null) {
			if (cursor.getCount() == 0 || cursor.getColumnCount() == 0) {
				cursor.close();
				cursor = null;
			} else {
				cursor.moveToFirst();
			}
		}

		return cursor;
	}

	public void createTable(String tableName, int tableVersion, TableRow[] tableDef, boolean setIsNested) {
		// Each TableRow.toString ends with a comma, giving e.g. "create table if not exists t (_id
		// integer not null,name text null,PRIMARY KEY(_id));".
		String tableStr = String.format(Locale.US, "create table if not exists %s (", tableName);

		StringBuffer tableBuffer = new StringBuffer(tableStr);
		StringBuffer primaryKeyBuffer = new StringBuffer();

		for (TableRow tblRow : tableDef) {
			if (!tblRow.isDelete()) {
				tableBuffer.append(tblRow.toString());
			}

			if (tblRow.isPrimaryKey()) {
				primaryKeyBuffer.append(tblRow.getName());
				primaryKeyBuffer.append(',');
			}
		}

		// Drops the comma after the last column. tableDef needs at least one non-deleted row and
		// one primary-key row, or a length goes negative and setLength throws.
		tableBuffer.setLength(tableBuffer.length() - 1);
		primaryKeyBuffer.setLength(primaryKeyBuffer.length() - 1);
		tableBuffer.append(",PRIMARY KEY(").append(primaryKeyBuffer).append(")").append(");");

		// When nested, the caller owns the transaction, as upgradeTable does.
		if (!setIsNested) {
			database.get().beginTransaction();
		}

		database.get().execSQL(tableBuffer.toString());

		// -1 skips recording a version. It is used for the temporary clone, whose name is not a
		// lasting table.
		if (tableVersion > 0) {
			database.setTableVersion(tableName, tableVersion);
		}

		if (!setIsNested) {
			database.get().setTransactionSuccessful();
		}

		if (!setIsNested) {
			database.get().endTransaction();
		}
	}

	public void deleteAllRecords(String tableName) {
		database.get().execSQL("delete from " + tableName);
	}

	public void deleteRecord(long _id) {
		// Uses the table name set by open().
		database.get().execSQL(String.format(Locale.US, "delete from %s where %s=%d", tableName, Table.KEY_ID, _id));
	}

	/**
	 * Appends the row field names (excluding those in exclusionList) in a comma-separated list
	 * @param tableDef is an array of the row structure
	 * @return the CSV list of row field names (excluding those in exclusionList)
	 */
	public String getColumnNames(TableRow[] tableDef, String[] exclusionList) {
		// Example: SubmissionHistoryTable excluding data, preview_data and status_check_url gives
		// "_id,company_module_id,status,status_error,status_timestamp,name,created_timestamp,module_type,extra_info".
		// Deleted rows are always left out, and name matching is exact and case-sensitive.
		StringBuilder fieldnames = new StringBuilder(tableDef.length * 20);

		for (TableRow tr : tableDef) {
			boolean ok = true;

			if (!tr.isDelete()) {
				for (String exclude : exclusionList) {
					if (exclude.compareTo(tr.getName()) == 0) {
						ok = false;
						break;
					}
				}

				if (ok) {
					fieldnames.append(tr.getName());
					fieldnames.append(',');
				}
			}
		}

		if (fieldnames.length() > 0) {
			return fieldnames.substring(0, fieldnames.length() - 1);
		} else {
			return "";
		}
	}

	public int getCount() {
		// Loads every row just to count them.
		String sql = String.format(Locale.US, "SELECT * FROM %s", tableName);
		Cursor cursor = database.get().rawQuery(sql, null);

		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	public double getDouble(String field) {
		return getDouble(field, 0, null);
	}

	public int getInt(String field) {
		return getInt(field, 0, null);
	}

	public long getLong(String field) {
		return getLong(field, 0, null);
	}

	/**
	 * Converts the first field in a select into a CSV and returns it
	 * @param table
	 * @param field
	 * @param extrasClause
	 * @return
	 */
	public String getLongColumnAsCsv(String table, String field, String extrasClause) {
		StringBuilder csv = new StringBuilder();
		// extrasClause is appended verbatim, so it must carry its own where keyword.
		String sql = String.format(Locale.US, "select %s from %s %s", field, table, TextUtils.isEmpty(extrasClause) ? "" : extrasClause);
		Cursor cursor = checkCursor(database.get().rawQuery(sql, null));

		if (cursor != null) {
			try {
				do {
					csv.append(cursor.getLong(0));
					csv.append(',');
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}

		// Example: ids 4, 9 and 12 give "4,9,12"; no rows give "".
		int length = csv.length();
		if (length > 0) {
			csv.setLength(length - 1);
		}

		return csv.toString();
	}

	public String getString(String field) {
		return getString(field, null, null);
	}

	/**
	 * Opens this table: each table calls open(name, version, tableDef) with its own definition.
	 */
	public abstract void open();

	/**
	 * Creates the table if it has no stored version, otherwise upgrades it when the stored version differs.
	 * @param table
	 */
	public synchronized void open(String table, int tableVersion, TableRow[] tableDef) {
		tableName = table;
		int dbStoredTableVersion = database.getTableVersion(table);

		// -1 means no version is stored, so the table has never been created.
		if (dbStoredTableVersion == -1) {
			createTable(tableName, tableVersion, tableDef, false);
		} else if (dbStoredTableVersion != tableVersion) {
			upgradeTable(tableName, tableVersion, dbStoredTableVersion, tableDef);
		}
	}

	public int set(String field, String value) {
		// With a null whereClause this updates every row in the table.
		return set(field, value, null, new String[0]);
	}

	/**
	 * Upgrades this table by creating the new table and copying the old table data into it.
	 *
	 * (@link TableRow) keeps record of the database version when a table was updated.
	 *
	 * Steps:
	 * Create a clone of the table with the new fields.
	 * Copy the old data into the clone.
	 * Delete the old table.
	 * Remove "_temp" from the clone.
	 *
	 * @param tableName
	 * @param tableDef
	 */
	public void upgradeTable(String tableName, int newTableVersion, int currentTableVersion, TableRow[] tableDef) {
		// For example "form_submission_history_temp".
		final String tableNameTemp = String.format(Locale.US, "%s_temp", tableName);

		/*
		 * create table clone and copy old data in, then delete table, and rename clone to table
		 */
		StringBuffer insertFields = new StringBuffer();
		for (int index = 0; index < tableDef.length; index++) {
			if (!tableDef[index].isDelete()) {
				// Columns newer than the stored version are not in the old table, so they take
				// their default or null. Rows marked deleted are not copied.
				if (tableDef[index].getTableVersion() <= currentTableVersion) {		// only copy old fields forward
					insertFields.append(tableDef[index].getName()).append(',');
				}
			}
		}
		// At least one column must be copied, or setLength gets a negative length and throws.
		insertFields.setLength(insertFields.length() - 1);      		// get rid of last comma

		Vector<String> sqls = new Vector<String>();
		sqls.add(String.format(Locale.US, "INSERT INTO %s(%s) SELECT %s FROM %s", tableNameTemp, insertFields.toString(), insertFields.toString(), tableName));
		sqls.add(String.format(Locale.US, "DROP TABLE %s", tableName));
		sqls.add(String.format(Locale.US, "ALTER TABLE %s RENAME TO %s", tableNameTemp, tableName));

		// Creating the clone, copying, dropping, renaming and recording the version all commit
		// together.
		database.get().beginTransaction();
		try {
			// Passing true makes createTable join this transaction, and -1 stops the clone from
			// recording a version.
			createTable(tableNameTemp, -1, tableDef, true);
			for (int index = 0, sz = sqls.size(); index < sz; index++) {
				database.get().execSQL(sqls.elementAt(index));
			}
			// The version is recorded under the real name, not the clone's.
			database.setTableVersion(tableName, newTableVersion);
			database.get().setTransactionSuccessful();
		} finally {
			database.get().endTransaction();
		}
	}

	/**
	 * Returns the cursor after a match and moveToFirst is called on it.  Caller must close the cursor
	 * @param fields
	 * @param whereClause
	 * @param whereParams these will be substituted for ? in the whereClause
	 * @return
	 */
	public Cursor _get(String[] fields, String whereClause, String... whereParams) {
		Cursor cursor = null;

		cursor = database.get().query(tableName, fields, whereClause, whereParams, null, null, null);
		cursor = checkCursor(cursor);

		return cursor;
	}

	public double getDouble(String field, int cursorRowIndex, String whereClause, String... whereParams) {
		double value;
		Cursor cursor = _get(field, whereClause, whereParams);

		try {
			value = getDouble(cursor, field, cursorRowIndex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return value;
	}

	public int getInt(String field, int cursorRowIndex, String whereClause, String... whereParams) {
		int value;
		Cursor cursor = _get(field, whereClause, whereParams);

		try {
			value = getInt(cursor, field, cursorRowIndex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return value;
	}

	public long getLong(String field, long cursorRowIndex, String whereClause, String... whereParams) {
		long value;
		Cursor cursor = _get(field, whereClause, whereParams);

		try {
			value = getLong(cursor, field, cursorRowIndex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return value;
	}

	public String getString(String field, String defaultValue, String whereClause, String... whereParams) {
		String value;
		Cursor cursor = _get(field, whereClause, whereParams);

		try {
			// A missing row or column yields defaultValue.
			value = getString(cursor, field, defaultValue);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return value;
	}

	public int set(String field, int value) {
		return set(field, value, null, new String[0]);
	}

	public int set(String field, long value) {
		return set(field, value, null, new String[0]);
	}

	public int set(String field, double value) {
		return set(field, value, null, new String[0]);
	}

	public double getDouble(Cursor cursor, String field, int defaultValue) {
		double value = defaultValue;

		if (cursor != null) {
			int fieldIndex = cursor.getColumnIndex(field);
			if (fieldIndex != -1) {
				value = cursor.getDouble(fieldIndex);
			}
		}

		return value;
	}

	public int getInt(Cursor cursor, String field, int defaultValue) {
		int value = defaultValue;

		if (cursor != null) {
			int fieldIndex = cursor.getColumnIndex(field);
			if (fieldIndex != -1) {
				value = cursor.getInt(fieldIndex);
			}
		}

		return value;
	}

	public long getLong(Cursor cursor, String field, long defaultValue) {
		long value = defaultValue;

		if (cursor != null) {
			int fieldIndex = cursor.getColumnIndex(field);
			if (fieldIndex != -1) {
				value = cursor.getLong(fieldIndex);
			}
		}

		return value;
	}

	public String getString(Cursor cursor, String field, String defaultValue) {
		String value = defaultValue;

		if (cursor != null) {
			int fieldIndex = cursor.getColumnIndex(field);
			if (fieldIndex != -1) {
				value = cursor.getString(fieldIndex);
			}
		}

		// A null value, whether stored or the default, always becomes "".
		if (value == null) {
			value = "";
		}

		return value;
	}

	public int set(String field, int value, String whereClause, String... whereParams) {
		ContentValues cv = new ContentValues();

		cv.put(field, value);

		return set(cv, whereClause, whereParams);
	}

	public int set(String field, String value, String whereClause, String... whereParams) {
		ContentValues cv = new ContentValues();

		cv.put(field, value);

		return set(cv, whereClause, whereParams);
	}

	public int set(String field, long value, String whereClause, String... whereParams) {
		ContentValues cv = new ContentValues();

		cv.put(field, value);

		return set(cv, whereClause, whereParams);
	}

	public int set(String field, double value, String whereClause, String... whereParams) {
		ContentValues cv = new ContentValues();

		cv.put(field, value);

		return set(cv, whereClause, whereParams);
	}

	/**
	 * in query {@link net.sqlcipher.database.SQLiteDatabase#update(String, ContentValues, String, String...)}, if whereClause is an empty string ("") then WHERE is not appended
	 * @param cv the fields and their values
	 * @param whereClause, uses ? instead of values
	 * @param whereParams these will be substituted for ? in the whereClause
	 * @return
	 */
	public int set(ContentValues cv, String whereClause, String... whereParams) {
		// A null or empty whereClause updates every row. Returns the number of rows changed.
		return database.get().update(tableName, cv, whereClause, whereParams);
	}

}
