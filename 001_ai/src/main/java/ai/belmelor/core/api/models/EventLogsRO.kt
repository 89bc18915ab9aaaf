/*
 * Holds a serializable list of event log entries tagged with a service name, and each nested entry
 * converts field by field into an EventLog.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class EventLogsRO(
    val service: String,
    val items: List<EventLogRO>
) {
    /**
     * Only oldValue is nullable, so an entry without a previous value still deserializes.
     */
    @Serializable
    data class EventLogRO(
        val createdAt: String,
        val parameter: String,
        val oldValue: String?,
        val newValue: String,
        val sequence: String
    ) {
        /**
         * Passes all five fields through unchanged, including a null oldValue.
         */
        fun toEventLog(): EventLog  = EventLog(createdAt = createdAt, parameter = parameter, oldValue = oldValue, newValue = newValue, sequence = sequence)
    }
}
