/*
 * Runs the whole object scan through the UI. The SDK starts the capture activity, and ScanActivity
 * is launched with camera permission. The simulated AR device is driven with the main looper idled
 * after every frame. The test taps start and finish, fills in the scan-complete dialog and then
 * waits for the upload to reach the test backend. The recorded scan's weight, status, image
 * entries and measured dimensions are then checked against the scene's box.
 */
package ai.belmelor.core.scanning

import ai.belmelor.core.Belmelor
import ai.belmelor.core.R
import ai.belmelor.core.TestSdk
import ai.belmelor.core.instance
import ai.belmelor.core.ui.scanner.ScanActivity
import ai.belmelor.stubs.arcore.ArDevice
import ai.belmelor.stubs.arcore.ShadowArCoreApk
import ai.belmelor.stubs.arcore.ShadowArGLSurfaceView
import ai.belmelor.stubs.arcore.ShadowSession
import ai.belmelor.stubs.mlkit.ShadowBarcodeScanning
import ai.belmelor.stubs.mlkit.ShadowInputImage
import ai.belmelor.stubs.mlkit.ZxingBarcodeScanner
import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.EditText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The object scan as a user runs it: the scan screen on the synthetic box, the scan-complete dialog, the upload. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowArCoreApk::class, ShadowSession::class, ShadowArGLSurfaceView::class, ShadowBarcodeScanning::class, ShadowInputImage::class],
    instrumentedPackages = ["com.google.ar.core", "com.google.mlkit.vision"],
)
class ObjectScanEndToEndTest {
    @After
    fun resetDevice() {
        ArDevice.reset()
        ZxingBarcodeScanner.latencyMs = 0
    }

    @Test
    fun scanningTheBoxUploadsItsSnapshotsImagesAndDimensions() {
        val app = TestSdk.context as Application
        val backend = TestSdk.backend
        // The SDK is built before Belmelor.instance is used.
        TestSdk.build()
        // Each frame's processing takes a phone's time, so the scanner keeps some camera images (see latencyMs).
        ZxingBarcodeScanner.latencyMs = 500
        var finished = false
        // showNamingDialog false skips the naming step. onFinish raises the flag this test waits
        // on.
        Belmelor.instance.startObjectCaptureActivity(app) {
            showNamingDialog = false
            onFinish = { finished = true }
        }
        // Waits until the start intent is queued. Camera permission is granted before the activity
        // is created from that intent.
        TestSdk.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(ScanActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Idles the main looper after each simulated frame, so UI updates and posted work keep
        // pace with the device.
        val idle = { shadowOf(Looper.getMainLooper()).idle() }

        // Let tracking settle, tap the instruction to start, walk once round the box, then stop.
        ArDevice.run(2_500, afterFrame = idle)
        // Tapping the instruction starts capturing.
        activity.view.instructionContainer.performClick()
        ArDevice.run(11_000, afterFrame = idle)
        activity.findViewById<View>(R.id.btn_finish_scan).performClick()
        // Waits until the scan-complete dialog with its finish button is showing.
        TestSdk.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnFinishShipment) != null }

        val dialog = ShadowDialog.getLatestDialog()
        // The weight is entered as "12.5" and is expected back as the scan's weight string.
        dialog.findViewById<EditText>(R.id.weightInput).setText("12.5")
        dialog.findViewById<EditText>(R.id.notesInput).setText("end-to-end")
        dialog.findViewById<View>(R.id.btnFinishShipment).performClick()
        TestSdk.idleUntil { finished }

        // The backend stand-in processes the snapshots zip as it arrives; the images follow it.
        fun scan() = backend.scans().singleOrNull { it.str("user_notes") == "end-to-end" }
        // Waits up to 30 s for the scan with these notes to be processed and to have a jpg entry.
        // Until then scan() yields null, and the condition stays false.
        TestSdk.idleUntil(30_000) { scan()?.let { it.str("status") == "processed" && backend.entries(it.str("id")).any { e -> e.str("type") == "jpg" } } == true }
        // Both the cloud-processing request and the images upload must have reached the backend.
        assertTrue(backend.receivedRequests.any { it.startsWith("POST /storage/queue-cloud-processing") })
        assertTrue(backend.receivedRequests.any { it.startsWith("POST /storage/images") })
        assertEquals("12.5", scan()!!.str("weight"))
        // Width, height and depth, in that order, are compared by index with boxSize, within 3 cm.
        val measured = listOf("width", "height", "depth").map { scan()!!.str(it)!!.toFloat() }
        ArDevice.scene.boxSize.forEachIndexed { i, size -> assertEquals(size, measured[i], 0.03f) }
    }
}

/**
 * Yields null when the key is absent.
 */
private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content
