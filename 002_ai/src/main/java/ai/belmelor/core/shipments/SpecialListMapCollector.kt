/*
 * Forwards each upstream list unchanged, substituting an empty list for null so downstream
 * collectors never receive null.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.shipments.models.Shipment

import kotlinx.coroutines.flow.FlowCollector

internal class SpecialListMapCollector(
    private val downstream: FlowCollector<List<Shipment>>
): FlowCollector<List<Shipment>?> {
    override suspend fun emit(value: List<Shipment>?) {
        val shipments = value ?: listOf()
        downstream.emit(shipments)
    }
}
