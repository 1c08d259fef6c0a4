/*
 * Maps MessagePriorityModel to and from the server's integer codes. Writing goes through a fixed
 * when table, and reading hands the code to the model's valueOf(Int).
 */
package com.garvavo.data.remote.response.serializer

import com.garvavo.data.model.MessagePriorityModel
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * The server sends priorities as codes: 2 Normal, 3 Priority, 4 Stat.
 */
class MessagePrioritySerializer : JsonSerializer<MessagePriorityModel>, JsonDeserializer<MessagePriorityModel> {
    override fun serialize(src: MessagePriorityModel, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(
            when (src) {
                // Any other value of the model reaches the else branch and is written as 0.
                MessagePriorityModel.NORMAL -> 2
                MessagePriorityModel.PRIORITY -> 3
                MessagePriorityModel.STAT -> 4
                else -> 0
            }
        )

    /**
     * asInt needs a numeric JSON primitive. The code, for example 3, is passed to valueOf(Int)
     * unchanged.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MessagePriorityModel =
        MessagePriorityModel.valueOf(json.asInt)
}
