package ai.belmelor.core.scanning.validation

import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.poses.ProgressEstimate
import ai.belmelor.core.scanning.poses.ProgressQuality
import ai.belmelor.core.scanning.poses.TimedPose
import kotlin.math.roundToInt

/**
 * Validates a list of snapshot poses for a scan.
 *
 * Validates AR Snapshot
 */
object SnapshotValidator {

    private const val TAG = "SnapshotValidator"

    // Distance thresholds for validation
    private const val DISTANCE_GAP_WARNING_THRESHOLD = 0.5 // 0.5m
    private const val DISTANCE_GAP_FAILURE_THRESHOLD = 1.5 // >1.5m will be considered too fast

    // Minimum number of snapshots to be considered successful
    private const val INSUFFICIENT_FRAMES_THRESHOLD = 10

    /**
     * Validate snapshot list.
     *
     * @param snapshots List of snapshot information
     * @return SnapshotValidation with warnings and failures
     */
    fun validateSnapshots(
        snapshots: List<SnapshotInfo>,
        poses: List<TimedPose>,
        estimatedProgress: ProgressEstimate
    ): SnapshotValidation {
        return analyzeSnapshotInfo(snapshots, poses, estimatedProgress)
    }

    /**
     * Validate snapshot list.
     *
     * @param snapshotInfos List of snapshot information
     * @return SnapshotValidation with warnings and failures
     */
    internal fun analyzeSnapshotInfo(
        snapshotInfos: List<SnapshotInfo>,
        depthPoses: List<TimedPose>,
        progressEstimate: ProgressEstimate
    ): SnapshotValidation {

        // Uses the first and last entries rather than min and max, so out-of-order timestamps can
        // yield a negative span. The difference is divided by 1000. One or zero snapshots give
        // 0.0.
        val timeSpan = if (snapshotInfos.size > 1) {
            (snapshotInfos.last().timestamp - snapshotInfos.first().timestamp) / 1000.0
        } else 0.0
        // Computed before the early return so the insufficient-data result still reports the
        // distance.
        val totalDistance = calculateTotalDistance(snapshotInfos)

        // CHECK INSUFFICIENT_DATA
        if (snapshotInfos.size < INSUFFICIENT_FRAMES_THRESHOLD) {
            // Fewer than 10 snapshots returns this single failure. No other check runs, including
            // the pose and progress checks.
            return SnapshotValidation(
                isValid = false,
                hasWarnings = false,
                hasFailed = true,
                issues = listOf(
                    SnapshotValidation.ValidationIssue(
                        SnapshotValidation.IssueSeverity.FAILURE,
                        SnapshotValidation.IssueType.INSUFFICIENT_FRAMES,
                        if (snapshotInfos.isEmpty()) "No valid snapshot data found" else "Insufficient snapshot data"
                    )
                ),
                snapshotCount = snapshotInfos.size,
                totalTimeSpan = timeSpan,
                totalDistance = totalDistance
            )
        }

        val allIssues = mutableListOf<SnapshotValidation.ValidationIssue>()

        // Perform validation checks
        allIssues.addAll(checkTimeOrder(snapshotInfos))
        // Issue order follows the call order here: time order, gaps, poses, then progress.
        allIssues.addAll(checkDistanceGaps(snapshotInfos))
        allIssues.addAll(checkPoses(snapshotInfos, depthPoses))
        allIssues.addAll(checkProgressEstimate(progressEstimate, snapshotInfos.size))

        // Warnings never change isValid; only a failure-severity issue does.
        val hasFailures = allIssues.any { it.severity == SnapshotValidation.IssueSeverity.FAILURE }
        val hasWarnings = allIssues.any { it.severity == SnapshotValidation.IssueSeverity.WARNING }

        // A scan is considered valid if it has no failure-level issues.
        val result = SnapshotValidation(
            isValid = !hasFailures,
            hasWarnings = hasWarnings,
            hasFailed = hasFailures,
            issues = allIssues,
            snapshotCount = snapshotInfos.size,
            totalTimeSpan = timeSpan,
            totalDistance = totalDistance
        )
        return result
    }

    /**
     * THRESHOLD values feed calculateCombinedScore and checkPoses. Changing
     * DISTANCE_GAP_SCORE_FAILURE or THETA_SCORE_FAILURE moves the zero end of each scoring ramp.
     */
    enum class POSES(val THRESHOLD: Float) {
        DISTANCE_GAP_SCORE_FAILURE(5f), // meters
        THETA_SCORE_FAILURE(180f), // angle

        // final scores
        SCORE_WARNING(0.75f),
        SCORE_FAILURE(0.5f)
    }

    /**
     * timestamp is compared directly with TimedPose timestamps in checkPoses, so both must share
     * one time base.
     */
    data class SnapshotInfo(
        val index: Int,
        val timestamp: Long,
        val cameraPosition: Point3
    )

    /**
     * Check if snapshots are in chronological order.
     */
    private fun checkTimeOrder(snapshots: List<SnapshotInfo>): List<SnapshotValidation.ValidationIssue> {
        val issues = mutableListOf<SnapshotValidation.ValidationIssue>()

        /**
         * Only adjacent pairs are compared, and each decreasing pair adds its own failure.
         */
        for (i in 1 until snapshots.size) {
            val prevSnapshot  = snapshots[i - 1]
            val currentSnapshot = snapshots[i]

            if (currentSnapshot.timestamp < prevSnapshot.timestamp) {
                issues.add(
                    SnapshotValidation.ValidationIssue(
                        SnapshotValidation.IssueSeverity.FAILURE,
                        SnapshotValidation.IssueType.TIME_ORDER,
                        "Snapshots not in time order: snapshot-${prevSnapshot.index} (${prevSnapshot.timestamp}) comes after snapshot-${currentSnapshot.index} (${currentSnapshot.timestamp})",
                        snapshotIndex1 = prevSnapshot.index,
                        snapshotIndex2 = currentSnapshot.index
                    )
                )
            }
        }

        return issues
    }

    /**
     * Check distance gaps between consecutive snapshots.
     *
     * Warns above 0.5 meters and fails above 1.5 meters.
     */
    private fun checkDistanceGaps(snapshots: List<SnapshotInfo>): List<SnapshotValidation.ValidationIssue> {
        val issues = mutableListOf<SnapshotValidation.ValidationIssue>()

        for (i in 1 until snapshots.size) {
            val prevSnapshot  = snapshots[i - 1]
            val currentSnapshot = snapshots[i]

            // Calculate distance between camera positions
            val distance = prevSnapshot.cameraPosition.distanceTo(currentSnapshot.cameraPosition)

            when {
                // Failure is tested first so a large gap is reported once, not twice. Both
                // comparisons are strict: a 1.5 m gap is only a warning, and 0.5 m raises nothing.
                distance > DISTANCE_GAP_FAILURE_THRESHOLD -> {
                    // Critical: Camera moved > 1.5m between snapshots - too fast
                    issues.add(
                        SnapshotValidation.ValidationIssue(
                            SnapshotValidation.IssueSeverity.FAILURE,
                            SnapshotValidation.IssueType.DISTANCE_GAP,
                            "Camera moved too fast between snapshot-${prevSnapshot.index} and snapshot-${currentSnapshot.index}: ${Math.rint(distance * 100)/100}m (threshold: ${DISTANCE_GAP_FAILURE_THRESHOLD}m). Please move slower during scanning.",
                            snapshotIndex1 = prevSnapshot.index,
                            snapshotIndex2 = currentSnapshot.index,
                            value = distance
                        )
                    )
                }
                distance > DISTANCE_GAP_WARNING_THRESHOLD -> {
                    // Warning: Camera moved > 0.5m between snapshots - moderate speed
                    issues.add(
                        SnapshotValidation.ValidationIssue(
                            SnapshotValidation.IssueSeverity.WARNING,
                            SnapshotValidation.IssueType.DISTANCE_GAP,
                            "Camera moved quickly between snapshot-${prevSnapshot.index} and snapshot-${currentSnapshot.index}: ${Math.rint(distance * 100)/100}m (warning threshold: ${DISTANCE_GAP_WARNING_THRESHOLD}m). Consider moving slower for better scan quality.",
                            snapshotIndex1 = prevSnapshot.index,
                            snapshotIndex2 = currentSnapshot.index,
                            value = distance
                        )
                    )
                }
            }
        }

        return issues
    }

    private data class MaxScores(
        val score: Double,
        val distance: Float,
        val theta: Float,
        val timeDiff: Long,
        val index: Int,
    )

    /**
     * Check distance and rotation changes between consecutive poses
     * to detect re-localization jumps.
     */
    private fun checkPoses(snapshots: List<SnapshotInfo>, allPoses: List<TimedPose>): List<SnapshotValidation.ValidationIssue> {
        val issues = mutableListOf<SnapshotValidation.ValidationIssue>()
        val scores = mutableListOf<MaxScores>()

        /**
         * Walks the depth poses, not the snapshots. Fewer than two poses produce no relocalization
         * issue.
         */
        for (i in 1 until allPoses.size) {
            val prevPose = allPoses[i - 1]
            val currentPose = allPoses[i]

            val (distance, theta) = prevPose.pose.differenceInDistanceAndDegrees(currentPose.pose)
            val timeDiff = currentPose.timestamp - prevPose.timestamp
            val score = calculateCombinedScore(distance, theta)

            // Worked numbers: 4 m and 135 degrees score (0.5 + 0.5) / 2 = 0.5, a failure; 4 m and
            // 90 degrees give (0.5 + 1.0) / 2 = 0.75, a warning. Both bounds are inclusive. Below
            // 3 m of movement, a failure needs a rotation of at least 180 degrees.
            if (score <= POSES.SCORE_FAILURE.THRESHOLD) {
                // Maps the pose pair to the first snapshot at or after the earlier pose's time.
                // With no such snapshot the pair reports -2 and -1. The end index is always start
                // + 1 and is not looked up.
                val startSnapshotIndex = snapshots.firstOrNull { it.timestamp >= prevPose.timestamp }?.index ?: -2
                val endSnapshotIndex = startSnapshotIndex + 1
                issues.add(
                    SnapshotValidation.ValidationIssue(
                        SnapshotValidation.IssueSeverity.FAILURE,
                        SnapshotValidation.IssueType.RELOCALIZATION,
                        "Dramatic re-localization occurred (distance moved: $distance | rotation changed by $theta | time difference by $timeDiff)",
                        snapshotIndex1 = startSnapshotIndex,
                        snapshotIndex2 = endSnapshotIndex,
                    )
                )
            } else if (score <= POSES.SCORE_WARNING.THRESHOLD) {
                val startSnapshotIndex = snapshots.firstOrNull { it.timestamp >= prevPose.timestamp }?.index ?: -2
                val endSnapshotIndex = startSnapshotIndex + 1
                issues.add(
                    SnapshotValidation.ValidationIssue(
                        SnapshotValidation.IssueSeverity.WARNING,
                        SnapshotValidation.IssueType.RELOCALIZATION,
                        "Dramatic re-localization occurred (distance moved: $distance | rotation changed by $theta | time difference by $timeDiff)",
                        snapshotIndex1 = startSnapshotIndex,
                        snapshotIndex2 = endSnapshotIndex,
                    )
                )
            }
        }

        return issues
    }

    /**
     * Check progress estimate quality.
     *
     * Checks if the aggregated progress estimate meets minimum quality standards.
     */
    private fun checkProgressEstimate(progressEstimate: ProgressEstimate, framesSize: Int): List<SnapshotValidation.ValidationIssue> {
        // Both indices are set to the snapshot count because this issue concerns the whole scan
        // rather than a pair of snapshots.
        return when (progressEstimate.quality) {
            ProgressQuality.POOR -> listOf(
                SnapshotValidation.ValidationIssue(
                    SnapshotValidation.IssueSeverity.FAILURE,
                    SnapshotValidation.IssueType.CIRCLE_PROGRESS,
                    "Insufficient coverage walked around unit: ${(progressEstimate.score * 100).roundToInt()}%",
                    snapshotIndex1 = framesSize,
                    snapshotIndex2 = framesSize
                )
            )
            ProgressQuality.ADEQUATE -> listOf(
                SnapshotValidation.ValidationIssue(
                    SnapshotValidation.IssueSeverity.WARNING,
                    SnapshotValidation.IssueType.CIRCLE_PROGRESS,
                    "Low coverage walked around unit: ${(progressEstimate.score * 100).roundToInt()}%",
                    snapshotIndex1 = framesSize,
                    snapshotIndex2 = framesSize
                )
            )
            else -> emptyList()
        }
    }

    /**
     * Linear ramp from 1.0 at goodThreshold to 0.0 at badThreshold; with 3 and 5, a value of 4
     * gives 0.5. If badThreshold is not above goodThreshold the middle branch is unreachable, so
     * it never divides by zero.
     */
    private fun normalizeMetricScore(value: Float, goodThreshold: Float, badThreshold: Float): Double {
        return when {
            value <= goodThreshold -> 1.0
            value >= badThreshold -> 0.0
            else -> {
                val scoringRange = badThreshold - goodThreshold
                val ratio = (value - goodThreshold) / scoringRange
                1.0 - ratio
            }
        }
    }

    /**
     * @param distance Raw translation magnitude (e.g., in meters).
     * @param angle Raw rotation angle (0-180 degrees or 0-PI radians).
     * @return The combined score, normalized to a 0.0 to 1.0 scale.
     */
    private fun calculateCombinedScore(
        distance: Float,
        angle: Float,
    ): Double {
        // --- Define Score Thresholds ---
        // These values determine the distance and angle ranges for a 0-1 score.
        // A score of 1.0 (perfect) is given if the value is <= GOOD_THRESHOLD.
        // A score of 0.0 (poor) is given if the value is >= BAD_THRESHOLD.
        // Any value in-between is linearly scored.
        val D_GOOD = 3f
        // The distance ramp runs from 3 m (score 1) to 5 m (score 0).
        val D_BAD = POSES.DISTANCE_GAP_SCORE_FAILURE.THRESHOLD    // meters

        val A_GOOD = 90f // degrees
        // The angle ramp runs from 90 degrees (score 1) to 180 degrees (score 0).
        val A_BAD = POSES.THETA_SCORE_FAILURE.THRESHOLD  // degrees
        // ---------------------------------

        // 1. Calculate the normalized score (0.0 to 1.0) for each metric individually.
        val distanceScore = normalizeMetricScore(distance, D_GOOD, D_BAD)
        // Angle is read as degrees. A radian value never exceeds pi, so it stays under 90 and
        // always scores 1.0.
        val angleScore = normalizeMetricScore(angle, A_GOOD, A_BAD)

        // 2. Combine the individual scores by averaging them.
        val combinedScore = (distanceScore + angleScore) / 2.0

        // 3. Ensure the final score remains within the valid [0.0, 1.0] range.
        return combinedScore.coerceIn(0.0, 1.0)
    }

    /**
     * Calculate total distance moved during scanning.
     */
    private fun calculateTotalDistance(snapshots: List<SnapshotInfo>): Double {
        // Sums straight-line gaps between consecutive positions in list order. Fewer than two
        // snapshots give 0.0.
        var total = 0.0
        for (i in 1 until snapshots.size) {
            total += snapshots[i - 1].cameraPosition.distanceTo(snapshots[i].cameraPosition)
        }
        return total
    }
}
