/*
 * Holds one timestamped latitude and longitude point, zero by default.
 */
package com.sollaren.customappbuilder.models

data class LocationHistoryItem(
        val timestamp: Long = 0L,
        val latitude: Double = 0.00,
        val longitude: Double = 0.00
) : BaseModel()
