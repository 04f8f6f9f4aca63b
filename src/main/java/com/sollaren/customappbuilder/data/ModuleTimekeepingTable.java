/*
 * Stores timekeeping module definitions as json text keyed by company module id and version
 * string, and reads them back as TimekeepingModuleDefinition objects. Saving overwrites any stored
 * row with the same key, and a lookup parses the json only when it is asked for. Deletion can
 * remove one version, all other versions or every version of a module.
 * getCustomListIdsFromStatusForms parses every stored definition and adds to the caller's set the
 * custom list ids of the start and end forms of the root status and of each break status.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Timekeeping module definitions, one per company module id and version, as json.
 */
public class ModuleTimekeepingTable extends Table {
	public static final String TABLE_NAME = "module_timekeeping";
	public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
	public static final String KEY_VERSION = "version";
	public static final String KEY_DEFINITION = "definition";

	private static final int TABLE_VERSION = 1;
	/**
	 * Both key columns are declared as primary key parts, so one module can hold one row per
	 * distinct version; every row's first argument is 1, the same value as TABLE_VERSION.
	 */
	private TableRow[] tableDef = {
			new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_VERSION, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_DEFINITION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
	};

	public ModuleTimekeepingTable(Database database) {
		super(database);
		// Opening in the constructor means callers never need a separate open call before using
		// the table.
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	public void saveTimekeepingDefinition(long companyModuleId, String version, TimekeepingModuleDefinition definition) {
		ContentValues values = new ContentValues();
		values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
		values.put(KEY_VERSION, version);
		values.put(KEY_DEFINITION, definition.toJson());
		// CONFLICT_REPLACE turns a second save for the same module id and version into an
		// overwrite instead of a constraint failure.
		database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * @return the definition, or null when none is stored for this module version
	 */
	public TimekeepingModuleDefinition getTimekeepingDefinition(long companyModuleId, String version) {
		String json = getString(KEY_DEFINITION, null, KEY_COMPANY_MODULE_ID + "=? and " + KEY_VERSION + "=?", String.valueOf(companyModuleId), version);
		// A missing row and an empty stored string both give null, so no empty json is ever handed
		// to the parser.
		return TextUtils.isEmpty(json) ? null : BaseModel.fromJson(json, TimekeepingModuleDefinition.class);
	}

	/**
	 * Deletes the module's definitions: with a null version all of them, otherwise the one of that
	 * version (onlyThisVersion) or all but that version's.
	 */
	public void deleteTimekeepingDefinition(long companyModuleId, String version, boolean onlyThisVersion) {
		if (version == null) {
			database.get().delete(TABLE_NAME, KEY_COMPANY_MODULE_ID + "=?", new String[] {String.valueOf(companyModuleId)});
		} else {
			// E.g. module 12 and version "3": onlyThisVersion true deletes only the "3" row, false
			// deletes every other version of module 12 and keeps "3".
			String where = KEY_COMPANY_MODULE_ID + "=? and " + KEY_VERSION + (onlyThisVersion ? "=?" : "<>?");
			database.get().delete(TABLE_NAME, where, new String[] {String.valueOf(companyModuleId), version});
		}
	}

	/**
	 * Adds the custom list ids used by the start and end forms of every stored definition.
	 */
	public void getCustomListIdsFromStatusForms(Set<Long> listIds) {
		String query = String.format(Locale.US, "select %s from %s", KEY_DEFINITION, TABLE_NAME);
		// There is no where clause, so every version of every module is scanned.
		Cursor cursor = checkCursor(database.get().rawQuery(query, null));
		if (cursor != null) {
			try {
				do {
					TimekeepingModuleDefinition definition = BaseModel.fromJson(cursor.getString(0), TimekeepingModuleDefinition.class);
					List<TimekeepingStatusDefinition> statuses = new ArrayList<>();
					// The root status is always taken, while breaks are optional and skipped when
					// the list is null.
					statuses.add(definition.getRoot());
					if (definition.getBreaks() != null) {
						statuses.addAll(definition.getBreaks());
					}
					// Each status contributes both of its forms; null forms are skipped in
					// addCustomListIds, and the Set absorbs ids that repeat across statuses or
					// stored versions.
					for (TimekeepingStatusDefinition status : statuses) {
						addCustomListIds(status.getStartForm(), "Timekeeping start", listIds);
						addCustomListIds(status.getEndForm(), "Timekeeping stop", listIds);
					}
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
	}

	private static void addCustomListIds(Form form, String name, Set<Long> listIds) {
		if (form != null) {
			form.getCustomListIds(name, listIds);
		}
	}
}
