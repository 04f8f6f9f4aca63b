/*
 * Links a form field to a list column by field path and column index; Kotlin names differ from the
 * JSON keys.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListFormFieldReference(
    @SerializedName("CustomListFieldPath")
    var fieldPath: String = "",
    @SerializedName("ReferencedColumnIndex")
    var columnIndex: Int = -1
)
