package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

/**
 * Represents a shipment_entry (document/attachment for a shipment).
 */
@Serializable
data class ShipmentEntryRO(
    val id: String = "",
    val shipment_id: String = "",
    val shipment_scan_id: String = "",
    val organization_id: String = "",
    val storage_path: String = "",
    val type: String = "",
    val file_name: String = "",
    val file_size: Long? = null,
    val created_at: String = "",
    val created_by_id: String = "",
)
