/*
 * Builds and drives the scanning screen: it inflates the scanner layout, puts a GL camera surface
 * and a detection overlay beneath it, and wires the finish and cancel buttons to the activity. The
 * first tap on the instruction panel starts capture on the activity's scanner and launches
 * coroutines that collect its barcode, detection and detector-failure flows, each sent to the UI
 * thread. Progress estimates drive haptics, the overlay and the stop button's disabled look.
 * Instructions slide between a collapsed strip above the bottom vignette and an expanded centred
 * panel through one animated progress value from 0 to 1.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.R
import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.guidance.ScanningInstructions
import ai.belmelor.core.scanning.poses.PoseManager
import ai.belmelor.core.scanning.yolo.Detection

import android.animation.ValueAnimator
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.launch

class ScanView(
  val activity: ScanActivity
) : DefaultLifecycleObserver {

  val surfaceView: GLSurfaceView = GLSurfaceView(activity)
  val detectionOverlay = DetectionOverlayView(activity)
  var root: FrameLayout
  var barcodeCard: CardView
  var barcodeText: TextView
  var barcodeType: TextView
  var warningCard: CardView
  var warningText: TextView
  var instructionOverlay: FrameLayout
  var instructionContainer: FrameLayout
  var instructionTextView: TextView
  var instructionBackground: View
  var btnFinishScan: StopButton
  var btnCancel: Button

  private var instructionAnimator: ValueAnimator? = null
  private var instructionAutoCollapseJob: kotlinx.coroutines.Job? = null
  private var barcodeHideJob: kotlinx.coroutines.Job? = null
  private var warningHideJob: kotlinx.coroutines.Job? = null
  /**
   * Holds the three flow collectors started by startScanning, so a later start can cancel them
   * before launching fresh ones and no flow is collected twice.
   */
  private val collectorJobs = mutableListOf<kotlinx.coroutines.Job>()
  private var isInstructionExpanded = false
  private var hasStartedScanning = false
  private var initialInstructionHeight = 0
  /**
   * Starts at POOR, so the stop button keeps its disabled look until an estimate of better quality
   * arrives.
   */
  private var lastProgressQuality: PoseManager.ProgressQuality = PoseManager.ProgressQuality.POOR
  /**
   * Makes the perfect-score vibration fire once per scan; only restartScanning clears it.
   */
  private var hasReachedPerfectScore = false

  init {
    // Inflated with no parent, so the root's own layout params come from whoever attaches it.
    root = LayoutInflater.from(activity).inflate(R.layout.scanner, null) as FrameLayout
    root.setBackgroundColor(Color.BLACK)

    val params = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    params.gravity = Gravity.CENTER
    // Index 0 puts the camera surface behind everything; the overlay at index 1 draws above the
    // camera but below the inflated controls.
    root.addView(surfaceView, 0, params)
    root.addView(
        detectionOverlay,
        1,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    )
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

    btnFinishScan.setOnClickListener {
      activity.stopScanning()
    }
    btnCancel.setOnClickListener {
      activity.cancel()
    }
    btnFinishScan.visibility = View.VISIBLE
    updateStopButtonState()

    // Add tap listeners
    instructionContainer.setOnClickListener {
      // Only the first tap starts capture; later taps just report the tap and collapse the panel,
      // until restartScanning clears the flag.
      if (!hasStartedScanning) {
        hasStartedScanning = true
        startScanning()
      }
      // Notify that instruction was tapped
      activity.scanningInstructions.onInstructionTapped()
      collapseInstructionOverlay()
    }
    instructionOverlay.isClickable = false
    instructionOverlay.setOnClickListener { 
      collapseInstructionOverlay()
    }

    // Cache initial instruction height
    instructionContainer.post {
      initialInstructionHeight = instructionContainer.height
    }

    // Position button so its center aligns with the vignette start (90% of screen height)
    root.post {
      val screenHeight = root.height.toFloat()
      val density = activity.resources.displayMetrics.density
      val vignetteTopY = screenHeight * 0.9f  // 90% from top = where vignette starts
      val buttonRadiusPx = (44f * density).toInt()
      val bottomMarginPx = (screenHeight - vignetteTopY - buttonRadiusPx).toInt()

      val params = btnFinishScan.layoutParams as FrameLayout.LayoutParams
      params.bottomMargin = bottomMarginPx
      btnFinishScan.layoutParams = params
    }
  }

  fun updateScanProgress(progress: PoseManager.ProgressEstimate) {
    // Ordinal comparison vibrates only when quality rises; an equal or lower quality stays silent.
    if (progress.quality.ordinal > lastProgressQuality.ordinal) {
      vibrateQualityTick()
    }
    // A score reaching 1 or more triggers the double pulse once; scores at or over 1 later in the
    // same scan do nothing.
    if (progress.score >= 1f && !hasReachedPerfectScore) {
      hasReachedPerfectScore = true
      vibratePerfectScorePattern()
    }

    lastProgressQuality = progress.quality
    detectionOverlay.setProgress(progress)
    btnFinishScan.setProgress(progress)
    updateStopButtonState()
  }

  private fun updateStopButtonState() {
    val isCapturing = activity.arCoreScanner.isCapturing()
    val hasEnoughProgress = lastProgressQuality != PoseManager.ProgressQuality.POOR
    // The disabled look shows if capture is off or quality is still POOR; both must hold
    // (capturing and not POOR) for the enabled look.
    btnFinishScan.setDisabledLook(!isCapturing || !hasEnoughProgress)
  }

  private fun vibrateQualityTick() {
    root.performHapticFeedback(HapticFeedbackConstants.GESTURE_END)
  }

  private fun vibratePerfectScorePattern() {
    root.performHapticFeedback(HapticFeedbackConstants.GESTURE_END)
    // Launched in the activity's lifecycle scope, so the second pulse 150 ms later is dropped if
    // that scope is cancelled first.
    activity.lifecycleScope.launch {
      kotlinx.coroutines.delay(150)
      root.performHapticFeedback(HapticFeedbackConstants.GESTURE_END)
    }
  }

  private fun startScanning() {
    // Bringing the button to the front keeps it above the overlay views added in init.
    btnFinishScan.bringToFront()
    btnFinishScan.requestFocus()
    updateStopButtonState()

    // Start capturing frames
    activity.arCoreScanner.startCapturing()

    // Start collecting barcodes
    collectorJobs.forEach { it.cancel() }
    collectorJobs.clear()
    collectorJobs += activity.lifecycleScope.launch {
      observeNewBarcodes()
    }

    // Start collecting detections
    collectorJobs += activity.lifecycleScope.launch {
      observeDetections()
    }

    // Start collecting detector load failures
    collectorJobs += activity.lifecycleScope.launch {
      observeDetectorLoadFailed()
    }
  }

  private suspend fun observeNewBarcodes() {
    Log.d(TAG, "Starting barcode observation...")
    // repeatOnLifecycle cancels the collection when the activity drops below STARTED and starts a
    // new one when it returns, so barcodes are only shown while visible.
    activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
      activity.arCoreScanner.observeNewBarcodes().collect { barcode ->
        Log.d(TAG, "Received barcode from flow: ${barcode}")
        // Null emissions are ignored; only non-null barcodes reach the card.
        barcode?.let {
          activity.runOnUiThread {
            Log.d(TAG, "Showing barcode: ${barcode.text}")
            showBarcodeDetection(barcode)
          }
        }
      }
    }
  }

  private suspend fun observeDetections() {
    Log.d(TAG, "Starting detection observation...")
    activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
      // Declared inside the repeat block, so the count starts at zero each time collection
      // restarts.
      var consecutiveEmptyCollects = 0
      activity.arCoreScanner.observeDetections().collect { detections ->
        // Take only the largest object
        val largestDetection = detections.maxByOrNull {
          it.boundingBox.width * it.boundingBox.height
        }
        
        // Wrap the largest detection, if any
        val validDetections = if (largestDetection != null) listOf(largestDetection) else emptyList()
        
        // Only update UI if there are valid detections
        if (validDetections.isNotEmpty()) {
          consecutiveEmptyCollects = 0
          activity.runOnUiThread {
            Log.d(TAG, "Updating detections: ${detections.size} objects detected")
            updateDetections(validDetections)
          }
        } else {
          // Clear UI with an empty list after consecutive empty collects
          consecutiveEmptyCollects++
          if (consecutiveEmptyCollects >= 2) {
            activity.runOnUiThread {
              Log.d(TAG, "Clearing detections after ${consecutiveEmptyCollects} empty collects")
              updateDetections(emptyList())
            }
          }
        }
      }
    }
  }

  private suspend fun observeDetectorLoadFailed() {
    Log.d(TAG, "Starting detector load failure observation...")
    activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
      activity.arCoreScanner.observeDetectorLoadFailed().collect { failed ->
        activity.runOnUiThread {
          Log.d(TAG, "Detector load failed: $failed, showing ring on button: $failed")
          btnFinishScan.setRingVisible(failed)
          
          // Calculate the actual button center position
          if (failed) {
            // x and y include translation, so adding half the width and height gives the button's
            // drawn centre in its parent, used as the wave origin.
            val buttonCenterX = btnFinishScan.x + btnFinishScan.width / 2f
            val buttonCenterY = btnFinishScan.y + btnFinishScan.height / 2f
            detectionOverlay.setCompleteWaveOrigin(buttonCenterX, buttonCenterY)
          }
        }
      }
    }
  }

  fun updateDetections(detections: List<Detection>) {
    // Just get image dimensions and delegate to DetectionOverlayView
    val imageWidth = detections.firstOrNull()?.imageWidth?.takeIf { it > 0 } ?: 480
    val imageHeight = detections.firstOrNull()?.imageHeight?.takeIf { it > 0 } ?: 640
    
    detectionOverlay.updateDetections(detections, imageWidth, imageHeight, 0)
  }

  fun showBarcodeDetection(barcode: BaseBarcode) {
    Log.d(TAG, "showBarcodeDetection called for: ${barcode.text}")
    val typeInfo = buildString {
      append("${barcode.type.displayName} Barcode")
      // Confidence is scaled to a percentage with one decimal, e.g. 0.873 shows as 87.3%.
      append(" • Confidence: ${String.format("%.1f", barcode.maxConfidence * 100)}%")
      // A null count is treated as 0, so the seen-count suffix appears only for two or more
      // recognitions.
      if ((barcode.recognitionCount ?: 0) > 1) {
        append(" • Seen ${barcode.recognitionCount}x")
      }
      if (barcode.hasValidPosition()) {
        append(" • 3D Position: ✓")
      }
    }

    barcodeText.text = barcode.text
    barcodeType.text = typeInfo
    barcodeCard.visibility = View.VISIBLE

    // Auto-hide after 5 seconds
    barcodeHideJob?.cancel()
    barcodeHideJob = activity.lifecycleScope.launch {
      kotlinx.coroutines.delay(5000)
      barcodeCard.visibility = View.GONE
    }
  }

  fun showDistanceWarning(message: String) {
    Log.d(TAG, "Showing distance warning: $message")
    warningText.text = message
    warningCard.visibility = View.VISIBLE

    // Auto-hide after 3 seconds
    warningHideJob?.cancel()
    warningHideJob = activity.lifecycleScope.launch {
      kotlinx.coroutines.delay(3000)
      warningCard.visibility = View.GONE
    }
  }

  fun showInstruction(instruction: ScanningInstructions.Instruction) {
    val fadeDuration = 200L
    
    // Fade out text
    instructionTextView.animate()
      .alpha(0f)
      .setDuration(fadeDuration)
      .withEndAction {
        // Update text
        instructionTextView.text = instruction.message
        
        // Fade in text
        instructionTextView.animate()
          .alpha(1f)
          .setDuration(fadeDuration)
          .start()
      }
      .start()

    // Handle overlay state
    instructionOverlay.visibility = View.VISIBLE
    // Posted so the layout has run; updateInstructionOverlayState returns early while the root
    // height is still 0.
    instructionContainer.post {
      instructionAutoCollapseJob?.cancel()
      
      // A null duration collapses with no timer; 0 expands and stays expanded until tapped; a
      // positive value expands and collapses after that many milliseconds.
      if (instruction.fullScreenDuration != null) {
        // Full screen instruction
        expandInstructionOverlay()
      } else {
        // Collapsed instruction (default)
        collapseInstructionOverlay()
      }

      // Setup auto-collapse after specified duration if specified
      // Don't auto-collapse if duration is null or 0
      if (instruction.fullScreenDuration != null && instruction.fullScreenDuration != 0L) {
        instructionAutoCollapseJob = activity.lifecycleScope.launch {
          kotlinx.coroutines.delay(instruction.fullScreenDuration!!)
          collapseInstructionOverlay()
        }
      }
    }
  }

  // Instruction overlay constants
  companion object {
    /**
     * Density-independent and scaled by display density where it is used.
     */
    private const val INSTRUCTION_VIGNETTE_INSET_DP = 48f
    /**
     * The collapsed panel is 8% of the root height, e.g. 160 px of 2000.
     */
    private const val COLLAPSED_INSTRUCTION_HEIGHT_FRACTION = 0.08f
    const val VIGNETTE_PANEL_HEIGHT_FRACTION = 0.1f
    private const val TAG = "ScanView"
  }

  private fun expandInstructionOverlay() {
    // The guard stops a repeated expand from restarting the animation.
    if (isInstructionExpanded) return

    isInstructionExpanded = true
    // Makes the overlay catch taps so a tap outside the panel collapses it.
    instructionOverlay.isClickable = true
    animateInstruction(0f, 1f)
  }

  private fun collapseInstructionOverlay() {
    // When already collapsed there is no animation; the panel snaps to its collapsed layout, which
    // is how the first instruction is placed.
    if (!isInstructionExpanded) {
      updateInstructionOverlayState(0f)
      return
    }

    isInstructionExpanded = false
    instructionOverlay.isClickable = false
    animateInstruction(1f, 0f)
  }


  /**
   * Maps progress 0 (collapsed) to 1 (expanded). Example at height 2000 and density 3: the max
   * height is 1600 and the collapsed height 160; the container bottom is 1800 − 312 = 1488, so
   * translation runs from 488 down to 0, alpha from 0.4 to 0.2, text scale from 1 to 1.5 and
   * height from 160 to 1600.
   */
  private fun updateInstructionOverlayState(progress: Float) {
    val screenHeight = root.height.toFloat()
    if (screenHeight <= 0f) return

    val density = activity.resources.displayMetrics.density
    val vignetteInsetPx = INSTRUCTION_VIGNETTE_INSET_DP * density
    val maxHeight = screenHeight * 0.8f
    val collapsedHeight = screenHeight * COLLAPSED_INSTRUCTION_HEIGHT_FRACTION

    // Calculate the collapsed offset
    val screenCenterY = screenHeight / 2
    val vignetteTopY = screenHeight * 0.9f  // Where vignette starts
    val collapsedOffsetPx = 104f * density
    val containerBottomY = vignetteTopY - collapsedOffsetPx
    // Positive translation moves the centred container down, so its collapsed position sits 104 dp
    // above the vignette line.
    val maxTranslationY = containerBottomY - screenCenterY

    // Animate translationY from maxTranslationY (collapsed) to 0 (expanded)
    val translationY = maxTranslationY * (1f - progress)  // Start at max, animate to 0
    instructionContainer.translationY = translationY

    // Animate background alpha from 0.4 (collapsed) to 0.2 (expanded)
    val backgroundAlpha = 0.4f + (0.2f - 0.4f) * progress
    instructionBackground.alpha = backgroundAlpha

    // Animate text scale from 1.0f (collapsed) to 1.5f (expanded)
    val textScale = 1.0f + (1.5f - 1.0f) * progress
    instructionTextView.scaleX = textScale
    instructionTextView.scaleY = textScale

    // Animate container height from collapsedHeight to maxHeight
    val containerHeight = collapsedHeight + (maxHeight - collapsedHeight) * progress
    val layoutParams = instructionContainer.layoutParams
    // The value is clamped at 0 so a negative height never reaches the layout params.
    layoutParams.height = containerHeight.toInt().coerceAtLeast(0)
    instructionContainer.layoutParams = layoutParams
  }

  private fun animateInstruction(from: Float, to: Float) {
    // Cancelling first stops an older animator from pushing its own values into the same views.
    instructionAnimator?.cancel()
    val animator = ValueAnimator.ofFloat(from, to).apply {
      duration = 500L
      interpolator = AccelerateDecelerateInterpolator()
      addUpdateListener { valueAnimator ->
        val value = valueAnimator.animatedValue as Float
        updateInstructionOverlayState(value)
      }
    }
    animator.start()
    instructionAnimator = animator
  }

  /**
   * Only the newest message is written to the debug log; the screen is not changed.
   */
  fun updateInstructionLog(logMessages: List<String>) {
    if (logMessages.isNotEmpty()) {
      val latestMessage = logMessages.last()
      Log.d(TAG, "Instruction log: $latestMessage")
    }
  }

  /**
   * These callbacks run only while this object is registered as an observer of a lifecycle; they
   * forward pause and resume to the GL surface.
   */
  override fun onResume(owner: LifecycleOwner) {
    surfaceView.onResume()
  }

  override fun onPause(owner: LifecycleOwner) {
    surfaceView.onPause()
    // Forces the disabled look while paused whatever the progress; the next progress update or
    // start recomputes it.
    btnFinishScan.setDisabledLook(true)
  }

  private fun showSettingsMenu() {
  }

  /**
   * The container is made invisible, not gone, so it keeps its place in the layout, and the button
   * state is recomputed after capture is paused.
   */
  fun stopScanning() {
    // Hide the instruction container but keep the button visible
    instructionContainer.visibility = View.INVISIBLE

    // Pause the scanner - this will stop frame processing and detection
    activity.arCoreScanner.pauseCapturing()

    // Update button state
    updateStopButtonState()
  }

  /**
   * Clearing both flags lets the next panel tap call startScanning again, which replaces the old
   * collectors, and lets the perfect-score vibration fire again.
   */
  fun restartScanning() {
    // Disable the stop button
    btnFinishScan.setDisabledLook(true)

    // Show the instruction container again
    instructionContainer.visibility = View.VISIBLE

    // Reset scanning state
    hasStartedScanning = false
    hasReachedPerfectScore = false
  }
}
