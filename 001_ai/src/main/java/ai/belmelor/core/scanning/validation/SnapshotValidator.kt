/*
 * Decides whether a scan's sequence of point-cloud snapshots can be uploaded. It first reduces
 * either .ply files on disk or in-memory frames to a common per-snapshot record of index,
 * timestamp and camera position. analyzeSnapshotInfo then computes the time span and path length
 * and rejects sets of fewer than ten records. Otherwise it runs the time-order, distance-gap,
 * pose-jump and circle-progress checks and gathers their issues in that order. Any FAILURE issue
 * clears canUpload, while WARNING issues only set hasWarnings. The object keeps no mutable state,
 * so its public calls need no particular order.
 */
package ai.belmelor.core.scanning.validation

import ai.belmelor.core.common.Log
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudFrame
import ai.belmelor.core.scanning.poses.PoseManager
import ai.belmelor.core.scanning.poses.TimedPose
import ai.belmelor.core.scanning.validation.SnapshotValidation.IssueSeverity
import ai.belmelor.core.scanning.validation.SnapshotValidation.IssueType
import ai.belmelor.core.scanning.validation.SnapshotValidation.ValidationIssue
import android.content.Context
import java.io.File
import kotlin.math.roundToInt

object SnapshotValidator {
    private const val TAG = "SnapshotValidator"
    
    // Validation thresholds
    private const val DISTANCE_GAP_WARNING_THRESHOLD = 0.5  // meters
    /**
     * A step longer than 1.5 m between consecutive snapshots is a failure. A step above 0.5 m and
     * up to 1.5 m is a warning, and a step of exactly 0.5 m raises nothing.
     */
    private const val DISTANCE_GAP_FAILURE_THRESHOLD = 1.5  // meters
    /**
     * A set of 9 parsed records fails at once without running the other checks, while 10 records
     * go on to full analysis.
     */
    private const val INSUFFICIENT_FRAMES_THRESHOLD = 10    // frames
    
    /**
     * Validate snapshot files directly from disk
     * @param context Application context
     */
    fun validateSnapshotFiles(
        context: Context,
        folderName: String,
        depthPoses: List<TimedPose> = emptyList(),
        progressEstimate: PoseManager.ProgressEstimate = PoseManager.ProgressEstimate(1f)
    ): SnapshotValidation {
        // Files are listed by folder name and passed to the list overload, which sorts them and
        // reads their headers.
        val files = SnapshotFiles.listSnapshotFiles(folderName)
        return validateSnapshotFiles(files, depthPoses, progressEstimate)
    }

    /**
     * The first two values are the bad ends of the distance (metres) and angle (degrees) ranges in
     * calculateCombinedScore. The last two are cut-offs on the combined score, where lower is
     * worse: at or below 0.5 is a failure, and at or below 0.75 is a warning.
     */
    enum class POSES(val THRESHOLD: Float) {
        DISTANCE_GAP_SCORE_FAILURE(5.0f),
        THETA_SCORE_FAILURE(180f),
        SCORE_WARNING(0.75f),
        SCORE_FAILURE(0.5f)
    }

    /**
     * Common record for both inputs. index is the record's position in the sorted list, and it is
     * what issue messages and frame indexes report.
     */
    private data class SnapshotInfo(
        val index: Int,
        val file: File,          // Kept for reference, though not directly used in analysis
        val timestamp: Long,
        val cameraPosition: Point3
    )

    /**
     * Validate snapshot files and return validation result
     */
    fun validateSnapshotFiles(
        snapshotFiles: List<File>,
        depthPoses: List<TimedPose> = emptyList(),
        progressEstimate: PoseManager.ProgressEstimate
    ): SnapshotValidation {
        /**
         * An empty list fails immediately under TIME_ORDER with all metrics at zero, before any
         * sorting or parsing.
         */
        if (snapshotFiles.isEmpty()) {
            return SnapshotValidation(
                canUpload = false,
                hasWarnings = false,
                hasFailures = true,
                issues = listOf(
                    ValidationIssue(
                        severity = IssueSeverity.FAILURE,
                        type = IssueType.TIME_ORDER,
                        message = "No snapshot files found"
                    )
                ),
                totalFrames = 0,
                totalTimeSpan = 0.0,
                totalDistance = 0.0
            )
        }
        
        // Extract metadata from files
        val snapshotInfos = snapshotFiles.sortedBy { file ->
            file.name.substringAfter("snapshot-").substringBefore(".ply").toIntOrNull() ?: Int.MAX_VALUE
        }.mapIndexedNotNull { index, file ->
            try {
                // Files are sorted by the number between "snapshot-" and ".ply", so snapshot-10
                // follows snapshot-9 rather than snapshot-1, and names without a number sort last.
                // The index given is the position after sorting, not the number in the name.
                extractSnapshotInfo(index, file)
            } catch (e: Exception) {
                Log.e(TAG, "Error extracting metadata from ${file.name}", e)
                // A file whose header throws is logged and dropped, so it does not count toward
                // the frame total. The remaining records keep their sorted positions as indexes,
                // which leaves a gap where the dropped file was.
                null
            }
        }
        
        return analyzeSnapshotInfo(snapshotInfos, depthPoses, progressEstimate)
    }
    
    /**
     * Validate a list of frames and return validation result
     */
    fun validateSnapshots(
        frames: List<PointCloudFrame>,
        depthPoses: List<TimedPose>,
        progressEstimate: PoseManager.ProgressEstimate
    ): SnapshotValidation {
        // PointCloudFrame already has cameraPosition
        val snapshotInfos = frames.mapIndexed { index, frame ->
            SnapshotInfo(
                index = index,
                file = File(""), // Placeholder, not used for validation logic
                timestamp = frame.timestamp,
                cameraPosition = frame.cameraPosition
            )
        }
        
        // Frames are not re-sorted here, so the time-order check sees them in the caller's order,
        // and each index is the frame's position in the given list.
        return analyzeSnapshotInfo(snapshotInfos, depthPoses, progressEstimate)
    }
    
    /**
     * Analyze snapshot info and perform all validations
     */
    private fun analyzeSnapshotInfo(
        snapshotInfos: List<SnapshotInfo>,
        depthPoses: List<TimedPose>,
        progressEstimate: PoseManager.ProgressEstimate
    ): SnapshotValidation {
        // Uses the first and last records in list order. For example, timestamps 1000 ms and 61000
        // ms give 60.0 s.
        val totalTimeSpan = if (snapshotInfos.size > 1) {
            // Convert milliseconds to seconds
            (snapshotInfos.last().timestamp - snapshotInfos.first().timestamp) / 1000.0
        } else {
            0.0
        }
        
        // The path length is the sum of straight-line steps between consecutive records.
        val totalDistance = calculateTotalDistance(snapshotInfos)

        // The early result still carries the frame count, time span and distance, so callers can
        // report them even when there is too little data.
        if (snapshotInfos.size < INSUFFICIENT_FRAMES_THRESHOLD) {
            return SnapshotValidation(
                canUpload = false,
                hasWarnings = false,
                hasFailures = true,
                issues = listOf(
                    ValidationIssue(
                        severity = IssueSeverity.FAILURE,
                        type = IssueType.INSUFFICIENT_FRAMES,
                        message = if (snapshotInfos.isEmpty()) "No valid snapshot data found" else "Insufficient snapshot data"
                    )
                ),
                totalFrames = snapshotInfos.size,
                totalTimeSpan = totalTimeSpan,
                totalDistance = totalDistance
            )
        }
        
        // Issues from each check are appended in a fixed order: time order, distance gaps, pose
        // jumps, then progress.
        val issues = mutableListOf<ValidationIssue>()
        
        // 1. Check time order
        val timeOrderIssues = checkTimeOrder(snapshotInfos)
        issues.addAll(timeOrderIssues)
        
        // 2. Check distance gaps
        val distanceGapIssues = checkDistanceGaps(snapshotInfos)
        issues.addAll(distanceGapIssues)

         // 3. Check if camera re-localized (relative to map changes)
        val relocalizationIssues = checkPoses(snapshotInfos, depthPoses)
        issues.addAll(relocalizationIssues)

        // The record count is passed so that the progress issue can point its frame indexes just
        // past the last record.
        val progressIssues = checkProgressEstimate(progressEstimate, snapshotInfos.size)
        issues.addAll(progressIssues)

        // Severity alone decides the outcome; the number of issues and their types have no effect.
        val hasFailures = issues.any { it.severity == IssueSeverity.FAILURE }
        val hasWarnings = issues.any { it.severity == IssueSeverity.WARNING }
        val canUpload = !hasFailures // Warnings don't block, failures do
        
        val result = SnapshotValidation(
            canUpload = canUpload,
            hasWarnings = hasWarnings,
            hasFailures = hasFailures,
            issues = issues,
            totalFrames = snapshotInfos.size,
            totalTimeSpan = totalTimeSpan,
            totalDistance = totalDistance
        )
        
        return result
    }
    
    /**
     * Extract snapshot info from a .ply file (lightweight)
     */
    private fun extractSnapshotInfo(index: Int, file: File): SnapshotInfo {
        // Read just the header to extract metadata
        var timestamp = 0L
        // These defaults remain whenever the header lacks the matching comment line. A timestamp
        // of 0 that follows later ones is then reported by the time-order check.
        var cameraX = 0f
        var cameraY = 0f
        var cameraZ = 0f
        
        // useLines closes the file when the block ends. The loop stops at end_header, so the point
        // data after the header is never read.
        file.useLines { lines ->
            for (line in lines) {
                val trimmedLine = line.trim()
                if (trimmedLine == "end_header") {
                    break
                }
                
                if (trimmedLine.startsWith("comment frame-timestamp ")) {
                    // A timestamp that does not parse as a Long becomes 0.
                    timestamp = trimmedLine.substringAfter("comment frame-timestamp ").toLongOrNull() ?: 0L
                }
                
                if (trimmedLine.startsWith("comment frame-cameraPosition ")) {
                    val posStr = trimmedLine.substringAfter("comment frame-cameraPosition ")
                    val parts = posStr.split(",")
                    // The position needs exactly three comma-separated parts. For example, "1.0,
                    // 2.5, -0.3" gives (1.0, 2.5, -0.3). Any other count leaves the earlier values
                    // in place, and a single unparsable part becomes 0.
                    if (parts.size == 3) {
                        cameraX = parts[0].trim().toFloatOrNull() ?: 0f
                        cameraY = parts[1].trim().toFloatOrNull() ?: 0f
                        cameraZ = parts[2].trim().toFloatOrNull() ?: 0f
                    }
                }
            }
        }
        
        return SnapshotInfo(
            index = index,
            file = file,
            timestamp = timestamp,
            cameraPosition = Point3(cameraX, cameraY, cameraZ)
        )
    }
    
    /**
     * Check if snapshots are in time order
     */
    private fun checkTimeOrder(snapshots: List<SnapshotInfo>): List<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()
        
        for (i in 1 until snapshots.size) {
            val prev = snapshots[i - 1]
            val curr = snapshots[i]
            // Only a strict decrease is flagged, so equal timestamps pass. Each inverted
            // neighbouring pair produces its own issue.
            if (curr.timestamp < prev.timestamp) {
                issues.add(
                    ValidationIssue(
                        severity = IssueSeverity.FAILURE,
                        type = IssueType.TIME_ORDER,
                        message = "Snapshots not in time order: snapshot-${prev.index} (${prev.timestamp}) comes after snapshot-${curr.index} (${curr.timestamp})",
                        frameIndex1 = prev.index,
                        frameIndex2 = curr.index
                    )
                )
            }
        }
        
        return issues
    }
    
    /**
     * Check for large distance gaps between consecutive snapshots
     */
    private fun checkDistanceGaps(snapshots: List<SnapshotInfo>): List<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()
        
        for (i in 1 until snapshots.size) {
            val prev = snapshots[i - 1]
            val curr = snapshots[i]
            val distance = prev.cameraPosition.distanceTo(curr.cameraPosition)
            // For example, a 2.0 m step is a failure and a 0.8 m step is a warning. The failure
            // branch is tested first, so a step gets at most one issue.
            if (distance > DISTANCE_GAP_FAILURE_THRESHOLD) {
                issues.add(
                    ValidationIssue(
                        severity = IssueSeverity.FAILURE,
                        type = IssueType.DISTANCE_GAP,
                        message = "Camera moved too fast between snapshot-${prev.index} and snapshot-${curr.index}: ${"%.2f".format(distance)}m (threshold: ${DISTANCE_GAP_FAILURE_THRESHOLD}m). Please move slower during scanning.",
                        frameIndex1 = prev.index,
                        frameIndex2 = curr.index,
                        distance = distance
                    )
                )
            } else if (distance > DISTANCE_GAP_WARNING_THRESHOLD) {
                issues.add(
                    ValidationIssue(
                        severity = IssueSeverity.WARNING,
                        type = IssueType.DISTANCE_GAP,
                        message = "Camera moved quickly between snapshot-${prev.index} and snapshot-${curr.index}: ${"%.2f".format(distance)}m (warning threshold: ${DISTANCE_GAP_WARNING_THRESHOLD}m). Consider moving slower for better scan quality.",
                        frameIndex1 = prev.index,
                        frameIndex2 = curr.index,
                        distance = distance
                    )
                )
            }
        }
        return issues
    }

    /**
     * Groups a combined pose score with the distance, angle, time gap and index it belongs to.
     */
    data class MaxScores(
        val score: Double,
        val distance: Float,
        val theta: Float,
        val timeDiff: Long,
        val index: Int,
    )

    /**
     * Check if camera re-localized (elasticity changes in poses map) between snapshots
     */
    private fun checkPoses(
        snapshots: List<SnapshotInfo>,
        allPoses: List<TimedPose>
    ): List<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()

        val scores = mutableListOf<MaxScores>()
        /**
         * Poses are compared pairwise in list order. A list with zero or one pose produces no
         * issues.
         */
        for (i in 1 until allPoses.size) {
            val prevPose = allPoses[i-1]
            val currPose = allPoses[i]
            val prev = prevPose.pose
            val curr = currPose.pose

            // The returned pair holds the positional distance first and the rotation in degrees
            // second.
            val diff = prev.differenceInDistanceAndDegrees(curr)

            val distance = diff.first.toFloat()
            val thetaDegrees = diff.second.toFloat()

            val timeDiff = (currPose.timestamp - prevPose.timestamp)

            // Worked scores: 4.0 m with 135° gives (0.5 + 0.5) / 2 = 0.5, a failure. 4.0 m with 0°
            // gives (0.5 + 1.0) / 2 = 0.75, a warning. 2.0 m with 90° gives 1.0, which raises no
            // issue.
            val score = calculateCombinedScore(
                distance,
                thetaDegrees
            )

            if (score <= POSES.SCORE_FAILURE.THRESHOLD) {
                // Links the pose step to the first snapshot whose timestamp is at or after the
                // earlier pose's. This search takes the first match in list order. If no snapshot
                // matches, the issue reports frames -2 and -1.
                val checkFrame = snapshots.firstOrNull { snapshot -> snapshot.timestamp >= prevPose.timestamp }
                val snapshotIndex = (checkFrame?.index ?: -2)
                issues.add(
                    ValidationIssue(
                        severity = IssueSeverity.FAILURE,
                        type = IssueType.RELOCALIZATION,
                        message = "Dramatic re-localization occurred (distance moved: $distance | rotation changed by $thetaDegrees | time difference by $timeDiff)",
                        frameIndex1 = snapshotIndex,
                        frameIndex2 = snapshotIndex + 1
                    )
                )
            } else if (score <= POSES.SCORE_WARNING.THRESHOLD) {
                val checkFrame =
                    snapshots.firstOrNull { snapshot -> snapshot.timestamp >= prevPose.timestamp }
                // The warning branch maps the pose step to a snapshot the same way as the failure
                // branch above.
                val snapshotIndex = (checkFrame?.index ?: -2)
                issues.add(
                    ValidationIssue(
                        severity = IssueSeverity.WARNING,
                        type = IssueType.RELOCALIZATION,
                        message = "Dramatic re-localization occurred (distance moved: $distance | rotation changed by $thetaDegrees | time difference by $timeDiff)",
                        frameIndex1 = snapshotIndex,
                        frameIndex2 = snapshotIndex + 1
                    )
                )
            }
        }

        return issues
    }

    private fun checkProgressEstimate(
        progressEstimate: PoseManager.ProgressEstimate,
        framesSize: Int
    ) : List<ValidationIssue> {
        // POOR quality is a failure and ADEQUATE is a warning. Any other quality adds nothing. The
        // percentage shown is the score times 100, rounded, so 0.426 appears as 43%.
        val score = progressEstimate.quality
        return when (score) {
            PoseManager.ProgressQuality.POOR -> {
                listOf<ValidationIssue>(
                    ValidationIssue(
                        severity = IssueSeverity.FAILURE,
                        type = IssueType.CIRCLE_PROGRESS,
                        message = "Inadequate progress walked around unit: ${(progressEstimate.score*100).roundToInt()}%",
                        frameIndex1 = framesSize,
                        frameIndex2 = framesSize
                    )
                )
            }
            PoseManager.ProgressQuality.ADEQUATE -> {
                listOf<ValidationIssue>(
                    ValidationIssue(
                        severity = IssueSeverity.WARNING,
                        type = IssueType.CIRCLE_PROGRESS,
                        message = "Low progress walked fully around unit: ${(progressEstimate.score*100).roundToInt()}%",
                        frameIndex1 = framesSize,
                        frameIndex2 = framesSize
                    )
                )
            }
            else -> emptyList<ValidationIssue>()
        }

    }

    private fun normalizeMetricScore(
        value: Float,
        goodThreshold: Float,
        badThreshold: Float
    ): Double {
        // Values at or below the good bound score 1.0 and values at or above the bad bound score
        // 0.0. In between, the score falls linearly: with bounds 3 and 5, a value of 4 gives
        // progress 0.5 and a score of 0.5.
        if (value <= goodThreshold) return 1.0
        if (value >= badThreshold) return 0.0

        val scoringRange = badThreshold - goodThreshold
        val progress = (value - goodThreshold) / scoringRange
        return 1.0 - progress
    }

    private fun calculateCombinedScore(
        distance: Float,
        angle: Float
    ): Double {
        // 1. Distance Scores
        val D_GOOD = 3.0f // Distance up to here is perfect
        // Distance scoring runs from 3.0 m (score 1) down to 5.0 m (score 0).
        val D_BAD = POSES.DISTANCE_GAP_SCORE_FAILURE.THRESHOLD  // Distance beyond here is minimum score (D MAX score)
        val distScore = normalizeMetricScore(distance, D_GOOD, D_BAD)

        // 2. Angle Scores
        val A_GOOD = 90f // Angle up to here is perfect
        // Angle scoring runs from 90° (score 1) down to 180° (score 0).
        val A_BAD = POSES.THETA_SCORE_FAILURE.THRESHOLD  // Angle beyond here is minimum score (A_MAX score)
        val angScore = normalizeMetricScore(angle, A_GOOD, A_BAD)

        // 3. Final Mean
        val finalScore = (distScore + angScore) / 2.0

        // The two parts are weighted equally, so a perfect distance alone can lift the score no
        // lower than 0.5, which is exactly the failure cut-off.
        return finalScore.coerceIn(0.0, 1.0)
    }
    
    /**
     * Calculate total distance traveled during scan
     */
    private fun calculateTotalDistance(snapshots: List<SnapshotInfo>): Double {
        // Example: positions (0,0,0), (3,4,0) and (3,4,1) give 5 + 1 = 6.0 m. Fewer than two
        // records give 0.0.
        var total = 0.0
        for (i in 1 until snapshots.size) {
            val dist = snapshots[i-1].cameraPosition.distanceTo(snapshots[i].cameraPosition)
            total+=dist
        }
        return total
    }
}
