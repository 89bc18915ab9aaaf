/*
 * Tests PLYProcessing on the eight corners of a known box: axis-aligned extents, the centre, and
 * the minimum-volume box of a turned copy. It also checks PointCloudBox containment and volume for
 * a box turned 90°.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.scanning.pointclouds.PLYProcessing
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.pointclouds.PointCloudBox
import ai.belmelor.core.scanning.pointclouds.PointCloudVertex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class PointCloudBoundsTest {
    /** Corners of a 1.2 x 0.8 x 0.6 box centred at (2, 0.4, -1), turned [yawDeg] about the up axis. */
    private fun boxCorners(yawDeg: Float): List<PointCloudVertex> {
        val a = Math.toRadians(yawDeg.toDouble())
        // x is ±0.6, y is 0 or 0.8 and z is ±0.3. Each corner is turned about y by yawDeg and then
        // shifted by (2, 0, -1). y is never rotated.
        return listOf(-0.6f, 0.6f).flatMap { x -> listOf(0f, 0.8f).flatMap { y -> listOf(-0.3f, 0.3f).map { z ->
            PointCloudVertex((2 + x * cos(a) - z * sin(a)).toFloat(), y, (-1 + x * sin(a) + z * cos(a)).toFloat())
        } } }
    }

    @Test
    fun axisAlignedExtentsAndCentre() {
        val points = boxCorners(0f)
        val size = PLYProcessing.computeDimensions(points)
        val centre = PLYProcessing(points.toMutableList()).findCenter()
        // Rounding to four decimals absorbs float error before the exact comparison.
        assertEquals(listOf(1.2f, 0.8f, 0.6f, 2f, 0.4f, -1f), listOf(size.x, size.y, size.z, centre.x, centre.y, centre.z).map { Math.round(it * 1e4f) / 1e4f })
    }

    @Test
    fun minimumVolumeBoxFindsTheTurnedBox() {
        // At 30° an axis-aligned box would be larger than the object, so the fitted box must
        // recover the true 0.6 x 1.2 footprint.
        val box = PLYProcessing(boxCorners(30f).toMutableList()).findMinimumVolumeBox()
        // The sides are sorted because the fitted box's yaw decides which of x and z holds which
        // side.
        val sides = listOf(box.extent.x, box.extent.z).sorted()
        assertEquals(0.6f, sides[0], 1e-3f)
        assertEquals(1.2f, sides[1], 1e-3f)
        assertEquals(0.8f, box.extent.y, 1e-3f)
        // The centre is given in the points' own coordinates, (2, ?, -1).
        assertEquals(2f, box.centerOriginal.x, 1e-3f)
        assertEquals(-1f, box.centerOriginal.z, 1e-3f)
    }

    @Test
    fun boxContainsPointsInsideItsTurnedSides() {
        // A box 2 x 1 x 0.5 centred at the origin and turned 90°, so its 2-long side lies along z.
        // That puts 0.9 on z inside the half-length of 1, while 0.9 on x is outside the half-width
        // of 0.25. Its volume is 2 x 1 x 0.5 = 1.
        val box = PointCloudBox(Point3(0f, 0f, 0f), Point3(2f, 1f, 0.5f), 90f)
        assertTrue(box.contains(Point3(0f, 0f, 0.9f)))
        assertFalse(box.contains(Point3(0.9f, 0f, 0f)))
        assertEquals(1f, box.volume(), 0f)
    }
}
