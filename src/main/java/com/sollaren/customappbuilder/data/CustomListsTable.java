package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CustomList;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The custom lists the stored forms use: one row per list id, with the list once it is downloaded.
 */
public class CustomListsTable extends Table {
	public static final String TABLE_NAME = "custom_lists";
	public static final String KEY_DATA = "data";		// json of the CustomList, null until downloaded

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
	};

	public CustomListsTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	public void saveCustomList(long customListId, CustomList customList) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, customListId);
		values.put(KEY_DATA, customList.toJson());
		database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * @return the list, or null when it is not downloaded
	 */
	public CustomList getCustomList(long customListId) {
		String json = getString(KEY_DATA, null, KEY_ID + "=?", String.valueOf(customListId));
		return TextUtils.isEmpty(json) ? null : BaseModel.fromJson(json, CustomList.class);
	}

	/**
	 * Adds the ids that are not stored yet.
	 */
	public void saveCustomListIds(Set<Long> customListIds) {
		ContentValues values = new ContentValues();
		for (Long id : customListIds) {
			values.put(KEY_ID, id);
			database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	public Set<Long> getCustomListIds() {
		Set<Long> ids = new HashSet<>();
		Cursor cursor = checkCursor(database.get().rawQuery(String.format(Locale.US, "select %s from %s", KEY_ID, TABLE_NAME), null));
		if (cursor != null) {
			try {
				do {
					ids.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * Deletes the lists whose ids are not in usedIds.
	 */
	public void deleteUnusedCustomLists(Set<Long> usedIds) {
		String[] args = new String[usedIds.size()];
		int i = 0;
		for (Long id : usedIds) {
			args[i++] = String.valueOf(id);
		}
		database.get().delete(TABLE_NAME, KEY_ID + " not in (" + placeholders(args.length) + ")", args);
	}
}
