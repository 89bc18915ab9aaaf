/*
 * Runs a camera screen that takes one document photo at a time, shows it for review, and reports
 * each accepted image to a view model tied to the session before closing. Launch extras, read
 * lazily, decide several things: whether the frame is cropped to the on-screen overlay, whether
 * the photo comes from a CameraX still or from the preview's current bitmap, and which dialogs run
 * on confirm. Control moves from the permission check to camera binding. A tap then goes through
 * captureImage, applyCropAndFinish and showPreview. Retry and Add Another return through
 * showCamera, which clears the held image and rebinds the camera. The isProcessing flag and the
 * disabled buttons keep one capture in flight at a time.
 */
package ai.belmelor.core.ui.document_capture

import ai.belmelor.core.R
import ai.belmelor.core.common.Log
import ai.belmelor.core.documents.DocumentUtils
import ai.belmelor.core.scanning.pointclouds.Point2
import ai.belmelor.core.ui.common.showManualDimensionsDialog
import ai.belmelor.core.ui.common.showShipmentCreationDialog
import ai.belmelor.core.ui.scanner.ScanActivity
import ai.belmelor.core.view_models.DocumentCaptureViewModelInternal

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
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
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * Activity for capturing document images using CameraX.
 * Provides a camera preview with an alignment overlay and captures images.
 */
class DocumentCaptureActivity : AppCompatActivity() {
    /**
     * Extras are read lazily because intent is only usable once the activity exists; a missing
     * session id falls back to an empty string and a missing noun to "Document".
     */
    private val sessionId: String by lazy { intent.getStringExtra(EXTRA_SESSION_ID) ?: "" }
    private val titlesNoun: String by lazy { intent.getStringExtra(EXTRA_TITLES_NOUN) ?: "Document" }
    /**
     * These defaults match the defaults of start(), so an intent built without these extras
     * behaves like one built with start's defaults.
     */
    private val crop: Boolean by lazy { intent.getBooleanExtra(EXTRA_CROP, true) }
    private val highQualityMode: Boolean by lazy { intent.getBooleanExtra(EXTRA_HIGH_QUALITY_MODE, true) }
    private val promptManualDimensions: Boolean by lazy { intent.getBooleanExtra(EXTRA_PROMPT_MANUAL_DIMENSIONS, false) }
    private val nameShipment: Boolean by lazy { intent.getBooleanExtra(EXTRA_NAME_SHIPMENT, false) }
    /**
     * Koin builds the view model with sessionId as its parameter, so the lazy sessionId is
     * resolved the first time viewModel is touched.
     */
    private val viewModel: DocumentCaptureViewModelInternal by viewModel { parametersOf(sessionId) }

    /**
     * Replaced with a new instance on every bindCameraUseCases call; while it is still null,
     * captureImageFromCamera resumes with null and the capture is reported as failed.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Set once the provider future resolves; showPreview and showCamera skip unbinding and
     * rebinding while it is null.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set by captureImage and cleared by showPreview, onCaptureFailed and the decode-failure
     * branch; the capture button ignores taps while it is true.
     */
    private var isProcessing: Boolean = false
    /**
     * Image bytes awaiting review; the confirm and add-another handlers do nothing while this is
     * null, and showCamera clears it.
     */
    private var capturedImageData: ByteArray? = null
    private var capturedImageBitmap: Bitmap? = null
    private var isShowingPreview: Boolean = false
    /**
     * Wall-clock milliseconds taken when the image is accepted for review; the same value goes to
     * onCapture and later to onConfirmCapture or onConfirmCaptureAndAddAnother.
     */
    private var captureTimestamp: Long = 0
    
    // UI elements - Camera view
    private lateinit var previewView: PreviewView
    /**
     * Opaque view drawn over the preview until observeCameraState sees frames streaming.
     */
    private lateinit var cameraCover: View
    /**
     * Supplies the crop corners, in view coordinates, through getCorners.
     */
    private lateinit var overlayView: DocumentCaptureOverlayView
    private lateinit var instructionContainer: View
    private lateinit var btnCancel: Button
    private lateinit var btnCapture: Button
    private lateinit var processingOverlay: FrameLayout
    private lateinit var instructionText: TextView
    private lateinit var instructionSubtitle: TextView
    private lateinit var processingText: TextView
    /**
     * Faded out by showCaptureFlash in place of the processing overlay when high quality mode is
     * off.
     */
    private lateinit var captureFlash: View
    
    // UI elements - Preview
    private lateinit var previewContainer: FrameLayout
    private lateinit var previewImage: ImageView
    private lateinit var previewInstructionText: TextView
    private lateinit var previewInstructionSubtitle: TextView
    private lateinit var btnRetry: Button
    private lateinit var btnAddAnother: Button
    private lateinit var btnConfirm: Button
    
    // Permission launcher
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Camera setup waits for a grant; a denial shows a toast and closes the screen.
            startCameraProvider()
        } else {
            Toast.makeText(this, "Camera permission is required", Toast.LENGTH_LONG).show()
            finish()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.document_capture)

        // Initialize views - Camera view
        previewView = findViewById(R.id.preview_view)
        cameraCover = findViewById(R.id.camera_cover)
        overlayView = findViewById(R.id.overlay_view)
        instructionContainer = findViewById(R.id.instruction_container)
        btnCancel = findViewById(R.id.btn_cancel)
        btnCapture = findViewById(R.id.btn_capture)
        processingOverlay = findViewById(R.id.processing_overlay)
        instructionText = findViewById(R.id.instruction_text)
        instructionSubtitle = findViewById(R.id.instruction_subtitle)
        processingText = findViewById(R.id.processing_text)
        captureFlash = findViewById(R.id.capture_flash)

        // Hide crop overlay and instruction banner when cropping is disabled
        if (!crop) {
            // INVISIBLE rather than GONE hides the overlay but keeps its layout space; showCamera
            // makes the same choice again after a review.
            overlayView.visibility = View.INVISIBLE
            instructionContainer.visibility = View.GONE
        }

        // Initialize views - Preview
        previewContainer = findViewById(R.id.preview_container)
        previewImage = findViewById(R.id.preview_image)
        previewInstructionText = findViewById(R.id.preview_instruction_text)
        previewInstructionSubtitle = findViewById(R.id.preview_instruction_subtitle)
        btnRetry = findViewById(R.id.btn_retry)
        btnAddAnother = findViewById(R.id.btn_add_another)
        btnConfirm = findViewById(R.id.btn_confirm)

        // Set dynamic instruction strings based on titles noun
        instructionText.text = "Align ${titlesNoun}"
        instructionSubtitle.text = "Keep the ${titlesNoun.lowercase()} within the square"
        processingText.text = "Capturing..."
        previewInstructionText.text = "Review $titlesNoun"
        previewInstructionSubtitle.text = if (!crop) {
            "Is the image clear?"
        } else {
            "Is the image clear and readable?"
        }

        // Set up click listeners
        btnCancel.setOnClickListener {
            // The view model is told about the cancel before the activity finishes.
            viewModel.onCancel()
            finish()
        }

        btnCapture.setOnClickListener {
            if (!isProcessing) {
                captureImage()
            }
        }

        // Preview click listeners
        btnRetry.setOnClickListener {
            // Retrying drops the reviewed image without reporting it and returns to the live
            // camera.
            showCamera()
        }

        btnAddAnother.setOnClickListener {
            // The image is handed over and the camera comes back for the next page; the activity
            // stays open.
            capturedImageData?.let { imageData ->
                viewModel.onConfirmCaptureAndAddAnother(imageData, captureTimestamp)
                showCamera()
            }
        }

        btnConfirm.setOnClickListener {
            val imageData = capturedImageData
            if (imageData != null) {
                viewModel.onConfirmCapture(imageData, captureTimestamp)

                // The dialogs run in a coroutine tied to the activity's lifecycle, and navigate
                // runs only after the steps before it return.
                lifecycleScope.launch {
                    // Each dialog runs only when its launch extra asked for it; with both false,
                    // the screen closes right after confirming.
                    if (promptManualDimensions) {
                        showManualDimensionsDialog(this@DocumentCaptureActivity) { dimensions ->
                            viewModel.captureManualDimensions(dimensions)
                        }
                    }

                    if (nameShipment) {
                        // Label/value pairs from the view model are wrapped as NamingOption and
                        // passed, with an empty first list, to build the choices.
                        val additionalOptions = viewModel.getAdditionalNamingOptions().map { (label, value) ->
                            ScanActivity.Companion.NamingOption(label, value)
                        }
                        val namingOptions = ScanActivity.Companion.NamingOption.shipmentNamingOptions(
                            emptyList(),
                            additionalOptions
                        )

                        val selectedText = showShipmentCreationDialog(this@DocumentCaptureActivity, namingOptions)
                        // A null result means no name was picked, so the shipment is discarded
                        // instead of renamed.
                        if (selectedText != null) {
                            viewModel.renameShipment(selectedText)
                        } else {
                            viewModel.discardShipment()
                        }
                    }

                    navigate()
                }
            }
        }
        
        // Check camera permission
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // Without the permission, camera startup is deferred to the launcher callback.
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            startCameraProvider()
        }
    }

    /**
     * Shows the opaque camera mask until CameraX reports that frames are actually streaming,
     * rather than exposing the PreviewView's placeholder.
     */
    private fun observeCameraState() {
        // Observed with this activity as lifecycle owner and registered once, so it also covers
        // every later rebind from showCamera.
        previewView.previewStreamState.observe(this) { state ->
            if (state == PreviewView.StreamState.STREAMING) {
                cameraCover.visibility = View.GONE
                // Frames are live, so the cover goes away and the preview fades in over 150 ms.
                previewView.animate().alpha(1f).setDuration(150).start()
            } else {
                // Not streaming yet, or the stream stopped — hide the preview again.
                previewView.animate().cancel()
                // Cancelling first stops a running fade-in from raising alpha again after it is
                // set to zero.
                previewView.alpha = 0f
                cameraCover.visibility = View.VISIBLE
            }
        }
    }

    private fun startCameraProvider() {
        // The provider future completes asynchronously; the listener runs on the main executor,
        // where CameraX binding and LiveData observation have to happen.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        
        cameraProviderFuture.addListener({
            // get() does not block here because the listener only runs once the future is done.
            cameraProvider = cameraProviderFuture.get()
            
            // Set up the preview use case
            bindCameraUseCases(cameraProvider!!, previewView, this)
            observeCameraState()
            
        }, ContextCompat.getMainExecutor(this))
    }

    private fun captureImage() {
        // Get the corners from the overlay (in view coordinates) - captured immediately
        val cornersInView = overlayView.getCorners()
        // View size is read together with the corners, so basicCrop gets both in the same view
        // coordinate space as they were at tap time.
        val viewWidth = previewView.width.toFloat()
        val viewHeight = previewView.height.toFloat()
        
        // The flag and the disabled buttons are set before capture starts, so a second tap cannot
        // start another capture.
        isProcessing = true
        showProcessingOverlay()
        
        // Low quality mode encodes the frame the PreviewView is showing, synchronously on the main
        // thread; high quality mode takes a still through ImageCapture in a coroutine.
        if (!highQualityMode) {
            try {
                // PreviewView.bitmap is null when no frame is available, which becomes a failure
                // with no exception.
                val rawImageData = previewViewBitmapToByteArray(previewView.bitmap)

                if (rawImageData == null) {
                    onCaptureFailed()
                    return
                }

                applyCropAndFinish(rawImageData, cornersInView, viewWidth, viewHeight)
            } catch (e: Exception) {
                onCaptureFailed(e)
            }
        } else {
        
            // lifecycleScope runs on the main thread and captureImageFromCamera switches threads
            // only inside itself, so applyCropAndFinish and the UI updates run back on the main
            // thread.
            lifecycleScope.launch {
                try {
                    val rawImageData = captureImageFromCamera()

                    if (rawImageData == null) {
                        onCaptureFailed()
                        return@launch
                    }

                    applyCropAndFinish(rawImageData, cornersInView, viewWidth, viewHeight)
                } catch (e: Exception) {
                    // Capture errors arrive here as ImageCaptureException through
                    // resumeWithException, along with any exception thrown while cropping.
                    onCaptureFailed(e)
                }
            }
        }
    }

    /**
     * Crops the captured image using the view-space crop corners and finishes capture.
     */
    private fun applyCropAndFinish(
        rawImageData: ByteArray,
        cornersInView: List<Point2>,
        viewWidth: Float,
        viewHeight: Float,
    ) {
        // When cropping is disabled, the captured frame is kept in full.
        val imageData = if (crop) {
            // The raw bytes are wrapped in DocumentUtils and cropped with the view-space corners
            // and view size; with crop false they pass through untouched.
            DocumentUtils(rawImageData).basicCrop(cornersInView, viewWidth, viewHeight).getByteArray()
        } else {
            rawImageData
        }
        capturedImageData = imageData

        captureTimestamp = System.currentTimeMillis()
        
        // Pass to ViewModel
        viewModel.onCapture(imageData, captureTimestamp)
        
        // Decode for preview
        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        // onCapture has already run at this point, so the view model has the bytes even when
        // decoding fails; in that case the screen stays on the camera with its buttons re-enabled.
        if (bitmap != null) {
            capturedImageBitmap = bitmap
            hideProcessingOverlay()
            showPreview()
        } else {
            Toast.makeText(this, "Failed to decode image", Toast.LENGTH_LONG).show()
            hideProcessingOverlay()
            isProcessing = false
        }
    }

    /**
     * Handles a failed capture attempt (e.g. the preview bitmap could not be encoded, or CameraX
     * could not produce an image), logging the exception when present and returning to the camera
     * view so the user can retry.
     */
    private fun onCaptureFailed(exception: Exception? = null) {
        // A null exception comes from the null-data branches in captureImage and produces a
        // message without a cause.
        if (exception != null) {
            Log.e(TAG, "Failed to capture image", exception)
        }

        val message = if (exception != null) {
            "Failed to capture image: ${exception.message}"
        } else {
            "Failed to capture image"
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

        hideProcessingOverlay()
        isProcessing = false
        // showCamera rebinds the camera and clears any held image, so the next tap starts from a
        // fresh state.
        showCamera()
    }
    
    private fun showProcessingOverlay() {
        // In low quality mode, flash the preview briefly instead of showing the processing overlay.
        if (highQualityMode) {
            processingOverlay.visibility = View.VISIBLE
        } else {
            showCaptureFlash()
        }
        // Cancel is disabled together with Capture while a capture is in flight.
        btnCancel.isEnabled = false
        btnCapture.isEnabled = false
    }

    private fun hideProcessingOverlay() {
        // The overlay is hidden even in low quality mode, where it was never shown, so both modes
        // share this path.
        processingOverlay.visibility = View.GONE
        btnCancel.isEnabled = true
        btnCapture.isEnabled = true
    }

    /**
     * Briefly flashes a view over the preview to mimic a camera shutter, used in place of
     * the processing overlay for the low quality capture mode.
     */
    private fun showCaptureFlash() {
        // A running flash is cancelled and restarted at full opacity, then faded to zero over 350
        // ms and hidden when the fade ends.
        captureFlash.animate().cancel()
        captureFlash.alpha = 1f
        captureFlash.visibility = View.VISIBLE
        captureFlash.animate()
            .alpha(0f)
            .setDuration(350)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { captureFlash.visibility = View.GONE }
            .start()
    }
    
    /**
     * Show the captured image preview.
     */
    private fun showPreview() {
        isShowingPreview = true
        
        // Hide camera and overlay
        previewView.visibility = View.GONE
        overlayView.visibility = View.GONE
        
        // Unbind camera to save resources
        cameraProvider?.let { provider ->
            val useCasesToUnbind = listOfNotNull(imageCapture).toTypedArray()
            if (useCasesToUnbind.isNotEmpty()) {
                provider.unbind(*useCasesToUnbind)
            }
        }
        
        // Show the captured image
        capturedImageBitmap?.let { bitmap ->
            previewImage.setImageBitmap(bitmap)
        }
        
        // Show preview container
        previewContainer.visibility = View.VISIBLE
        // The flag is cleared only once the preview is up, which lets the capture button work
        // again after a retry.
        isProcessing = false
    }
    
    /**
     * Return to camera mode from preview mode.
     */
    private fun showCamera() {
        isShowingPreview = false

        // Cover the camera until it streams again
        cameraCover.visibility = View.VISIBLE
        
        // Hide preview
        previewContainer.visibility = View.GONE
        // Clearing the ImageView and the fields releases the references to the old capture.
        previewImage.setImageBitmap(null)

        // Clear captured data
        capturedImageData = null
        capturedImageBitmap = null
        
        // Hide the preview until streaming resumes
        previewView.animate().cancel()
        previewView.alpha = 0f

        // Rebind camera
        cameraProvider?.let { provider ->
            bindCameraUseCases(provider, previewView, this)
        }
        
        // Show camera view and overlay
        previewView.visibility = View.VISIBLE
        // Restores the overlay visibility that onCreate chose from the crop extra.
        overlayView.visibility = if (crop) View.VISIBLE else View.INVISIBLE
    }
    
    /**
     * Builds a fresh preview and still-capture pair and binds both to the back camera. unbindAll
     * runs first, so repeated calls from showCamera replace the earlier use cases instead of
     * adding to them. Both use cases target 16:9, so the still has the same shape as the preview
     * stream the crop corners were measured against. Zero-shutter-lag mode is experimental and
     * needs the opt-in annotation. A binding failure is logged and not rethrown.
     */
    @OptIn(ExperimentalZeroShutterLag::class)
    private fun bindCameraUseCases(
        cameraProvider: ProcessCameraProvider,
        previewView: PreviewView,
        lifecycleOwner: LifecycleOwner
    ) {
        // Preview use case
        val preview = Preview.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .build()
            .also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
        
        // ImageCapture use case - using ZERO_SHUTTER_LAG mode for fastest capture
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_ZERO_SHUTTER_LAG)
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .build()
        
        // Select back camera
        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        
        try {
            // Unbind all use cases before rebinding
            cameraProvider.unbindAll()
            
            // Bind use cases to camera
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
     * Load pick.png from assets.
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
     * Suspends until one still is taken by wrapping the callback-based takePicture in a
     * cancellable continuation. Success resumes with the bytes and a capture error resumes with
     * the exception; a null imageCapture resumes at once with null.
     */
    private suspend fun captureImageFromCamera(): ByteArray? = withContext(Dispatchers.Default) {
        suspendCancellableCoroutine<ByteArray?> { continuation ->
            val capture = imageCapture
            if (capture == null) {
                // The lambda passed to resume is its cancellation handler, left empty here.
                continuation.resume(null) { _ -> }
                return@suspendCancellableCoroutine
            }

            // The target rotation follows the display's current rotation, so CameraX records an
            // orientation that matches how the device is held.
            capture.setTargetRotation(
                previewView.display.rotation
            )

            capture.takePicture(
                Dispatchers.Default.asExecutor(),
                object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        // The ImageProxy is closed in finally even if conversion throws, because
                        // CameraX can only hold a limited number of open images.
                        val bytes = try {
                            imageProxyToByteArray(image)
                        } finally {
                            image.close()
                        }
                        continuation.resume(bytes) { _ -> }
                    }

                    override fun onError(exception: ImageCaptureException) {
                        continuation.resumeWithException(exception)
                    }
                }
            )
        }
    }

    /**
     * Converts an ImageProxy to a byte array.
     */
    private fun imageProxyToByteArray(image: ImageProxy): ByteArray {
        // ImageCapture's in-memory callback delivers JPEG by default, with the whole encoded file
        // in the first plane, so copying that buffer's remaining bytes gives a complete JPEG.
        val buffer: ByteBuffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        return bytes
    }

    private fun previewViewBitmapToByteArray(bitmap: Bitmap?): ByteArray? {
        // A null bitmap returns null, which captureImage treats as a failed capture.
        bitmap ?: return null

        return try {
            ByteArrayOutputStream().use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                outputStream.toByteArray()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to encode preview surface bitmap", e)
            null
        }
    }

    /**
     * The confirm flow ends here after its dialogs, logging and finishing the activity.
     */
    internal fun navigate() {
        Log.d(TAG, "Finished document capture activity")
        finish()
    }
    
    override fun onDestroy() {
        super.onDestroy()
    }
    
    companion object {
        private const val TAG = "PickTicketCamera"
        
        private const val EXTRA_SESSION_ID = "session_id"
        private const val EXTRA_TITLES_NOUN = "titles_noun"
        private const val EXTRA_CROP = "crop"
        private const val EXTRA_HIGH_QUALITY_MODE = "high_quality_mode"
        private const val EXTRA_PROMPT_MANUAL_DIMENSIONS = "prompt_manual_dimensions"
        private const val EXTRA_NAME_SHIPMENT = "name_shipment"
        
        /**
         * Start the DocumentCaptureActivity.
         *
         * @param crop When `true` (the default) the camera preview shows the crop overlay
         *   and captured frames are cropped to the square area in view space. When `false` the
         *   overlay is hidden, no cropping happens, and the captured frame is kept in full
         */
        fun start(
            context: Context,
            sessionId: String,
            titlesNoun: String,
            crop: Boolean = true,
            highQualityMode: Boolean = true,
            promptManualDimensions: Boolean = false,
            nameShipment:Boolean = false
        ) {
            val intent = Intent(context, DocumentCaptureActivity::class.java).apply {
                // NEW_TASK allows start() to be called with a context that is not an activity,
                // such as an application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_SESSION_ID, sessionId)
                putExtra(EXTRA_TITLES_NOUN, titlesNoun)
                putExtra(EXTRA_CROP, crop)
                putExtra(EXTRA_HIGH_QUALITY_MODE, highQualityMode)
                putExtra(EXTRA_PROMPT_MANUAL_DIMENSIONS, promptManualDimensions)
                putExtra(EXTRA_NAME_SHIPMENT, nameShipment)
            }
            context.startActivity(intent)
        }
    }
}
