/*
 * Holds three integer values named like the parameter keys that EventLog labels.
 */
package ai.belmelor.core.api.models

data class EventLogParameters(
    val span_min: Int,
    val span_max: Int,
    val division_value: Int
)
