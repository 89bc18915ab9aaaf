/*
 * Describes a shipment metadata update as an updater id plus a free-form JSON object.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Wire keys are snake_case, and metadata accepts a JSON object of any shape.
 */
@Serializable
data class UpdateShipmentMetadataRequest(
    @SerialName("updated_by_id")
    override val updatedById: String,
    @SerialName("metadata")
    val metadata: JsonObject
) : UpdateShipmentRequest()
