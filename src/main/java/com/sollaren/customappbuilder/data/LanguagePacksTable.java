/*
 * Keeps one row per module, culture and version, with the pack's json next to copies of its
 * caption, description, download flag and modified time. saveLanguagePack replaces the whole row.
 * Every read goes through getListBySql, which turns each cursor row into a LanguagePack with
 * createLanguagePack. That pack is either parsed from the json or a new one filled from the
 * columns alone. A module without a pack is still recorded, as not downloaded and with no caption,
 * description or json.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.LanguagePack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Language packs of form modules, one per company module id, culture and module version. Caption
 * and description are columns of their own so that module lists can be translated without
 * reading the translations.
 */
public class LanguagePacksTable extends Table {
	public static final String TABLE_NAME = "language_packs";
	public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
	public static final String KEY_CULTURE = "culture";
	public static final String KEY_VERSION = "version";
	public static final String KEY_CAPTION = "caption";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_NOT_DOWNLOADED = "not_downloaded";
	public static final String KEY_MODIFIED = "modified";
	public static final String KEY_DATA = "data";		// json of the LanguagePack

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_CULTURE, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_VERSION, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_CAPTION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_DESCRIPTION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_NOT_DOWNLOADED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_MODIFIED, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
	};

	public LanguagePacksTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	/**
	 * @param pack null when the module has no pack for the culture; it is then stored as not
	 *             downloaded
	 */
	public void saveLanguagePack(long companyModuleId, String culture, String version, LanguagePack pack, boolean notDownloaded, long modified) {
		ContentValues values = new ContentValues();
		values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
		values.put(KEY_CULTURE, culture);
		values.put(KEY_VERSION, version);
		// A null pack forces the flag to 1. For example, notDownloaded false with a null pack
		// stores 1, and false with a pack stores 0.
		values.put(KEY_NOT_DOWNLOADED, notDownloaded || pack == null ? 1 : 0);
		values.put(KEY_MODIFIED, modified);
		// REPLACE deletes the old row before it inserts. So when there is no pack, an earlier
		// caption, description and json are lost and these columns become null.
		if (pack != null) {
			values.put(KEY_CAPTION, pack.getCaption());
			values.put(KEY_DESCRIPTION, pack.getDescription());
			values.put(KEY_DATA, pack.toJson());
		}
		database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * @param withTranslations false reads caption and description only
	 */
	private LanguagePack createLanguagePack(Cursor cursor, boolean withTranslations) {
		String json = getString(cursor, KEY_DATA, "");
		// When translations are not wanted, or the json is empty, a new LanguagePack is filled
		// only from the columns, and the json is never parsed.
		LanguagePack pack = withTranslations && !json.isEmpty() ? BaseModel.fromJson(json, LanguagePack.class) : new LanguagePack();
		pack.setCompanyModuleId(getLong(cursor, KEY_COMPANY_MODULE_ID, -1));
		pack.setCulture(getString(cursor, KEY_CULTURE, ""));
		pack.setVersion(getString(cursor, KEY_VERSION, ""));
		// Read straight from the cursor, so a NULL column stays null instead of taking a default.
		pack.setCaption(cursor.getString(cursor.getColumnIndex(KEY_CAPTION)));
		pack.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
		// saveLanguagePack writes only 0 or 1, so comparing with 1 gives back the boolean.
		pack.setNotDownloaded(getInt(cursor, KEY_NOT_DOWNLOADED, 1) == 1);
		pack.setModifiedTimestamp(getLong(cursor, KEY_MODIFIED, 0));
		return pack;
	}

	private List<LanguagePack> getListBySql(boolean withTranslations, String sql, String... args) {
		List<LanguagePack> packs = new ArrayList<>();
		// The do/while reads the current row before it moves, so a non-null cursor from
		// checkCursor must already sit on a row.
		Cursor cursor = checkCursor(database.get().rawQuery(sql, args));
		if (cursor != null) {
			try {
				do {
					packs.add(createLanguagePack(cursor, withTranslations));
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
		return packs;
	}

	/**
	 * @return the pack, or null when none is stored
	 */
	public LanguagePack getLanguagePack(long companyModuleId, String culture, String version, boolean withTranslations) {
		String sql = String.format(Locale.US, "select * from %s where %s=? and %s=? and %s=?", TABLE_NAME, KEY_COMPANY_MODULE_ID, KEY_CULTURE, KEY_VERSION);
		// String.valueOf turns a null culture or version into the text "null", which then matches
		// only a row stored with that text.
		List<LanguagePack> packs = getListBySql(withTranslations, sql, String.valueOf(companyModuleId), String.valueOf(culture), String.valueOf(version));
		// Only the first row is used; an empty result gives null.
		return packs.isEmpty() ? null : packs.get(0);
	}

	/**
	 * The packs of all modules for the culture.
	 */
	public List<LanguagePack> getLanguagePacks(String culture, boolean withTranslations) {
		String sql = String.format(Locale.US, "select * from %s where %s=?", TABLE_NAME, KEY_CULTURE);
		// Returns every module and version stored under the culture, one element each.
		return getListBySql(withTranslations, sql, culture);
	}

	public void deleteLanguagePacks(long companyModuleId) {
		// Removes every culture and version of the module at once.
		database.get().delete(TABLE_NAME, KEY_COMPANY_MODULE_ID + "=?", new String[] {String.valueOf(companyModuleId)});
	}
}
