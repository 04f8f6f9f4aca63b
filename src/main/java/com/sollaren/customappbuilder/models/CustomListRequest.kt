/*
 * Holds the paging, sorting and filter settings of a list request, which Gson writes under
 * PascalCase keys. createFilter builds EQUALS filters from a column-to-value map. setSearchValue
 * edits the first CONTAINS filter or appends a new one, and creates the filter list if it is null.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListRequest(
        @SerializedName("PageIndex") var pageIndex: Int,
        @SerializedName("PageSize") var pageSize: Int,
        @SerializedName("SortingColumnIndex") var sortingColumnIndex: Int?,
        @SerializedName("DistinctColumnIndex") var distinctColumnIndex: Int?,
        @SerializedName("Filter") var filter: MutableList<CustomListFilter>?
) : BaseModel() {

    companion object {

        /**
         * Each map entry becomes one EQUALS filter keyed by its column index, in HashMap iteration
         * order. An empty map gives an empty list. Conditions are stored as enum ordinals, so
         * reordering FilterCondition changes the integers that are sent.
         */
        fun createFilter(filterData: HashMap<Int, String>): MutableList<CustomListFilter> {
            val list = mutableListOf<CustomListFilter>()

            filterData.forEach { (key, value) ->
                list.add(CustomListFilter(key, FilterCondition.EQUALS.ordinal, value))
            }

            return list
        }

    }

    // An empty value removes the CONTAINS filter; otherwise it is added or updated.
    fun setSearchValue(columnIndex: Int, searchValue: String) {
        if (searchValue.isEmpty()) {
            filter?.removeIf { it.filterCondition == FilterCondition.CONTAINS.ordinal }
        } else {
            // A null filter list gives -1, which is treated the same as having no CONTAINS entry.
            var index = filter?.indexOfFirst { it.filterCondition == FilterCondition.CONTAINS.ordinal } ?: -1
            if (index == -1) {
                if(filter == null) {
                    filter = mutableListOf()
                }
                filter?.add(CustomListFilter(columnIndex, FilterCondition.CONTAINS.ordinal, searchValue))
            } else {
                // Only the value is replaced here; the existing entry keeps its original column
                // index, so a different columnIndex has no effect.
                filter?.get(index)?.filterValue = searchValue
            }
        }
    }
}
