/*
 * Gives a list's column definitions plus the index of its unique column, and finds a column by
 * index.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListDefinition(
    @SerializedName("Columns")
    var columns: List<CustomListColumn>,
    @SerializedName("UniqueColumnIndex")
    var uniqueColumnIndex: Int
) {
    /**
     * The first column with a matching index wins; returns null when none matches.
     */
    fun getColumnByIndex(index: Int): CustomListColumn? {
        for (column in columns) {
            if (column.columnIndex == index) return column
        }
        return null
    }
}
