/*
 * Holds one parsed log record, with its timestamp in epoch milliseconds and optional context
 * fields.
 */
package ai.belmelor.core.common

data class LogEntry(
    val timestamp: Long,
    val log_level: String,
    val message: String,
    val appVersion: String? = null,
    val deviceId: String? = null,
    val userId: String? = null,
    val metadata: Map<String, String>? = null,
)
