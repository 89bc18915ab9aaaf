package ai.belmelor.core.ui

import ai.belmelor.backend.str
import ai.belmelor.core.Belmelor
import ai.belmelor.core.R
import ai.belmelor.core.TestSdk
import ai.belmelor.core.shipments.models.ShipmentScanType
import ai.belmelor.core.ui.document_capture.DocumentCaptureActivity
import ai.belmelor.core.ui.document_capture.DocumentCaptureOverlayView
import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * CameraX cannot start here (this build merges no AAR manifests, so CameraX finds no camera
 * implementation, and Robolectric has no camera), so the camera permission is left ungranted and the picture is handed to the screen where the camera
 * hands over its image: applyCropAndFinish, with the overlay's corners and the preview's size, as
 * captureImage does. Cropping, preview, confirm and upload then run as in the app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentCaptureActivityTest {
    private val app: Application get() = TestSdk.context as Application

    /** Robolectric's default network has no capabilities; the SDK's network monitor needs INTERNET to poll the document job. */
    private fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun jpeg(): ByteArray {
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** The activity that the SDK's start method asked for, created from that intent. */
    private fun startedActivity(): DocumentCaptureActivity {
        TestSdk.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(DocumentCaptureActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(DocumentCaptureActivity::class.java, intent).setup().get()
        // Without the permission the screen asks for it and does not start the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission?.requestedPermissions?.single())
        return activity
    }

    private fun capture(activity: DocumentCaptureActivity, bytes: ByteArray = jpeg()) {
        val overlay = activity.findViewById<DocumentCaptureOverlayView>(R.id.overlay_view)
        val preview = activity.findViewById<View>(R.id.preview_view)
        activity.applyCropAndFinish(bytes, overlay.getCorners(), preview.width.toFloat(), preview.height.toFloat())
    }

    private fun visible(activity: DocumentCaptureActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun captureShowsPreviewAndConfirmUploadsToTheSession() {
        online()
        val sdk = TestSdk.build()
        var captured: ByteArray? = null
        var finished = false
        val session = sdk.startDocumentCaptureActivity(TestSdk.context) {
            onCapture = { data, _ -> captured = data }
            onFinish = { finished = true }
        }
        val activity = startedActivity()

        capture(activity)
        assertTrue(visible(activity, R.id.preview_container))
        assertNotNull(activity.findViewById<ImageView>(R.id.preview_image).drawable)
        assertNotNull(captured)

        activity.findViewById<View>(R.id.btn_confirm).performClick()
        assertTrue(finished)
        assertTrue(activity.isFinishing)
        assertArrayEquals(captured, session.documentCaptured.value.single().loadBytes())

        // The upload makes a shipment with one scan whose document job the session resolves.
        TestSdk.idleUntil { session.documentProcessed.value.isNotEmpty() }
        val document = session.documentProcessed.value.single()
        assertEquals(document.shipmentScanId, TestSdk.backend.scans(document.shipmentId).single().str("id"))
        assertTrue(TestSdk.backend.jobs().any { it.str("id") == document.jobId })
    }

    @Test
    fun retryReturnsToTheCameraAndDropsTheCapture() {
        val session = TestSdk.build().startDocumentCaptureActivity(TestSdk.context)
        val activity = startedActivity()

        capture(activity)
        activity.findViewById<View>(R.id.btn_retry).performClick()
        assertFalse(visible(activity, R.id.preview_container))
        assertTrue(visible(activity, R.id.preview_view))
        assertNull((activity.findViewById<ImageView>(R.id.preview_image).drawable as BitmapDrawable).bitmap)

        // Nothing is held any more, so confirm uploads nothing.
        activity.findViewById<View>(R.id.btn_confirm).performClick()
        assertTrue(session.documentCaptured.value.isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun cancelEndsTheSessionAndCloses() {
        var cancelled = false
        val session = TestSdk.build().startDocumentCaptureActivity(TestSdk.context) { onCancel = { cancelled = true } }
        val activity = startedActivity()

        activity.findViewById<View>(R.id.btn_cancel).performClick()
        TestSdk.idleUntil { cancelled }
        assertTrue(activity.isFinishing)
        assertNull(Belmelor.CaptureSession.getSessionOrNull(session.id))
    }

    @Test
    fun photoCaptureUploadsTheImageToTheShipmentsScan() {
        val sdk = TestSdk.build()
        val (shipmentId, scanId) = runBlocking {
            val shipment = sdk.shipments.createShipment("Photo test", null).getOrThrow()
            shipment.id to sdk.shipments.createShipmentScan(shipment.id, "Object", null, null, null, null, null, null, null,
                ShipmentScanType.OBJECT).getOrThrow().id
        }
        val session = sdk.startPhotoCaptureActivity(TestSdk.context) {
            uploadShipmentId = shipmentId
            uploadShipmentScanId = scanId
            promptManualDimensions = false
        }
        val activity = startedActivity()
        val bytes = jpeg()

        // Photo capture does not crop, so the image is uploaded as the camera gave it.
        capture(activity, bytes)
        activity.findViewById<View>(R.id.btn_confirm).performClick()
        assertTrue(activity.isFinishing)

        TestSdk.idleUntil { TestSdk.backend.entries(scanId).isNotEmpty() }
        val path = TestSdk.backend.entries(scanId).single().str("storage_path")!!
        assertArrayEquals(bytes, TestSdk.backend.storedObject(path)!!.bytes)
        assertEquals(1, session.documentCaptured.value.size)
    }
}
