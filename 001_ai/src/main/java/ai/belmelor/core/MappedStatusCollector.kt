/*
 * Adapts a collector of status messages so it can accept upload status values and forward only
 * their messages.
 */
package ai.belmelor.core

import ai.belmelor.core.shipments.ShipmentUploadService
import kotlinx.coroutines.flow.FlowCollector

class MappedStatusCollector<T>(
    private val downstream: FlowCollector<String?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null status is forwarded as a null message.
        val status = value as ShipmentUploadService.CurrentStatus?
        downstream.emit(status?.message)
    }
}
