package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

@Serializable(with = UpdateShipmentScanRequestSerializer::class)
data class InternalUpdateShipmentScanRequest(
    val body: Map<String, Any?> = emptyMap()
) : UpdateShipmentScanBaseRequest() {

    // Falls back to an empty string when the key is missing or not a string
    override val updatedById: String
        get() = body["updated_by_id"] as? String ?: ""

    /**
     * Builds a new request around the same body map; the map itself is not copied.
     */
    fun toInternal(): InternalUpdateShipmentScanRequest =
        InternalUpdateShipmentScanRequest(body = body)

}
