/*
 * Gson adapter for a value declared as an interface. Reading hands the JSON to the context with
 * the one implementation class given at construction. Writing hands the value back to the context
 * with its runtime class, so the interface type is never passed to Gson.
 */
package com.garvavo.data.remote.response.serializer

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Reads JSON declared as an interface into the given implementation class, and writes a value by
 * its own class.
 */
class InterfaceSerializer<T> private constructor(private val implementationClass: Class<out T>) :
    JsonSerializer<T>, JsonDeserializer<T> {

    companion object {
        fun <T> interfaceSerializer(implementationClass: Class<out T>): InterfaceSerializer<T> =
            InterfaceSerializer(implementationClass)
    }

    /**
     * Passing the runtime class lets Gson write the implementation's own fields instead of
     * treating the value by its declared type.
     */
    override fun serialize(src: T, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        context.serialize(src, src!!::class.java)

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T =
        context.deserialize(json, implementationClass)
}
