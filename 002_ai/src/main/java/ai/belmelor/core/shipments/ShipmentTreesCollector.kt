/*
 * Records only the size of each emitted shipment-tree list through Log.d with tag "Test"; the list
 * itself is not stored.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentTree
import kotlinx.coroutines.flow.FlowCollector

internal object ShipmentTreesCollector : FlowCollector<List<ShipmentTree>> {
    override suspend fun emit(value: List<ShipmentTree>) {
        Log.d("Test", "shipmentTrees: ${value.size}")
    }

}
