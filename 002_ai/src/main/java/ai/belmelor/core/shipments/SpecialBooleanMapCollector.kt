/*
 * Forwards true downstream for each non-null upstream list and false for null, discarding the list
 * contents.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.shipments.models.Shipment

import kotlinx.coroutines.flow.FlowCollector

internal class SpecialBooleanMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<List<Shipment>?> {
    override suspend fun emit(value: List<Shipment>?) {
        downstream.emit(value != null)
    }
}
