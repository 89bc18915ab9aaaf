/*
 * Tests the distance warning of ShipmentDistancing and the warnings of ShippingChecks. The
 * snapshot helper feeds one frame config, 60 points straight ahead at a given depth and a frame
 * update, in the order ShipmentDistancing needs. Each distance test builds a new
 * ShipmentDistancing, since the warning depends on the snapshots that came before it.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.scanning.pointclouds.Point2
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.validation.ShipmentDistancing
import ai.belmelor.core.scanning.validation.ShippingChecks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DistanceChecksTest {
    /** One snapshot of 60 confident points in the image centre, at [depth] metres. */
    private fun ShipmentDistancing.snapshot(depth: Float, framesSaved: Int = 10) {
        // A 160 x 90 depth frame in which every point projects to its centre pixel (80, 45).
        setFrameConfig(RawDepthData.Shape(160, 90)) { Point2(80f, 45f) }
        // Each point lies on the negative z axis at the given depth, with confidence 0.9.
        repeat(60) { processFramePoint(Point3(0f, 0f, -depth), 0.9f) }
        updateDistanceWarningUsingFrame(framesSaved)
    }

    @Test
    fun threeFarSnapshotsInARowAskToMoveCloser() {
        val distancing = ShipmentDistancing()
        // Two far snapshots are not enough to warn. The third one warns, and a single near
        // snapshot clears the warning.
        repeat(2) { distancing.snapshot(3f) }
        assertNull(distancing.distanceWarning.value)
        distancing.snapshot(3f)
        assertEquals("Please move closer to shipment", distancing.distanceWarning.value)
        distancing.snapshot(1f)
        assertNull(distancing.distanceWarning.value)
    }

    @Test
    fun farSnapshotsBeforeTenFramesDoNotWarn() {
        val distancing = ShipmentDistancing()
        // With only 9 frames saved, five far snapshots in a row still give no warning.
        repeat(5) { distancing.snapshot(3f, framesSaved = 9) }
        assertNull(distancing.distanceWarning.value)
    }

    @Test
    fun shippingChecksWarnOnVolumeHeightAndLength() {
        // A volume of 100 and a 1 x 1 x 1 size give no warnings.
        assertEquals(emptyList<String>(), ShippingChecks(100f, Point3(1f, 1f, 1f)).getWarnings())
        // Volume 400, height 1.9 and length 2.5 each break a limit, and the warnings come in the
        // order volume, height, width or length.
        val warnings = ShippingChecks(400f, Point3(2.5f, 1.9f, 1f)).getWarnings()
        assertEquals(3, warnings.size)
        assertEquals(true, warnings[0].contains("Over 350 Cubic Feet"))
        assertEquals(true, warnings[1].contains("70in in height"))
        assertEquals(true, warnings[2].contains("96in in width or length"))
    }
}
