/*
 * Request body for changing a shipment scan's type, serialized with the snake_case keys
 * updated_by_id and scan_type.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateShipmentScanType(
    @SerialName("updated_by_id")
    override val updatedById: String,
    @SerialName("scan_type")
    val scanType: String,
) : ai.belmelor.core.api.models.UpdateShipmentScanBaseRequest()
