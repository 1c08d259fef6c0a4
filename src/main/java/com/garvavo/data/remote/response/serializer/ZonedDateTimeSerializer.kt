/*
 * Converts ZonedDateTime values to and from ISO strings that carry an offset.
 */
package com.garvavo.data.remote.response.serializer

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * The server's UTC times carry their offset, such as 2024-03-01T09:30:00Z.
 */
class ZonedDateTimeSerializer : JsonSerializer<ZonedDateTime>, JsonDeserializer<ZonedDateTime> {
    /**
     * ISO_OFFSET_DATE_TIME writes the offset but no region ID, so a time in a named zone keeps
     * only its offset, such as +01:00.
     */
    override fun serialize(src: ZonedDateTime, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))

    /**
     * parse accepts an offset alone or an offset followed by a bracketed zone ID.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ZonedDateTime =
        ZonedDateTime.parse(json.asString)
}
