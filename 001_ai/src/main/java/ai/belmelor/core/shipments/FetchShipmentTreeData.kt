/*
 * Loads tree scans and tree entries for the given shipment ids in parallel, then logs each failed
 * Result as a warning without rethrowing or returning anything.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.common.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun ShipmentsRepositoryImpl.fetchShipmentTreeData(shipmentIds: List<String>) {
    coroutineScope {
        val scansDeffered = async { fetchTreeScans(shipmentIds) }
        val containersDeffered = async { fetchTreeEntries(shipmentIds) }

        val results = awaitAll(scansDeffered, containersDeffered)

        // Both results are checked, so a failure in either fetch does not hide a failure in the
        // other.
        results.forEach { result ->
            if (result.isFailure) {
                val e = result.exceptionOrNull()
                Log.w("ShipmentsRepository", "Failed to fetch additional data: ${e?.message}")
            }
        }
    }
}
