/*
 * Keeps form drafts as FormData json, one row per form header id, tagged with the company module
 * id, the module version, a save time and a transfer flag. save writes with CONFLICT_REPLACE, so
 * saving the same form again overwrites its draft and refreshes its time. Listing and counting
 * filter by module, version and transfer flag, and the listings leave out the json; getFormData
 * parses a single draft only when asked.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.SavedFormDataItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Form drafts, one row per form header id. A draft is either a plain form draft or (transfer) the
 * draft of a routed form.
 */
public class SavedFormDataTable extends Table {
	public static final String TABLE_NAME = "saved_form_data";
	public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
	public static final String KEY_VERSION = "version";
	public static final String KEY_NAME = "name";
	public static final String KEY_TIMESTAMP = "timestamp";		// when the draft was saved
	public static final String KEY_TRANSFER = "transfer";
	public static final String KEY_DATA = "data";				// json of the FormData

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),		// form header id
			new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_TRANSFER, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
	};

	public SavedFormDataTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	private static String[] args(Object... values) {
		// Turns where arguments into strings, e.g. args(42L, "1.0", 1) gives {"42", "1.0", "1"};
		// callers pass the transfer flag as 1 or 0 so that it matches the stored integer.
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			args[i] = String.valueOf(values[i]);
		}
		return args;
	}

	/**
	 * Items without their form data, newest first.
	 */
	private List<SavedFormDataItem> getListBySql(String where, String... whereArgs) {
		List<SavedFormDataItem> list = new ArrayList<>();
		// Only four columns are selected, and the positional reads below (0 to 3) must follow this
		// select order; the name and the json are never loaded here.
		String sql = String.format(Locale.US, "select %s,%s,%s,%s from %s where %s order by %s desc",
				KEY_ID, KEY_COMPANY_MODULE_ID, KEY_VERSION, KEY_TIMESTAMP, TABLE_NAME, where, KEY_TIMESTAMP);
		Cursor cursor = checkCursor(database.get().rawQuery(sql, whereArgs));
		if (cursor != null) {
			try {
				do {
					SavedFormDataItem item = new SavedFormDataItem();
					item.setFormId(cursor.getLong(0));
					item.setCompanyModuleId(cursor.getLong(1));
					item.setVersion(cursor.getString(2));
					item.setTimestamp(cursor.getLong(3));
					list.add(item);
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Saves or replaces the draft of formData's form header id.
	 */
	public void save(String fileName, FormData formData, boolean transfer) {
		ContentValues values = new ContentValues();
		// The form header id is the primary key, so the replace below keeps a single draft per
		// form.
		values.put(KEY_ID, formData.getFormHeaderId());
		values.put(KEY_COMPANY_MODULE_ID, formData.getCompanyModuleId());
		values.put(KEY_VERSION, formData.getModuleVersion());
		values.put(KEY_NAME, fileName);
		// The time is refreshed on every save, which moves a re-saved draft to the front of the
		// newest-first listings.
		values.put(KEY_TIMESTAMP, System.currentTimeMillis());
		values.put(KEY_TRANSFER, transfer ? 1 : 0);
		values.put(KEY_DATA, formData.toJson());
		database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public SavedFormDataItem getById(long id) {
		List<SavedFormDataItem> list = getListBySql(KEY_ID + "=?", args(id));
		// Null when no draft exists for this form header id.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The draft's form data, or null when there is no draft.
	 */
	public FormData getFormData(long id) {
		String json = getString(KEY_DATA, null, KEY_ID + "=?", args(id));
		return TextUtils.isEmpty(json) ? null : FormData.fromJson(json);
	}

	public String getModuleVersion(long id) {
		// An empty string, not null, is returned when the draft does not exist.
		return getString(KEY_VERSION, "", KEY_ID + "=?", args(id));
	}

	public List<SavedFormDataItem> getList(long companyModuleId, boolean transfer) {
		// Drafts and transfer drafts of the same module are listed apart, each newest first.
		return getListBySql(KEY_COMPANY_MODULE_ID + "=? and " + KEY_TRANSFER + "=?", args(companyModuleId, transfer ? 1 : 0));
	}

	private int count(String where, String... whereArgs) {
		return getInt("count(*)", 0, where, whereArgs);
	}

	public int getCount(long companyModuleId, boolean transfer) {
		return count(KEY_COMPANY_MODULE_ID + "=? and " + KEY_TRANSFER + "=?", args(companyModuleId, transfer ? 1 : 0));
	}

	public int getCountByModuleAndVersion(long companyModuleId, String version, boolean transfer) {
		return count(KEY_COMPANY_MODULE_ID + "=? and " + KEY_VERSION + "=? and " + KEY_TRANSFER + "=?", args(companyModuleId, version, transfer ? 1 : 0));
	}

	public String getFormHeaderIdsAsCsv() {
		// A null where takes every stored form header id, whatever its module or transfer flag.
		return getLongColumnAsCsv(TABLE_NAME, KEY_ID, null);
	}

	public void deleteSavedFormData(long id) {
		deleteRecord(id);
	}

	public void deleteSavedFormDataByModule(long companyModuleId, boolean transfer) {
		// Only the drafts of the given kind are removed; those with the other transfer flag are
		// kept.
		database.get().delete(TABLE_NAME, KEY_COMPANY_MODULE_ID + "=? and " + KEY_TRANSFER + "=?", args(companyModuleId, transfer ? 1 : 0));
	}
}
