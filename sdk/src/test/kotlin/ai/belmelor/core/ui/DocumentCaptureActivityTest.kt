/*
 * Drives the document and photo capture screens under Robolectric, end to end. Each test draws a
 * page into CameraDevice.page, starts a session through the SDK, and builds the activity from the
 * intent the SDK started. It then taps buttons by sending touch events to the window and idles the
 * main looper until the expected views show. Results are checked two ways: through the session's
 * state (documentCaptured, documentProcessed) and through the test backend's scans, jobs, entries
 * and stored objects.
 */
package ai.belmelor.core.ui

import ai.belmelor.backend.str
import ai.belmelor.core.Belmelor
import ai.belmelor.core.R
import ai.belmelor.core.TestSdk
import ai.belmelor.core.shipments.models.ShipmentScanType
import ai.belmelor.core.ui.document_capture.DocumentCaptureActivity
import ai.belmelor.stubs.camera.CameraDevice
import ai.belmelor.stubs.camera.ShadowImageCapture
import ai.belmelor.stubs.camera.ShadowPreviewView
import ai.belmelor.stubs.camera.ShadowProcessCameraProvider
import ai.belmelor.stubs.camera.ShadowProcessCameraProviderCompanion
import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The screens run on the camera stand-in (stubs/camera-device): the camera sees [CameraDevice.page],
 * a white sheet on a dark desk, and the test taps the buttons as a user does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowProcessCameraProviderCompanion::class, ShadowProcessCameraProvider::class, ShadowPreviewView::class, ShadowImageCapture::class])
class DocumentCaptureActivityTest {
    /**
     * Robolectric's application. Its shadow records started activities and granted permissions,
     * and startedActivity reads both.
     */
    private val app: Application get() = TestSdk.context as Application

    /**
     * Runs after every test, pass or fail, because putPageBeforeTheCamera writes to the shared
     * CameraDevice.
     */
    @After
    fun resetCamera() = CameraDevice.reset()

    /** A 9:16 frame of a white sheet, half the frame wide, lying centred on a dark desk. */
    private fun putPageBeforeTheCamera(): Bitmap {
        // 720 x 1280 is 9:16. The DKGRAY desk has a red channel of 0x44 = 68, which is under the
        // 100 that the corner checks expect.
        val page = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        // The sheet spans x 180..540 and y 460..820. That is a 360 x 360 square, half the 720
        // width, centred on the frame's centre (360, 640). White gives red 255, which is above the
        // 240 threshold.
        Canvas(page).drawRect(180f, 460f, 540f, 820f, Paint().apply { color = Color.WHITE })
        // The bitmap is also returned, so tests can compare a result's size and pixels with the
        // frame the camera saw.
        CameraDevice.page = page
        return page
    }

    /** The activity that the last start asked for, with the camera permission granted; the camera streams and its cover lifts. */
    private fun startedActivity(): DocumentCaptureActivity {
        // The SDK's start call may record the activity start only after it returns, so the test
        // waits until Robolectric has it.
        TestSdk.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // Reading nextStartedActivity consumes the recorded intent, so a later call sees only a
        // later start.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(DocumentCaptureActivity::class.java.name, intent.component?.className)
        // The permission is granted before the activity is built, so its setup already finds the
        // camera allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // setup() drives the activity through create, start and resume, so the screen is live when
        // it is returned.
        val activity = Robolectric.buildActivity(DocumentCaptureActivity::class.java, intent).setup().get()
        // The camera cover must be gone before any tap on Capture, or the cover would take the
        // touch.
        TestSdk.idleUntil { !visible(activity, R.id.camera_cover) }
        return activity
    }

    /** A finger's tap on the middle of the view [id]: whatever lies on top there takes it. */
    private fun tap(activity: DocumentCaptureActivity, id: Int) {
        val view = activity.findViewById<View>(id)
        // The position is taken in window coordinates because the event goes to the decor view,
        // which hit-tests from the window's origin.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Taps the centre of the view: a 200 x 100 view at (40, 900) is tapped at (140, 950).
            // Both events share one time, so the pair reads as a quick tap.
            val event = MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
            // Sending the event through the decor view, instead of calling performClick, lets
            // whichever view lies on top at that point take it.
            activity.window.decorView.dispatchTouchEvent(event)
            // Obtained events come from a shared pool and go back to it after dispatch.
            event.recycle()
        }
        // Runs the click handlers and anything they post to the main thread before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses Capture and waits for the review screen. */
    private fun capture(activity: DocumentCaptureActivity) {
        tap(activity, R.id.btn_capture)
        // Capture is done only when the review container shows. Until then the captured bytes may
        // not have arrived.
        TestSdk.idleUntil { visible(activity, R.id.preview_container) }
    }

    /**
     * The red channel alone is enough to tell the white sheet (255) from the grey desk (68).
     */
    private fun red(image: Bitmap, x: Int, y: Int) = Color.red(image.getPixel(x, y))

    /** The image is the sheet cut out by the overlay's square and its margin: desk at the corners, sheet in the middle. */
    private fun assertCroppedSheet(bytes: ByteArray, page: Bitmap) {
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Width and height must match within 2 px, because the crop is the overlay's square.
        assertEquals(image.width.toFloat(), image.height.toFloat(), 2f)
        // Being narrower than the 720 px frame shows a crop happened.
        assertTrue(image.width < page.width)
        assertTrue(red(image, image.width / 2, image.height / 2) > 240)
        // Pixel (2, 2) must be desk, so the margin carries the crop past the sheet's edge.
        assertTrue(red(image, 2, 2) < 100)
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private fun visible(activity: DocumentCaptureActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun captureShowsPreviewAndConfirmUploadsTheCroppedPage() {
        val page = putPageBeforeTheCamera()
        val sdk = TestSdk.build()
        // onCapture fills this on the main thread, and the test reads it after the tap has idled
        // the looper.
        var captured: ByteArray? = null
        var finished = false
        // The block only sets callbacks. The session comes back at once, while the activity starts
        // later.
        val session = sdk.startDocumentCaptureActivity(TestSdk.context) {
            onCapture = { data, _ -> captured = data }
            onFinish = { finished = true }
        }
        val activity = startedActivity()

        // The default high-quality mode takes a picture with ImageCapture.
        capture(activity)
        assertNotNull(activity.findViewById<ImageView>(R.id.preview_image).drawable)
        // By the time the review screen shows, onCapture has run with the cropped bytes.
        assertCroppedSheet(captured!!, page)

        tap(activity, R.id.btn_confirm)
        // onFinish has already run within the confirm tap's idle.
        assertTrue(finished)
        assertTrue(activity.isFinishing)
        // The session holds the same bytes the callback got.
        assertArrayEquals(captured, session.documentCaptured.value.single().loadBytes())

        // The upload makes a shipment with one scan whose document job the session resolves.
        TestSdk.idleUntil { session.documentProcessed.value.isNotEmpty() }
        val document = session.documentProcessed.value.single()
        // The processed document names the only scan of its shipment, and its job exists on the
        // backend.
        assertEquals(document.shipmentScanId, TestSdk.backend.scans(document.shipmentId).single().str("id"))
        assertTrue(TestSdk.backend.jobs().any { it.str("id") == document.jobId })
    }

    @Test
    fun retryDropsTheCaptureAndAddAnotherKeepsIt() {
        val page = putPageBeforeTheCamera()
        val session = TestSdk.build().startDocumentCaptureActivity(TestSdk.context)
        // The SDK's own start is waited for and consumed, then discarded, so that startedActivity
        // takes the low-quality start below instead.
        TestSdk.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        shadowOf(app).nextStartedActivity
        // The low-quality mode, which takes the preview's frame, is asked for through the screen's own start.
        DocumentCaptureActivity.start(app, session.id, "Document", highQualityMode = false)
        val activity = startedActivity()

        capture(activity)
        tap(activity, R.id.btn_retry)
        // Retry goes back to the live preview: the review is hidden, the camera view shows and
        // nothing reaches the session.
        assertFalse(visible(activity, R.id.preview_container))
        assertTrue(visible(activity, R.id.preview_view))
        // The image view keeps a BitmapDrawable but with no bitmap; the cast throws if another
        // kind of drawable is left.
        assertNull((activity.findViewById<ImageView>(R.id.preview_image).drawable as BitmapDrawable).bitmap)
        assertFalse(activity.isFinishing)
        assertTrue(session.documentCaptured.value.isEmpty())

        // The camera streams again; the next capture is kept and the camera comes back for another.
        TestSdk.idleUntil { !visible(activity, R.id.camera_cover) }
        capture(activity)
        // Add another keeps the capture in the session and closes the review without finishing the
        // screen.
        tap(activity, R.id.btn_add_another)
        assertFalse(visible(activity, R.id.preview_container))
        assertFalse(activity.isFinishing)
        // The frame-grab path must give the same square crop of the sheet as the high-quality
        // path.
        assertCroppedSheet(session.documentCaptured.value.single().loadBytes(), page)
    }

    @Test
    fun cancelEndsTheSessionAndCloses() {
        putPageBeforeTheCamera()
        var cancelled = false
        val session = TestSdk.build().startDocumentCaptureActivity(TestSdk.context) { onCancel = { cancelled = true } }
        val activity = startedActivity()

        tap(activity, R.id.btn_cancel)
        // The cancel callback can run after the tap's idle, hence the wait.
        TestSdk.idleUntil { cancelled }
        assertTrue(activity.isFinishing)
        // After cancel the session id no longer resolves.
        assertNull(Belmelor.CaptureSession.getSessionOrNull(session.id))
    }

    @Test
    fun photoCaptureUploadsTheWholePageToTheShipmentsScan() {
        val page = putPageBeforeTheCamera()
        val sdk = TestSdk.build()
        val (shipmentId, scanId) = runBlocking {
            // The metadata job id is checked at the end to show that a photo leaves it as it was.
            val shipment = sdk.shipments.createShipment("Photo test", mapOf("pick_ticket_job_id" to "job-1")).getOrThrow()
            shipment.id to sdk.shipments.createShipmentScan(shipment.id, "Object", null, null, null, null, null, null, null,
                ShipmentScanType.OBJECT).getOrThrow().id
        }
        val session = sdk.startPhotoCaptureActivity(TestSdk.context) {
            // With both a shipment and a scan given, the upload goes to that scan. The dimensions
            // prompt is turned off, so confirming leads straight to finishing.
            uploadShipmentId = shipmentId
            uploadShipmentScanId = scanId
            promptManualDimensions = false
        }
        val activity = startedActivity()

        // Photo capture does not crop, so the whole picture is uploaded.
        capture(activity)
        tap(activity, R.id.btn_confirm)
        assertTrue(activity.isFinishing)

        // The upload happens after the screen closes; an entry on the scan marks that it is done.
        TestSdk.idleUntil { TestSdk.backend.entries(scanId).isNotEmpty() }
        val path = TestSdk.backend.entries(scanId).single().str("storage_path")!!
        val bytes = TestSdk.backend.storedObject(path)!!.bytes
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The image has the same 720 x 1280 as the page, so nothing was cropped.
        assertEquals(page.width to page.height, image.width to image.height)
        assertTrue(red(image, page.width / 2, page.height / 2) > 240)
        assertTrue(red(image, 2, 2) < 100)
        assertEquals(1, session.documentCaptured.value.size)

        // A photo starts no document job, so the shipment keeps the job it has.
        TestSdk.idleUntil { sdk.uploadService.queue.value.isEmpty() }
        val shipment = TestSdk.backend.shipments().single { it.str("id") == shipmentId }
        assertEquals("job-1", (shipment["metadata"] as JsonObject).str("pick_ticket_job_id"))
    }

    /** The first text field found in [view]'s tree. */
    private fun textField(view: View): AutoCompleteTextView? = view as? AutoCompleteTextView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { textField(group.getChildAt(it)) } }

    @Test
    fun aPhotoWithoutAShipmentAsksForTheNewShipmentsTitleUntilOneIsGiven() {
        putPageBeforeTheCamera()
        val sdk = TestSdk.build()
        // No shipment is given, so confirming asks for a title for a new shipment.
        sdk.startPhotoCaptureActivity(TestSdk.context) { promptManualDimensions = false }
        val activity = startedActivity()
        capture(activity)
        tap(activity, R.id.btn_confirm)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val title = textField(dialog.window!!.decorView)!!
        // A title of only spaces is refused: the dialog stays open and the screen keeps running.
        title.setText("  ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)

        // Waits until some upload status carries a shipment id before the title is given.
        TestSdk.idleUntil { sdk.uploadService.allStatuses.value.values.any { it.shipmentId != null } }
        title.setText("Dock 4")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A non-blank title closes the dialog and finishes the screen.
        TestSdk.idleUntil { activity.isFinishing }
        assertFalse(dialog.isShowing)
        // The title given in the dialog becomes the new shipment's title on the backend.
        TestSdk.idleUntil { TestSdk.backend.shipments().any { it.str("title") == "Dock 4" } }
    }
}
