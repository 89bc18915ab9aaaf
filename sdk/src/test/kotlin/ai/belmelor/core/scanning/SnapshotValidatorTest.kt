/*
 * Exercises SnapshotValidator.validateSnapshots on synthetic point-cloud frames laid along the x
 * axis, a translation-only pose track and a fixed progress score. The helpers default to two close
 * poses and 0.9 progress. Each test varies one input and checks which issues come back, their type
 * and severity, and the validity flags and summary or quality text derived from them.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.extensions.toMatrix4x4
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudFrame
import ai.belmelor.core.scanning.poses.ProgressEstimate
import ai.belmelor.core.scanning.poses.TimedPose
import ai.belmelor.core.scanning.validation.SnapshotValidation.IssueSeverity
import ai.belmelor.core.scanning.validation.SnapshotValidation.IssueType
import ai.belmelor.core.scanning.validation.SnapshotValidator
import com.google.ar.core.Pose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnapshotValidatorTest {
    /** Frames one second apart, stepping [step] metres along x. */
    private fun frames(count: Int, step: Float = 0.2f) =
        (0 until count).map { PointCloudFrame(Point3(it * step, 0f, 0f), 1_000L * it) }

    /**
     * Pose timestamps are simply the indices 0, 1, 2 and so on.
     */
    private fun poses(vararg x: Float) = x.mapIndexed { i, v -> TimedPose(Pose.makeTranslation(v, 0f, 0f).toMatrix4x4(), i.toLong()) }

    private fun validate(frames: List<PointCloudFrame>, poses: List<TimedPose> = poses(0f, 0.2f), progress: Float = 0.9f) =
        SnapshotValidator.validateSnapshots(PointCloudFrame.toSnapshotInfos(frames), poses, ProgressEstimate(progress))

    @Test
    fun fewerThanTenSnapshotsFailAsNotEnoughData() {
        // Nine is one below the minimum of ten frames, so INSUFFICIENT_FRAMES must be the only
        // issue.
        val result = validate(frames(9))
        assertFalse(result.isValid)
        assertEquals(IssueType.INSUFFICIENT_FRAMES, result.issues.single().type)
        assertEquals("Not enough data collected.", result.summaryMessage)
    }

    @Test
    fun steadyScanAllTheWayRoundIsValidAndHigh() {
        val result = validate(frames(12))
        assertTrue(result.isValid)
        assertTrue(result.issues.isEmpty())
        assertEquals("High ✓", result.qualityDescription)
        assertEquals(12, result.snapshotCount)
        // The span is reported in seconds: 11000 ms between the first and last frame gives 11.0.
        assertEquals(11.0, result.totalTimeSpan, 1e-9)
    }

    @Test
    fun gapsOverHalfAMetreWarnAndOverOneAndAHalfFail() {
        // A 0.8 m step is over 0.5 m but under 1.5 m, so every gap warns while the result stays
        // valid.
        val warned = validate(frames(12, step = 0.8f))
        assertTrue(warned.isValid && warned.hasWarnings)
        assertTrue(warned.issues.all { it.type == IssueType.DISTANCE_GAP && it.severity == IssueSeverity.WARNING })
        val failed = validate(frames(12, step = 2f))
        assertTrue(failed.hasFailed)
        // At 2 m steps, each of the 11 gaps between 12 frames is a failure.
        assertEquals(11, failed.failureIssues.count { it.type == IssueType.DISTANCE_GAP })
        assertEquals("Low ⚠️", failed.qualityDescription)
    }

    @Test
    fun lowProgressWalkedRoundWarnsOrFails() {
        // With frames and poses otherwise passing, progress 0.5 gives a single warning and 0.1
        // gives a CIRCLE_PROGRESS failure.
        assertEquals(IssueSeverity.WARNING, validate(frames(12), progress = 0.5f).issues.single().severity)
        assertEquals(IssueType.CIRCLE_PROGRESS, validate(frames(12), progress = 0.1f).failureIssues.single().type)
    }

    @Test
    fun poseJumpOfSixMetresIsARelocalizationFailure() {
        // Only the 6 m jump from 0.1 to 6.1 fails; the earlier 0.1 m step does not count.
        val result = validate(frames(12), poses = poses(0f, 0.1f, 6.1f))
        assertEquals(IssueType.RELOCALIZATION, result.failureIssues.single().type)
    }
}
