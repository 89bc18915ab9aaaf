/*
 * Tests ShipmentsRepositoryImpl calls against TestSdk.backend, each with a new user so its data
 * starts empty. Most tests use the SDK's repository; the sharing test uses one repository for each
 * of two users. Besides each call's Result, the tests check the cached state flows those calls
 * fill (shipments, shipmentScans, shipmentTrees, shipmentEntries, sharingLinks). Where a flow
 * fills asynchronously the test waits with awaitValue, and it reads TestSdk.backend directly for
 * fields the returned models do not expose.
 */
package ai.belmelor.core.shipments

import ai.belmelor.core.TestSdk
import ai.belmelor.core.repos.Repos
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.shipments.Ship.awaitValue
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.ShipmentEntryType
import ai.belmelor.core.shipments.models.ShipmentScanType
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test per shipments job, each against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShipmentsRepositoryTest {

    /**
     * Creates an object scan with every optional field null, blocking so it can be called both
     * inside and outside coroutines.
     */
    private fun ShipmentsRepositoryImpl.scan(shipmentId: String, title: String = "Scan") = runBlocking {
        createShipmentScan(shipmentId, title, null, null, null, null, null, null, null, ShipmentScanType.OBJECT).getOrThrow()
    }

    @Test
    fun shipmentsAndTreesAreListedInPages() = runBlocking {
        val repo = Ship.sdkRepository(Repos.newUser())
        val ids = (1..3).map { repo.createShipment("Shipment $it").getOrThrow().id }
        val scan = repo.scan(ids[0])

        val listed = repo.fetchShipmentTrees(pollScansEvery = null).getOrThrow()
        assertEquals(ids.toSet(), listed.shipments!!.map { it.id }.toSet())
        // The shipments flow may update after the fetch returns, hence awaitValue;
        // hasLoadedShipments must be true afterwards.
        assertEquals(ids.toSet(), repo.shipments.awaitValue { it.size == 3 }.map { it.id }.toSet())
        assertTrue(repo.hasLoadedShipments.value)
        assertEquals(listOf(scan.id), repo.shipmentScans.value[ids[0]]!!.map { it.id })
        val trees = repo.shipmentTrees.awaitValue { it.size == 3 }
        assertEquals(listOf(scan.id), trees.single { it.shipment.id == ids[0] }.scans.map { it.id })
        // All three shipments belong to the one user, so no tree may be marked shared.
        assertTrue(trees.none { it.isShared })

        val pages = repo.fetchShipmentTreesInPages(chunkSize = 2).toList().map { it.getOrThrow() }
        // chunkSize 2 over three shipments gives pages of 2 and then 1, and each page's trees
        // still carry their scans.
        assertEquals(listOf(2, 1), pages.map { it.size })
        assertEquals(ids.toSet(), pages.flatten().map { it.shipment.id }.toSet())
        assertEquals(listOf(scan.id), pages.flatten().single { it.shipment.id == ids[0] }.scans.map { it.id })

        // map { } drops the payload, so only success itself is compared.
        assertEquals(Result.success(Unit), repo.fetchAllShipmentData(pollScansEvery = null).map { })
    }

    @Test
    fun oneShipmentIsFetchedWithItsScans() = runBlocking {
        val repo = Ship.sdkRepository(Repos.newUser())
        val shipment = repo.createShipment("With scans").getOrThrow()
        val scans = listOf(repo.scan(shipment.id, "A"), repo.scan(shipment.id, "B"))

        val (fetched, fetchedScans) = repo.fetchShipmentAndScans(shipment.id).getOrThrow()
        assertEquals("With scans", fetched.title)
        assertEquals(scans.map { it.id }.toSet(), fetchedScans.map { it.id }.toSet())
        // Fetching one shipment fills the shipmentScans cache with that same list, and
        // fetchShipmentScans returns an equal list.
        assertEquals(fetchedScans, repo.shipmentScans.value[shipment.id])
        assertEquals(fetchedScans, repo.fetchShipmentScans(shipment.id).getOrThrow())
    }

    @Test
    fun shipmentsAreCreatedRenamedArchivedAndUpdated() = runBlocking {
        val repo = Ship.sdkRepository(Repos.newUser())
        val shipment = repo.createShipment("First", mapOf("origin" to "dock 1")).getOrThrow()
        assertEquals("dock 1", shipment.metadata!!["origin"])

        assertEquals("Renamed", repo.renameShipment(shipment.id, "Renamed").getOrThrow().title)
        val updated = repo.updateShipmentMetadata(shipment.id, mapOf("pick_ticket_job_id" to "job-1")).getOrThrow()
        assertEquals("job-1", updated.pickTicketJobId)
        // origin survives the later metadata update, so the update merges keys instead of
        // replacing the metadata.
        assertEquals("dock 1", updated.metadata!!["origin"])

        // archived is non-null after archiving and null again after unarchiving.
        assertNotNull(repo.archiveShipment(shipment.id).getOrThrow().archived)
        assertNull(repo.unarchiveShipment(shipment.id).getOrThrow().archived)

        val others = listOf(repo.createShipment("Second").getOrThrow().id, repo.createShipment("Third").getOrThrow().id)
        // The bulk call returns the shipments in the order of the requested ids; the backend check
        // confirms each is archived.
        assertEquals(others, repo.archiveShipments(others).getOrThrow().map { it.id })
        assertTrue(TestSdk.backend.shipments().filter { it["id"]!!.jsonPrimitive.content in others }
            .all { it["archived"]!!.jsonPrimitive.content.isNotEmpty() })

        val scan = repo.scan(shipment.id)
        val strong = BaseBarcode("PRO123", BaseBarcode.BarcodeType.PRONumber, maxConfidence = 0.9f, recognitionCount = 3)
        val messages = mutableListOf<String>()
        val withBarcodes = repo.uploadBarcodes(listOf(strong, strong.copy(recognitionCount = 1)), shipment.id, scan.id) { messages += it }
            .getOrThrow()
        // Two barcodes with the same value collapse into one key, and its single entry points at
        // the scan.
        assertEquals(listOf("PRO123"), withBarcodes.barcodes!!.keys.toList())
        assertEquals(scan.id, withBarcodes.barcodes!!["PRO123"]!!.single().scan_id)
        assertEquals("Barcode data updated successfully", messages.last())
    }

    @Test
    fun aScanIsEditedAndReviewed() = runBlocking {
        val repo = Ship.sdkRepository(Repos.newUser())
        val shipment = repo.createShipment("Edited").getOrThrow()
        val scan = repo.scan(shipment.id)

        assertEquals(12.5f, repo.updateShipmentScanWeight(scan.id, 12.5f).getOrThrow().weight)
        val user = repo.updateShipmentScanUserDimensions(scan.id, Dimensions(0.4f, 0.3f, 0.2f), Point3(1f, 2f, 3f)).getOrThrow()
        assertEquals(Dimensions(0.4f, 0.3f, 0.2f), user.userDimensions)
        val manual = repo.updateShipmentScanManualDimensions(scan.id, Dimensions(12f, 24f, 6f)).getOrThrow()
        // After conversion to inches and rounding, the 12 x 24 x 6 passed in comes back as 24 x 12
        // x 6, the first two sides in the other order; rounding absorbs the float error of the
        // conversion.
        assertEquals(Dimensions(24f, 12f, 6f), manual.manualDimensions!!.metersToInches().let {
            Dimensions(Math.round(it.length).toFloat(), Math.round(it.width).toFloat(), Math.round(it.height).toFloat())
        })
        assertEquals(ShipmentScanType.PICK_TICKET, repo.updateShipmentScanType(scan.id, ShipmentScanType.PICK_TICKET).getOrThrow().scan_type)
        repo.updateShipmentScan(scan.id, ShipmentsRepository.UpdateShipmentScanRequest.Builder().userNotes("fragile").build()).getOrThrow()
        // User notes are checked in the backend, because the builder call's result is not
        // inspected.
        assertEquals("fragile", TestSdk.backend.scans(shipment.id).single()["user_notes"]!!.jsonPrimitive.content)

        // A scan whose metadata says it is not reviewed yet gets the review written into its metadata.
        val pending = repo.updateShipmentScan(scan.id, mapOf("reviewed" to false)).getOrThrow()
        assertFalse(pending.hasBeenReviewed)
        // The pending scan's metadata is passed in, so the review is written on top of it together
        // with the reasons.
        val reviewed = repo.updateShipmentScanReviewed(scan.id, shipment.id, true, false, pending.metadata!!, listOf("blurry"))
            .getOrThrow()
        assertTrue(reviewed.hasBeenReviewed)
        assertEquals(false, reviewed.metadata!!["approved_scan_quality"])
        // Array items that are not objects come back as their JSON text.
        assertEquals(listOf("\"blurry\""), reviewed.metadata!!["disapproval_reasons"])
        // The cached scan is replaced by the reviewed one.
        assertEquals(reviewed, repo.shipmentScans.value[shipment.id]!!.single())

        repo.archiveShipmentScan(scan.id).getOrThrow()
        // An archived scan no longer appears in the fetched scans.
        assertTrue(repo.fetchShipmentScans(shipment.id).getOrThrow().isEmpty())
    }

    @Test
    fun imagesAreUploadedAndDownloaded() = runBlocking {
        val repo = Ship.sdkRepository(Repos.newUser())
        val shipment = repo.createShipment("Images").getOrThrow()
        val scan = repo.scan(shipment.id)
        val image = byteArrayOf(1, 2, 3, 4)

        val stored = repo.uploadUserImage(image, shipment.id, scan.id, null).getOrThrow()
        assertEquals(ShipmentEntryType.JPG, stored.entry.type)
        // The entry's storage path equals the storage object's key, so the image downloads both by
        // path and by URL.
        assertEquals(stored.storageObject.key, stored.entry.storage_path)
        assertArrayEquals(image, repo.downloadImageFile(stored.entry.storage_path).getOrThrow())
        assertArrayEquals(image, repo.downloadUrl(stored.storageObject.url).getOrThrow())
        assertEquals(listOf(stored.entry.id), repo.fetchShipmentEntries(scan.id).getOrThrow().map { it.id })
        // The entries cache is keyed by shipment id, not by scan id.
        assertEquals(listOf(stored.entry), repo.shipmentEntries.value[shipment.id])

        val many = repo.uploadImages(listOf(byteArrayOf(5), byteArrayOf(6)), shipment.id, scan.id, null, null)
        // Batch files are named by their index and each has its own Result; the cache then holds
        // all three entries.
        assertEquals(listOf("0.jpg", "1.jpg"), many.map { it.getOrThrow().entry.file_name })
        assertEquals(3, repo.shipmentEntries.value[shipment.id]!!.size)
    }

    @Test
    fun aShipmentIsSharedAndItsLinksListed() = runBlocking {
        val owner = Repos.newUser()
        val recipient = Repos.newUser()
        val ownerRepo = Ship.repository(owner)
        val recipientRepo = Ship.repository(recipient)
        val shipment = ownerRepo.createShipment("Shared").getOrThrow()

        // The share is addressed by the recipient's email, and the link records the recipient's
        // user id.
        val link = ownerRepo.shareShipment(shipment.id, recipient.email).getOrThrow()
        assertEquals(shipment.id, link.shipment_id)
        assertEquals(recipient.id, link.recipient_user_id)
        // sharedByMe is filled by the share call itself, before any fetch.
        assertEquals(listOf(link), ownerRepo.sharingLinks.value.sharedByMe)
        assertEquals(listOf(link.id), ownerRepo.fetchSharingLinksCreatedByMe().getOrThrow().map { it.id })
        assertEquals(listOf(link.id), recipientRepo.fetchSharingLinksSharedWithMe().getOrThrow().map { it.id })
        assertEquals(listOf(link.id), recipientRepo.sharingLinks.value.sharedWithMe.map { it.id })

        recipientRepo.fetchShipmentTrees(pollScansEvery = null).getOrThrow()
        // Fetching trees as the recipient fills sharedShipments; its tree is marked both shared
        // and shared-with-me.
        assertEquals(listOf(shipment.id), recipientRepo.sharedShipments.value.map { it.id })
        val tree = recipientRepo.shipmentTrees.awaitValue { it.isNotEmpty() }.single()
        assertTrue(tree.isShared)
        assertTrue(tree.isSharedWithMe)
    }

    @Test
    fun aScanIsPolledUntilProcessed() = runBlocking {
        val repo = Ship.sdkRepository(Repos.newUser())
        val shipment = repo.createShipment("Polled").getOrThrow()
        val scan = repo.scan(shipment.id)
        // The delay keeps the scan processing after the upload, so polling has something to wait
        // for; finally resets it for the other tests.
        TestSdk.backend.processingDelayMs = 500
        try {
            val ticks = mutableListOf<String>()
            assertTrue(repo.processCloudDimensions(Ship.snapshotsZip(), shipment.id, scan.id, { ticks += it }, Ship.validation()).getOrThrow())
            assertEquals("Received computed dimensions from cloud processing", ticks.last())
            // Right after processCloudDimensions returns, the scan is still processing.
            assertTrue(repo.fetchShipmentScans(shipment.id).getOrThrow().single().isProcessing)

            // Two callers polling the same shipment share one poll.
            val other = async { repo.pollShipmentTillProcessed(shipment.id, 100) }
            val scans = repo.pollShipmentTillProcessed(shipment.id, 100).getOrThrow()
            assertEquals(scans, other.await().getOrThrow())
            assertTrue(scans.single().isProcessed)
            assertEquals("processed", scans.single().status)
        } finally {
            TestSdk.backend.processingDelayMs = 0
        }
    }
}
