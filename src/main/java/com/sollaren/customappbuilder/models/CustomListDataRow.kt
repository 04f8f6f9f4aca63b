/*
 * Holds one row's column values and finds a value by its column index.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListDataRow(
    @SerializedName("ColumnValues")
    var columnValues: List<CustomListDataValue>
) {
    /**
     * Scans in list order and returns the first match, or null if none matches.
     */
    fun getValueByIndex(index: Int): CustomListDataValue? {
        for (value in columnValues) {
            if (value.columnIndex == index) return value
        }

        return null
    }
}
