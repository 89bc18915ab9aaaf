/*
 * Sealed base for shipment scan update requests, each naming its updater's id.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

@Serializable
sealed class UpdateShipmentScanBaseRequest {
    abstract val updatedById: String
}
