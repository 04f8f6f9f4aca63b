/*
 * Gson-mapped client custom field definition that holds its fields and the engine version they
 * target, and checks that version against the supported one.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class ClientCustomFieldsDefinition(

    @SerializedName("EngineVersion")
    var engineVersion: Int = -1,

    @SerializedName("Version")
    var version: String = "",

    @SerializedName("Fields")
    var fields: List<FormField> = emptyList()

) : BaseModel() {
    companion object {
        const val SUPPORTED_ENGINE_VERSION = 1
    }

    fun getEngineVersionsStr(): String {
        return "Supported: $SUPPORTED_ENGINE_VERSION, Actual: $engineVersion"
    }

    fun isEngineVersionSupported(): Boolean {
        // Versions up to 1 pass, so 0 and 1 are accepted and 2 is rejected.
        return engineVersion <= SUPPORTED_ENGINE_VERSION
    }
}
