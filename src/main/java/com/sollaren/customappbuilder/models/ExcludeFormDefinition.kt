/*
 * Pairs a company module id with a version string under PascalCase Gson keys.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class ExcludeFormDefinition(
        @SerializedName("CompanyModuleId")
        var companyModuleId: Long = -1L,
        @SerializedName("Version")
        var version: String = ""
) : BaseModel()
