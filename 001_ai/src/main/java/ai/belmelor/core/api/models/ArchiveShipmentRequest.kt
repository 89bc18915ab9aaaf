/*
 * Request body carrying an updater id and an optional archived value, serialized under snake_case
 * JSON keys.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Supplies the updatedById declared by UpdateShipmentRequest; archived is a nullable String, not a
 * Boolean.
 */
@Serializable
data class ArchiveShipmentRequest(
    @SerialName("updated_by_id")
    override val updatedById: String,
    @SerialName("archived")
    val archived: String?,
) : UpdateShipmentRequest()
