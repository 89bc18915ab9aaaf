/*
 * Handles each upload queue snapshot by fetching processed scans for session entries that have
 * left the queue and have no polling job yet. It reads the session's pollingJobs map and cancelled
 * flag. Errors other than cancellation are logged rather than rethrown, so one failed snapshot
 * does not end collection.
 */
package ai.belmelor.core

import ai.belmelor.core.common.Log
import ai.belmelor.core.shipments.ShipmentUploadService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class PollQueueCollector<T>(private val session: BelmelorSdk.ObjectCaptureSessionImpl) :
    FlowCollector<List<ShipmentUploadService.Queued>> {
    override suspend fun emit(queue: List<ShipmentUploadService.Queued>) {

        try {
            // Ids that are no longer in the upload queue and have no polling job yet
            val pollQueueIds =
                session.pollingJobs.filter { entry ->
                    val queueId = entry.key
                    val pollingJob = entry.value
                    // Queue ids are matched against map keys in their string form.
                    queue.none { it.id.toString() == queueId } && pollingJob == null && !session.isCancelled
                }.keys

            coroutineScope {
                // coroutineScope returns only after every coroutine launched inside it has
                // finished.
                fetchProcessedScans(pollQueueIds, session)
            }

            val allFinished = session.pollingJobs.values.all { it?.isCompleted == true }

            if (allFinished) {
                return
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w(
                "BelmelorSdk",
                "Failed to fetch processed scan",
                e
            )
        }
    }
}
