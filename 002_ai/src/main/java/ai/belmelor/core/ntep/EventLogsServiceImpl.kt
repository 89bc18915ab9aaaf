/*
 * Fetches NTEP event logs and their current parameters and asks the server to email the logs,
 * turning every exception into a logged Result.failure instead of throwing. Only loadLogs updates
 * the shared logs flow, and only after both the request and the decode succeed. Each call builds
 * its URL and headers fresh through url() and headers(), then checks the response with
 * textOrThrow() before using the body.
 */
package ai.belmelor.core.ntep

import ai.belmelor.core.api.HttpClient
import ai.belmelor.core.api.models.EventLog
import ai.belmelor.core.api.models.EventLogParameters
import ai.belmelor.core.api.models.EventLogsCurrentParamsRO
import ai.belmelor.core.api.models.EventLogsRO
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.common.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * NTEP event logs from the changelog server at BelmelorConstants.URLs.CHANGELOGS_EMAIL_BASE_URL:
 * GET /event-logs (EventLogsRO), GET /event-logs/current-params (EventLogsCurrentParamsRO) and
 * POST /event-logs/email with {"recipient": email}. CHANGELOGS_EMAIL_API_TOKEN, when set, goes as a
 * bearer token. Both settings are read on every call.
 */
class EventLogsServiceImpl : EventLogsService {

    /**
     * Keeps the last list that loaded successfully; a failed load leaves it unchanged.
     */
    private val _logs = MutableStateFlow<List<EventLog>>(emptyList())
    override val logs: StateFlow<List<EventLog>> = _logs.asStateFlow()

    private fun url(path: String): String {
        val base = BelmelorConstants.URLs.CHANGELOGS_EMAIL_BASE_URL
        // A blank base throws IllegalArgumentException, which each caller catches and returns as a
        // failure.
        require(base.isNotBlank()) { "CHANGELOGS_EMAIL_BASE_URL is not set" }
        // trimEnd drops trailing slashes, so a base ending in '/' plus '/event-logs' gives a
        // single slash between them.
        return base.trimEnd('/') + path
    }

    private fun headers(): Map<String, String> =
        BelmelorConstants.Authentication.CHANGELOGS_EMAIL_API_TOKEN.takeIf { it.isNotBlank() }
            ?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()

    /**
     * The body is read on failure too, so the exception message carries both the status code and
     * the server's text.
     */
    private fun HttpClient.Response.textOrThrow(): String =
        if (isSuccessful) bodyAsText() else throw Exception("Event logs request failed: $statusCode ${bodyAsText()}")

    override suspend fun loadLogs(): Result<List<EventLog>> {
        return try {
            val body = HttpClient.get(url("/event-logs"), headers()).textOrThrow()
            val logs = HttpClient.json.decodeFromString(EventLogsRO.serializer(), body).items.map { it.toEventLog() }
            _logs.value = logs
            Result.success(logs)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load event logs", e)
            Result.failure(e)
        }
    }

    override suspend fun loadCurrentParams(): Result<EventLogParameters> {
        return try {
            val body = HttpClient.get(url("/event-logs/current-params"), headers()).textOrThrow()
            Result.success(HttpClient.json.decodeFromString(EventLogsCurrentParamsRO.serializer(), body).toEventLogParameters())
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load event log parameters", e)
            Result.failure(e)
        }
    }

    override suspend fun sendEventLogsEmail(recipient: String): Result<Unit> {
        return try {
            // The reply body is read only so that failures are checked; on success it is
            // discarded.
            HttpClient.post(url("/event-logs/email"), headers(), mapOf("recipient" to recipient)).textOrThrow()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send event logs email", e)
            Result.failure(e)
        }
    }

    companion object {
        private const val TAG = "EventLogsService"
    }
}
