/*
 * Pairs a sort key with a direction, defaulting to an empty key, ascending.
 */
package com.sollaren.customappbuilder.models

import com.sollaren.customappbuilder.data.SortOrder

data class TransferListSortOptions(
        var sortKey: String = "",
        var sortOrder: SortOrder = SortOrder.Ascending
) : BaseModel()
