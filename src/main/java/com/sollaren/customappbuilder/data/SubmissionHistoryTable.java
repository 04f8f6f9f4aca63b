/*
 * Keeps a history of module submissions in one SQLCipher table and turns its rows into
 * SubmissionHistoryItem objects. The constructor creates or upgrades the table through Table.open
 * and then adds its indexes. Each read builds an SQL string and passes the cursor through
 * checkCursor, which leaves it on the first row, before createSubmissionHistoryItem maps a row.
 * Saving inserts a whole row stamped with the current clock time, the update methods change single
 * columns by _id, and the purge deletes old rows and returns their .html preview paths.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.FormExtraInfo;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TransferExtraInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmissionHistoryTable extends Table {
	public static final Logger Log = LoggerFactory.getLogger(SubmissionHistoryTable.class);
	public final static String TABLE_NAME = "form_submission_history";
	public final static String KEY_COMPANY_MODULE_ID = "company_module_id";
	public final static String KEY_DATA = "data";
	public final static String KEY_PREVIEW_DATA = "preview_data";
	public final static String KEY_STATUS = "status";
	public final static String KEY_STATUS_ERROR = "status_error";
	public final static String KEY_STATUS_TIMESTAMP = "status_timestamp";
	public final static String KEY_STATUS_CHECK_URL = "status_check_url";
	public final static String KEY_NAME = "name";
	public final static String KEY_CREATED_TIMESTAMP = "created_timestamp";
	public final static String KEY_MODULE_TYPE = "module_type";
	public final static String KEY_EXTRA_INFO = "extra_info";		// json of custom data for this type of module (i.e. dispatching has order items)

	/**
	 * When a column is added with a new version number, this must be raised to match, because
	 * open() upgrades only when the stored version differs from this value.
	 */
	private final static int TABLE_VERSION = 3;
	/**
	 * The first argument of each row is the table version that added the column, and upgradeTable
	 * copies only columns whose version is at or below the stored version. For example, upgrading
	 * from version 1 copies the first seven columns, so created_timestamp takes its default of 0
	 * and the newer text columns are null.
	 */
	private TableRow[] tableDef = {
			new TableRow(1,KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1,KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),	// associated CompanyModule._ID
			new TableRow(1,KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),		// json data from form
			new TableRow(1,KEY_PREVIEW_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),		// preview, e.g. html file path
			new TableRow(1,KEY_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
			new TableRow(1,KEY_STATUS_ERROR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),		// was there an error when the status was checked?
			new TableRow(1,KEY_STATUS_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE), // timestamp that status is valid
			new TableRow(2,KEY_STATUS_CHECK_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(2,KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(2,KEY_CREATED_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(3,KEY_MODULE_TYPE, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(3,KEY_EXTRA_INFO, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
	};

	public SubmissionHistoryTable(Database database) {
		super(database);
		// open() has to run before the index statements, because they name columns that exist only
		// once the table has been created or upgraded. "if not exists" lets every construction
		// repeat them harmlessly.
		open();
		// This composite index matches getList(String), which filters on module_type and orders by
		// created_timestamp. The index on created_timestamp alone serves the purge query.
		String sql = String.format(Locale.US, "create index if not exists module_type_created_index on %s(%s,%s)", TABLE_NAME, KEY_MODULE_TYPE, KEY_CREATED_TIMESTAMP);
		database.get().execSQL(sql);
		sql = String.format(Locale.US, "create index if not exists created_index on %s(%s)", TABLE_NAME, KEY_CREATED_TIMESTAMP);
		database.get().execSQL(sql);
		sql = String.format(Locale.US, "create index if not exists company_module_id_index on %s(%s)", TABLE_NAME, KEY_COMPANY_MODULE_ID);
		database.get().execSQL(sql);
	}

	/**
	 * Reads the row the cursor is already on. Data, preview_data and status_check_url are probed
	 * for -1 because the list queries leave them out. Every other column is read without a check,
	 * so any query feeding this method must select them.
	 */
	private SubmissionHistoryItem createSubmissionHistoryItem(Cursor cursor) {
		SubmissionHistoryItem item = new SubmissionHistoryItem();
		item.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
		item.setCompanyModuleId(cursor.getLong(cursor.getColumnIndex(KEY_COMPANY_MODULE_ID)));
		item.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));

		int index = cursor.getColumnIndex(KEY_DATA);
		if (index != -1) {
			item.setData(cursor.getString(index));
		}

		index = cursor.getColumnIndex(KEY_PREVIEW_DATA);
		if (index != -1) {
			item.setPreviewData(cursor.getString(index));
		}

		item.setStatus(cursor.getString(cursor.getColumnIndex(KEY_STATUS)));
		item.setStatusError(cursor.getString(cursor.getColumnIndex(KEY_STATUS_ERROR)));
		long timestamp = cursor.getLong(cursor.getColumnIndex(KEY_STATUS_TIMESTAMP));
		// A stored 0 means no time was recorded, so only a positive value becomes a DateTime.
		if (timestamp > 0) {
			item.setStatusTimestamp(new DateTime(timestamp));
		}

		index = cursor.getColumnIndex(KEY_STATUS_CHECK_URL);
		if (index != -1) {
			item.setStatusCheckUrl(cursor.getString(index));
		}

		// Rows carried over from version 1 hold the column default 0 here, so they get no created
		// time.
		timestamp = cursor.getLong(cursor.getColumnIndex(KEY_CREATED_TIMESTAMP));
		if (timestamp > 0) {
			item.setCreatedTimestamp(new DateTime(timestamp));
		}

		String moduleType = cursor.getString(cursor.getColumnIndex(KEY_MODULE_TYPE));
		if (!TextUtils.isEmpty(moduleType)) {
			// valueOf throws if the stored text is not an enum constant name. saveData stores
			// moduleType.name(), so values it wrote read back unchanged.
			item.setModuleType(ModuleType.valueOf(moduleType));
			// The module type decides which class the extra_info JSON is parsed into, and
			// FormRouting uses TransferExtraInfo. Any other type leaves extraInfo unset even when
			// the column holds JSON.
			if (item.getModuleType() == ModuleType.Dispatching) {
				String orderExtraInfo = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));
				if (!TextUtils.isEmpty(orderExtraInfo)) {
					item.setExtraInfo(BaseModel.fromJson(orderExtraInfo, OrderExtraInfo.class));
				}
			} else if (item.getModuleType() == ModuleType.TimeKeeping) {
				String timekeepingExtraInfo = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));
				if (!TextUtils.isEmpty(timekeepingExtraInfo)) {
					item.setExtraInfo(BaseModel.fromJson(timekeepingExtraInfo, TimekeepingExtraInfo.class));
				}
			} else if (item.getModuleType() == ModuleType.Form) {
				String formExtraInfo = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));
				if (!TextUtils.isEmpty(formExtraInfo)) {
					item.setExtraInfo(BaseModel.fromJson(formExtraInfo, FormExtraInfo.class));
				}
			}  else if (item.getModuleType() == ModuleType.FormRouting) {
				String formExtraInfo = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));
				if (!TextUtils.isEmpty(formExtraInfo)) {
					item.setExtraInfo(BaseModel.fromJson(formExtraInfo, TransferExtraInfo.class));
				}
			}
		}

		return item;
	}

	/**
	 * Returns null when the query finds no rows, because checkCursor closes an empty cursor and
	 * returns null. Otherwise only the first row is mapped.
	 */
	private SubmissionHistoryItem getItemBySql(String sql) {
		SubmissionHistoryItem item = null;

		Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
		if (cursor != null) {
			try {
				item = createSubmissionHistoryItem(cursor);
			} finally {
				cursor.close();
			}
		}

		return item;
	}


	public SubmissionHistoryItem getById(long id) {
		String sql = String.format(Locale.US, "select * from %s where %s=%d", TABLE_NAME, KEY_ID, id);
		return getItemBySql(sql);
	}

	public int getCount(long companyModuleId) {
		// count(*) always yields one row, so the cursor is present. The 0 default matters only if
		// checkCursor returns null.
		String sql = String.format(Locale.US, "select count(*) from %s where %s=%d", TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId);
		Cursor cursor = checkCursor(database.get().rawQuery(sql, null));

		int count = 0;
		if (cursor != null) {
			try {
				count = cursor.getInt(0);
			} finally {
				cursor.close();
			}
		}

		return count;
	}

	public List<SubmissionHistoryItem> getList(long companyModuleId, SortOrder sortOrder) {
		String order = sortOrder == SortOrder.Descending ? "desc" : "asc";
		// Items built from this query have data, preview data and status check URL unset. Use
		// getById to get them.
		String columns = getColumnNames(tableDef, new String[] { KEY_DATA, KEY_PREVIEW_DATA, KEY_STATUS_CHECK_URL});
		String sql = String.format(Locale.US, "select %s from %s where %s=%d order by %s %s", columns, TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_ID, order);

		return getListBySql(sql);
	}

	/**
	 * The loop is do-while because checkCursor has already moved to the first row. No rows gives
	 * an empty list, not null.
	 */
	public List<SubmissionHistoryItem> getListBySql(String sql) {
		List<SubmissionHistoryItem> list = new ArrayList<>();

		Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
		if (cursor != null) {
			try {
				do {
					list.add(createSubmissionHistoryItem(cursor));
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Table versions:
	 * 1 -- initial columns
	 * 2 -- add status_check_url and name
	 * 3 -- add module_type and extra_info
	 */
	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	/**
	 * Deletes all entries created at or before the oldest timestamp (or without a created timestamp)
	 * and returns the html preview file paths of the deleted entries, or null if nothing was deleted.
	 * @param oldestTimestamp
	 */
	public List<String> purgeSubmisionHistory(long oldestTimestamp) {
		List<String> htmlFiles = null;
		String rowIds;
		// Picks rows created at or before the cutoff, plus rows whose created time is 0, which are
		// the rows upgraded from version 1. With a cutoff of 1000, rows created at 500, 0 and 1500
		// give ids for the first two only.
		rowIds = getLongColumnAsCsv(TABLE_NAME, KEY_ID, String.format(Locale.US, "where (%s <= %d or %s = 0)", KEY_CREATED_TIMESTAMP, oldestTimestamp, KEY_CREATED_TIMESTAMP));

		// An empty CSV means nothing matched, and the method then returns null instead of an empty
		// list.
		if (!TextUtils.isEmpty(rowIds)) {
			String sql = String.format(Locale.US, "select %s from %s where %s in (%s)", KEY_PREVIEW_DATA, TABLE_NAME, KEY_ID, rowIds);
			htmlFiles = new ArrayList<>();
			Cursor cursor = checkCursor(database.get().rawQuery(sql, null));

			if (cursor != null) {
				try {
					String file = null;
					do {
						// A read failure on one row is logged and counted as no file, so the rest
						// of the rows are still scanned and deleted.
						try {
							file = cursor.getString(0);
						} catch (IllegalStateException e) {
							Log.error("purgeSubmissionHistory(): ", e);
							file = null;
						}

						// Only non-empty paths ending in ".html" are returned, and other preview
						// values are dropped.
						if (!TextUtils.isEmpty(file) && file.endsWith(".html")) {
							htmlFiles.add(file);
						}
					} while (cursor.moveToNext());
				} finally {
					cursor.close();
				}
			}

			// The delete comes after the preview paths are read, because afterwards the rows no
			// longer exist to read them from.
			sql = String.format(Locale.US, "delete from %s where %s in (%s)", TABLE_NAME, KEY_ID, rowIds);
			database.get().execSQL(sql);
		}

		return htmlFiles;
	}


	/**
	 * The caller supplies _id, and insertOrThrow throws if the insert fails, for example when a
	 * row with that id already exists. moduleType must be non-null because name() is called on it,
	 * and a null extraInfo leaves extra_info null.
	 */
	public long saveData(long id, long companyModuleId, String name, String data, String previewData, String status, long statusUpdateTimestamp, ModuleType moduleType, BaseModel extraInfo) {
		long rowId;
		ContentValues values = new ContentValues();

		values.put(KEY_ID, id);
		values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
		values.put(KEY_NAME, name);
		values.put(KEY_DATA, data);
		values.put(KEY_PREVIEW_DATA, previewData);
		values.put(KEY_STATUS, status);
		values.put(KEY_STATUS_TIMESTAMP, statusUpdateTimestamp);
		// The created time is taken in milliseconds when the row is saved, and it is what
		// purgeSubmisionHistory compares against its cutoff.
		values.put(KEY_CREATED_TIMESTAMP, System.currentTimeMillis());
		values.put(KEY_MODULE_TYPE, moduleType.name());
		if (extraInfo != null) {
			values.put(KEY_EXTRA_INFO, extraInfo.toJson());
		}
		rowId = database.get().insertOrThrow(TABLE_NAME, null, values);

		return rowId;
	}


	/**
	 * Updates the data of the entry with the given id.
	 * @param id
	 * @param data
	 */
	public void updateData(long id, String data) {
		ContentValues values = new ContentValues();
		values.put(KEY_DATA, data);
		// If no row has this id, nothing changes, and the count returned by update is ignored.
		database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d", KEY_ID, id), null);
	}


	public void updateStatus(long id, String status, String error, long statusTimestamp) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, status);
		// A null error is written as NULL, which clears any earlier error along with the new
		// status.
		values.put(KEY_STATUS_ERROR, error);
		values.put(KEY_STATUS_TIMESTAMP, statusTimestamp);
		database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d", KEY_ID, id), null);
	}

	public void updateStatusCheckUrl(long id, String statusCheckUrl) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS_CHECK_URL, statusCheckUrl);
		database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d", KEY_ID, id), null);
	}

	public List<SubmissionHistoryItem> getList(String moduleType) {
		String columns = getColumnNames(tableDef, new String[] {KEY_DATA, KEY_PREVIEW_DATA, KEY_STATUS_CHECK_URL});
		String where = "";
		// A null or empty module type leaves out the filter, so every row is listed, newest first.
		if (!TextUtils.isEmpty(moduleType)) {
			// escape single quotes so the value stays a string literal
			where = String.format(Locale.US, "where %s='%s' ", KEY_MODULE_TYPE, moduleType.replace("'", "''"));
		}
		// The where text ends with a space so that "order by" stays a separate word. When the
		// filter is empty the SQL reads "from form_submission_history order by".
		String sql = String.format(Locale.US, "select %s from %s %sorder by %s desc", columns, TABLE_NAME, where, KEY_CREATED_TIMESTAMP);
		return getListBySql(sql);
	}
}
