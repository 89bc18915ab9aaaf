/*
 * Sealed base of shipment update requests, each naming its updater's id.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

@Serializable
sealed class UpdateShipmentRequest {
    abstract val updatedById: String
}
