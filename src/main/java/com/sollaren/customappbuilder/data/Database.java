package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.content.Context;

import com.sollaren.customappbuilder.main.MainApp;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * One encrypted database file, <name>.db in the app's database folder, opened with the given
 * password for the lifetime of this object. It also records the version of each table created in
 * it, which Table.open() reads to decide between create and upgrade.
 */
public class Database {
	private static final String TABLE_VERSIONS = "table_versions";
	private static final String KEY_TABLE_NAME = "table_name";
	private static final String KEY_VERSION = "version";

	private final SQLiteDatabase database;

	public Database(String name, String password) {
		Context context = MainApp.getAppContext();
		SQLiteDatabase.loadLibs(context);
		File file = context.getDatabasePath(name + ".db");
		file.getParentFile().mkdirs();
		database = SQLiteDatabase.openOrCreateDatabase(file, password, null);
		database.execSQL("create table if not exists " + TABLE_VERSIONS + " (" + KEY_TABLE_NAME + " text not null primary key," + KEY_VERSION + " integer not null)");
	}

	public SQLiteDatabase get() {
		return database;
	}

	public void close() {
		database.close();
	}

	/**
	 * @return the version recorded for the table, or -1 when the table was never created
	 */
	public int getTableVersion(String tableName) {
		Cursor cursor = database.rawQuery("select " + KEY_VERSION + " from " + TABLE_VERSIONS + " where " + KEY_TABLE_NAME + "=?", new String[] {tableName});
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	public void setTableVersion(String tableName, int version) {
		ContentValues values = new ContentValues();
		values.put(KEY_TABLE_NAME, tableName);
		values.put(KEY_VERSION, version);
		database.insertWithOnConflict(TABLE_VERSIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String getDatabaseEngineVersion() {
		return queryString("select sqlite_version()");
	}

	public String getCipherProvider() {
		return queryString("PRAGMA cipher_provider");
	}

	/**
	 * @return the first column of the first row, or "" when there is none
	 */
	private String queryString(String sql) {
		Cursor cursor = database.rawQuery(sql, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}
}
