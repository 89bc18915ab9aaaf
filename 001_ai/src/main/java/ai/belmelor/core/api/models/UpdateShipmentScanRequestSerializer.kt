/*
 * Converts an InternalUpdateShipmentScanRequest to and from one flat JSON object. Serializing
 * copies each body entry, turning plain Kotlin values into JSON elements recursively, and then
 * adds updated_by_id. Deserializing keeps every key except updated_by_id as the body and builds
 * the request from those entries alone.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

object UpdateShipmentScanRequestSerializer :
  KSerializer<InternalUpdateShipmentScanRequest> {

  override val descriptor: SerialDescriptor =
    buildClassSerialDescriptor("UpdateShipmentScanRequest")

  override fun serialize(
    encoder: Encoder,
    value: InternalUpdateShipmentScanRequest,
  ) {
    val json =
      buildJsonObject {
        value.body.forEach { (key, v) ->
          put(key, anyToJsonElement(v))
        }

        // Written after the body so it takes precedence over a body entry with the same key
        put(
          "updated_by_id",
          JsonPrimitive(value.updatedById),
        )
      }

    encoder.encodeSerializableValue(JsonElement.serializer(), json)
  }

  override fun deserialize(decoder: Decoder): InternalUpdateShipmentScanRequest {
    val element = decoder.decodeSerializableValue(JsonElement.serializer())
    // A payload that is not an object, such as an array or a primitive, yields an empty body
    // rather than an error.
    val map = (element as? JsonObject)?.toMap().orEmpty()

    val body =
      map.filterKeys { it != "updated_by_id" }

    return InternalUpdateShipmentScanRequest(
      body = body,
    )
  }

  /**
   * Any type not matched here falls back to its toString, so a Char 'x' becomes the JSON string
   * "x".
   */
  private fun anyToJsonElement(value: Any?): JsonElement =
    when (value) {
      is JsonElement -> value
      null -> JsonNull
      is String -> JsonPrimitive(value)
      is Number -> JsonPrimitive(value)
      is Boolean -> JsonPrimitive(value)
      is Map<*, *> ->
        buildJsonObject {
          for ((k, v) in value) {
            // Keys of any type are stringified, so key 1 becomes "1", and a later key with the
            // same string replaces an earlier one.
            put(k.toString(), anyToJsonElement(v))
          }
        }
      is List<*> ->
        buildJsonArray {
          value.forEach { add(anyToJsonElement(it)) }
        }
      else -> JsonPrimitive(value.toString())
    }
}
