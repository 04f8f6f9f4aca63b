/*
 * Describes an update action on a company module with an optional module type, and is
 * Java-serializable with a fixed serialVersionUID.
 */
package com.sollaren.customappbuilder.models

import java.io.Serializable

data class ModuleUpdateAction(
        val action: ModuleUpdateActionType,
        val type: ModuleType?,
        val companyModuleId: Long
) : Serializable {

    companion object {
        private const val serialVersionUID = 1L
    }
}
