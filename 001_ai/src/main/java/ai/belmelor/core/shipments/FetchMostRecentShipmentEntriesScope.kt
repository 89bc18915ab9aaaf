/*
 * Runs the bulk PLY and JPG entry fetch inside a coroutineScope so both async calls finish before
 * returning. The combined map arrives through entriesMap.element, not the return value.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.shipments.models.ShipmentEntry
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

internal suspend fun ShipmentsRepositoryImpl.fetchMostRecentShipmentEntriesScope(
    entriesMap: Ref.ObjectRef<Map<String, List<ShipmentEntry>>>,
    shipmentIds: List<String>
) = coroutineScope {
    fetchMostRecentShipmentEntriesWork(entriesMap, this@fetchMostRecentShipmentEntriesScope, shipmentIds)
}
