/*
 * Gson-mapped custom list with its name, description, version and definition, plus an
 * engine-version check and a string reporting the supported and actual versions.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomList(

    @SerializedName("CompanyModuleId")
    var companyModuleId: Long = -1,

    @SerializedName("Name")
    var name: String = "",

    @SerializedName("Description")
    var description: String = "",

    @SerializedName("Version")
    var version: String = "",

    @SerializedName("EngineVersion")
    var engineVersion: Int = -1,

    @SerializedName("Definition")
    var definition: CustomListDefinition

) : BaseModel() {
    companion object {
        const val SUPPORTED_ENGINE_VERSION = 1
    }

    val engineVersionsStr: String get() {
        return "Supported: $SUPPORTED_ENGINE_VERSION, Actual: $engineVersion"
    }

    /**
     * For example, engineVersion 1 gives true and 2 gives false; lower values, including -1, also
     * pass.
     */
    val isEngineVersionSupported: Boolean get() {
        return engineVersion <= SUPPORTED_ENGINE_VERSION
    }
}
