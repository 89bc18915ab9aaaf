/*
 * Starts scan and latest-entry fetches for the same shipment IDs concurrently, waits for both, and
 * logs a warning for each one that failed; no data is returned.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.common.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.fetchAdditionalShipmentData(
    repository: ShipmentsRepositoryImpl,
    shipmentIds: List<String>,
) {
    val scansDeferred = async { repository.fetchShipmentScans(shipmentIds) }
    val entriesDeferred = async { repository.fetchMostRecentShipmentEntries(shipmentIds) }
    val results = awaitAll(scansDeferred, entriesDeferred)

    // Each result is checked on its own, so one failure never hides the other.
    results.forEach { result ->
        if (result.isFailure) {
            Log.w(
                "ShipmentsRepository",
                "Failed to fetch additional data: ${result.exceptionOrNull()?.message}",
            )
        }
    }
}
