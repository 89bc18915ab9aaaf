/*
 * Builds the scanner screen from an inflated layout, placing a GL surface and a detection overlay
 * beneath the inflated controls, and drives them from ScanActivity and its arCoreScanner. Flash
 * mode is observed from construction, while barcode, detection and detector-failure flows are
 * collected only after a tap on the instruction panel starts capture. Every collector runs in the
 * activity's lifecycleScope under repeatOnLifecycle(STARTED). Progress updates drive haptic
 * feedback and the stop button's look. Instruction text animates between expanded and collapsed
 * panel states, and the barcode and warning cards hide themselves on timers that are cancelled
 * before each restart.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.R
import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.Flashlight
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.guidance.ScanningInstructions
import ai.belmelor.core.scanning.poses.ProgressEstimate
import ai.belmelor.core.scanning.poses.ProgressQuality
import ai.belmelor.core.scanning.yolo.Detection

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.opengl.GLSurfaceView
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * As a DefaultLifecycleObserver it pauses and resumes the GL surface with its owner once
 * registered.
 */
class ScanView(val activity: ScanActivity) : DefaultLifecycleObserver {
    val surfaceView = GLSurfaceView(activity)
    internal val detectionOverlay = DetectionOverlayView(activity)
    /**
     * Assigned first in init, and every lateinit view below is looked up inside it, so all of them
     * are set when construction finishes.
     */
    lateinit var root: FrameLayout
    lateinit var barcodeCard: CardView
    lateinit var barcodeText: TextView
    lateinit var barcodeType: TextView
    lateinit var warningCard: CardView
    lateinit var warningText: TextView
    lateinit var instructionOverlay: FrameLayout
    lateinit var instructionContainer: FrameLayout
    lateinit var instructionTextView: TextView
    lateinit var instructionBackground: View
    lateinit var btnFinishScan: StopButton
    lateinit var btnCancel: Button
    lateinit var btnFlash: View
    lateinit var flashIcon: ImageView
    lateinit var flashLabel: TextView
    /**
     * Handles for the popup, animator and timers are kept so that a new request can cancel or
     * dismiss the previous one instead of running alongside it.
     */
    private var flashModePopup: PopupWindow? = null
    private var instructionAnimator: ValueAnimator? = null
    private var instructionAutoCollapseJob: Job? = null
    private var barcodeHideJob: Job? = null
    private var warningHideJob: Job? = null
    /**
     * Jobs launched by startScanning, kept so the next start can cancel them before launching
     * fresh collectors.
     */
    private val collectorJobs = mutableListOf<Job>()
    private var isInstructionExpanded = false
    /**
     * Set by the first tap on the instruction panel and cleared by restartScanning, so the next
     * tap starts capture again.
     */
    private var hasStartedScanning = false
    private var initialInstructionHeight = 0
    /**
     * Starts at POOR, so the stop button looks disabled until a better quality arrives, and the
     * first improvement produces a haptic tick.
     */
    private var lastProgressQuality: ProgressQuality = ProgressQuality.POOR
    /**
     * Latches so the double haptic pulse fires once per scan until restartScanning clears it.
     */
    private var hasReachedPerfectScore = false

    companion object {
        private const val TAG = "ScanView"
        const val VIGNETTE_PANEL_HEIGHT_FRACTION = 0.10f
        private const val INSTRUCTION_VIGNETTE_INSET_DP = 48f
        /**
         * The collapsed instruction container is this share of root height, e.g. 160 px for a 2000
         * px root.
         */
        private const val COLLAPSED_INSTRUCTION_HEIGHT_FRACTION = 0.08f
    }

    init {
        // Inflate root layout
        root = android.view.LayoutInflater.from(activity).inflate(R.layout.scanner, null) as FrameLayout

        // Set black background
        root.setBackgroundColor(android.graphics.Color.BLACK)

        // Add GLSurfaceView at index 0 (behind everything)
        val glParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            gravity = android.view.Gravity.CENTER
        }
        // Index 0 puts the surface below every inflated child, so the controls draw over the
        // camera image.
        root.addView(surfaceView, 0, glParams)

        // Add detection overlay at index 1 (on top of GL, below UI elements)
        val detectionParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        root.addView(detectionOverlay, 1, detectionParams)

        // Get views from inflated layout
        barcodeCard = root.findViewById(R.id.barcode_card)
        barcodeText = root.findViewById(R.id.barcode_text)
        barcodeType = root.findViewById(R.id.barcode_type)
        warningCard = root.findViewById(R.id.warning_card)
        warningText = root.findViewById(R.id.warning_text)
        instructionOverlay = root.findViewById(R.id.instruction_overlay)
        instructionContainer = root.findViewById(R.id.instruction_container)
        instructionTextView = root.findViewById(R.id.instruction_text)
        instructionBackground = root.findViewById(R.id.instruction_background)
        btnFinishScan = root.findViewById(R.id.btn_finish_scan)
        btnCancel = root.findViewById(R.id.btn_cancel)
        btnFlash = root.findViewById(R.id.btn_flash)
        flashIcon = root.findViewById(R.id.flash_icon)
        flashLabel = root.findViewById(R.id.flash_label)

        // Setup button listeners
        btnFinishScan.setOnClickListener {
            activity.stopScanning()
        }

        btnCancel.setOnClickListener {
            activity.cancel()
        }

        // Opens the mode popup; the chosen mode goes through setFlashMode, and the icon changes
        // only when the observed flashMode flow emits.
        btnFlash.setOnClickListener {
            showFlashModeMenu()
        }

        // Initialize flash icon from current mode and observe changes
        updateFlashModeUI(activity.arCoreScanner.flashMode.value)
        // Launched once for the view's lifetime and not tied to startScanning, so the flash
        // control tracks changes before capture begins.
        activity.lifecycleScope.launch { observeFlashMode() }

        // Stop button is visible from the start; updateStopButtonState() decides
        // whether it looks enabled.
        btnFinishScan.visibility = View.VISIBLE
        // At construction this yields the disabled look, because lastProgressQuality starts at
        // POOR.
        updateStopButtonState()

        // Setup instruction tap listener
        instructionContainer.setOnClickListener {
            // First tap starts scanning
            if (!hasStartedScanning) {
                hasStartedScanning = true
                // Only the first tap after construction or restartScanning starts capture; later
                // taps just notify the instructions and collapse.
                startScanning()
            }
            
            // Called on every tap, not only the first.
            activity.scanningInstructions.onInstructionTapped()
            collapseInstructionOverlay()
        }

        // Capture initial height after layout
        instructionContainer.post {
            // Posted so it runs after the first layout pass, when the container's height is no
            // longer 0.
            initialInstructionHeight = instructionContainer.height
        }

        // Position the stop button relative to the bottom vignette panel
        root.post {
            // Runs after layout because root.height is 0 before it. Example with a 2000 px root
            // and density 3: panelTop 1800, button height 132 px, bottomMargin 2000 - 1800 - 132 =
            // 68.
            val dm = activity.resources.displayMetrics
            val totalHeight = root.height.toFloat()
            val panelTop = totalHeight * 0.9f
            val buttonHeightPx = (44f * dm.density).toInt()
            val bottomMargin = (totalHeight - panelTop - buttonHeightPx).toInt()
            val lp = btnFinishScan.layoutParams as FrameLayout.LayoutParams
            lp.bottomMargin = bottomMargin
            btnFinishScan.layoutParams = lp

            // Position flash button vertically centered within the top vignette
            val vignetteHeight = totalHeight * 0.1f
            val flashLp = btnFlash.layoutParams as FrameLayout.LayoutParams
            // A 2000 px root gives a 200 px band; a 120 px button gets topMargin 40, and
            // coerceAtLeast(0) stops the margin going negative when the button is taller than the
            // band.
            flashLp.topMargin = ((vignetteHeight - btnFlash.height) / 2).toInt().coerceAtLeast(0)
            btnFlash.layoutParams = flashLp
        }
    }

    fun updateScanProgress(progress: ProgressEstimate) {
        // Compared before lastProgressQuality is overwritten, so a tick fires only on an upward
        // step in ProgressQuality's ordering; an equal or lower quality is silent.
        if (progress.quality > lastProgressQuality) {
            vibrateQualityTick()
        }

        // A score of 1 or more fires the double pulse once; later perfect updates are ignored
        // while the flag stays set.
        if (progress.score >= 1f && !hasReachedPerfectScore) {
            hasReachedPerfectScore = true
            vibratePerfectScorePattern()
        }

        lastProgressQuality = progress.quality

        // The overlay and the stop button receive the same estimate, then updateStopButtonState
        // reads the quality stored just above.
        detectionOverlay.setProgress(progress)
        btnFinishScan.setProgress(progress)
        updateStopButtonState()
    }

    private fun updateStopButtonState() {
        // Enabled only while capturing and once the progress quality is above POOR.
        val enabled = activity.arCoreScanner.isCapturing &&
                lastProgressQuality != ProgressQuality.POOR
        btnFinishScan.setDisabledLook(!enabled)
    }

    private fun vibrateQualityTick() {
        root.performHapticFeedback(HapticFeedbackConstants.GESTURE_END)
    }

    private fun vibratePerfectScorePattern() {
        root.performHapticFeedback(HapticFeedbackConstants.GESTURE_END)

        // The second pulse waits 150 ms in lifecycleScope, so it is dropped if the scope is
        // cancelled in the meantime.
        activity.lifecycleScope.launch {
            delay(150)
            root.performHapticFeedback(HapticFeedbackConstants.GESTURE_END)
        }
    }

    private fun startScanning() {
        // Bring stop button to front and focus it
        btnFinishScan.bringToFront()
        btnFinishScan.requestFocus()
        updateStopButtonState()

        // Capture starts before the collectors are launched.
        activity.arCoreScanner.startCapturing()
        // A restarted scan replaces the collectors of the previous one.
        collectorJobs.forEach { it.cancel() }
        collectorJobs.clear()
        // Each observer suspends for as long as lifecycleScope lives, so each gets its own Job
        // that the next start can cancel.
        collectorJobs += activity.lifecycleScope.launch { observeNewBarcodes() }
        collectorJobs += activity.lifecycleScope.launch { observeDetections() }
        collectorJobs += activity.lifecycleScope.launch { observeDetectorLoadFailed() }
    }

    private suspend fun observeNewBarcodes() {
        Log.d(TAG, "Starting barcode observation...")
        // repeatOnLifecycle starts a fresh NewBarcodesCollector each time the activity reaches
        // STARTED and cancels collection when it drops below.
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            activity.arCoreScanner.observeNewBarcodes()
                .collect(NewBarcodesCollector(this@ScanView))
        }
    }

    private suspend fun observeDetections() {
        Log.d(TAG, "Starting detection observation...")
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Created inside the repeated block, so the count starts again at 0 each time the
            // activity returns to STARTED; IntRef lets the collector change a value that lives
            // here.
            val consecutiveEmptyCollects = Ref.IntRef()

            activity.arCoreScanner.observeDetections()
                .collect(DetectionsCollector(consecutiveEmptyCollects, this@ScanView))
        }
    }

    private suspend fun observeDetectorLoadFailed() {
        Log.d(TAG, "Starting detector load failure observation...")
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            activity.arCoreScanner.observeDetectorLoadFailed()
                .collect(DetectorLoadFailedCollector(this@ScanView))
        }
    }

    private suspend fun observeFlashMode() {
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // flashMode also exposes value, which init and showFlashModeMenu read synchronously
            // without collecting.
            activity.arCoreScanner.flashMode.collect(FlashModeCollector(this@ScanView))
        }
    }

    /**
     * Called directly from init and from FlashModeCollector on the UI thread; OFF dims icon and
     * label to half opacity, while AUTO and ON show them fully opaque.
     */
    internal fun updateFlashModeUI(mode: Flashlight.Mode) {
        val label = when (mode) {
            Flashlight.Mode.AUTO -> "Auto"
            Flashlight.Mode.ON -> "On"
            Flashlight.Mode.OFF -> "Off"
        }
        flashLabel.text = label
        val alpha = if (mode == Flashlight.Mode.OFF) 0.5f else 1.0f
        flashIcon.alpha = alpha
        flashLabel.alpha = alpha
    }

    private fun showFlashModeMenu() {
        // Dismiss any existing popup
        flashModePopup?.dismiss()

        val popupView = android.view.LayoutInflater.from(activity)
            .inflate(R.layout.popup_flash_mode, root, false)

        val modeViews = mapOf(
            Flashlight.Mode.AUTO to popupView.findViewById<TextView>(R.id.flash_option_auto),
            Flashlight.Mode.ON to popupView.findViewById<TextView>(R.id.flash_option_on),
            Flashlight.Mode.OFF to popupView.findViewById<TextView>(R.id.flash_option_off)
        )

        // The focusable popup takes touch input, and isOutsideTouchable lets a tap outside it
        // dismiss it.
        val popup = PopupWindow(
            popupView,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            isOutsideTouchable = true
            elevation = 8f
        }
        // Stored so a later menu open or onPause can dismiss it.
        flashModePopup = popup

        val currentMode = activity.arCoreScanner.flashMode.value
        // Styling uses the mode read when the menu opens: the current mode is bold and opaque,
        // others normal at 0.6 alpha; a pick sets the mode and closes the popup.
        modeViews.forEach { (mode, textView) ->
            textView.setTypeface(null, if (mode == currentMode) Typeface.BOLD else Typeface.NORMAL)
            textView.alpha = if (mode == currentMode) 1.0f else 0.6f
            textView.setOnClickListener {
                activity.arCoreScanner.setFlashMode(mode)
                popup.dismiss()
            }
        }

        // Measure popup before showing so we can right-align with the button
        popupView.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED),
            android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
        )
        // UNSPECIFIED measuring gives the content's natural width; a 120 px button and a 300 px
        // popup give xOffset -180, moving the popup left so the right edges line up, 8 px below
        // the button.
        val xOffset = btnFlash.width - popupView.measuredWidth
        popup.showAsDropDown(btnFlash, xOffset, 8)
    }

    fun updateDetections(detections: List<Detection>) {
        // Infer source image dimensions from detection data if provided.
        // Fall back to 480x640 when unavailable.
        val img_w = detections.firstOrNull()?.imageWidth?.takeIf { it > 0 } ?: 480
        val img_h = detections.firstOrNull()?.imageHeight?.takeIf { it > 0 } ?: 640
        // The overlay always receives rotation 0.
        val rotation = 0

        detectionOverlay.updateDetections(detections, img_w, img_h, rotation)
    }

    fun showBarcodeDetection(barcode: BaseBarcode) {
        Log.d(TAG, "showBarcodeDetection called for: ${barcode.text}")
        
        val typeText = buildString {
            append("${barcode.type.displayName} Barcode")
            // maxConfidence 0.873 prints "Confidence: 87.3%", formatted with the default locale;
            // the Seen part needs recognitionCount above 1, so null or 1 omits it.
            append(" • Confidence: ${"%.1f".format(barcode.maxConfidence * 100)}%")
            if (barcode.recognitionCount != null && barcode.recognitionCount > 1) {
                append(" • Seen ${barcode.recognitionCount}x")
            }
            if (barcode.hasValidPosition()) {
                append(" • 3D Position: ✓")
            }
        }
        
        barcodeText.text = barcode.text
        barcodeType.text = typeText
        barcodeCard.visibility = View.VISIBLE

        // Auto-hide after 5 seconds
        barcodeHideJob?.cancel()
        // Cancelling the previous job restarts the window, so the card stays visible for 5 s after
        // the latest barcode.
        barcodeHideJob = activity.lifecycleScope.launch {
            delay(5000)
            barcodeCard.visibility = View.GONE
        }
    }

    fun showDistanceWarning(message: String) {
        Log.d(TAG, "Showing distance warning: $message")
        warningText.text = message
        warningCard.visibility = View.VISIBLE

        // Auto-hide after 3 seconds
        warningHideJob?.cancel()
        // Same restart rule as the barcode card: each new warning gets a full 3 s.
        warningHideJob = activity.lifecycleScope.launch {
            delay(3000)
            warningCard.visibility = View.GONE
        }
    }

    fun showInstruction(instruction: ScanningInstructions.Instruction) {
        val fadeDuration = 200L

        // The old text fades out over 200 ms, the message is swapped when the fade ends, then it
        // fades back in.
        instructionTextView.animate()
            .alpha(0f)
            .setDuration(fadeDuration)
            .withEndAction {
                instructionTextView.text = instruction.message
                instructionTextView.animate()
                    .alpha(1f)
                    .setDuration(fadeDuration)
                    .start()
            }
            .start()

        instructionOverlay.visibility = View.VISIBLE

        // Posted to run after pending layout, so updateInstructionOverlayState is less likely to
        // meet a root height of 0.
        instructionContainer.post {
            // Cancelled first so a previous instruction's timer cannot collapse this one.
            instructionAutoCollapseJob?.cancel()

            // fullScreenDuration picks the state: null collapses; any non-null value expands; a
            // positive value also collapses after that many ms; 0 stays expanded until a tap or
            // another instruction collapses it.
            if (instruction.fullScreenDuration != null) {
                expandInstructionOverlay()
            } else {
                collapseInstructionOverlay()
            }

            if (instruction.fullScreenDuration != 0L) {
                instruction.fullScreenDuration?.let { duration ->
                    instructionAutoCollapseJob = activity.lifecycleScope.launch {
                        delay(duration)
                        collapseInstructionOverlay()
                    }
                }
            }
        }
    }

    private fun expandInstructionOverlay() {
        // Repeated expand calls are no-ops, so a running expansion is not restarted.
        if (isInstructionExpanded) return
        isInstructionExpanded = true
        animateInstruction(0f, 1f)
    }

    internal fun collapseInstructionOverlay() {
        // When already collapsed it snaps straight to the collapsed geometry without animating,
        // which also applies that geometry on the first call.
        if (!isInstructionExpanded) {
            updateInstructionOverlayState(0f)
            return
        }
        isInstructionExpanded = false
        animateInstruction(1f, 0f)
    }

    private fun updateInstructionOverlayState(progress: Float) {
        val totalHeight = root.height.toFloat()
        // Before layout root.height is 0, and the views are left unchanged.
        if (totalHeight <= 0f) return
        val dm = activity.resources.displayMetrics

        val insetPx = INSTRUCTION_VIGNETTE_INSET_DP * dm.density
        val initialHeight = totalHeight * 0.8f
        val collapsedHeight = totalHeight * COLLAPSED_INSTRUCTION_HEIGHT_FRACTION

        val screenCenterY = totalHeight / 2f
        val panelTop = totalHeight * 0.9f
        // progress 0 is collapsed and 1 expanded. With a 2000 px root and density 3: screenCenterY
        // 1000, panelTop 1800, targetY 1800 - 312 = 1488, maxMove 488.
        val targetY = panelTop - (104f * dm.density)

        val maxMove = targetY - screenCenterY
        // The same example gives translationY 488 at progress 0 and 0 at progress 1.
        instructionContainer.translationY = maxMove * (1f - progress)

        // Background alpha runs from 0.4 collapsed to 0.2 expanded, and text scale from 1 to 1.5.
        instructionBackground.alpha = 0.4f - (0.2f * progress)

        val scale = 1f + (0.5f * progress)
        instructionTextView.scaleX = scale
        instructionTextView.scaleY = scale

        // Height interpolates from collapsedHeight to 0.8 of root, e.g. 160 px to 1600 px for a
        // 2000 px root, and 880 px at progress 0.5.
        val height = collapsedHeight + (initialHeight - collapsedHeight) * progress
        val params = instructionContainer.layoutParams
        params.height = height.toInt().coerceAtLeast(0)
        instructionContainer.layoutParams = params
    }

    private fun animateInstruction(from: Float, to: Float) {
        // Any running animation is cancelled so only one drives the views; the new one begins at
        // from, not at the cancelled one's current value.
        instructionAnimator?.cancel()

        val animator = ValueAnimator.ofFloat(from, to).apply {
            duration = 500
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                updateInstructionOverlayState(animation.animatedValue as Float)
            }
        }

        animator.start()
        instructionAnimator = animator
    }

    fun updateInstructionLog(logMessages: List<String>) {
        // Log the latest instruction message
        if (logMessages.isNotEmpty()) {
            val lastMessage = logMessages.last()
            Log.d(TAG, "Instruction log: $lastMessage")
        }
    }

    fun stopScanning() {
        // INVISIBLE hides the container but keeps its layout space.
        instructionContainer.visibility = View.INVISIBLE
        activity.arCoreScanner.pauseCapturing()
        // Checked after pausing, so the button reflects the scanner's capturing state after the
        // pause.
        updateStopButtonState()
    }

    /**
     * Capture is not resumed here; the next tap on the instruction container calls startScanning.
     * lastProgressQuality keeps its last value.
     */
    fun restartScanning() {
        // Keep the button visible but disabled until capture resumes.
        btnFinishScan.setDisabledLook(true)

        // Show instruction overlay again
        instructionContainer.visibility = View.VISIBLE

        // Reset scan state
        hasStartedScanning = false
        hasReachedPerfectScore = false
    }

    private fun showSettingsMenu() {
    }

    // Lifecycle methods that actually need to do something
    override fun onResume(owner: LifecycleOwner) {
        surfaceView.onResume()
    }

    override fun onPause(owner: LifecycleOwner) {
        // Besides pausing the GL surface, it forces the disabled look and closes any open flash
        // popup.
        surfaceView.onPause()
        btnFinishScan.setDisabledLook(true)
        flashModePopup?.dismiss()
    }
}
