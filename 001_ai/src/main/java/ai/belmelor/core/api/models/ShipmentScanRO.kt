package ai.belmelor.core.api.models

import ai.belmelor.core.scanning.pointclouds.Point3
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * ShipmentScanRO (Response Object) for a shipment scan.
 */
@Serializable
data class ShipmentScanRO(
    val id: String = "",
    val shipment_id: String = "",
    val organization_id: String = "",
    val title: String = "",
    val width: Float? = null,
    val height: Float? = null,
    val depth: Float? = null,
    // User-adjusted dimensions
    val user_width: Float? = null,
    val user_height: Float? = null,
    val user_depth: Float? = null,
    val user_center: Point3? = null,
    // Manual dimension inputs
    val manual_width: Float? = null,
    val manual_height: Float? = null,
    val manual_depth: Float? = null,
    val weight: Float? = null,
    val freight_class: String? = null,
    val latitude: Float? = null,
    val longitude: Float? = null,
    val notes: String? = null,
    val status: String? = null,
    val created_at: String = "",
    val created_by_id: String = "",
    val updated_at: String? = null,
    val updated_by_id: String? = null,
    val metadata: JsonObject? = null,
    // Scan classification (null or OBJECT for regular 3D scans, otherwise a document type)
    val scan_type: ShipmentScanTypeRO? = null,
    // Presigned URL for viewing recent entry photos
    val recent_entry_presigned_url: String? = null
) {
    // Helper to get effective dimensions (user override > system)
    val effectiveWidth: Float?
        get() = user_width ?: width
    /**
     * Each axis falls back on its own, so one scan can mix a user height with system width and
     * depth. The manual_* inputs are never consulted by these getters.
     */
    val effectiveHeight: Float?
        get() = user_height ?: height
    /**
     * Null only when both user_depth and depth are null. A user value of 0.0 is not null, so it
     * still replaces the system depth.
     */
    val effectiveDepth: Float?
        get() = user_depth ?: depth

    // Check if this scan is a pick ticket document
    val isPickTicketScan: Boolean
        get() = scan_type == ShipmentScanTypeRO.PICK_TICKET

    // Check if this scan is any type of document (not a regular 3D product scan)
    val isDocumentScan: Boolean
        get() = scan_type != ShipmentScanTypeRO.OBJECT && scan_type != null
}
