package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the payload required to create a new shipment model.
 */
@Serializable
data class CreateShipmentBaseRequest(
    @SerialName("title") override val title: String,
     @SerialName("created_by_id") override val createdById: String,
    @SerialName("updated_by_id") val updatedById: String,
) : CreateShipmentRequest() {
}
