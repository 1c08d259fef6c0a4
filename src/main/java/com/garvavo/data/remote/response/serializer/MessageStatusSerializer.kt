/*
 * Maps MessageStatusModel to and from integer codes for Gson. Writing uses a when with an else
 * branch, and reading hands the code to the model's valueOf(Int).
 */
package com.garvavo.data.remote.response.serializer

import com.garvavo.data.model.MessageStatusModel
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * The server sends states as codes: 0 Chased, 1 Listed, any other Completed (written as 2).
 */
class MessageStatusSerializer : JsonSerializer<MessageStatusModel>, JsonDeserializer<MessageStatusModel> {
    override fun serialize(src: MessageStatusModel, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(
            when (src) {
                // Every status other than CHASED and LISTED is written as 2, so writing only ever
                // yields 0, 1 or 2.
                MessageStatusModel.CHASED -> 0
                MessageStatusModel.LISTED -> 1
                else -> 2
            }
        )

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MessageStatusModel =
        MessageStatusModel.valueOf(json.asInt)
}
