/*
 * Polls one shipment's scans until none is still processing and returns them, or returns null once
 * the scope is no longer active. When offline, it waits for reconnection; failures lengthen the
 * delay. The delay and last error live in Ref cells passed in by the caller, so the caller can
 * read them afterwards.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.shipments.models.ShipmentScan
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.pollShipmentScans(
    repository: ShipmentsRepositoryImpl,
    currentInterval: Ref.LongRef,
    interval: Long,
    shipmentId: String,
    lastException: Ref.ObjectRef<Exception?>,
): Result<List<ShipmentScan>>? {
    while (isActive) {
        if (!repository.networkMonitor.isConnected().value) {
            repository.networkMonitor.awaitConnected()
            currentInterval.element = interval
        }
        try {
            val scans = repository.fetchShipmentScans(shipmentId).getOrThrow()
            if (scans.none { it.isProcessing }) return Result.success(scans)
            // Still processing: restore the base interval after any earlier back-off.
            currentInterval.element = interval
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the loop instead of counting as a failure.
            throw e
        } catch (e: Exception) {
            // Kept for the caller; from 1000 ms the delay grows to 1500, then 2250.
            lastException.element = e
            // Back off after a failure, capped at 10 seconds
            currentInterval.element = (currentInterval.element * 1.5).toLong()
                .coerceAtMost(10000L)
        }
        delay(currentInterval.element.toDuration(DurationUnit.MILLISECONDS))
    }
    return null
}
