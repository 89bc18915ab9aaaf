/*
 * Holds one log record as a serializable payload; only timestamp, level and message are required,
 * and the other fields default to null.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

/**
 * Keys are serialized as the property names are written, so log_level stays snake_case beside the
 * camelCase fields.
 */
@Serializable
data class LogEntryRequest(
    val timestamp: Long,
    val log_level: String,
    val message: String,
    val appVersion: String? = null,
    val deviceId: String? = null,
    val userId: String? = null,
    val metadata: Map<String, String>? = null,
)
