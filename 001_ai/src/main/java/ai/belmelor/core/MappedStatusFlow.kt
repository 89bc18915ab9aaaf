/*
 * Turns a flow of upload statuses into a flow of their messages, and does nothing until collected.
 */
package ai.belmelor.core

import ai.belmelor.core.shipments.ShipmentUploadService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedStatusFlow(
    private val upstream: Flow<ShipmentUploadService.CurrentStatus?>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect starts a new upstream collection, wrapping the caller's collector.
        upstream.collect(MappedStatusCollector(collector))
    }
}
