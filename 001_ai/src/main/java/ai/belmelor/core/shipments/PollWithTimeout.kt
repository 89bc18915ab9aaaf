package ai.belmelor.core.shipments

import ai.belmelor.core.shipments.models.ShipmentScan
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Polls the shipment until it is processed, giving up after [PROCESSING_WINDOW_MS].
 * On timeout the last polling error is returned if there was one. The shipment's
 * entry in [pollingJobs] is removed on every outcome.
 */
internal suspend fun ShipmentsRepositoryImpl.pollWithTimeout(
    interval: Long,
    shipmentId: String
): Result<List<ShipmentScan>> {
    var currentInterval = interval
    var lastException: Exception? = null
    try {
        // withTimeoutOrNull yields null when the window elapses, and that null is turned into a
        // failure result instead of being thrown.
        return withTimeoutOrNull(PROCESSING_WINDOW_MS.toDuration(DurationUnit.MILLISECONDS)) {
            pollShipmentOnce(currentInterval, interval, shipmentId, lastException)
        } ?: Result.failure(
            lastException ?: Exception("Polling timed out after ${PROCESSING_WINDOW_MS}ms")
        )
    } finally {
        // This runs from finally, so the entry is removed on success, failure, timeout and
        // cancellation alike.
        pollingLock.withLock {
            pollingJobs.remove(shipmentId)
        }
    }
}
