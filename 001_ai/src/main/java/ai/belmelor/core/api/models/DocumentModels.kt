package ai.belmelor.core.api.models

import ai.belmelor.core.documents.models.DocumentInput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/**
 * Extension function to convert [DocumentInput] to [DocumentInputRequest] for API requests
 */
fun DocumentInput.toDocumentInputRequest(): DocumentInputRequest {
    // Absent data becomes an empty JSON object, so the request always carries an object and never
    // null.
    val jsonData =
        this.data?.let { mapToJsonObject(it) } ?: kotlinx.serialization.json.JsonObject(emptyMap())

    return DocumentInputRequest(
        shipmentId = this.shipmentId,
        scanId = this.scanId,
        jobId = this.jobId,
        title = this.title,
        documentType = this.documentType,
        imagesPaths = this.imagesPaths,
        data = jsonData
    )
}

/**
 * Convert a Kotlin [Map] to a kotlinx.serialization [JsonObject].
 * Nested maps become nested objects; other unsupported values are stored as their string form.
 */
private fun mapToJsonObject(map: Map<String, Any>): JsonObject {
    return kotlinx.serialization.json.buildJsonObject {
        map.forEach { (key, value) ->
            when (value) {
                is String -> put(key, value)
                is Number -> put(key, value)
                is Boolean -> put(key, value)
                is Map<*, *> -> {
                    // Cast to Map<String, Any> before passing to mapToJsonObject
                    @Suppress("UNCHECKED_CAST")
                    val nestedMap = value as Map<String, Any>
                    // Recurses so nested maps of any depth become nested JSON objects rather than
                    // their string form.
                    put(key, mapToJsonObject(nestedMap))
                }
                else -> put(key, value.toString())
            }
        }
    }
}

/**
 * Convert a [JsonObject] to a Kotlin [Map].
 * Each value is stored as the string form of its JSON element.
 */
internal fun jsonObjectToMap(jsonObject: JsonObject): Map<String, Any> {
    // Each value becomes its JSON text, so string values keep their quotes: "a" becomes "\"a\"",
    // while 3 becomes "3".
    return jsonObject.mapValues { (_, value) ->
        value.toString()
    }
}
