package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Form;

import java.util.Locale;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Form definitions of form modules, one per company module id and version, as json. A form
 * larger than MAX_FORM_CHARS is not kept here (its row has no form); the caller stores it in a file.
 */
public class ModuleFormsTable extends Table {
	public static final String TABLE_NAME = "module_forms";
	public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
	public static final String KEY_VERSION = "version";
	public static final String KEY_FORM = "form";

	private static final int MAX_FORM_CHARS = 2097152;

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_VERSION, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_FORM, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
	};

	public ModuleFormsTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	/**
	 * @return the length of the form's json, so the caller can tell whether it was too large for the
	 * database
	 */
	public int saveModuleForm(long companyModuleId, String version, Form form) {
		String json = form.toJson();
		ContentValues values = new ContentValues();
		values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
		values.put(KEY_VERSION, version);
		values.put(KEY_FORM, json.length() > MAX_FORM_CHARS ? null : json);
		database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return json.length();
	}

	/**
	 * @return the form, or null when it is not stored here
	 */
	public Form getModuleForm(long companyModuleId, String version) {
		String json = getString(KEY_FORM, null, KEY_COMPANY_MODULE_ID + "=? and " + KEY_VERSION + "=?", String.valueOf(companyModuleId), version);
		return TextUtils.isEmpty(json) ? null : BaseModel.fromJson(json, Form.class);
	}

	/**
	 * Deletes the form of that version, or with a null version all forms of the module.
	 */
	public void deleteModuleForm(long companyModuleId, String version) {
		if (version == null) {
			database.get().delete(TABLE_NAME, KEY_COMPANY_MODULE_ID + "=?", new String[] {String.valueOf(companyModuleId)});
		} else {
			database.get().delete(TABLE_NAME, KEY_COMPANY_MODULE_ID + "=? and " + KEY_VERSION + "=?", new String[] {String.valueOf(companyModuleId), version});
		}
	}

	/**
	 * Adds the custom list ids used by every stored form.
	 */
	public void getCustomListIdsFromForms(Set<Long> listIds) {
		String query = String.format(Locale.US, "select %s from %s where %s is not null", KEY_FORM, TABLE_NAME, KEY_FORM);
		Cursor cursor = checkCursor(database.get().rawQuery(query, null));
		if (cursor != null) {
			try {
				do {
					BaseModel.fromJson(cursor.getString(0), Form.class).getCustomListIds(TABLE_NAME, listIds);
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
	}
}
