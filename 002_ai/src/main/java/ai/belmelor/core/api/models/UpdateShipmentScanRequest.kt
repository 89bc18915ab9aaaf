package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Scan update that carries the scan metadata; updatedById fills the base request's abstract field.
 */
@Serializable
data class UpdateShipmentScanRequest(
    @SerialName("updated_by_id")
    override val updatedById: String,
    @SerialName("metadata")
    val metadata: JsonObject
) : UpdateShipmentScanBaseRequest()
