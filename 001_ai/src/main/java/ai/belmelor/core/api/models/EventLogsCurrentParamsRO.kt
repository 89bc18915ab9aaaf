/*
 * Holds serializable span and division settings and converts them to EventLogParameters.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class EventLogsCurrentParamsRO(val span_min: Int, val span_max: Int, val division_value: Int) {
    fun toEventLogParameters(): EventLogParameters {
        // Arguments pass by position, so their order must match the EventLogParameters
        // constructor.
        return EventLogParameters(
            span_min,
            span_max,
            division_value
        )
    }
}
