package ai.belmelor.core.shipments.models

import ai.belmelor.core.Belmelor
import ai.belmelor.core.api.models.DownloadResult
import ai.belmelor.core.downloadPlyWithProgress
import ai.belmelor.core.instance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

/**
 * Records a review decision for this scan.
 *
 * Scans that have already been reviewed (`hasBeenReviewed == true`) are returned unchanged.
 *
 * @param approved Whether the scan is approved.
 * @param disapprovalReasons Optional reasons sent along with the review.
 * @return The updated [ShipmentScan].
 */
suspend fun ShipmentScan.review(approved: Boolean, disapprovalReasons: List<String>? = null): ShipmentScan {
    // An already-reviewed scan makes no service call, so a second review never overwrites the
    // first decision.
    if (hasBeenReviewed) return this
    // Always marks the scan reviewed. A null metadata is sent as an empty map, and a failed update
    // is thrown from getOrThrow.
    return Belmelor.instance.shipments.updateShipmentScanReviewed(
        id,
        shipment_id,
        true,
        approved,
        metadata ?: emptyMap(),
        disapprovalReasons
    ).getOrThrow()
}

fun ShipmentScan.fetchPlyBytesWithProgress(): Flow<DownloadResult> {
    return downloadPlyWithProgress(id, 3)
}

/**
 * Downloads the PLY bytes for this scan and returns them once the download has completed.
 */
suspend fun ShipmentScan.fetchPlyBytes(): ByteArray {
    // Skips progress events and suspends until the first Complete arrives. If the flow ends
    // without one, first() throws NoSuchElementException.
    return fetchPlyBytesWithProgress().filterIsInstance<DownloadResult.Complete>().first().bytes
}
