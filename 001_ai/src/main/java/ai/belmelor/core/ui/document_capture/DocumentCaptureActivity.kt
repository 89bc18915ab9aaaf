/*
 * Runs a back-camera capture screen: it shows a live preview under a document overlay, takes a
 * still, crops it to the overlay's corners, shows the crop for review, and reports the results
 * through callbacks in the shared deps object. Control starts in onCreate with the permission
 * check, then goes to startCameraProvider and bindCameraUseCases. The capture button runs
 * captureImage, which waits on captureImageFromCamera, then crops, calls onCapture and switches to
 * showPreview. Retry returns through showCamera, which rebinds the camera, and Confirm calls
 * onConfirmCapture and finishes. The isProcessing flag and the captured bytes and bitmap are
 * shared across these steps.
 */
package ai.belmelor.core.ui.document_capture

import ai.belmelor.core.R
import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.DocumentCropper

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalZeroShutterLag
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class DocumentCaptureActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "PickTicketCamera"

        /**
         * This is a companion-level var, so every instance shares it. onCreate reads the texts
         * once, and the callbacks are read at click time, so callers must set it before the
         * activity is created.
         */
        var deps = Dependencies()

        /**
         * Holds the screen texts and three callbacks. Every default callback does nothing, so an
         * unset deps still runs the screen.
         */
        data class Dependencies(
            val title: String = "Review Document",
            val captureInstructionText: String = "Align Document",
            val captureInstructionSubtitle: String = "Keep the document within the square",
            val capturingProgressText: String = "Capturing...",
            val onCancel: () -> Unit = {},
            val onCapture: (ByteArray) -> Unit = {},
            val onConfirmCapture: (ByteArray) -> Unit = {}
        )
    }

    private lateinit var previewView: PreviewView
    private lateinit var cameraCover: View
    private lateinit var overlayView: DocumentCaptureOverlayView
    private lateinit var btnCancel: Button
    private lateinit var btnCapture: Button
    private lateinit var processingOverlay: FrameLayout
    private lateinit var instructionText: TextView
    private lateinit var instructionSubtitle: TextView
    private lateinit var processingText: TextView
    private lateinit var previewContainer: FrameLayout
    private lateinit var previewImage: ImageView
    private lateinit var btnRetry: Button
    private lateinit var btnConfirm: Button

    /**
     * Stays null until the first bind, and each bindCameraUseCases call replaces it with a new
     * instance.
     */
    private var imageCapture: ImageCapture? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Guards against a second capture while one is running. captureImage sets it to true, and it
     * is cleared on every failure path or in showPreview.
     */
    private var isProcessing = false
    /**
     * Holds the cropped bytes from the last capture. Confirm acts only while this is non-null, and
     * showCamera clears it.
     */
    private var capturedImageData: ByteArray? = null
    private var capturedImageBitmap: Bitmap? = null
    private var isShowingPreview = false

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED. A denial shows a toast and finishes without calling
     * onCancel.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startCameraProvider()
        } else {
            Toast.makeText(this, "Camera permission is required", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.document_capture)

        previewView = findViewById(R.id.preview_view)
        cameraCover = findViewById(R.id.camera_cover)
        overlayView = findViewById(R.id.overlay_view)
        btnCancel = findViewById(R.id.btn_cancel)
        btnCapture = findViewById(R.id.btn_capture)
        processingOverlay = findViewById(R.id.processing_overlay)
        instructionText = findViewById(R.id.instruction_text)
        instructionSubtitle = findViewById(R.id.instruction_subtitle)
        processingText = findViewById(R.id.processing_text)
        previewContainer = findViewById(R.id.preview_container)
        previewImage = findViewById(R.id.preview_image)
        btnRetry = findViewById(R.id.btn_retry)
        btnConfirm = findViewById(R.id.btn_confirm)

        instructionText.text = deps.captureInstructionText
        instructionSubtitle.text = deps.captureInstructionSubtitle
        processingText.text = deps.capturingProgressText

        // Cancel calls onCancel before closing. Confirm, by contrast, calls onConfirmCapture.
        btnCancel.setOnClickListener {
            deps.onCancel()
            finish()
        }

        // This check backs up the button being disabled during processing, since a click may
        // already be queued.
        btnCapture.setOnClickListener {
            if (!isProcessing) {
                captureImage()
            }
        }

        btnRetry.setOnClickListener {
            showCamera()
        }

        // Passes the same cropped bytes that onCapture already received.
        btnConfirm.setOnClickListener {
            val value = capturedImageData
            if (value != null) {
                deps.onConfirmCapture(value)
                navigate()
            }
        }

        // Request camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            startCameraProvider()
        }
    }

    private fun observeCameraState() {
        // The observer is tied to this activity's lifecycle. showCamera makes the cover visible
        // again, and this observer hides it once the rebound stream reaches STREAMING.
        previewView.previewStreamState.observe(this) { state ->
            if (state == PreviewView.StreamState.STREAMING) {
                // Hide cover when the camera is streaming
                cameraCover.visibility = View.GONE
            } else {
                // Show cover when not streaming
                cameraCover.visibility = View.VISIBLE
            }
        }
    }

    private fun startCameraProvider() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding and observing happen on the UI
        // thread. The future is complete by then, so get() does not wait.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            this.cameraProvider = cameraProvider
            bindCameraUseCases(cameraProvider, previewView, this)
            observeCameraState()
        }, ContextCompat.getMainExecutor(this))
    }

    private fun captureImage() {
        // The corners and the preview size are read on the main thread before the coroutine
        // starts, so the crop uses the geometry at the moment of the tap. Both are passed to
        // basicCrop together.
        val paths = overlayView.getCorners()

        // Determine preview view dimensions
        val viewWidth = previewView.width.toFloat()
        val viewHeight = previewView.height.toFloat()

        isProcessing = true
        showProcessingOverlay()

        // lifecycleScope runs on the main dispatcher. Only the capture itself moves to
        // Dispatchers.Default, so cropping, bitmap decoding and the callbacks run back on the main
        // thread.
        lifecycleScope.launch {
            try {
                val imageData = captureImageFromCamera()
                if (imageData != null) {
                    // Crop to the corners selected in the overlay
                    val cropper = DocumentCropper(imageData)
                    val croppedImageData = cropper.basicCrop(paths, viewWidth, viewHeight)
                    capturedImageData = croppedImageData

                    // Fires as soon as cropping succeeds, before the preview is shown and even if
                    // decoding fails afterwards.
                    deps.onCapture(croppedImageData)

                    // Decode bitmap for preview
                    val bitmap = BitmapFactory.decodeByteArray(
                        croppedImageData,
                        0,
                        croppedImageData.size
                    )
                    // If decoding fails, the camera stays bound and visible, so the user can
                    // capture again. showCamera is not called on this path.
                    if (bitmap != null) {
                        capturedImageBitmap = bitmap
                        hideProcessingOverlay()
                        showPreview()
                    } else {
                        Toast.makeText(
                            this@DocumentCaptureActivity,
                            "Failed to decode image",
                            Toast.LENGTH_LONG
                        ).show()
                        hideProcessingOverlay()
                        isProcessing = false
                    }
                } else {
                    Toast.makeText(
                        this@DocumentCaptureActivity,
                        "Failed to capture image",
                        Toast.LENGTH_LONG
                    ).show()
                    hideProcessingOverlay()
                    isProcessing = false
                    showCamera()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to capture image", e)
                Toast.makeText(
                    this@DocumentCaptureActivity,
                    "Failed to capture image: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
                hideProcessingOverlay()
                isProcessing = false
                showCamera()
            }
        }
    }

    /**
     * Disables Cancel as well as Capture, so the activity cannot finish while the coroutine is
     * still working.
     */
    private fun showProcessingOverlay() {
        processingOverlay.visibility = View.VISIBLE
        btnCancel.isEnabled = false
        btnCapture.isEnabled = false
    }

    private fun hideProcessingOverlay() {
        processingOverlay.visibility = View.GONE
        btnCancel.isEnabled = true
        btnCapture.isEnabled = true
    }

    /**
     * Unbinds the camera so it stops streaming while the user reviews the crop. On the success
     * path, this is where isProcessing is cleared.
     */
    private fun showPreview() {
        isShowingPreview = true
        previewView.visibility = View.GONE
        overlayView.visibility = View.GONE
        cameraProvider?.unbindAll()

        if (capturedImageBitmap != null) {
            previewImage.setImageBitmap(capturedImageBitmap)
        }

        previewContainer.visibility = View.VISIBLE
        isProcessing = false
    }

    /**
     * Drops the previous capture before rebinding, so Confirm cannot send stale bytes.
     */
    private fun showCamera() {
        isShowingPreview = false

        cameraCover.visibility = View.VISIBLE
        previewContainer.visibility = View.GONE
        previewImage.setImageBitmap(null)
        capturedImageData = null
        capturedImageBitmap = null

        // cameraProvider is null if the provider future has not yet completed. In that case
        // nothing is rebound here.
        cameraProvider?.let {
            bindCameraUseCases(it, previewView, this)
        }

        previewView.visibility = View.VISIBLE
        overlayView.visibility = View.VISIBLE
    }

    /**
     * Both use cases target 16:9, so the still has the same aspect ratio as the preview the
     * overlay corners were drawn over. Zero-shutter-lag mode needs the opt-in annotation.
     * unbindAll runs first so repeated calls from showCamera don't stack use cases. Binding errors
     * are only logged.
     */
    @OptIn(ExperimentalZeroShutterLag::class)
    private fun bindCameraUseCases(
        cameraProvider: ProcessCameraProvider,
        previewView: PreviewView,
        lifecycleOwner: androidx.lifecycle.LifecycleOwner
    ) {
        // 16:9 aspect ratio
        val preview = Preview.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .build()
            .also {
                it.surfaceProvider = previewView.surfaceProvider
            }

        // Initialize ImageCapture
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_ZERO_SHUTTER_LAG)
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .build()

        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        try {
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview,
                imageCapture
            )
        } catch (e: Exception) {
            Log.e(TAG, "Camera binding failed", e)
        }
    }

    /**
     * Reads the whole asset and closes the stream through use. Any failure is logged and gives
     * null.
     */
    private fun loadPickImageFromAssets(): ByteArray? {
        return try {
            assets.open("models/pick.png").use { inputStream ->
                inputStream.readBytes()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load pick.png from assets", e)
            null
        }
    }

    /**
     * Turns the callback API into a suspend call. Every path resumes the continuation exactly
     * once, with the bytes or with null, so the caller never hangs. The empty lambdas are the
     * cancellation handlers.
     */
    private suspend fun captureImageFromCamera(): ByteArray? = withContext(Dispatchers.Default) {
        suspendCancellableCoroutine { continuation ->
            val imageCapture = this@DocumentCaptureActivity.imageCapture
            if (imageCapture == null) {
                continuation.resume(null) {}
                return@suspendCancellableCoroutine
            }

            // Capture image to memory
            imageCapture.targetRotation = previewView.display.rotation

            imageCapture.takePicture(
                Dispatchers.Default.asExecutor(),
                object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        try {
                            val imageData = imageProxyToByteArray(image)
                            continuation.resume(imageData) {}
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to process captured image", e)
                            continuation.resume(null) {}
                        } finally {
                            // The ImageProxy is closed after its bytes are copied, on both success
                            // and failure. CameraX needs each image closed to free the buffer for
                            // later captures.
                            image.close()
                        }
                    }

                    override fun onError(exception: ImageCaptureException) {
                        Log.e(TAG, "Image capture failed", exception)
                        continuation.resume(null) {}
                    }
                }
            )
        }
    }

    /**
     * Copies all remaining bytes of the first plane unchanged. This moves the buffer's position to
     * its end, so the read works once per image.
     */
    fun imageProxyToByteArray(image: ImageProxy): ByteArray {
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        return bytes
    }

    /**
     * Only logs and finishes. Result delivery has already happened in onConfirmCapture.
     */
    private fun navigate() {
        Log.d(TAG, "Finished document capture activity")

        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the preview and capture use cases when the activity goes away.
        cameraProvider?.unbindAll()
    }
}
