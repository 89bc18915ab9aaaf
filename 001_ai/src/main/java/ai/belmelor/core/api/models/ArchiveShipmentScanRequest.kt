/*
 * Request body carrying an updater id and an optional deleted value, serialized under snake_case
 * JSON keys.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Supplies the updatedById declared by UpdateShipmentScanBaseRequest; deleted is a nullable
 * String, not a Boolean.
 */
@Serializable
data class ArchiveShipmentScanRequest(
    @SerialName("updated_by_id")
    override val updatedById: String,
    @SerialName("deleted")
    val deleted: String?,
) : UpdateShipmentScanBaseRequest()
