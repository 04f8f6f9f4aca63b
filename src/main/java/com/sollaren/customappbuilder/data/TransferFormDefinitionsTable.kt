/*
 * Keeps form definitions, one row per company module id and version pair. Each row holds the full
 * form as JSON text, along with its name, description, engine version and the time it was saved.
 * Construction opens the table and adds a unique index on that pair. Because save ignores
 * conflicts, saving a pair that already exists keeps the first stored copy. Readers either parse
 * the stored JSON back into a Form or build TransferFormDefinition summaries from the plain
 * columns, and purgeDefinitions drops old rows that no given TransferForm still refers to.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.TransferForm
import com.sollaren.customappbuilder.models.TransferFormDefinition
import java.util.Locale

class TransferFormDefinitionsTable(
    database: Database,
) : Table(database) {

    companion object {
        const val TABLE_NAME = "transfer_form_definitions"
        const val TABLE_VERSION = 1
        const val KEY_COMPANY_MODULE_ID = "company_module_id"
        const val KEY_VERSION = "version"
        const val KEY_NAME = "name"
        const val KEY_DESCRIPTION = "description"
        const val KEY_FORM_DEFINITION = "form_definition"
        const val KEY_FORM_ENGINE_VERSION = "form_engine_version"
        const val KEY_CREATED = "created"
    }

    /**
     * Every column is at version 1, and description is the only nullable one.
     */
    private val tableDef =
        arrayOf(
            TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            TableRow(1, KEY_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(1, KEY_DESCRIPTION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            TableRow(1, KEY_FORM_DEFINITION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(1, KEY_FORM_ENGINE_VERSION, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            TableRow(1, KEY_CREATED, TableRow.DbType.LONG, TableRow.Nullable.FALSE)
        )

    init {
        open()

        // The "if not exists" clause lets this run on every construction. The index is what makes
        // a repeated (module id, version) insert conflict, which save then ignores.
        val sqlIndex = String.format(
            Locale.US,
            "create unique index if not exists companymodid_version_index on %s(%s,%s)",
            TABLE_NAME,
            KEY_COMPANY_MODULE_ID,
            KEY_VERSION
        )
        database.get().execSQL(sqlIndex)
    }

    /**
     * Fills only module id, version, name and description, using the third argument as each
     * helper's fallback. The returned object's settings and form are left untouched.
     */
    private fun createTransferFormDefinition(cursor: net.sqlcipher.Cursor): TransferFormDefinition {
        return TransferFormDefinition().apply {
            companyModuleId = getLong(cursor, KEY_COMPANY_MODULE_ID, -1L)
            version = getString(cursor, KEY_VERSION, "")
            name = getString(cursor, KEY_NAME, "")
            description = getString(cursor, KEY_DESCRIPTION, "")
        }
    }

    /**
     * Returns false if any stored row has an engine version strictly above minVersion, and true
     * otherwise, including for an empty table. For example, with minVersion 3, stored versions 2
     * and 4 give false, while 2 and 3 give true. It treats any non-null cursor as proof that such
     * a row exists.
     */
    fun checkEngineVersionSupported(minVersion: Int): Boolean {
        val sql = String.format(
            Locale.US, "select %s from %s where %s>%d",
            KEY_FORM_ENGINE_VERSION, TABLE_NAME, KEY_FORM_ENGINE_VERSION,
            minVersion
        )
        checkCursor(database.get().rawQuery(sql, null))?.apply {
            close()
            return false
        }
        return true
    }

    fun getCustomListIdsFromForms(
        ids: MutableSet<Long>,
    ) {
        val sql = String.format(
            Locale.US, "select %s from %s",
            KEY_FORM_DEFINITION, TABLE_NAME
        )
        // Results accumulate in the caller's set, which is never cleared here. A row is skipped
        // when its JSON is null or empty, or when parsing returns null.
        checkCursor(database.get().rawQuery(sql, null))?.apply {
            use {
                do {
                    val formDefinitionStr = getString(0)
                    if (!formDefinitionStr.isNullOrEmpty()) {
                        BaseModel.fromJson(formDefinitionStr, Form::class.java)
                            ?.getCustomListIds(this@TransferFormDefinitionsTable.tableName, ids)
                    }
                } while (moveToNext())
            }
        }
    }

    /**
     * The module id is formatted into the SQL as a number, while the version is bound through the
     * ? placeholder.
     */
    fun getForm(companyModuleId: Long, version: String): Form {
        // version is bound as an argument
        val sql = String.format(
            Locale.US, "select %s from %s where %s=%d and %s=?",
            KEY_FORM_DEFINITION, TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_VERSION
        )

        // Only the first row is read, and the unique index allows at most one match. If no row
        // matches, or the JSON is empty, the method returns an empty Form. If the JSON is present
        // but parsing returns null, the !! throws, and the finally block still closes the cursor.
        checkCursor(database.get().rawQuery(sql, arrayOf(version)))?.apply {
            try {
                val formDefinitionStr = getString(0)
                if (!formDefinitionStr.isNullOrEmpty()) {
                    return BaseModel.fromJson(formDefinitionStr, Form::class.java)!!
                }
            } finally {
                close()
            }
        }

        return Form()
    }

    fun getList(): List<TransferFormDefinition> {
        val list = ArrayList<TransferFormDefinition>()
        // Ordering by rowid returns definitions in insertion order.
        val sql = String.format(
            Locale.US, "select %s from %s order by %s",
            getColumnNames(tableDef, arrayOf(KEY_FORM_DEFINITION)), TABLE_NAME, "rowid"
        )
        checkCursor(database.get().rawQuery(sql, null))?.apply {
            try {
                do {
                    list.add(createTransferFormDefinition(this))
                } while (this.moveToNext())
            } finally {
                close()
            }
        }
        return list
    }

    override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
    }

    /**
     * Only rows with created at or before the cutoff are examined, and one is kept if any transfer
     * form has the same module id and version. For example, with a cutoff of 150, a definition (7,
     * "2") created at 100 survives only if transferForms contains a (7, "2") form. Newer rows are
     * never touched.
     */
    fun purgeDefinitions(olderThanCreatedTime: Long, transferForms: List<TransferForm>) {
        // containers for values to be purged
        val purgeDefinitionRowIds = mutableListOf<Long>()

        // queue up what we're purging
        val selectPurged = String.format(
            Locale.US,
            "select %s,%s,%s from %s where %s <= %d",
            "_id", KEY_COMPANY_MODULE_ID, KEY_VERSION, TABLE_NAME,
            KEY_CREATED, olderThanCreatedTime
        )

        checkCursor(database.get().rawQuery(selectPurged, null))?.apply {
            try {
                do {
                    // A -1 row id can only come from the helper's fallback.
                    val defRowId = getLong(this, "_id", -1L)
                    val companyModuleId = getLong(this, KEY_COMPANY_MODULE_ID, -1L)
                    val version = getString(this, KEY_VERSION, "")

                    // find transfer form matching purged def details
                    val matchPurgedDefs =
                        transferForms.filter { f -> f.companyModuleId == companyModuleId && f.version == version }

                    // no forms found; purge the def
                    if (matchPurgedDefs.firstOrNull() == null) {
                        purgeDefinitionRowIds.add(defRowId)
                    }
                } while (this.moveToNext())
            } finally {
                close()
            }
        }

        // purge the unmatched definitions
        if (purgeDefinitionRowIds.isNotEmpty()) {
            // All unmatched ids are removed in a single IN statement, which runs only when at
            // least one id was collected.
            val deleteDefinitions = String.format(
                Locale.US, "delete from %s where %s in (%s)",
                TABLE_NAME, "_id", purgeDefinitionRowIds.joinToString(",")
            )
            database.get().execSQL(deleteDefinitions)
        }
    }

    fun save(formDefinitions: List<TransferFormDefinition>) {
        // Each definition is inserted on its own, with no enclosing transaction, so a failure
        // partway leaves the earlier rows stored.
        for (formDefinition in formDefinitions) {
            save(formDefinition)
        }
    }

    fun save(formDefinition: TransferFormDefinition) {
        val def = ContentValues().apply {
            put(KEY_COMPANY_MODULE_ID, formDefinition.companyModuleId)
            put(KEY_VERSION, formDefinition.version)
            put(KEY_NAME, formDefinition.name)
            put(KEY_DESCRIPTION, formDefinition.description)
            // The engine version is stored in its own column so that checkEngineVersionSupported
            // can filter on it without parsing the JSON.
            put(KEY_FORM_DEFINITION, formDefinition.settings.form.toJson())
            put(
                KEY_FORM_ENGINE_VERSION,
                formDefinition.settings.form.engineVersion
            )
            // This is the save time, which purgeDefinitions compares against its cutoff.
            put(KEY_CREATED, System.currentTimeMillis())
        }
        // When the (module id, version) pair already exists, the insert is ignored. The stored
        // JSON and created time stay as they were, even if the new definition's content differs.
        database.get().insertWithOnConflict(
            TABLE_NAME, null, def, SQLiteDatabase.CONFLICT_IGNORE
        )
    }
}
