/*
 * Keeps dispatched order jobs: the downloaded OrderJob as json plus columns for the state that
 * changes on the device. createOrderJob rebuilds a job from the json and then overwrites its
 * fields from those columns, and every read goes through getListBySql and that method.
 * saveOrderJob updates the row first and inserts only when no row was changed, so a re-download
 * leaves the deleted flag and the form draft as they are. Deletion is a flag with a timestamp, and
 * purgeDeletedOrders later removes the flagged rows that are older than a given time.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdate;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.SyncStatusType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

/**
 * Dispatched order jobs. The job as downloaded is kept as json; what changes on the device (status,
 * sync status, deletion, the draft of a status form) is kept in columns and applied when reading.
 */
public class OrderJobsTable extends Table {
	public static final String TABLE_NAME = "order_jobs";
	public static final String KEY_ORDER_DATE = "order_date";
	public static final String KEY_STATUS = "status";
	public static final String KEY_STATUS_LABEL = "status_label";
	public static final String KEY_STATUS_IS_FINAL = "status_is_final";
	/**
	 * Every non-nullable column except the id carries a default, and the draft index defaults to
	 * -1 to mean that no draft is stored.
	 */
	public static final String KEY_LAST_STATUS_UPDATE = "last_status_update";	// json of OrderJobStatusUpdate
	public static final String KEY_SYNC_STATUS = "sync_status";
	public static final String KEY_DELETED = "deleted";
	public static final String KEY_DELETED_TIMESTAMP = "deleted_timestamp";
	public static final String KEY_FORM_DATA_STATUS_INDEX = "form_data_status_index";
	public static final String KEY_FORM_DATA = "form_data";					// json of the FormData draft
	public static final String KEY_DATA = "data";							// json of the OrderJob

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),		// order job id
			new TableRow(1, KEY_ORDER_DATE, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_STATUS, TableRow.DbType.INT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_STATUS_LABEL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_STATUS_IS_FINAL, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_LAST_STATUS_UPDATE, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_SYNC_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_DELETED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_DELETED_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_FORM_DATA_STATUS_INDEX, TableRow.DbType.INT, TableRow.Nullable.FALSE, -1),
			new TableRow(1, KEY_FORM_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
	};

	public OrderJobsTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	private OrderJob createOrderJob(Cursor cursor) {
		// The column values below are applied after parsing, so a status or sync status recorded
		// locally wins over what the downloaded json holds.
		OrderJob orderJob = BaseModel.fromJson(getString(cursor, KEY_DATA, ""), OrderJob.class);
		orderJob.setOrderJobId(getLong(cursor, KEY_ID, -1));
		orderJob.setStatus(getInt(cursor, KEY_STATUS, 0));
		// Read straight from the cursor so that a null label stays null instead of being replaced
		// by a default.
		orderJob.setStatusLabel(cursor.getString(cursor.getColumnIndex(KEY_STATUS_LABEL)));
		orderJob.setStatusIsFinal(getInt(cursor, KEY_STATUS_IS_FINAL, 0) == 1);
		String lastStatusUpdate = cursor.getString(cursor.getColumnIndex(KEY_LAST_STATUS_UPDATE));
		if (!TextUtils.isEmpty(lastStatusUpdate)) {
			orderJob.setLastStatusUpdate(BaseModel.fromJson(lastStatusUpdate, OrderJobStatusUpdate.class));
		}
		// valueOf throws IllegalArgumentException for a stored name that is not a SyncStatusType
		// constant; Read is only the default passed to getString.
		orderJob.setSyncStatus(SyncStatusType.valueOf(getString(cursor, KEY_SYNC_STATUS, SyncStatusType.Read.name())));
		orderJob.setDeleted(getInt(cursor, KEY_DELETED, 0) == 1);
		String formData = cursor.getString(cursor.getColumnIndex(KEY_FORM_DATA));
		orderJob.setHasFormData(!TextUtils.isEmpty(formData));
		// The status index is read only when a draft exists; without one the job keeps its own
		// default index and hasFormData is false.
		if (!TextUtils.isEmpty(formData)) {
			orderJob.setFormData(FormData.fromJson(formData));
			orderJob.setFormDataStatusIndex(getInt(cursor, KEY_FORM_DATA_STATUS_INDEX, -1));
		}
		return orderJob;
	}

	private List<OrderJob> getListBySql(String sql, String... args) {
		List<OrderJob> list = new ArrayList<>();
		Cursor cursor = checkCursor(database.get().rawQuery(sql, args));
		if (cursor != null) {
			try {
				do {
					list.add(createOrderJob(cursor));
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Saves a new or changed job as downloaded. For a job already stored, its deletion and the
	 * draft of its status form are kept.
	 */
	public void saveOrderJob(long orderJobId, OrderJob orderJob) {
		ContentValues values = new ContentValues();
		// A job without an order date is stored as 0, which puts it first in an ascending listing.
		values.put(KEY_ORDER_DATE, orderJob.getOrderDate() != null ? orderJob.getOrderDate().getMillis() : 0);
		values.put(KEY_STATUS, orderJob.getStatus());
		values.put(KEY_STATUS_LABEL, orderJob.getStatusLabel());
		values.put(KEY_STATUS_IS_FINAL, orderJob.statusIsFinal() ? 1 : 0);
		values.put(KEY_LAST_STATUS_UPDATE, orderJob.getLastStatusUpdate() != null ? orderJob.getLastStatusUpdate().toJson() : null);
		values.put(KEY_SYNC_STATUS, orderJob.getSyncStatus().name());
		values.put(KEY_DATA, orderJob.toJson());
		// set returns the number of rows it changed, so 0 means the id is new and the row is
		// inserted with the id added. The update never lists deleted, deleted_timestamp,
		// form_data_status_index or form_data, and that is what keeps them across a re-download.
		if (set(values, KEY_ID + "=?", String.valueOf(orderJobId)) == 0) {
			values.put(KEY_ID, orderJobId);
			database.get().insertOrThrow(TABLE_NAME, null, values);
		}
	}

	public OrderJob getOrderJob(long orderJobId) {
		List<OrderJob> list = getListBySql(String.format(Locale.US, "select * from %s where %s=?", TABLE_NAME, KEY_ID), String.valueOf(orderJobId));
		// The lookup is by primary key, so at most one job comes back; null means the id is not
		// stored.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param ids the jobs to return, null for all
	 * @param includeAll also deleted jobs
	 * @param includeCompleted also jobs in a final status
	 * @param sortOrder by order date
	 */
	public List<OrderJob> getOrderJobs(List<Long> ids, boolean includeAll, boolean includeCompleted, SortOrder sortOrder) {
		List<String> where = new ArrayList<>();
		List<String> args = new ArrayList<>();
		// One placeholder per id, with each id bound as its decimal string in the same order.
		if (ids != null) {
			where.add(KEY_ID + " in (" + placeholders(ids.size()) + ")");
			for (Long id : ids) {
				args.add(String.valueOf(id));
			}
		}
		if (!includeAll) {
			where.add(KEY_DELETED + "=0");
		}
		if (!includeCompleted) {
			where.add(KEY_STATUS_IS_FINAL + "=0");
		}
		// E.g. ids [5, 7], includeAll false, includeCompleted true and Descending give "select *
		// from order_jobs where id in (…) and deleted=0 order by order_date desc, id" with args
		// "5","7"; the id tie-breaker keeps jobs with the same date in a fixed order.
		String sql = String.format(Locale.US, "select * from %s %s order by %s %s, %s",
				TABLE_NAME, where.isEmpty() ? "" : "where " + TextUtils.join(" and ", where),
				KEY_ORDER_DATE, sortOrder == SortOrder.Descending ? "desc" : "asc", KEY_ID);
		return getListBySql(sql, args.toArray(new String[0]));
	}

	/**
	 * New or updated jobs not yet opened.
	 */
	public int getUnreadCount() {
		// Jobs flagged as deleted are never counted, even when their sync status is New or
		// Updated.
		return getInt("count(*)", 0, KEY_DELETED + "=0 and " + KEY_SYNC_STATUS + " in (?,?)", SyncStatusType.New.name(), SyncStatusType.Updated.name());
	}

	public String getOrderJobIdsAsCsv() {
		return getLongColumnAsCsv(TABLE_NAME, KEY_ID, null);
	}

	public void updateDeleted(long orderJobId, boolean deleted) {
		ContentValues values = new ContentValues();
		values.put(KEY_DELETED, deleted ? 1 : 0);
		// Undeleting resets the timestamp to 0 together with the flag, and purgeDeletedOrders only
		// matches deleted=1, so an undeleted job is never purged.
		values.put(KEY_DELETED_TIMESTAMP, deleted ? System.currentTimeMillis() : 0);
		set(values, KEY_ID + "=?", String.valueOf(orderJobId));
	}

	public void updateSyncStatus(long orderJobId, SyncStatusType syncStatus) {
		set(KEY_SYNC_STATUS, syncStatus.name(), KEY_ID + "=?", String.valueOf(orderJobId));
	}

	/**
	 * Keeps the draft of the status form for the given status index.
	 */
	public void updateFormData(long orderJobId, int statusIndex, FormData formData) {
		ContentValues values = new ContentValues();
		// The index and the draft are written together, so createOrderJob always reads an index
		// that belongs to the stored draft.
		values.put(KEY_FORM_DATA_STATUS_INDEX, statusIndex);
		values.put(KEY_FORM_DATA, formData.toJson());
		set(values, KEY_ID + "=?", String.valueOf(orderJobId));
	}

	public void clearFormData(long orderJobId) {
		ContentValues values = new ContentValues();
		// -1 is the column default and the null draft makes createOrderJob report no form data.
		values.put(KEY_FORM_DATA_STATUS_INDEX, -1);
		values.putNull(KEY_FORM_DATA);
		set(values, KEY_ID + "=?", String.valueOf(orderJobId));
	}

	public void updateStatus(long orderJobId, OrderStatus status, OrderJobStatusUpdate statusUpdate) {
		ContentValues values = new ContentValues();
		// The sync status is left alone here; in this table it changes only through
		// updateSyncStatus or saveOrderJob.
		values.put(KEY_STATUS, status.getIndex());
		values.put(KEY_STATUS_LABEL, status.getLabel());
		values.put(KEY_STATUS_IS_FINAL, status.isFinalStatus() ? 1 : 0);
		values.put(KEY_LAST_STATUS_UPDATE, statusUpdate.toJson());
		set(values, KEY_ID + "=?", String.valueOf(orderJobId));
	}

	/**
	 * Deletes the jobs marked deleted before purgeTime.
	 */
	public void purgeDeletedOrders(long purgeTime) {
		// E.g. a job deleted at time 1000 is removed when purgeTime is 2000 but kept when it is
		// 1000, because the comparison is strict.
		database.get().delete(TABLE_NAME, KEY_DELETED + "=1 and " + KEY_DELETED_TIMESTAMP + "<?", new String[] {String.valueOf(purgeTime)});
	}
}
