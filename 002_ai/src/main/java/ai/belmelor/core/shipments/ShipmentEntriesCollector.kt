/*
 * A flow collector that stores nothing: for each emitted entries map, it passes only its entry
 * count to Log.d under tag "Test".
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentEntry
import kotlinx.coroutines.flow.FlowCollector

internal object ShipmentEntriesCollector : FlowCollector<Map<String, List<ShipmentEntry>>> {
    override suspend fun emit(value: Map<String, List<ShipmentEntry>>) {
        Log.d("Test", "shipmentEntries: ${value.size}")
    }

}
