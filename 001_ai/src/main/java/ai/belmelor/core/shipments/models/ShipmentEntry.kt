/*
 * Holds the record of one stored file that belongs to a shipment scan.
 */
package ai.belmelor.core.shipments.models

/**
 * Only type lacks a default, so callers must always pass it.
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
)
