/*
 * Runs the ShipmentScan extension functions end to end on an SDK built by TestSdk. The repository
 * creates a shipment and an object scan, sends a snapshots zip for cloud processing and polls
 * until processing is done. The extensions then download the point cloud and record a review.
 * Setup goes through the repository while the assertions go through the extensions, so both must
 * see the same backend data.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.TestSdk
import ai.belmelor.core.api.models.DownloadResult
import ai.belmelor.core.shipments.models.ShipmentScanType
import ai.belmelor.core.shipments.models.fetchPlyBytes
import ai.belmelor.core.shipments.models.fetchPlyBytesWithProgress
import ai.belmelor.core.shipments.models.review
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ShipmentScan extensions, which reach the repository through Belmelor.instance. */
@RunWith(RobolectricTestRunner::class)
class ShipmentScanExtensionsTest {

    @Test
    fun aScanIsReviewedAndItsPointCloudDownloaded() = runBlocking {
        val shipments = TestSdk.build().shipments
        val shipment = shipments.createShipment("Through the SDK").getOrThrow()
        val scan = shipments.createShipmentScan(shipment.id, "Scan", null, null, null, null, null, null, null, ShipmentScanType.OBJECT)
            .getOrThrow()
        // Processing has to be requested before polling, otherwise the poll has no processed scan
        // to return; single() requires exactly one scan on the shipment.
        shipments.processCloudDimensions(Ship.snapshotsZip(), shipment.id, scan.id, null, Ship.validation()).getOrThrow()
        val processed = shipments.pollShipmentTillProcessed(shipment.id, 50).getOrThrow().single()

        val bytes = processed.fetchPlyBytes()
        // A PLY file starts with the text "ply", so this shows real PLY bytes came back and not an
        // empty or error body.
        assertEquals("ply", bytes.copyOf(3).decodeToString())
        val progress = processed.fetchPlyBytesWithProgress().toList()
        // The progress flow must end with Complete; earlier items are not checked.
        assertTrue(progress.last() is DownloadResult.Complete)

        // A scan not yet reviewed gets the decision; a reviewed one is returned as it is.
        val pending = shipments.updateShipmentScan(scan.id, mapOf("reviewed" to false)).getOrThrow()
        val reviewed = pending.review(approved = true)
        assertTrue(reviewed.hasBeenReviewed)
        assertEquals(true, reviewed.metadata!!["approved_scan_quality"])
        // assertSame shows the second call returns the very same object, so approved = false does
        // not overwrite the earlier approval.
        assertSame(reviewed, reviewed.review(approved = false))
    }
}
