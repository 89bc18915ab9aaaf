/*
 * Converts nested Kotlin maps and lists into kotlinx.serialization JSON trees and back.
 * toJsonObject and toJsonArray recurse through the private toJsonElement. toDeepMap rebuilds only
 * nested objects as maps and turns non-object array items into their JSON text.
 */
package ai.belmelor.core.common.extensions

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

// ========== JSON Conversions ==========
private fun Any?.toJsonElement(): JsonElement {
    // Any map is treated as having String keys, and values that are not null, maps, lists,
    // numbers, booleans or strings become string primitives through toString.
    return when (this) {
        null -> JsonNull
        is Map<*, *> -> (this as Map<String, Any?>).toJsonObject()
        is List<*> -> this.toJsonArray()
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is String -> JsonPrimitive(this)
        else -> JsonPrimitive(this.toString())
    }
}

fun Map<String, Any?>.toJsonObject(): JsonObject = buildJsonObject {
    this@toJsonObject.forEach { (key, value) ->
        put(key, value.toJsonElement())
    }
}
fun List<*>.toJsonArray(): JsonArray = buildJsonArray {
    this@toJsonArray.forEach { element ->
        add(element.toJsonElement())
    }
}

fun JsonObject.toDeepMap(): Map<String, Any?> {
    return this.mapValues { (_, value) ->
        when (value) {
            is JsonPrimitive -> {
                // String primitives stay text even when numeric, so "42" stays "42"; other
                // primitives try boolean, then long, then double, so 3 becomes a Long, 3.5 a
                // Double, and JsonNull ends as null.
                if (value.isString) value.content
                else value.booleanOrNull ?: value.longOrNull ?: value.doubleOrNull ?: value.contentOrNull
            }
            is JsonObject -> value.toDeepMap()
            is JsonArray -> value.map {
                // Non-object array items, including nested arrays, become their JSON text, so a
                // string element keeps its quotes.
                if (it is JsonObject) it.toDeepMap() else it.toString()
            }
        }
    }
}
