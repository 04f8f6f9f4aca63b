/*
 * Gson-mapped definition of a form module with its id, version text, name, description and
 * settings; getForm returns the form held in those settings.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferFormDefinition(
        @SerializedName("CompanyModuleId")
        var companyModuleId: Long = -1,
        @SerializedName("Version")
        var version: String = "",
        @SerializedName("Name")
        var name: String = "",
        @SerializedName("Description")
        var description: String? = "",
        @SerializedName("Settings")
        var settings: FormModuleSettings = FormModuleSettings()
) : BaseModel() {
    fun getForm(): Form? {
        return settings?.form
    }
}
