/*
 * Keeps no emitted scan map. It passes only each map's entry count to Log.d, tagged "Test", and
 * drops the map.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.ShipmentScan
import kotlinx.coroutines.flow.FlowCollector

internal object ShipmentScansCollector :  FlowCollector<Map<String, List<ShipmentScan>>> {
    override suspend fun emit(value: Map<String, List<ShipmentScan>>) {
        Log.d("Test", "shipmentScans: ${value.size}")
    }

}
