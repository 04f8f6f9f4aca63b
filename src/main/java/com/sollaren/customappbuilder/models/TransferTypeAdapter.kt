/*
 * Hand-written Gson adapter for Transfer. Writing drops ToUserId when it is -1 and drops Notes
 * when null or empty, but always writes Action and NewForm. Reading also accepts ToUserName, which
 * writing never emits.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class TransferTypeAdapter : TypeAdapter<Transfer>() {

    override fun write(writer: JsonWriter, transfer: Transfer?) {
        if (transfer == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()

        // The value -1 marks no target user, so the key is left out; toUserId 5 writes
        // "ToUserId":5.
        if (transfer.toUserId != -1) {
            writer.name("ToUserId")
            writer.value(transfer.toUserId)
        }

        writer.name("Action")
        // Written as the enum constant's name, matching what read expects.
        writer.value(transfer.action.name)

        val notes = transfer.notes
        if (notes != null && notes.isNotEmpty()) {
            writer.name("Notes")
            writer.value(notes)
        }

        writer.name("NewForm")
        writer.value(transfer.newForm)

        writer.endObject()
    }

    override fun read(reader: JsonReader): Transfer? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val transfer = Transfer()

        reader.beginObject()

        // Keys may arrive in any order. Missing keys keep Transfer's defaults, unknown keys have
        // their values skipped, and an Action string that is not a TransferActionType constant
        // name makes valueOf throw IllegalArgumentException.
        while (reader.hasNext()) {
            val nextName = reader.nextName()
            when (nextName) {
                "ToUserId" -> transfer.toUserId = reader.nextInt()
                "Action" -> transfer.action = TransferActionType.valueOf(reader.nextString())
                "Notes" -> transfer.notes = reader.nextString()
                "ToUserName" -> transfer.toUserName = reader.nextString()
                "NewForm" -> transfer.newForm = reader.nextBoolean()
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        return transfer
    }
}
