/*
 * Describes one file stored for a shipment scan, with its type and storage metadata, and builds an
 * image URL from the API origin and storage_path.
 */
package ai.belmelor.core.shipments.models

import ai.belmelor.core.common.BelmelorConstants

/**
 * type is the only field without a default, so every construction must supply it.
 */
data class ShipmentEntry(
    val id: String = "",
    val shipment_id: String = "",
    val shipment_scan_id: String = "",
    val organization_id: String = "",
    val storage_path: String = "",
    val type: ShipmentEntryType,
    val file_name: String = "",
    val file_size: Long? = null,
    val created_at: String = "",
    val created_by_id: String = ""
) {
    // For constructing the image URL
    val imageUrl = "${BelmelorConstants.URLs.FORTRESS_API_ORIGIN}/storage/images/${this.storage_path}"
}
