/*
 * Holds the values shown in an order's top section. Most contact and time fields may be null,
 * statusName can be replaced in place, and the coordinates feed a validity check.
 */
package com.sollaren.customappbuilder.models

/**
 * For example, latitude 0.0 with longitude 12.5 makes isLatLonValid false.
 */
data class OrderReadTopSectionValues(
    val accentColor: String,
    val clientName: String,
    val orderNumber: String,
    val referenceNumber: String?,
    var statusName: String,
    val address: String?,
    val contactName: String?,
    val phoneNumber: String?,
    val startEndTime: String?,
    val legacyTime: Boolean,
    val serviceType: String,
    val latitude: Double,
    val longitude: Double
) {
    // A coordinate of exactly 0.0 on either axis counts as missing
    val isLatLonValid: Boolean
        get() = latitude != 0.0 && longitude != 0.0
}
