package ai.belmelor.core.scanning.validation

import ai.belmelor.core.common.extensions.toFixed
import kotlinx.serialization.Serializable

/**
 * Validation results for a set of snapshots.
 *
 * Contains all warnings and failures detected during validation,
 * with formatted messages for display.
 */
@Serializable
data class SnapshotValidation(
    /// Overall validation status indicating whether snapshots are acceptable
    val isValid: Boolean,

    /// Whether any non-critical issues were detected
    val hasWarnings: Boolean,

    /// Whether any critical issues were detected
    val hasFailed: Boolean,

    /// Complete list of all issues (warnings and failures) found during validation
    val issues: List<ValidationIssue>,

    /// Number of snapshots collected
    val snapshotCount: Int,

    /// Duration in seconds from first to last snapshot
    val totalTimeSpan: Double,

    /// Total distance traveled during the scan in meters
    val totalDistance: Double
) {
    /**
     * Severity level for validation issues.
     */
    @Serializable
    enum class IssueSeverity {
        /// Warning-level issue (non-critical)
        WARNING,

        /// Failure-level issue (critical)
        FAILURE
    }

    /**
     * Category of validation issue.
     *
     * Used for grouping issues and choosing the summary message.
     */
    @Serializable
    enum class IssueType {
        /// Temporal ordering violations
        TIME_ORDER,

        /// Distance gap threshold violations
        DISTANCE_GAP,

        /// Insufficient data for processing
        INSUFFICIENT_FRAMES,

        /// Relocalization event detected
        RELOCALIZATION,

        /// Circle progress threshold not met
        CIRCLE_PROGRESS
    }

    /**
     * Individual validation issue with context.
     *
     * Represents a single warning or failure detected during snapshot validation,
     * including snapshot indices (if applicable) and human-readable description.
     */
    @Serializable
    data class ValidationIssue(
        /// Severity level of this issue
        val severity: IssueSeverity,

        /// Category of this issue
        val type: IssueType,

        /// Human-readable description
        val message: String,

        /// Index of this snapshot (if applicable)
        val snapshotIndex1: Int? = null,

        /// Index of next snapshot (if applicable, for gap issues)
        val snapshotIndex2: Int? = null,

        /// Detected gap or measurement value (if applicable)
        val value: Double? = null
    )

    /**
     * Filtered list of issues with FAILURE severity.
     */
    val failureIssues: List<ValidationIssue>
        get() = issues.filter { it.severity == IssueSeverity.FAILURE }

    /**
     * Filtered list of issues with WARNING severity.
     */
    val warningIssues: List<ValidationIssue>
        get() = issues.filter { it.severity == IssueSeverity.WARNING }

    /**
     * User-facing summary message for validation failure.
     *
     * Generates concise feedback about the issues detected during validation.
     * Insufficient frames take priority over all other issues.
     */
    val summaryMessage: String? get() {
        // Null means the issue list is empty. It is not derived from isValid, so a result with no
        // issues returns null whatever the flags say.
        if (issues.isEmpty()) return null

        // Prioritize most important issues only
        val criticalIssues = issues
            .groupBy { it.type }
            .mapValues { (_, issues: List<ValidationIssue>) ->
                // Keep only the most severe issue of each type
                issues.firstOrNull { it.severity == IssueSeverity.FAILURE } ?: issues.first()
            }
            .values

        // Any INSUFFICIENT_FRAMES issue, warning or failure, replaces the whole summary, and every
        // other issue type is dropped from it.
        val hasInsufficientFrames = criticalIssues.firstOrNull { it.type == IssueType.INSUFFICIENT_FRAMES } != null
        if (hasInsufficientFrames) {
            return "Not enough data collected."
        }

        // Build concise message from critical issues only
        val messages = criticalIssues.map { issue ->
            when (issue.type) {
                // Both severities give the same text, so this part of the summary does not show
                // whether a time-order issue was a warning or a failure.
                IssueType.TIME_ORDER -> when (issue.severity) {
                    IssueSeverity.WARNING -> "overwrote initial frames"
                    IssueSeverity.FAILURE -> "overwrote initial frames"
                }
                IssueType.DISTANCE_GAP -> when (issue.severity) {
                    IssueSeverity.WARNING -> "device moved fast"
                    IssueSeverity.FAILURE -> "device moved too fast"
                }
                IssueType.RELOCALIZATION -> when (issue.severity) {
                    IssueSeverity.WARNING -> "poor device position awareness"
                    IssueSeverity.FAILURE -> "failed to accurately determine device position"
                }
                IssueType.CIRCLE_PROGRESS -> when (issue.severity) {
                    IssueSeverity.WARNING -> "low progress walked fully around unit"
                    IssueSeverity.FAILURE -> "inadequate progress walked around unit"
                }
                else -> "" // Handled above
            }
        }

        // Capitalize first letter and append a final period
        val combined = messages.joinToString(", ")
        // Parts are joined in the order each type first appears in issues, because groupBy keeps
        // first-seen key order. For example, a DISTANCE_GAP warning followed by a RELOCALIZATION
        // failure gives "Device moved fast, failed to accurately determine device position."
        return combined.replaceFirstChar { it.uppercase() } + "."
    }

    /**
     * Detailed multi-line validation report.
     *
     * Includes snapshot count, time span, distance traveled, and categorized lists of
     * all failures and warnings.
     */
    val desciptionMessage: String get() {
        // appendLine adds a newline after every line, so the report always ends with a trailing
        // newline.
        val builder = StringBuilder()

        builder.appendLine("Scan Validation Summary:")
        builder.appendLine("Snapshots: $snapshotCount")
        builder.appendLine("Total Time: ${totalTimeSpan.toFloat().toFixed(1)}s")
        builder.appendLine("Total Distance: ${totalDistance.toFloat().toFixed(2)}m")

        // Whether a section appears depends on the hasFailed flag. The number in the header comes
        // from filtering issues, so the two are set independently.
        if (hasFailed) {
            builder.appendLine()
            builder.appendLine("❌ FAILURES (${failureIssues.size}):")
            failureIssues.forEach { issue ->
                builder.appendLine("  • ${issue.message}")
            }
        }

        // Each warning section is preceded by a blank line, so it stays apart from the failures
        // block when both are present.
        if (hasWarnings) {
            builder.appendLine()
            builder.appendLine("⚠️  WARNINGS (${warningIssues.size}):")
            warningIssues.forEach { issue ->
                builder.appendLine("  • ${issue.message}")
            }
        }

        // The "All checks passed" line depends only on the two flags. It ignores isValid and the
        // contents of issues.
        if (!hasFailed && !hasWarnings) {
            builder.appendLine()
            builder.appendLine("✓ All checks passed!")
        }

        return builder.toString()
    }

    /**
     * Quality label for the scan-complete dialog: a failure reads "Low" even with warnings.
     */
    val qualityDescription: String
        get() {
            val qualityLevel = when {
                hasFailed -> "Low"
                hasWarnings -> "Medium"
                else -> "High"
            }
            return "$qualityLevel ${if (qualityLevel == "High") "✓" else "⚠️"}"
        }

    /**
     * Converts validation results to a map of all validation metrics and issues.
     */
    fun toMap(): Map<String, Any> {
        // Issues are placed in the map as ValidationIssue objects, not as nested maps. Each key
        // matches its property name.
        return mapOf(
            "isValid" to isValid,
            "hasWarnings" to hasWarnings,
            "hasFailed" to hasFailed,
            "issues" to issues,
            "snapshotCount" to snapshotCount,
            "totalTimeSpan" to totalTimeSpan,
            "totalDistance" to totalDistance
        )
    }
}
