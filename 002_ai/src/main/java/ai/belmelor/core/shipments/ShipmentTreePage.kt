/*
 * Builds one ShipmentTree per shipment in the page by fetching scans and most recent entries for
 * the given ids concurrently, then pairing each shipment with both whole maps, the repository's
 * current sharing links and whether its id is in the shared set.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.shipments.models.Shipment
import ai.belmelor.core.shipments.models.ShipmentTree

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * A simple class that loads the trees for all the shipments in a page.
 * Scans and entries are fetched concurrently.
 *
 */
internal class ShipmentTreePage(
    private val repository: ShipmentsRepositoryImpl,
    private val shipmentPage: List<Shipment>,
    private val shipmentIds: List<String>,
    private val sharedShipmentIds: Set<String>,
) {
    suspend fun load(): Result<List<ShipmentTree>> = coroutineScope {
        val scansDeferred = async {
            repository.fetchShipmentScans(shipmentIds)
        }
        val entriesDeferred = async {
            repository.fetchMostRecentShipmentEntries(shipmentIds)
        }

        // A failed fetch throws here, which cancels the other request and makes load end with an
        // exception rather than return a failed Result.
        val scansMap = scansDeferred.await().getOrThrow()
        val entriesMap = entriesDeferred.await().getOrThrow()

        val trees = shipmentPage.map { shipment ->
            ShipmentTree(
                shipment = shipment,
                scansMap = scansMap,
                entriesMap = entriesMap,
                sharingLinks = repository._sharingLinks.value,
                isShared = sharedShipmentIds.contains(shipment.id),
            )
        }
        Result.success(trees)
    }
}
