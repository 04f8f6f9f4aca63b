package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.SectionFormItemsCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

/**
 * One header per repeatable section of a form (entity id, page index, field index), counting its
 * items; section_form_values holds the items' values under the header id. Like the values, a header
 * can have a snapshot copy (snapshot=1) under the same id, to be restored or dropped later.
 */
public class SectionFormHeadersTable extends Table {
	public static final String TABLE_NAME = "section_form_headers";
	public static final String KEY_SNAPSHOT = "snapshot";
	public static final String KEY_ENTITY_ID = "entity_id";
	public static final String KEY_PAGE_INDEX = "page_index";
	public static final String KEY_FIELD_INDEX = "field_index";
	public static final String KEY_ITEMS_COUNT = "items_count";

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_SNAPSHOT, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_ENTITY_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_PAGE_INDEX, TableRow.DbType.INT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_FIELD_INDEX, TableRow.DbType.INT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_ITEMS_COUNT, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
	};

	public SectionFormHeadersTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	private static String[] args(Object... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			args[i] = String.valueOf(values[i]);
		}
		return args;
	}

	/**
	 * @return the id of the section's header, or -1 when there is none
	 */
	public long getHeaderId(long entityId, int pageIndex, int fieldIndex) {
		return getLong(KEY_ID, -1, KEY_SNAPSHOT + "=0 and " + KEY_ENTITY_ID + "=? and " + KEY_PAGE_INDEX + "=? and " + KEY_FIELD_INDEX + "=?",
				args(entityId, pageIndex, fieldIndex));
	}

	/**
	 * Creates the section's header with no items and returns its id.
	 */
	public long saveHeader(long entityId, int pageIndex, int fieldIndex) {
		long id = getLong("ifnull(max(" + KEY_ID + "),0)+1", 0, null);
		ContentValues values = new ContentValues();
		values.put(KEY_ID, id);
		values.put(KEY_ENTITY_ID, entityId);
		values.put(KEY_PAGE_INDEX, pageIndex);
		values.put(KEY_FIELD_INDEX, fieldIndex);
		database.get().insertOrThrow(TABLE_NAME, null, values);
		return id;
	}

	public int getItemsCount(long id) {
		return getInt(KEY_ITEMS_COUNT, 0, KEY_ID + "=? and " + KEY_SNAPSHOT + "=0", args(id));
	}

	/**
	 * The item counts of all sections of the entity.
	 */
	public List<SectionFormItemsCount> getItemsCounts(long entityId) {
		List<SectionFormItemsCount> counts = new ArrayList<>();
		String sql = String.format(Locale.US, "select %s,%s,%s from %s where %s=? and %s=0", KEY_PAGE_INDEX, KEY_FIELD_INDEX, KEY_ITEMS_COUNT, TABLE_NAME, KEY_ENTITY_ID, KEY_SNAPSHOT);
		Cursor cursor = checkCursor(database.get().rawQuery(sql, args(entityId)));
		if (cursor != null) {
			try {
				do {
					counts.add(new SectionFormItemsCount(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
		return counts;
	}

	/**
	 * @param decrement 0 adds one item, 1 removes one
	 */
	public void updateItemsCount(long id, int decrement) {
		String sql = String.format(Locale.US, "update %s set %s=%s%s1 where %s=? and %s=0", TABLE_NAME, KEY_ITEMS_COUNT, KEY_ITEMS_COUNT, decrement == 0 ? "+" : "-", KEY_ID, KEY_SNAPSHOT);
		database.get().execSQL(sql, new Object[] {id});
	}

	public void deleteHeader(long id) {
		database.get().delete(TABLE_NAME, KEY_ID + "=? and " + KEY_SNAPSHOT + "=0", args(id));
	}

	/**
	 * Deletes the headers, with their snapshots.
	 */
	public void deleteHeaderByCsv(String idsCsv) {
		String[] ids = idsCsv.split(" *, *");
		database.get().delete(TABLE_NAME, KEY_ID + " in (" + placeholders(ids.length) + ")", ids);
	}

	/**
	 * The ids of the entity's headers, or of their snapshots.
	 */
	public String getHeaderIdsAsCsv(long entityId, boolean snapshot) {
		return idsToCsv(getIds(KEY_ENTITY_ID + "=? and " + KEY_SNAPSHOT + "=?", args(entityId, snapshot ? 1 : 0)));
	}

	/**
	 * The ids of the headers of the entities in the csv, or (orphaned) of all other entities.
	 */
	public String getHeaderIdsAsCsv(String entityIdsCsv, boolean orphaned) {
		String[] entityIds = entityIdsCsv.split(" *, *");
		return idsToCsv(getIds(KEY_ENTITY_ID + (orphaned ? " not in (" : " in (") + placeholders(entityIds.length) + ")", entityIds));
	}

	private List<Long> getIds(String where, String... whereArgs) {
		List<Long> ids = new ArrayList<>();
		String sql = String.format(Locale.US, "select distinct %s from %s where %s order by %s", KEY_ID, TABLE_NAME, where, KEY_ID);
		Cursor cursor = checkCursor(database.get().rawQuery(sql, whereArgs));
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
	 * Copies the entity's headers as its snapshot (there must be none yet).
	 */
	public void createSnapshot(long entityId) {
		String sql = String.format(Locale.US, "insert into %s(%s,%s,%s,%s,%s,%s) select %s,1,%s,%s,%s,%s from %s where %s=? and %s=0",
				TABLE_NAME, KEY_ID, KEY_SNAPSHOT, KEY_ENTITY_ID, KEY_PAGE_INDEX, KEY_FIELD_INDEX, KEY_ITEMS_COUNT,
				KEY_ID, KEY_ENTITY_ID, KEY_PAGE_INDEX, KEY_FIELD_INDEX, KEY_ITEMS_COUNT, TABLE_NAME, KEY_ENTITY_ID, KEY_SNAPSHOT);
		database.get().execSQL(sql, new Object[] {entityId});
	}

	public void deleteSnapshot(long entityId) {
		database.get().delete(TABLE_NAME, KEY_ENTITY_ID + "=? and " + KEY_SNAPSHOT + "=1", args(entityId));
	}

	/**
	 * Replaces the entity's headers with its snapshot.
	 */
	public void restoreSnapshot(long entityId) {
		database.get().delete(TABLE_NAME, KEY_ENTITY_ID + "=? and " + KEY_SNAPSHOT + "=0", args(entityId));
		database.get().execSQL(String.format(Locale.US, "update %s set %s=0 where %s=?", TABLE_NAME, KEY_SNAPSHOT, KEY_ENTITY_ID), new Object[] {entityId});
	}
}
