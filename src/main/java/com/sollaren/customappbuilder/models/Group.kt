/*
 * Models a node in a group tree that Gson reads from GroupId (or Id) and the other PascalCase
 * keys, with nested subgroups and routing module types. parentGroupId and indent have no
 * serialized name, so Gson uses their field names. Equality and hashing use only groupId.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Group(@SerializedName("GroupId", alternate = ["Id"])
                 var groupId: Long = -1L,
                 @SerializedName("Name")
                 var name: String = "",
                 @SerializedName("FullName")
                 var fullName: String = "",
                 @SerializedName("SubGroups")
                 var subGroups: List<Group>? = listOf(),
                 @SerializedName("RoutingModuleTypes")
                 var routingModuleTypes: Array<ModuleType>? = arrayOf(),
                 var parentGroupId: Long = -1L,
                 var indent: Int = 0) : BaseModel(), Serializable {


    companion object {
        private const val serialVersionUID = 1L
    }

    // Groups are identified by their id only.
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> {
                true
            }
            // The exact class check means a subclass instance is never equal to a Group.
            other?.javaClass != Group::class.java -> {
                false
            }
            else -> {
                val group = other as Group
                groupId == group.groupId
            }
        }
    }

    /**
     * This matches equals, so two groups with the same id and different names count as one key in
     * sets and maps.
     */
    override fun hashCode(): Int = groupId.hashCode()

    /**
     * A null routingModuleTypes array counts as having no Messaging type.
     */
    fun hasMessageRoutingModuleType() = routingModuleTypes?.contains(ModuleType.Messaging)
            ?: false

}
