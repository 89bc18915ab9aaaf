/*
 * Passes only each emitted shipment list's size to Log.d with tag "Test", then drops the list.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.models.Shipment
import kotlinx.coroutines.flow.FlowCollector

internal object ShipmentsCollector : FlowCollector<List<Shipment>> {
    override suspend fun emit(value: List<Shipment>) {
        Log.d("Test", "shipments: ${value.size}")
    }

}
