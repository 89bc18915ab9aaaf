/*
 * Checks the circular-walk progress estimate by feeding a PoseManager poses spaced evenly along an
 * arc and reading back the score and quality of its estimatedProgress. The expected values give a
 * score equal to the arc over 315 degrees, capped at 1, with a nearly full circle graded GOOD and
 * a half circle ADEQUATE.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.common.extensions.toMatrix4x4
import ai.belmelor.core.scanning.poses.PoseManager
import ai.belmelor.core.scanning.poses.ProgressQuality
import com.google.ar.core.Pose
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ProgressEstimateTest {
    /** Captures [count] poses on a 1.5 m circle round (1, -2), [degrees] of arc in all. */
    private fun walk(count: Int, degrees: Double) = PoseManager().apply {
        repeat(count) {
            // Spreads the poses evenly so the first sits at 0 and the last at exactly degrees;
            // with 40 poses over 180 degrees they are 180/39 ≈ 4.6 degrees apart.
            val a = Math.toRadians(degrees * it / (count - 1))
            // Only x and z vary and y stays 0, so the walk lies in the horizontal plane.
            addCapturedPose(Pose.makeTranslation((1 + 1.5 * cos(a)).toFloat(), 0f, (-2 + 1.5 * sin(a)).toFloat()).toMatrix4x4())
        }
    }.estimatedProgress.value

    @Test
    fun walkingAllTheWayRoundIsGood() {
        val progress = walk(40, 350.0)
        // 350/315 is above 1, so this checks that the score saturates at 1 before a full turn.
        assertEquals(1f, progress.score, 1e-3f)
        assertEquals(ProgressQuality.GOOD, progress.quality)
    }

    @Test
    fun walkingHalfWayRoundIsAdequate() {
        val progress = walk(40, 180.0)
        // 180/315 ≈ 0.571, checked within 0.01.
        assertEquals(180f / 315f, progress.score, 1e-2f)
        assertEquals(ProgressQuality.ADEQUATE, progress.quality)
    }
}
