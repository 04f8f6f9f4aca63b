/*
 * Keeps transfer form headers in the SQLite table transfer_form, at most one row per form header
 * id, and maps each row to and from a TransferForm. Construction opens the table from tableDef,
 * then creates a unique index on form_header_id and plain indexes on last_submitted and name. The
 * unique index is what lets save replace an earlier row for the same header. Every read goes
 * through createTransferData, which turns stored millis into DateTime, 0/1 integers into booleans
 * and sync status text back into the enum. Deletion has two steps: updateDeleted sets a flag and a
 * time, and purgeMarkedDeleted later removes flagged rows up to a cutoff.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferForm
import com.sollaren.customappbuilder.models.TransferListSortOptions

import java.util.Locale

import net.sqlcipher.Cursor

import org.joda.time.DateTime

class TransferFormsTable(database: Database) : Table(database) {
    /**
     * Column layout handed to open(). Every column is declared non-nullable, and save puts a value
     * into each column except _id.
     */
    private val tableDef = arrayOf(
        TableRow(TABLE_VERSION, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_FORM_HEADER_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_CREATED, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DESCRIPTION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_SYNC_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DELETED, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DELETED_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_LAST_USER_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_LAST_USER_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_LAST_SUBMITTED, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_LAST_FORM_STATUS_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DECLINED, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DRAFT_SAVED, TableRow.DbType.INT, TableRow.Nullable.FALSE))

    /**
     * Builds a TransferForm from the row the cursor is on. Each read passes a default: -1 for ids,
     * 0 millis for timestamps, an empty string for text and the name New for sync status.
     */
    private fun createTransferData(cursor: Cursor): TransferForm {
        val data = TransferForm()
        data.formHeaderId = getLong(cursor, KEY_FORM_HEADER_ID, -1L)
        data.companyModuleId = getLong(cursor, KEY_COMPANY_MODULE_ID, -1L)
        data.version = getString(cursor, KEY_VERSION, "")
        data.created = DateTime(getLong(cursor, KEY_CREATED, 0L))
        data.name = getString(cursor, KEY_NAME, "")
        data.description = getString(cursor, KEY_DESCRIPTION, "")
        val syncStatus: String = getString(cursor, KEY_SYNC_STATUS, SyncStatusType.New.name)
        // valueOf needs the stored text to match a SyncStatusType constant name exactly. Any other
        // text throws IllegalArgumentException.
        data.syncStatus = SyncStatusType.valueOf(syncStatus)
        // Only a stored 1 reads as true. A 0 or any other integer reads as false, here and for
        // declined and draftSaved.
        data.deleted = getInt(cursor, KEY_DELETED, 0) == 1
        data.deletedTimestamp = DateTime(getLong(cursor, KEY_DELETED_TIMESTAMP, 0L))
        data.lastUserId = getInt(cursor, KEY_LAST_USER_ID, -1)
        data.lastUserName = getString(cursor, KEY_LAST_USER_NAME, "")
        data.lastSubmitted = DateTime(getLong(cursor, KEY_LAST_SUBMITTED, 0L))
        data.lastFormStatusId = getLong(cursor, KEY_LAST_FORM_STATUS_ID, 0L)
        data.declined = getInt(cursor, KEY_DECLINED, 0) == 1
        data.draftSaved = getInt(cursor, KEY_DRAFT_SAVED, 0) == 1
        return data
    }

    fun delete(formHeaderId: Long) {
        // Hard delete, unlike updateDeleted. Locale.US keeps the %d digits ASCII, so id 42 always
        // gives "delete from transfer_form where form_header_id=42".
        val query = String.format(Locale.US, "delete from %s where %s=%d", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderId)
        database.get().execSQL(query)
    }

    fun get(formHeaderId: Long): TransferForm? {
        val query = String.format(Locale.US, "select * from %s where %s=%d", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderId)
        // A null from checkCursor returns null. Otherwise the unique index means at most one row
        // matches, and use closes the cursor after it is mapped.
        val cursor = checkCursor(database.get().rawQuery(query, null)) ?: return null
        cursor.use {
            return createTransferData(it)
        }
    }

    /**
     * Returns the form_header_id column as CSV via the base class's getLongColumnAsCsv, a string
     * of the kind TransferSubmissionsTable.deleteNotInCsv expects.
     */
    fun getFormHeaderIdsAsCsv(): String {
        return getLongColumnAsCsv(TABLE_NAME, KEY_FORM_HEADER_ID, null)
    }

    fun getList(includeDeleted: Boolean, transferListSortOptions: TransferListSortOptions): List<TransferForm> {
        val list = ArrayList<TransferForm>()
        // Unless includeDeleted is set, rows flagged by updateDeleted are filtered out. Otherwise
        // no where clause is added.
        val deletedQualifier = if (!includeDeleted) {
            String.format(Locale.US, " where %s=0", KEY_DELETED)
        } else {
            ""
        }
        // Example: with includeDeleted false, sortKey name and Descending, the query is "select *
        // from transfer_form where deleted=0 order by name desc". Any other sortOrder sorts
        // ascending, and the sort key is inserted as-is, so it must be a column name.
        val query = String.format(Locale.US, "select * from %s%s order by %s %s",
            TABLE_NAME, deletedQualifier, transferListSortOptions.sortKey,
            if (transferListSortOptions.sortOrder == SortOrder.Descending) "desc" else "asc")
        val cursor = checkCursor(database.get().rawQuery(query, null)) ?: return list
        cursor.use {
            // The do-while maps the current row before advancing, so the first row is read without
            // a moveToNext call. When checkCursor returns null, the empty list is returned
            // instead.
            do {
                list.add(createTransferData(it))
            } while (it.moveToNext())
        }
        return list
    }

    fun getUnreadCount(): Int {
        // Counts rows not flagged deleted whose sync status is neither Read nor UpdatedSilent,
        // such as New. count(*) yields one row, read from column 0.
        val query = String.format(
            Locale.US, "select count(*) from %s where %s not in ('%s','%s') and %s=0",
            TABLE_NAME, KEY_SYNC_STATUS, SyncStatusType.Read.name, SyncStatusType.UpdatedSilent.name, KEY_DELETED)
        val cursor = checkCursor(database.get().rawQuery(query, null)) ?: return 0
        cursor.use {
            return it.getInt(0)
        }
    }

    override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
    }

    fun purgeMarkedDeleted(timestamp: Long) {
        // Removes only flagged rows stamped at or before the cutoff. With a cutoff of 1000, a
        // flagged row stamped 1000 goes, one stamped 1001 stays, and unflagged rows are untouched.
        val query = String.format(Locale.US, "delete from %s where %s=1 and %s <= %d",
            TABLE_NAME, KEY_DELETED, KEY_DELETED_TIMESTAMP, timestamp)
        database.get().execSQL(query)
    }

    /**
     * Saves each form in list order through the single-form save, so each form is its own insert.
     */
    fun save(transferForms: List<TransferForm>) {
        transferForms.forEach { save(it) }
    }

    /**
     * Soft delete: the row stays in place so purgeMarkedDeleted can remove it once its timestamp
     * falls under a cutoff.
     */
    fun updateDeleted(formHeaderId: Long, deleted: Boolean, deletedTimestamp: Long) {
        val values = ContentValues()
        values.put(KEY_DELETED, deleted)
        values.put(KEY_DELETED_TIMESTAMP, deletedTimestamp)
        val whereClause = String.format(Locale.US, "%s=%d", KEY_FORM_HEADER_ID, formHeaderId)
        database.get().update(TABLE_NAME, values, whereClause, null)
    }

    /**
     * Like the other update methods, this changes only its own column for the matching header. A
     * header id with no row updates nothing.
     */
    fun updateDraftSaved(formHeaderId: Long, draftSaved: Boolean) {
        val values = ContentValues()
        values.put(KEY_DRAFT_SAVED, if (draftSaved) 1 else 0)
        val whereClause = String.format(Locale.US, "%s=%d", KEY_FORM_HEADER_ID, formHeaderId)
        database.get().update(TABLE_NAME, values, whereClause, null)
    }

    fun updateSyncStatus(formHeaderId: Long, syncStatus: SyncStatusType) {
        val values = ContentValues()
        values.put(KEY_SYNC_STATUS, syncStatus.name)
        val whereClause = String.format(Locale.US, "%s=%d", KEY_FORM_HEADER_ID, formHeaderId)
        database.get().update(TABLE_NAME, values, whereClause, null)
    }

    /**
     * Writes every column. With the unique index on form_header_id, CONFLICT_REPLACE makes a
     * second save for the same header replace the earlier row rather than fail.
     */
    fun save(transferForm: TransferForm) {
        val values = ContentValues()
        values.put(KEY_FORM_HEADER_ID, transferForm.formHeaderId)
        values.put(KEY_COMPANY_MODULE_ID, transferForm.companyModuleId)
        values.put(KEY_VERSION, transferForm.version)
        // Dates are stored as epoch millis, which createTransferData turns back into DateTime.
        values.put(KEY_CREATED, transferForm.created.millis)
        values.put(KEY_NAME, transferForm.name)
        values.put(KEY_DESCRIPTION, transferForm.description)
        values.put(KEY_SYNC_STATUS, transferForm.syncStatus.name)
        values.put(KEY_DELETED, if (transferForm.deleted) 1 else 0)
        values.put(KEY_DELETED_TIMESTAMP, transferForm.deletedTimestamp.millis)
        values.put(KEY_LAST_USER_ID, transferForm.lastUserId)
        values.put(KEY_LAST_USER_NAME, transferForm.lastUserName)
        values.put(KEY_LAST_SUBMITTED, transferForm.lastSubmitted.millis)
        values.put(KEY_LAST_FORM_STATUS_ID, transferForm.lastFormStatusId)
        values.put(KEY_DECLINED, if (transferForm.declined) 1 else 0)
        values.put(KEY_DRAFT_SAVED, if (transferForm.draftSaved) 1 else 0)
        database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    companion object {
        const val TABLE_NAME = "transfer_form"
        const val TABLE_VERSION = 1

        const val KEY_FORM_HEADER_ID = "form_header_id"
        const val KEY_COMPANY_MODULE_ID = "company_module_id"
        const val KEY_VERSION = "version"
        const val KEY_CREATED = "created"
        const val KEY_NAME = "name"
        const val KEY_DESCRIPTION = "description"
        const val KEY_SYNC_STATUS = "sync_status"
        const val KEY_DELETED = "deleted"
        const val KEY_DELETED_TIMESTAMP = "deleted_timestamp"
        const val KEY_LAST_USER_ID = "last_user_id"
        const val KEY_LAST_USER_NAME = "last_user_name"
        const val KEY_LAST_SUBMITTED = "last_submitted"
        const val KEY_LAST_FORM_STATUS_ID = "last_form_status_id"
        const val KEY_DECLINED = "declined"
        const val KEY_DRAFT_SAVED = "draft_saved"
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so tableDef is set
     * before open() reads it here. The table must exist before the indexes below are built on it.
     */
    init {
        this.open()

        // This index holds at most one row per header id, which save's replace and get's
        // single-row read depend on. "if not exists" makes building a second instance harmless.
        val createUniqueFormHeaderIndex = String.format(
            Locale.US, "create unique index if not exists %s_index on %s(%s)",
            KEY_FORM_HEADER_ID, TABLE_NAME, KEY_FORM_HEADER_ID)
        database.get().execSQL(createUniqueFormHeaderIndex)

        // Plain indexes on last_submitted and name speed lookups and ordering on those columns.
        // Duplicate values are allowed.
        val createLastSubmittedIndex = String.format(
            Locale.US, "create index if not exists %s_index on %s(%s)",
            KEY_LAST_SUBMITTED, TABLE_NAME, KEY_LAST_SUBMITTED)
        database.get().execSQL(createLastSubmittedIndex)

        val createNameIndex = String.format(
            Locale.US, "create index if not exists %s_index on %s(%s)",
            KEY_NAME, TABLE_NAME, KEY_NAME)
        database.get().execSQL(createNameIndex)
    }
}
