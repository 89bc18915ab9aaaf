package ai.belmelor.core

import ai.belmelor.backend.writePly
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.files.JPGFiles
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.shipments.models.ShipmentScanType
import ai.belmelor.core.ui.document_capture.DocumentCaptureActivity
import ai.belmelor.core.ui.scanner.ScanActivity
import ai.belmelor.core.view_models.DocumentCaptureViewModelInternal
import ai.belmelor.core.view_models.ObjectCaptureViewModelInternal
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

/** Capture sessions driven through their view models, as the screens drive them. */
@RunWith(RobolectricTestRunner::class)
class CaptureSessionsTest {
    /**
     * Resolves the view model from the global Koin context with the session id as its one
     * parameter, so it is bound to the session the SDK started.
     */
    private inline fun <reified T : Any> viewModel(sessionId: String): T = GlobalContext.get().get { parametersOf(sessionId) }

    /** The session id that the SDK handed to the next started screen, after checking which screen it is. */
    private fun startedSessionId(screen: Class<*>): String {
        val app = shadowOf(TestSdk.context as android.app.Application)
        // Pumps the looper until a start is recorded, then takes that intent. A missing session_id
        // extra fails on the !!.
        TestSdk.idleUntil { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals(screen.name, intent?.component?.className)
        return intent.getStringExtra("session_id")!!
    }

    /** A finished scan folder: one snapshot point cloud (a 0.5 x 0.4 x 0.3 m box) and two images. */
    private fun scanFolder(): String {
        // nanoTime makes each folder name new, so two uploads in one test do not share files.
        val folder = "scan-${System.nanoTime()}"
        // writePly gets the corner points (0,0,0) and (0.5,0.4,0.3). Their extents of 0.5, 0.4 and
        // 0.3 m are the dimensions the object test expects back.
        FileSystem.SYSTEM.write(SnapshotFiles.getSubfolderFile(folder, "0.ply")) { write(writePly(floatArrayOf(0f, 0f, 0f, 0.5f, 0.4f, 0.3f))) }
        FileSystem.SYSTEM.createDirectories(JPGFiles.getScannerFolder(folder))
        // Each image is a single byte. Only the count, two, is checked after the upload.
        listOf("0.jpg", "1.jpg").forEach { FileSystem.SYSTEM.write(JPGFiles.getScannerFolder(folder).resolve(it)) { write(byteArrayOf(9)) } }
        return folder
    }

    /**
     * Every argument except the folder is fixed, so the uploads in these tests differ only by
     * folder.
     */
    private fun ObjectCaptureViewModelInternal.uploadScan(folder: String) =
        upload(folder, 12f, "notes", null, emptyList(), Point3(0f, 0f, 0f), 1_000L, 2_000L,
            SnapshotValidation(true, false, false, emptyList(), 1, 1.0, 1.0))

    @Test
    fun documentSessionGetsTheCapturedImageThenItsParsedDocument() {
        val sdk = TestSdk.build()
        val session = sdk.startDocumentCaptureActivity(TestSdk.context) { type = ShipmentScanType.DocumentType.PICK_TICKET }
        // documentCaptured is asserted right after this call with no wait, so the confirm must
        // publish the exact bytes before it returns.
        viewModel<DocumentCaptureViewModelInternal>(startedSessionId(DocumentCaptureActivity::class.java)).onConfirmCapture(byteArrayOf(1, 2, 3), 5_000L)
        assertTrue(session.documentCaptured.value.single().loadBytes().contentEquals(byteArrayOf(1, 2, 3)))
        // The parsed document arrives later, so the test waits for it. A non-null jobId shows a
        // parsing job was recorded.
        TestSdk.idleUntil { session.documentProcessed.value.isNotEmpty() }
        assertNotNull(session.documentProcessed.value.single().jobId)
    }

    @Test
    fun objectSessionGetsTheProcessedCaptureWithDimensionsAfterReviewAndItsPly() = runBlocking {
        val sdk = TestSdk.build()
        val session = sdk.startObjectCaptureActivity(TestSdk.context)
        val vm = viewModel<ObjectCaptureViewModelInternal>(startedSessionId(ScanActivity::class.java))
        vm.uploadScan(scanFolder())
        // capturesRaw is filled without waiting, and its one capture holds both images of the
        // folder.
        assertEquals(2, session.capturesRaw.value.single().images.size)
        TestSdk.idleUntil { session.capturesProcessed.value.isNotEmpty() }
        val processed = session.capturesProcessed.value.single()
        assertEquals("processed", processed.status)
        // Dimensions stay hidden until the capture has been reviewed.
        assertEquals(null, processed.dimensions)
        processed.review(approved = true)
        val dims = processed.dimensions!!
        // The three axes are sorted and rounded to one decimal, so the check ignores which axis is
        // the length and ignores small float error. For example, 0.30000001 rounds to 0.3.
        assertEquals(listOf(0.3, 0.4, 0.5), listOf(dims.length, dims.width, dims.height).map { it.toDouble() }.sorted().map { Math.round(it * 10) / 10.0 })
        val ply = processed.fetchPlyBytes()
        // A PLY file begins with the ASCII text "ply", so the first three bytes identify the
        // format.
        assertTrue(String(ply, 0, 3) == "ply")

        // A second capture's result joins the first, each paired with its own raw capture.
        vm.uploadScan(scanFolder())
        TestSdk.idleUntil { session.capturesProcessed.value.size == 2 }
        // Sets are compared, so the order in which the results arrive does not matter.
        assertEquals(session.capturesRaw.value.map { it.queueId }.toSet(), session.capturesProcessed.value.map { it.queueId }.toSet())
    }

    @Test
    fun cancelRemovesTheSessionsQueuedItems() {
        // A backend that takes connections and never answers keeps the first upload in flight.
        val sdk = TestSdk.build()
        // Port 0 lets the system pick a free loopback port. The backlog of 50 accepts connections
        // that nothing ever reads.
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        BelmelorConstants.URLs.FORTRESS_API_ORIGIN_OVERRIDE = "http://127.0.0.1:${silent.localPort}"
        var cancelled = false
        val session = sdk.startDocumentCaptureActivity(TestSdk.context) { onCancel = { cancelled = true } }
        val vm = viewModel<DocumentCaptureViewModelInternal>(startedSessionId(DocumentCaptureActivity::class.java))
        // Two confirms in a row queue two items for this one session.
        vm.onConfirmCaptureAndAddAnother(byteArrayOf(1), 1L)
        vm.onConfirmCaptureAndAddAnother(byteArrayOf(2), 2L)
        // Index 0 is taken to be the first item queued, the one the upload service starts on.
        val queueIds = (session as CaptureSessionController).queueIds.toList()
        assertEquals(queueIds.toSet(), sdk.uploadService.queue.value.map { it.id.toString() }.toSet())
        // Waits until the upload service reports the first item as current, so the cancel happens
        // while that item is in flight.
        TestSdk.idleUntil { sdk.uploadService.currentStatus.value?.queueId == queueIds[0] }
        // cancelled is checked straight after, so cancel runs onCancel before it returns.
        session.cancel()
        assertTrue(cancelled)
        // The head item is being uploaded (waiting for the network), and an uploading item is kept.
        assertEquals(queueIds.take(1), sdk.uploadService.queue.value.map { it.id.toString() })
        silent.close()
    }

    @Test
    fun aChainStartsItsSecondStepWhenTheFirstFinishes() {
        val sdk = TestSdk.build()
        // The chain has two steps, a document capture and then an object capture. Only the first
        // screen is started at this point.
        val steps = sdk.startActivityChain(TestSdk.context).documentCapture().objectCapture()
        val documentId = startedSessionId(DocumentCaptureActivity::class.java)
        assertEquals(steps.session1.id, documentId)
        // After the looper has been pumped, no further start is recorded, so the scan screen has
        // not started yet.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(TestSdk.context as android.app.Application).nextStartedActivity)
        // Confirming the document finishes the first step, which launches the scan screen.
        viewModel<DocumentCaptureViewModelInternal>(documentId).onConfirmCapture(byteArrayOf(7), 1L)
        // The scan screen receives the second step's session id.
        assertEquals(steps.session2.id, startedSessionId(ScanActivity::class.java))
    }

    @Suppress("DEPRECATION")
    @Test
    fun captureActivitiesGiveBothResultsOnOneShipment() {
        val sdk = TestSdk.build()
        val session = sdk.startCaptureActivities(TestSdk.context) { processImage = false }
        viewModel<DocumentCaptureViewModelInternal>(startedSessionId(DocumentCaptureActivity::class.java)).onConfirmCapture(byteArrayOf(3), 1L)
        viewModel<ObjectCaptureViewModelInternal>(startedSessionId(ScanActivity::class.java)).uploadScan(scanFolder())
        assertEquals(1, session.documentCaptured.value.size)
        TestSdk.idleUntil { session.capturesProcessed.value.isNotEmpty() }
        // allStatuses holds a status with a shipmentId for every upload. A single distinct id
        // means the document and the scan went to the same shipment.
        val shipmentIds = sdk.uploadService.allStatuses.value.values.map { it.shipmentId }.distinct()
        assertEquals(1, shipmentIds.size)
    }
}
