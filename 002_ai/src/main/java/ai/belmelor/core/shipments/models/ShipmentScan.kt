/*
 * Holds one shipment scan record and derives its measurements from three sources: reviewed scan
 * sizes, user overrides and manual entries. Horizontal sides are sorted so that depth (length) is
 * the longer one and width the shorter. Scanned sizes only count when metadata does not mark the
 * scan unreviewed. The final display size prefers user sizes, then manual sizes, then scanned
 * ones. The record's status and metadata also supply processing flags and dimensioning pipeline
 * details.
 */
package ai.belmelor.core.shipments.models

import ai.belmelor.core.common.extensions.metersToFeet
import ai.belmelor.core.ntep.DisplayMetrics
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
    val userNotes: String? = null,
    val status: String? = null,
    val created_at: String = "",
    val created_by_id: String = "",
    val updated_at: String? = null,
    val updated_by_id: String? = null,
    val metadata: Map<String, Any?>? = null,
    val scan_type: ShipmentScanType? = null,
    val recent_entry_presigned_url: String? = null,
) {
    /**
     * True for any non-null scan type other than OBJECT.
     */
    val isDocumentScan get() = scan_type != ShipmentScanType.OBJECT && scan_type != null

    /**
     * True if this scan's type is a pick ticket; a null scan_type is not one.
     */
    val isPickTicketScan get() = scan_type == ShipmentScanType.PICK_TICKET

    // Depth is the longer of the reviewed horizontal sides, width the shorter.
    val depth get() = if (hasBeenReviewed) listOfNotNull(reviewedWidth, reviewedDepth).maxOrNull() else null

    /**
     * Needs both reviewed horizontal sides; with only one present, depth still reports it but
     * width is null.
     */
    val width
        get() = if (hasBeenReviewed) {
            reviewedWidth?.let { w ->
                reviewedDepth?.let { d -> kotlin.math.min(w, d) }
            }
        } else {
            null
        }

    val height get() = if (hasBeenReviewed) reviewedHeight else null

    /**
     * Computed once at construction, not on each read, and null unless all three reviewed sides
     * resolve.
     */
    val dimensions = if (listOf(width, height, depth).any { it == null }) {
        null
    } else {
        Dimensions(
            length = depth ?: 0f,
            width = width ?: 0f,
            height = height ?: 0f
        )
    }

    val volume
        get() = if (depth != null && width != null && height != null) {
            depth!!.metersToFeet() * width!!.metersToFeet() * height!!.metersToFeet()
        } else {
            null
        }

    /**
     * A user value replaces the scanned side it overrides before sorting, e.g. user_width 1.5 with
     * depth 3 and width 2 gives userDepth 3 and userWidth 1.5.
     */
    val userDepth = listOfNotNull(user_width ?: width, user_depth ?: depth).maxOrNull()

    /**
     * Only yields a width when both horizontal sides are known; one side alone gives userDepth but
     * no userWidth.
     */
    val userWidth = listOfNotNull(user_width ?: width, user_depth ?: depth)
        .let { if (it.size == 2) it.minOrNull() else null }

    val userHeight = user_height ?: height
    val userDimensions = if (listOf(userWidth, userHeight, userDepth).any { it == null }) {
        null
    } else {
        Dimensions(length = userDepth ?: 0f, width = userWidth ?: 0f, height = userHeight ?: 0f)
    }

    val userVolume
        get() = if (userDepth != null && userWidth != null && userHeight != null) {
            userDepth.metersToFeet() * userWidth.metersToFeet() * userHeight.metersToFeet()
        } else {
            null
        }

    val userVolumeDisplay = userVolume?.let { DisplayMetrics.toVolumeFormat(it) }

    /**
     * User sizes win over manual sizes, which win over scanned ones, and the chosen set is
     * converted with metersToInches before formatting.
     */
    val finalDimensions = (userDimensions ?: manualDimensions ?: dimensions)
        ?.let { DisplayMetrics.toDimensionsFormat(it.metersToInches(), 0) }

    /**
     * True only when the shown size comes from the reviewed scan rather than a user or manual
     * override.
     */
    val finalDimensionsCertified = userDimensions == null &&
            manualDimensions == null && dimensions != null

    /**
     * Manual width and depth are sorted the same way as scanned sides, and all three manual values
     * must be present.
     */
    val manualDimensions
        get() = listOfNotNull(manual_depth, manual_width).maxOrNull()?.let { depth ->
            listOfNotNull(manual_depth, manual_width).minOrNull()?.let { width ->
                manual_height?.let { height ->
                    Dimensions(
                        length = depth,
                        width = width,
                        height = height
                    )
                }
            }
        }

    val hasProcessingError get() = status == "error"

    /**
     * A missing or non-Boolean "reviewed" entry counts as reviewed.
     */
    val hasBeenReviewed get() = (metadata?.get("reviewed") as? Boolean) ?: true

    val dimensioningPipelineVersion get() = (metadata?.get("dimensioning_pipeline")
            as? Map<*, *>)?.get("version") as? String

    /**
     * Non-numeric confidence strings are dropped before averaging; an empty list averages to NaN.
     */
    val dimensioningPipelineConfidence get() = (((metadata?.get("dimensioning_pipeline")
            as? Map<*, *>)?.get("confidence_signals") as? Map<*, *>)?.get("confs")
            as? List<*>)?.mapNotNull { (it as String).toDoubleOrNull() }?.average()

    /**
     * An "error" status counts as processed as well as failed.
     */
    val isProcessed
        get() = status == "processed" || status == "error"

    val isProcessing
        get() = status == "processing"
}
