package ai.belmelor.core.shipments.models

import ai.belmelor.core.Belmelor
import ai.belmelor.core.api.models.DownloadResult
import ai.belmelor.core.downloadPlyWithProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

/**
 * Record a reviewer's approval or disapproval of this shipment scan.
 * Returns the updated scan. No-op (returns self) if already reviewed.
 */
suspend fun ShipmentScan.review(approved: Boolean, disapprovalReasons: List<String>? = null): ShipmentScan {
    // An already-reviewed scan is returned unchanged, so a second call never overwrites the first
    // verdict.
    if (hasBeenReviewed) return this
    val belmelor = Belmelor.instance
    // A failed update is rethrown by getOrThrow. Null metadata is sent as an empty map.
    return belmelor.shipments.updateShipmentScanReviewed(
        scanId = id,
        shipmentId = shipment_id,
        hasBeenReviewed = true,
        passedReview = approved,
        metadata = metadata ?: emptyMap(),
        disapprovalReasons = disapprovalReasons,
    ).getOrThrow()
}

/**
 * Fetch the PLY point-cloud bytes for this shipment scan, reporting download progress.
 */
public fun ShipmentScan.fetchPlyBytesWithProgress(): Flow<DownloadResult> =
    downloadPlyWithProgress(id, numPartitions = 3)

/** Suspends until the download completes and returns the raw PLY bytes. */
public suspend fun ShipmentScan.fetchPlyBytes(): ByteArray =
    fetchPlyBytesWithProgress()
        .filterIsInstance<DownloadResult.Complete>()
        .first()
        .bytes
