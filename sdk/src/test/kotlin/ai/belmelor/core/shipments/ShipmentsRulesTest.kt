package ai.belmelor.core.shipments

import ai.belmelor.core.TestSdk
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.repos.Repos
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.shipments.models.ShipmentScanType
import java.net.ServerSocket
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the shipments jobs rest on: paging, chunking and the error paths the code handles. */
@RunWith(RobolectricTestRunner::class)
class ShipmentsRulesTest {

    private fun requests(path: String) = TestSdk.backend.receivedRequests.count { it == path }

    @Test
    fun pageSizesAreClampedAndEachPageLoadsItsOwnTrees() = runBlocking {
        val repo = Ship.repository(Repos.newUser())
        val ids = (1..3).map { repo.createShipment("S$it").getOrThrow().id }

        // A page size below 1 becomes 1: three shipments give three pages of one tree.
        val single = repo.fetchShipmentTreesInPages(chunkSize = 0).toList().map { it.getOrThrow() }
        assertEquals(listOf(1, 1, 1), single.map { it.size })
        assertEquals(ids.toSet(), single.flatten().map { it.shipment.id }.toSet())
        // A page size above 300 is capped at 300, so all three come in one page.
        assertEquals(listOf(3), repo.fetchShipmentTreesInPages(chunkSize = 1000).toList().map { it.getOrThrow().size })
    }

    @Test
    fun noShipmentsGiveOneEmptyPageAndAFailedListOneFailure() = runBlocking {
        val repo = Ship.repository(Repos.newUser())
        assertEquals(listOf(Result.success(emptyList<Any>())), repo.fetchShipmentTreesInPages().toList())

        // With the backend unreachable the list fetch fails: one failure ends the flow.
        BelmelorConstants.URLs.FORTRESS_API_ORIGIN_OVERRIDE = ServerSocket(0).use { "http://localhost:${it.localPort}" }
        try {
            val pages = repo.fetchShipmentTreesInPages().toList()
            assertEquals(1, pages.size)
            assertTrue(pages.single().isFailure)
            assertTrue(repo.fetchShipmentTrees(null).isFailure)
            assertTrue(repo.fetchAllShipmentData(null).isFailure)
        } finally {
            TestSdk.pointAtBackend()
        }
    }

    @Test
    fun scansOfManyShipmentsAreFetchedInChunks() = runBlocking {
        val user = Repos.newUser()
        val repo = Ship.repository(user)
        val shipment = repo.createShipment("Chunked").getOrThrow()
        val scan = repo.createShipmentScan(shipment.id, "S", null, null, null, null, null, null, null, ShipmentScanType.OBJECT).getOrThrow()
        // 650 ids: the real one and 649 unknown to the backend, which it leaves out of its answer.
        val ids = listOf(shipment.id) + (1..649).map { "missing-$it" }
        val before = requests("GET /shipment_scans/bulk")

        val scans = repo.fetchShipmentScans(ids).getOrThrow()
        assertEquals(mapOf(shipment.id to listOf(scan.id)), scans.mapValues { (_, list) -> list.map { it.id } })
        assertTrue(requests("GET /shipment_scans/bulk") - before >= 3)
        assertEquals(emptyMap<String, Any>(), repo.fetchShipmentScans(emptyList()).getOrThrow())
        assertEquals(emptyMap<String, Any>(), repo.fetchMostRecentShipmentEntries(emptyList()).getOrThrow())
    }

    @Test
    fun failuresComeBackAsResults() = runBlocking {
        val user = Repos.newUser()
        val repo = Ship.repository(user)
        val shipment = repo.createShipment("Errors").getOrThrow()
        val scan = repo.createShipmentScan(shipment.id, "S", null, null, null, null, null, null, null, ShipmentScanType.OBJECT).getOrThrow()

        // No strong barcode: nothing is sent.
        val weak = BaseBarcode("PRO1", BaseBarcode.BarcodeType.PRONumber, maxConfidence = 0.9f, recognitionCount = 1)
        assertEquals("No confirmed barcodes to upload", repo.uploadBarcodes(listOf(weak), shipment.id, scan.id, null).exceptionOrNull()!!.message)

        // An empty batch archives nothing; a batch with an unknown id fails but keeps the others archived.
        assertEquals(emptyList<Any>(), repo.archiveShipments(emptyList()).getOrThrow())
        val other = repo.createShipment("Other").getOrThrow()
        val partial = repo.archiveShipments(listOf(other.id, "no-such-shipment")).exceptionOrNull()!!
        assertTrue(partial.message!!.startsWith("Archived 1 shipments successfully, but 1 failed: no-such-shipment"))

        assertTrue(repo.renameShipment("no-such-shipment", "x").isFailure)
        assertTrue(repo.fetchShipmentAndScans("no-such-shipment").isFailure)
        assertTrue(repo.shareShipment("no-such-shipment", "someone@example.com").isFailure)

        // A failed sharing fetch keeps the links already held.
        val recipient = Repos.newUser()
        val link = repo.shareShipment(shipment.id, recipient.email).getOrThrow()
        val stranger = Ship.repository(Repos.User("unknown-key", "unknown", "unknown@example.com"))
        assertTrue(stranger.fetchSharingLinksCreatedByMe().isFailure)
        assertEquals(listOf(link), repo.sharingLinks.value.sharedByMe)

        // Without a profile the scan creation fails before any request is built.
        val scansBefore = TestSdk.backend.scans().size
        assertTrue(stranger.createShipmentScan(shipment.id, "S", null, null, null, null, null, null, null, ShipmentScanType.OBJECT).isFailure)
        assertEquals(scansBefore, TestSdk.backend.scans().size)
    }

    @Test
    fun clearShipmentsEmptiesTheHeldState() = runBlocking {
        val repo = Ship.repository(Repos.newUser())
        val shipment = repo.createShipment("Cleared").getOrThrow()
        repo.createShipmentScan(shipment.id, "S", null, null, null, null, null, null, null, ShipmentScanType.OBJECT).getOrThrow()
        repo.fetchShipmentTrees(null).getOrThrow()
        repo.clearShipments()
        assertTrue(repo.shipmentScans.value.isEmpty())
        assertTrue(repo.shipmentEntries.value.isEmpty())
        assertEquals(false, with(Ship) { repo.hasLoadedShipments.awaitValue { !it } })
    }
}
