/*
 * Holds the updater id and an optional weight as a serializable request body with snake_case keys.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Weight may be null, and updatedById overrides the base request's member.
 */
@Serializable
internal data class UpdateShipmentScanWeightRequest(
    @SerialName("updated_by_id")
    override val updatedById: String,
    @SerialName("weight")
    val weight: Float?
) : UpdateShipmentScanBaseRequest()
