package ai.belmelor.core.shipments

import ai.belmelor.core.shipments.models.Shipment

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Special implementation to emit whether the upstream list is non-null.
 *
 */
internal class SpecialBooleanMapFlow(private val upstream: Flow<List<Shipment>?>): Flow<Boolean> {
    /**
     * One Boolean is emitted per upstream value, with repeated values not filtered out.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SpecialBooleanMapCollector(collector))
    }
}
