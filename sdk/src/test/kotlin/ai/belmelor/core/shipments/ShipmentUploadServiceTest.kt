/*
 * Drives ShipmentUploadServiceImpl, a queue that uploads documents and object scans stage by
 * stage, and checks its statuses, its queue and the records TestSdk.backend ends up holding. Each
 * test builds a service for a fresh user. Some wrap the repository by delegation so that one call
 * fails while an Outage keeps the network down. Progress is observed only through the allStatuses
 * and queue flows, waited on with awaitValue so that a stuck upload times out instead of hanging.
 * The outage cases check that an item waiting for the network keeps its stage and resumes without
 * repeating finished steps.
 */
package ai.belmelor.core.shipments

import ai.belmelor.backend.writePly
import ai.belmelor.core.TestSdk
import ai.belmelor.core.api.NetworkMonitor
import ai.belmelor.core.common.AndroidAppContext
import ai.belmelor.core.common.AndroidPreferences
import ai.belmelor.core.documents.DocumentsRepositoryImpl
import ai.belmelor.core.files.BaseFiles
import ai.belmelor.core.files.JPGFiles
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.repos.Repos
import ai.belmelor.core.settings.SettingsRepositoryImpl
import ai.belmelor.core.shipments.Ship.awaitValue
import ai.belmelor.core.shipments.ShipmentUploadService.Stage
import ai.belmelor.core.shipments.models.ShipmentScanType
import java.net.ConnectException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The upload queue against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShipmentUploadServiceTest {

    /**
     * Also returns the repository the service uses, so tests can read shipments back through it.
     */
    private fun service(user: Repos.User, network: NetworkMonitor = Repos.online): Pair<ShipmentUploadServiceImpl, ShipmentsRepositoryImpl> {
        val repo = Ship.repository(user)
        val settings = SettingsRepositoryImpl(AndroidPreferences(TestSdk.prefs()))
        return ShipmentUploadServiceImpl(repo, settings, DocumentsRepositoryImpl(Repos.api(user), network), network) to repo
    }

    private fun ShipmentUploadService.awaitFinished(id: String) = runBlocking {
        // Reads the status from the same snapshot that satisfied the wait, so the !! only relies
        // on the item being present in that snapshot.
        allStatuses.awaitValue { it[id]?.stage?.isFinished() == true }[id]!!
    }

    /** Waits until item [id] waits for the network and stands, to be resumed, at the queue's head. */
    private fun ShipmentUploadService.awaitWaiting(id: String) = runBlocking {
        allStatuses.awaitValue { it[id]?.stage == Stage.Document.WAITING_FOR_NETWORK }
        // Status and queue are separate flows, so both are awaited; the startStage check shows the
        // head item will restart from its image upload.
        queue.awaitValue { (it.firstOrNull() as? ShipmentUploadService.Queued.Document)?.startStage == Stage.Document.UPLOAD_IMAGE }
    }

    /**
     * Reads the string value of this key in a JSON object, or null when the key is absent.
     */
    private fun String.str(o: JsonObject) = o[this]?.jsonPrimitive?.content

    /** A network that is down until [reconnect] completes: the monitor waits for that, and each [call] fails meanwhile. */
    private class Outage {
        /**
         * Only awaitConnected sets this to true, after reconnect completes; tests may set it back
         * to false.
         */
        val online = MutableStateFlow(false)
        val reconnect = CompletableDeferred<Unit>()
        val network = object : NetworkMonitor() {
            override val isConnected = online
            // Waiting before setting online keeps every call failing until the test completes
            // reconnect.
            override suspend fun awaitConnected() { reconnect.await(); online.value = true }
        }
        suspend fun <T> call(request: suspend () -> Result<T>): Result<T> =
            if (online.value) request() else Result.failure(ConnectException("Connection refused"))
    }

    @Test
    fun queuedDocumentsAndAnObjectUploadToFinished() = runBlocking {
        val user = Repos.newUser()
        val (uploads, repo) = service(user)
        // Keeps backend jobs short, so they finish well inside the 10 s awaitValue timeout.
        TestSdk.backend.jobDurationMs = 100

        // A plain image: a shell shipment, a document scan and the image as an entry.
        val plain = uploads.queueDocumentUpload(byteArrayOf(1, 2, 3), ShipmentScanType.DOCUMENT, processImage = false)
        val plainStatus = uploads.awaitFinished(plain)
        assertEquals(Stage.Document.FINISHED, plainStatus.stage)
        // The status carries the shipment made for the upload, and single() requires exactly one
        // scan on it.
        val scan = TestSdk.backend.scans(plainStatus.shipmentId).single()
        assertEquals("document", "scan_type".str(scan))
        assertTrue("title".str(scan)!!.startsWith("Document scan - "))
        assertEquals(listOf("jpg"), TestSdk.backend.entries("id".str(scan)).map { "type".str(it) })

        // A pick ticket on the same shipment: the document job is started and recorded on the shipment.
        val ticket = uploads.queueDocumentUpload(byteArrayOf(4, 5), ShipmentScanType.PICK_TICKET, shipmentId = plainStatus.shipmentId)
        val ticketStatus = uploads.awaitFinished(ticket) as ShipmentUploadService.DocumentStatus
        val jobId = ticketStatus.uploadJobId!!
        // The job id in the status must match the one recorded on the shipment, and the entry's
        // storage path must contain it.
        assertEquals(jobId, repo.fetchShipmentAndScans(plainStatus.shipmentId!!).getOrThrow().first.pickTicketJobId)
        assertTrue("storage_path".str(TestSdk.backend.entries(ticketStatus.scanId).single())!!.contains(jobId))

        // An object: its snapshots are zipped and processed, its metadata and images uploaded, its files removed.
        BaseFiles.init(AndroidAppContext(TestSdk.context))
        // The nanosecond suffix gives each run its own folder, so files from another run do not
        // mix in.
        val folder = "scan-${System.nanoTime()}"
        // One PLY and two JPGs here lead to the one ply and two jpg entries expected later.
        FileSystem.SYSTEM.write(SnapshotFiles.getSubfolderFile(folder, "0.ply")) { write(writePly(floatArrayOf(0f, 0f, 0f, 0.5f, 0.4f, 0.3f))) }
        FileSystem.SYSTEM.createDirectories(JPGFiles.getScannerFolder(folder))
        listOf("0.jpg", "1.jpg").forEach { name -> FileSystem.SYSTEM.write(JPGFiles.getScannerFolder(folder).resolve(name)) { write(byteArrayOf(9)) } }

        // Collected unconfined, so every stage the object passes through is seen.
        val stages = mutableListOf<Stage.Object>()
        val collector = launch(Dispatchers.Unconfined) {
            // A stage is appended only when it differs from the last one, so repeated emissions
            // add nothing; any item at an Object stage counts, and the object is the only such
            // item.
            uploads.allStatuses.collect { all -> all.values.mapNotNull { it.stage as? Stage.Object }.forEach { if (stages.lastOrNull() != it) stages += it } }
        }
        val objectId = uploads.queueObjectUpload(null, 20f, "top load only", null, null, emptyList(), folder, mapOf("tappedPoint" to "0,0"), Ship.validation())
        val objectStatus = uploads.awaitFinished(objectId)
        // The collector is cancelled so that runBlocking can return; a live collect would keep it
        // running.
        collector.cancel()
        assertEquals(Stage.Object.FINISHED, objectStatus.stage)
        assertEquals(listOf(Stage.Object.CREATE_SHIPMENT, Stage.Object.CREATE_SCAN, Stage.Object.ZIPPING_FILES, Stage.Object.UPLOAD_PLYS),
            stages.distinct().take(4))
        assertEquals(Stage.Object.FINISHED, stages.last())
        val objectScan = TestSdk.backend.scans(objectStatus.shipmentId).single()
        assertEquals("processed", "status".str(objectScan))
        assertEquals("top load only", "user_notes".str(objectScan))
        assertEquals("android", "device_os".str(objectScan["metadata"] as JsonObject))
        assertEquals(listOf("jpg", "jpg", "ply").sorted(), TestSdk.backend.entries("id".str(objectScan)).map { "type".str(it)!! }.sorted())
        // The scanner image folder has to be gone once the upload finishes.
        assertFalse(FileSystem.SYSTEM.exists(JPGFiles.getScannerFolder(folder)))
        // awaitValue is used instead of value because the item may leave the queue after its
        // status already reads FINISHED.
        assertTrue(uploads.queue.awaitValue { it.isEmpty() }.isEmpty())
    }

    @Test
    fun aPickTicketKeepsItsJobThroughANetworkWait() = runBlocking {
        val user = Repos.newUser()
        val repo = Ship.repository(user)
        val shipment = repo.createShipment("Ticket").getOrThrow()
        // Recording the job on the shipment fails with a network error until the network is back.
        val outage = Outage()
        // Every other call stays real; only updateShipmentMetadata, the step that records the job
        // on the shipment, fails during the outage.
        val flaky = object : ShipmentsRepository by repo {
            override suspend fun updateShipmentMetadata(shipmentId: String, metadata: Map<String, Any?>) =
                outage.call { repo.updateShipmentMetadata(shipmentId, metadata) }
        }
        val settings = SettingsRepositoryImpl(AndroidPreferences(TestSdk.prefs()))
        // The documents repository and the service share outage.network, so one reconnect releases
        // both.
        val uploads = ShipmentUploadServiceImpl(flaky, settings, DocumentsRepositoryImpl(Repos.api(user), outage.network), outage.network)

        val ticket = uploads.queueDocumentUpload(byteArrayOf(4, 5), ShipmentScanType.PICK_TICKET, shipmentId = shipment.id)
        // reconnect completes only after the wait has been observed, so the item really passes
        // through WAITING_FOR_NETWORK.
        uploads.allStatuses.awaitValue { it[ticket]?.stage == Stage.Document.WAITING_FOR_NETWORK }
        outage.reconnect.complete(Unit)
        val finished = uploads.awaitFinished(ticket) as ShipmentUploadService.DocumentStatus
        assertEquals(Stage.Document.FINISHED, finished.stage)
        // The stored job id equals the one in the status, so the resumed item reuses its job
        // instead of starting another.
        assertEquals(finished.uploadJobId!!, repo.fetchShipmentAndScans(shipment.id).getOrThrow().first.pickTicketJobId)
    }

    @Test
    fun anImportedImageJoinsItsScanAndAFailedImportIsThrown() = runBlocking {
        val (uploads, repo) = service(Repos.newUser())
        val shipment = repo.createShipment("Imported").getOrThrow()
        val scan = repo.createShipmentScan(shipment.id, "Object", null, null, null, null, null, null, null, ShipmentScanType.OBJECT).getOrThrow()

        // importImage throws on failure instead of returning a Result, hence runCatching for the
        // bad scan id.
        uploads.importImage(shipment.id, scan.id, byteArrayOf(1))
        assertEquals(1, TestSdk.backend.entries(scan.id).size)
        assertTrue(runCatching { uploads.importImage(shipment.id, "no-such-scan", byteArrayOf(2)) }.isFailure)
    }

    @Test
    fun queueItemsAreRemovedAndTheQueueCleared() = runBlocking {
        val user = Repos.newUser()
        val repo = Ship.repository(user)
        val shipment = repo.createShipment("Queued").getOrThrow()
        // Image uploads fail with a network error until the network is back.
        val outage = Outage()
        // Only uploadUserImage fails, so the scan is created before the item has to wait.
        val flaky = object : ShipmentsRepository by repo {
            override suspend fun uploadUserImage(image: ByteArray, shipmentId: String, shipmentScanId: String, progressCallback: ((String) -> Unit)?) =
                outage.call { repo.uploadUserImage(image, shipmentId, shipmentScanId, progressCallback) }
        }
        val network = outage.network
        val settings = SettingsRepositoryImpl(AndroidPreferences(TestSdk.prefs()))
        val uploads = ShipmentUploadServiceImpl(flaky, settings, DocumentsRepositoryImpl(Repos.api(user), network), network)

        // The head item waits for the network, its upload still running: it cannot be removed, the others can.
        val first = uploads.queueDocumentUpload(byteArrayOf(1), ShipmentScanType.DOCUMENT, shipment.id, processImage = false)
        uploads.awaitWaiting(first)
        val second = uploads.queueDocumentUpload(byteArrayOf(2), ShipmentScanType.DOCUMENT, shipment.id, processImage = false)
        // The running head cannot be removed; an unknown id succeeds as a no-op; the second item,
        // only queued, is removed.
        assertTrue(uploads.removeQueueItem(first).isFailure)
        assertTrue(uploads.removeQueueItem("no-such-item").isSuccess)
        assertTrue(uploads.removeQueueItem(second).isSuccess)
        // Queue ids are compared through toString, since the queue's id is not itself the String
        // that queueDocumentUpload returns.
        assertEquals(listOf(first), uploads.queue.value.map { it.id.toString() })

        // Back online, the waiting item resumes at the stage it had reached: its scan is not made twice.
        outage.reconnect.complete(Unit)
        val finished = uploads.awaitFinished(first)
        assertEquals(Stage.Document.FINISHED, finished.stage)
        // The removed item never gets a status.
        assertFalse(second in uploads.allStatuses.value)
        // One scan and one entry show that the resumed item did not create its scan again.
        assertEquals(1, TestSdk.backend.scans(shipment.id).size)
        assertEquals(1, TestSdk.backend.entries(finished.scanId).size)

        // Clearing drops every queued item and stops the running upload.
        outage.online.value = false
        // This monitor's awaitConnected never returns, so the head item waits until clearQueue
        // stops it.
        val stuck = ShipmentUploadServiceImpl(flaky, settings, DocumentsRepositoryImpl(Repos.api(user), network), object : NetworkMonitor() {
            override val isConnected = MutableStateFlow(false)
            override suspend fun awaitConnected() = CompletableDeferred<Unit>().await()
        })
        val waiting = stuck.queueDocumentUpload(byteArrayOf(3), ShipmentScanType.DOCUMENT, shipment.id, processImage = false)
        stuck.awaitWaiting(waiting)
        stuck.queueDocumentUpload(byteArrayOf(4), ShipmentScanType.DOCUMENT, shipment.id, processImage = false)
        stuck.clearQueue()
        assertTrue(stuck.queue.value.isEmpty())
        // With its upload stopped, the former head can be removed like any other id.
        assertTrue(stuck.removeQueueItem(waiting).isSuccess)
    }
}
