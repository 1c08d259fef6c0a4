/*
 * Converts LocalDateTime values to and from JSON strings in ISO local form, with no zone or
 * offset.
 */
package com.garvavo.data.remote.response.serializer

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.threeten.bp.LocalDateTime

/**
 * The server's local times are ISO local date-times, such as 2024-03-01T09:30:00.
 */
class LocalDateTimeSerializer : JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {
    /**
     * toString drops zero seconds, so 09:30:00 is written as 2024-03-01T09:30, which parse still
     * accepts.
     */
    override fun serialize(src: LocalDateTime, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.toString())

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): LocalDateTime =
        LocalDateTime.parse(json.asString)
}
