/*
 * Keeps the submission history of transfer forms in the SQLite table transfer_submissions and maps
 * its rows to and from TransferSubmission. In tableDef, form_header_id and form_status_id are both
 * declared PRIMARY_KEY. Construction opens the table. save writes rows with CONFLICT_IGNORE, so an
 * already stored submission stays unchanged, and getList reads all submissions of one header in
 * rowid order. Pages are kept as a comma-separated string and field values as Gson JSON in the
 * form_data column. deleteNotInCsv prunes rows whose header is missing from a given id list.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.TransferSubmission

import com.google.gson.Gson

import java.util.Locale

import net.sqlcipher.Cursor

import org.joda.time.DateTime

class TransferSubmissionsTable(database: Database) : Table(database) {
    private val tableDef = arrayOf(
        TableRow(TABLE_VERSION, KEY_FORM_HEADER_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_FORM_STATUS_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_SUBMITTED_BY_USER_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_SUBMITTED_BY_USER_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_SUBMITTED, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DECLINED, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DECLINED_BY_USER_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DECLINED_BY_USER_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_DECLINED_NOTES, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_PAGES, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        TableRow(TABLE_VERSION, KEY_FIELDS_VALUES, TableRow.DbType.TEXT, TableRow.Nullable.FALSE))

    /**
     * The form header id column is not read here, because getList already filters on it. The user
     * fields are written into the objects a new TransferSubmission holds.
     */
    private fun createTransferSubmission(cursor: Cursor): TransferSubmission {
        val submission = TransferSubmission()

        submission.formStatusId = getLong(cursor, KEY_FORM_STATUS_ID, -1L)
        submission.submittedByUser.id = getInt(cursor, KEY_SUBMITTED_BY_USER_ID, -1)
        submission.submittedByUser.name = getString(cursor, KEY_SUBMITTED_BY_USER_NAME, "")
        submission.submitted = DateTime(getLong(cursor, KEY_SUBMITTED, 0L))
        submission.declined = getInt(cursor, KEY_DECLINED, 0) == 1
        submission.declinedByUser.id = getInt(cursor, KEY_DECLINED_BY_USER_ID, -1)
        submission.declinedByUser.name = getString(cursor, KEY_DECLINED_BY_USER_NAME, "")
        submission.declineNotes = getString(cursor, KEY_DECLINED_NOTES, "")

        val pagesCsv: String? = getString(cursor, KEY_PAGES, "")
        // An empty pages column leaves the model's default pages in place. Otherwise "1,3,4"
        // becomes [1, 3, 4], and any piece that is not an integer throws NumberFormatException.
        if (!pagesCsv.isNullOrEmpty()) {
            submission.pages = pagesCsv.split(",").map { it.toInt() }.toMutableList()
        }

        // form_data holds the JSON array that save wrote with Gson. It is parsed back as an array
        // of FormFieldData and copied into a mutable list.
        val json = getString(cursor, KEY_FIELDS_VALUES, "")
        val array: Array<FormFieldData> = BaseModel.fromJson(json, Array<FormFieldData>::class.java)
        submission.fieldValues = array.toMutableList()

        return submission
    }

    fun deleteByFormHeaderId(formHeaderId: Long) {
        // Removes every submission for one header, whatever its form status id.
        val where = String.format(Locale.US, "delete from %s where %s=%d", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderId)
        database.get().execSQL(where)
    }

    /**
     * Expects a ready comma-separated id list, inserted into the SQL unchanged. With "3,5", rows
     * for header 4 are deleted and rows for 3 and 5 stay.
     */
    fun deleteNotInCsv(formHeaderIds: String) {
        val sql = String.format(Locale.US, "delete from %s where %s not in (%s)", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderIds)
        database.get().execSQL(sql)
    }

    fun getList(formHeaderId: Long): List<TransferSubmission> {
        val list = ArrayList<TransferSubmission>()
        // Returns submissions in ascending rowid order. Because save ignores conflicting inserts,
        // a resent submission keeps its first position.
        val query = String.format(Locale.US,
            "select * from %s where %s=%d order by %s", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderId, "rowid")
        val cursor = checkCursor(database.get().rawQuery(query, null)) ?: return list
        cursor.use {
            // The do-while reads the current row before advancing. A null cursor returns the empty
            // list.
            do {
                list.add(createTransferSubmission(it))
            } while (it.moveToNext())
        }
        return list
    }

    override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
    }

    /**
     * Fetches one Gson and reuses it for every submission, instead of the single save evaluating
     * its default BaseModel.getGson() on each call.
     */
    fun save(formHeaderId: Long, submissions: List<TransferSubmission>) {
        val gson = BaseModel.getGson()
        submissions.forEach {
            save(formHeaderId, it, gson)
        }
    }

    fun save(formHeaderId: Long, transferSubmission: TransferSubmission, gson: Gson = BaseModel.getGson()) {
        val values = ContentValues()
        values.put(KEY_FORM_HEADER_ID, formHeaderId)
        values.put(KEY_FORM_STATUS_ID, transferSubmission.formStatusId)
        // Null users or notes are stored as -1 and empty strings, the same defaults
        // createTransferSubmission reads with.
        values.put(KEY_SUBMITTED_BY_USER_ID, transferSubmission.submittedByUser?.id ?: -1)
        values.put(KEY_SUBMITTED_BY_USER_NAME, transferSubmission.submittedByUser?.name ?: "")
        values.put(KEY_SUBMITTED, transferSubmission.submitted.millis)
        values.put(KEY_DECLINED, if (transferSubmission.declined) 1 else 0)
        values.put(KEY_DECLINED_BY_USER_ID, transferSubmission.declinedByUser?.id ?: -1)
        values.put(KEY_DECLINED_BY_USER_NAME, transferSubmission.declinedByUser?.name ?: "")
        values.put(KEY_DECLINED_NOTES, transferSubmission.declineNotes ?: "")
        // [1, 3, 4] is stored as "1,3,4". An empty list stores an empty string, which the reader
        // skips.
        values.put(KEY_PAGES, transferSubmission.pages.joinToString(","))
        values.put(KEY_FIELDS_VALUES, gson.toJson(transferSubmission.fieldValues))
        // Existing rows are kept as they are
        database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    companion object {
        const val TABLE_NAME = "transfer_submissions"
        const val TABLE_VERSION = 1

        const val KEY_FORM_HEADER_ID = "form_header_id"
        const val KEY_FORM_STATUS_ID = "form_status_id"
        const val KEY_SUBMITTED_BY_USER_ID = "submitted_by_user_id"
        const val KEY_SUBMITTED_BY_USER_NAME = "submitted_by_user_name"
        const val KEY_SUBMITTED = "submitted"
        const val KEY_DECLINED = "declined"
        const val KEY_DECLINED_BY_USER_ID = "declined_by_user_id"
        const val KEY_DECLINED_BY_USER_NAME = "declined_by_user_name"
        const val KEY_DECLINED_NOTES = "declined_notes"
        const val KEY_PAGES = "pages"
        const val KEY_FIELDS_VALUES = "form_data"
    }

    init {
        this.open()
    }
}
