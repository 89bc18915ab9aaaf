package ai.belmelor.core.shipments

import ai.belmelor.core.api.models.toShipmentEntry
import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentEntry
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Fetches the most recent entries for all shipments in a single bulk operation:
 * - Single PLY query for all shipment IDs to get most recent PLY per shipment
 * - Single JPG query for all shipment IDs to get most recent JPG per shipment
 */
internal suspend fun CoroutineScope.fetchMostRecentShipmentEntriesWork(
    entriesMap: Ref.ObjectRef<Map<String, List<ShipmentEntry>>>,
    repository: ShipmentsRepositoryImpl,
    shipmentIds: List<String>
) {
    // Any failure from either fetch or conversion lands here and is only logged, so
    // entriesMap.element keeps its previous value rather than a partial result.
    try {
        // Both queries run concurrently within the caller's scope and are awaited together below.
        val plyEntriesDeferred = async { repository.fetchPlyEntries(shipmentIds) }
        val jpgEntriesDeferred = async { repository.fetchJpgEntries(shipmentIds) }

        val plyEntries = plyEntriesDeferred.await()
        val jpgEntriesList = jpgEntriesDeferred.await()

        // Convert PLY entries to ShipmentEntry
        val plyShipmentEntries = plyEntries.getOrThrow().mapValues { (_, ply) -> toShipmentEntry(ply) }

        // Convert JPG entries to ShipmentEntry and get the most recent for each shipment
        val jpgShipmentEntries = jpgEntriesList.getOrThrow()
            .mapValues { (_, jpgs) ->
                // Get the most recent JPG entry for this shipment
                jpgs.map { toShipmentEntry(it) }
                    .firstOrNull()
            }
            .filterValues { it != null }
            .mapValues { it.value!! }

        // Combine all entries for each shipment
        val allShipmentIds = (plyShipmentEntries.keys + jpgShipmentEntries.keys).distinct()
        // Each list holds at most two entries, PLY first and then JPG. Ids returned by neither
        // query get no key.
        val combinedMap = allShipmentIds.associateWith { shipmentId ->
            listOfNotNull(
                plyShipmentEntries[shipmentId],
                jpgShipmentEntries[shipmentId]
            )
        }

        // Assigned only once both results converted successfully.
        entriesMap.element = combinedMap
        Log.d("ShipmentsRepository", "Final entries map contains ${entriesMap.element.size} shipments")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("ShipmentsRepository", "Failed to fetch entries in bulk: ${e.message}")
    }
}
