package ai.belmelor.core.shipments

import ai.belmelor.core.shipments.models.Shipment

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Custom implementation to map a nullable list of Shipment into a list of Shipment,
 * emitting the list as is if non-null, and an empty list in case it's null.
 *
 */
internal class SpecialListMapFlow(private val upstream: Flow<List<Shipment>?>): Flow<List<Shipment>> {
    /**
     * Each collect starts its own upstream collection, so nothing is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<List<Shipment>>) {
        upstream.collect(SpecialListMapCollector(collector))
    }
}
