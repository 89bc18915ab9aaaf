/*
 * Reacts to each emitted upload queue by logging its size and asking the service to start its
 * upload job.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.common.Log
import kotlinx.coroutines.flow.FlowCollector

internal class QueueCollector(
    private val service: ShipmentUploadServiceImpl,
) :
    FlowCollector<List<ShipmentUploadService.Queued>> {
    override suspend fun emit(queue: List<ShipmentUploadService.Queued>) {
        Log.d(
            "ShipmentUploadService",
            "queue count: ${queue.size}",
        )
        // An empty queue is only logged. Nothing is started or stopped for it.
        if (queue.isNotEmpty()) {
            service.startUploadJob()
        }
    }
}
