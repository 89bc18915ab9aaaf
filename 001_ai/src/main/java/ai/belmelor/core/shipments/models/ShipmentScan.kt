/*
 * Derives a scan's box dimensions and volume from reviewed, user-entered and manual measurements
 * stored as nullable constructor fields, and reads scan type, processing status and pipeline
 * details from its fields and metadata map. Reviewed values are hidden unless metadata marks the
 * scan reviewed. User values override reviewed ones per axis. Note that dimensions, userDepth,
 * userWidth, userHeight and userDimensions are evaluated once at construction, unlike the getter
 * properties.
 */
package ai.belmelor.core.shipments.models

import ai.belmelor.core.common.extensions.metersToFeet
import ai.belmelor.core.scanning.pointclouds.Point3

data class ShipmentScan(
    val id: String = "",
    val shipment_id: String = "",
    val organization_id: String = "",
    val title: String = "",
    private val reviewedWidth: Float? = null,
    private val reviewedHeight: Float? = null,
    private val reviewedDepth: Float? = null,
    private val user_width: Float? = null,
    private val user_height: Float? = null,
    private val user_depth: Float? = null,
    val user_center: Point3? = null,
    private val manual_width: Float? = null,
    private val manual_height: Float? = null,
    private val manual_depth: Float? = null,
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
    val metadata: Map<String, Any>? = null,
    val scan_type: ShipmentScanType? = null,
    val recent_entry_presigned_url: String? = null,
) {
    /**
     * Width is the smaller of the two horizontal reviewed values, and null unless both exist, so
     * width never exceeds depth.
     */
    val width: Float?
        get() {
            if (!hasBeenReviewed) return null
            return minOf(reviewedWidth ?: return null, reviewedDepth ?: return null)
        }

    val height: Float?
        get() {
            if (!hasBeenReviewed) return null
            return reviewedHeight
        }

    /**
     * Unlike width, this needs only one horizontal value: reviewedWidth 2 and reviewedDepth null
     * give depth 2 but width null.
     */
    val depth: Float?
        get() {
            if (!hasBeenReviewed) return null
            return listOfNotNull(reviewedWidth, reviewedDepth).maxOrNull()
        }

    /**
     * Arguments go in depth, width, height order, and the fallbacks to 0f are never used because
     * any null yields null.
     */
    val dimensions: Dimensions? =
        if (listOf(width, height, depth).any { it == null }) null
        else Dimensions(depth ?: 0f, width ?: 0f, height ?: 0f)

    val isPickTicketScan: Boolean get() = scan_type == ShipmentScanType.PICK_TICKET

    val isDocumentScan: Boolean get() = scan_type != ShipmentScanType.OBJECT && scan_type != null

    val isProcessed: Boolean get() = status == "processed" || status == "error"

    /**
     * A null or unknown status counts as processing, so exactly one of isProcessed and
     * isProcessing is true.
     */
    val isProcessing: Boolean get() = status != "processed" && status != "error"

    /**
     * Each side is passed through metersToFeet before multiplying, and any missing side gives
     * null.
     */
    val volume: Float?
        get() {
            val d = depth ?: return null
            val w = width ?: return null
            val h = height ?: return null
            return metersToFeet(d) * metersToFeet(w) * metersToFeet(h)
        }

    /**
     * Each axis takes the user value, else the reviewed one; with user_width 2, user_depth null
     * and reviewed depth 3, userDepth is 3 and userWidth is 2.
     */
    val userDepth: Float? = listOfNotNull(user_width ?: width, user_depth ?: depth).maxOrNull()

    // Only known when both horizontal measurements are available
    val userWidth: Float? = listOfNotNull(user_width ?: width, user_depth ?: depth).takeIf { it.size == 2 }?.minOrNull()

    val userHeight: Float? = user_height ?: height

    val userDimensions: Dimensions? =
        if (listOf(userWidth, userHeight, userDepth).any { it == null }) null
        else Dimensions(userDepth ?: 0f, userWidth ?: 0f, userHeight ?: 0f)

    val userVolume: Float?
        get() {
            val d = userDepth ?: return null
            val w = userWidth ?: return null
            val h = userHeight ?: return null
            return metersToFeet(d) * metersToFeet(w) * metersToFeet(h)
        }

    /**
     * Never null: missing manual values become 0f, and the larger horizontal value is placed first
     * as depth.
     */
    val manualDimensions: Dimensions
        get() = Dimensions(
            listOfNotNull(manual_depth, manual_width).maxOrNull() ?: 0f,
            listOfNotNull(manual_depth, manual_width).minOrNull() ?: 0f,
            manual_height ?: 0f
        )

    val hasBeenReviewed: Boolean
        get() = metadata?.get("reviewed") as? Boolean ?: true

    val dimensioningPipelineVersion: String?
        get() {
            val pipeline = metadata?.get("dimensioning_pipeline") as? Map<*, *>
            return pipeline?.get("version") as? String
        }

    val dimensioningPipelineConfidence: Double?
        get() {
            val pipeline = metadata?.get("dimensioning_pipeline") as? Map<*, *>
            val confidenceSignals = pipeline?.get("confidence_signals") as? Map<*, *>
            val confs = confidenceSignals?.get("confs") as? List<*>
            // Entries that do not parse as numbers are dropped, and an empty result averages to
            // NaN.
            return confs?.mapNotNull { (it as String).toDoubleOrNull() }?.average()
        }
}
