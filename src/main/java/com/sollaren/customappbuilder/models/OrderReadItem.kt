/*
 * Models the rows of an order detail list as a closed set of row kinds, each tagged with its row
 * type and a mutable position.
 */
package com.sollaren.customappbuilder.models

sealed class OrderReadItem(
    val rowType: OrderReadItemRowType,
    var position: Int = 0
) {
    data class TopSection(val data: OrderReadTopSectionValues) : OrderReadItem(OrderReadItemRowType.TopSection)
    /**
     * expanded is a var, so a header can be opened or closed on the same instance.
     */
    data class Header(val caption: String, var expanded: Boolean, val fieldCount: Int) : OrderReadItem(OrderReadItemRowType.Header)
    data class Field(val caption: String, val value: String) : OrderReadItem(OrderReadItemRowType.Field)
}
