package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Represents the payload required to create a new shipment model with attached metadata.
 */
@Serializable
data class CreateShipmentWithMetadataRequest(
    @SerialName("title") override val title: String,
     @SerialName("created_by_id") override val createdById: String,
    @SerialName("updated_by_id") val updatedById: String,
    @SerialName("metadata") val metadata: JsonObject,
) : CreateShipmentRequest() {
}
