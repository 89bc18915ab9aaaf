/*
 * isStrong needs both a high enough maxConfidence and at least two recognitions. Confidence 0.85
 * with 2 sightings is strong, but the same confidence with 1 or the default count is not, and 0.5
 * fails even with 5 sightings.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.scanning.barcodes.BaseBarcode
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarcodeConfidenceTest {
    @Test
    fun barcodeIsStrongOnlyWithConfidenceAndTwoSightings() {
        assertTrue(BaseBarcode("PRO1234", maxConfidence = 0.85f, recognitionCount = 2).isStrong)
        assertFalse(BaseBarcode("PRO1234", maxConfidence = 0.85f, recognitionCount = 1).isStrong)
        assertFalse(BaseBarcode("PRO1234", maxConfidence = 0.85f).isStrong)
        assertFalse(BaseBarcode("PRO1234", maxConfidence = 0.5f, recognitionCount = 5).isStrong)
    }
}
