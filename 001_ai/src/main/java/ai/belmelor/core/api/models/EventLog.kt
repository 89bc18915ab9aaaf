/*
 * Records one parameter change with a display label.
 */
package ai.belmelor.core.api.models

data class EventLog(
    val createdAt: String,
    val parameter: String,
    val oldValue: String?,
    val newValue: String,
    val sequence: String
) {
    /**
     * Three keys get display names, e.g. span_max becomes Max range; other keys pass through
     * unchanged.
     */
    val label: String
        get() = when (parameter) {
            "division_value" -> "D Value"
            "span_max" -> "Max range"
            "span_min" -> "Min range"
            else -> parameter
        }
}
