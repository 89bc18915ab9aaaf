/*
 * Holds the updater id and a required new title as a serializable request body with snake_case
 * keys.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This one extends UpdateShipmentRequest rather than the scan base request.
 */
@Serializable
internal data class UpdateShipmentTitleRequest(
    @SerialName("updated_by_id")
    override val updatedById: String,
    @SerialName("title")
    val title: String
) : UpdateShipmentRequest()
