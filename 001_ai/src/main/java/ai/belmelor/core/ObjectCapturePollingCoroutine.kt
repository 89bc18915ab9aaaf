/*
 * Starts one poll job per new queue ID in the given scope and stores the Deferreds in the
 * session's pollingJobs before waiting on them all.
 */
package ai.belmelor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class ObjectCapturePollingCoroutine(
    private val newPollQueueIds: Set<String>,
    private val session: BelmelorSdk.ObjectCaptureSessionImpl,
) {
    suspend fun pollAll(scope: CoroutineScope): Map<String, Deferred<Unit>> {
        val map = newPollQueueIds.associateWith { queueId ->
            scope.async { ObjectCapturePollJob(session, queueId).execute() }
        }
        session.pollingJobs.putAll(map)
        // If any job fails, this throws and the map is not returned, though it is already stored.
        map.values.awaitAll()
        return map
    }
}
