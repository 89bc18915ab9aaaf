/*
 * Contract for loading event logs and parameters and emailing logs, each returning a Result, with
 * logs holding the latest list.
 */
package ai.belmelor.core.ntep

import ai.belmelor.core.api.models.EventLog
import ai.belmelor.core.api.models.EventLogParameters
import kotlinx.coroutines.flow.StateFlow

interface EventLogsService {
    suspend fun loadLogs(): Result<List<EventLog>>
    suspend fun sendEventLogsEmail(recipient: String): Result<Unit>
    suspend fun loadCurrentParams(): Result<EventLogParameters>
    val logs: StateFlow<List<EventLog>>
}
