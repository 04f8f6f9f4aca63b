/*
 * Stores a history of latitude and longitude points keyed by a millisecond timestamp. The
 * constructor hands the column list to the base class's open before any read or write. `locations`
 * returns every stored row, oldest first. `save` first deletes points more than a day older than
 * the current time, then inserts the new ones, all in one transaction. A point whose timestamp
 * collides with a stored key is skipped rather than failing the batch.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.sollaren.customappbuilder.models.LocationHistoryItem

class LocationHistoryTable(database: Database) : Table(database) {
    /**
     * Built lazily, so it is first created when the init block's open call reads it.
     */
    private val tableDef by lazy {
        arrayOf(
            TableRow(
                TABLE_VERSION,
                KEY_TIMESTAMP,
                TableRow.DbType.PRIMARY_KEY,
                TableRow.Nullable.FALSE),
            TableRow(1,
                KEY_LATITUDE,
                TableRow.DbType.REAL,
                TableRow.Nullable.FALSE),
            TableRow(1,
                KEY_LONGITUDE,
                TableRow.DbType.REAL,
                TableRow.Nullable.FALSE)
        )
    }

    init {
        open()
    }

    val locations: List<LocationHistoryItem>
        get() {
            val locations: MutableList<LocationHistoryItem> = ArrayList()
            // Ascending timestamp order means the returned list runs oldest to newest.
            val cursor =
                checkCursor(database.get().rawQuery("select $KEY_TIMESTAMP,$KEY_LATITUDE,$KEY_LONGITUDE from $TABLE_NAME order by $KEY_TIMESTAMP asc",
                    null))
            // A null cursor yields an empty list. The do-while reads a row before calling
            // moveToNext, so it relies on checkCursor handing back a cursor that is already on its
            // first row.
            cursor?.use {
                do {
                    val timestamp = cursor.getLong(0)
                    val latitude = cursor.getDouble(1)
                    val longitude = cursor.getDouble(2)
                    val location = LocationHistoryItem(timestamp, latitude, longitude)
                    locations.add(location)
                } while (cursor.moveToNext())
            }
            return locations
        }

    override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
    }

    /**
     * purge locations older than [MAX_LOCATION_AGE_MS]
     */
    fun purgeLocations(agoTimestamp: Long) {
        // The cutoff is one day before the given time, and only rows strictly below it are
        // deleted. For example, an argument of 1,000,000,000 gives a cutoff of 913,600,000, and a
        // row stamped exactly 913,600,000 is kept.
        val deleteOldLocationsSql =
            "delete from $TABLE_NAME where $KEY_TIMESTAMP<${agoTimestamp - MAX_LOCATION_AGE_MS}"
        database.get().execSQL(deleteOldLocationsSql)
    }

    fun save(locationHistory: List<LocationHistoryItem>) {
        // One ContentValues instance is reused for every item, so it is cleared before each item
        // is filled.
        val values = ContentValues()
        // If the purge or any insert throws, endTransaction runs without setTransactionSuccessful,
        // which rolls back the deletions along with the inserts.
        database.get().beginTransaction()
        try {
            // remove old locations
            purgeLocations(System.currentTimeMillis())
            for (locationHistoryItem in locationHistory) {
                values.clear()
                values.put(KEY_TIMESTAMP, locationHistoryItem.timestamp)
                values.put(KEY_LATITUDE, locationHistoryItem.latitude)
                values.put(KEY_LONGITUDE, locationHistoryItem.longitude)
                database.get().insertWithOnConflict(TABLE_NAME,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE)
            }
            database.get().setTransactionSuccessful()
        } finally {
            database.get().endTransaction()
        }
    }

    companion object {
        const val TABLE_NAME = "location_history"
        /**
         * Passed to the base open call and used as the version of the timestamp column.
         */
        private const val TABLE_VERSION = 1

        // columns
        const val KEY_TIMESTAMP = "timestamp"
        const val KEY_LATITUDE = "latitude"
        const val KEY_LONGITUDE = "longitude"

        // one day
        private const val MAX_LOCATION_AGE_MS = 86400000
    }
}
