/*
 * Filters per-frame barcode results from BarcodeScanner by confidence, merges them by text into a
 * StateFlow map and publishes the latest reported barcode through a second StateFlow. Callers call
 * detect for each camera frame, and detect skips frames while an earlier call is still running or
 * fewer than 100 ms have passed since the last one started. Repeated sightings of the same text
 * raise the stored maximum confidence and recognition count, and the query methods read the
 * current map snapshot.
 */
package ai.belmelor.core.scanning.barcodes

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.RawDepthData
import ai.belmelor.core.scanning.images.YuvData
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Pose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.max

/**
 * High-level barcode detection manager for dimensions scanning
 * Coordinates barcode detection and maintains confidence from multiple observations
 */
class DimsBarcodeManager() {
    private val barcodeScanner = BarcodeScanner()
    private val scope = CoroutineScope(Dispatchers.Default)
    private val tag = "DimsBarcodeManager"

    // Barcode storage and tracking
    private val _detectedBarcodes = MutableStateFlow<Map<String, BaseBarcode>>(emptyMap())
    /**
     * Keyed by barcode text, so two sightings with equal text merge into one entry whatever their
     * type or position.
     */
    val detectedBarcodes: StateFlow<Map<String, BaseBarcode>> = _detectedBarcodes.asStateFlow()

    private val _newBarcode = MutableStateFlow<BaseBarcode?>(null)
    /**
     * Holds the last barcode reported by detect until clearBarcodes resets it to null.
     */
    val newBarcode: StateFlow<BaseBarcode?> = _newBarcode.asStateFlow()

    // Detection throttling
    private var lastDetectTimestamp = 0L
    /**
     * The timestamp is taken when a call starts, so a call at t=1000 ms blocks the next until
     * t=1100 ms, even if processing ends sooner.
     */
    private val detectIntervalMs = 100L // 10 Hz detection rate
    private var isProcessing = false

    /**
     * Check if we should run barcode detection based on timing and processing state
     */
    fun shouldDetect(): Boolean {
        if (isProcessing) return false
        // Returns false while a detect call is in progress, so overlapping frames are dropped
        // rather than queued.
        return System.currentTimeMillis() - lastDetectTimestamp >= detectIntervalMs
    }

    /**
     * Process frame for barcode detection
     */
    suspend fun detect(
        yuvData: YuvData,
        rawDepthData: RawDepthData,
        cameraPose: com.google.ar.core.Pose,
        intrinsics: com.google.ar.core.CameraIntrinsics
    ): BaseBarcode? {
        // Returns null for a throttled frame, the same as a frame that reports nothing.
        if (!shouldDetect()) return null

        isProcessing = true
        lastDetectTimestamp = System.currentTimeMillis()
        var newDetectedBarcode: BaseBarcode? = null

        try {
            // Any exception from the scanner or the merge loop is caught below; barcodes merged
            // before the failure stay in the map.
            val detectedBarcodes = barcodeScanner.processFrame(
                yuvData,
                rawDepthData,
                cameraPose,
                intrinsics
            )
            Log.d(tag, "Processing ${detectedBarcodes.size} barcode candidates from ML Kit")

            // Candidates below 0.6 confidence are dropped and never enter the map, so they add no
            // sightings.
            for (barcode in detectedBarcodes) {
                // Skip low confidence barcodes
                if (barcode.maxConfidence < 0.6f) {
                    Log.d(tag, "Skipping low confidence barcode: '${barcode.text}' (confidence: ${barcode.maxConfidence})")
                    continue
                }

                // Update barcodes map
                val currentBarcodes = _detectedBarcodes.value.toMutableMap()
                // The map is re-read on each pass, so earlier candidates from this same frame are
                // kept.
                val existingBarcode = currentBarcodes[barcode.text]

                if (existingBarcode != null) {
                    // Update existing barcode
                    val updatedBarcode = existingBarcode.copy(
                        maxConfidence = max(existingBarcode.maxConfidence, barcode.maxConfidence),
                        recognitionCount = (existingBarcode.recognitionCount ?: 0) + 1
                    )
                    // The count is the stored count plus one, with null counted as 0. A first
                    // entry stored with a null count reaches 1 on its second sighting and 2, the
                    // reporting threshold, only on its third.
                    currentBarcodes[barcode.text] = updatedBarcode

                    // Only show as "new barcode" once it has been recognized at least twice
                    updatedBarcode.recognitionCount?.let { count ->
                        if (count >= 2) {
                            newDetectedBarcode = updatedBarcode
                            _newBarcode.value = updatedBarcode
                            Log.d(tag, "Confirmed ${updatedBarcode.type.displayName} barcode: ${updatedBarcode.text} (recognized ${updatedBarcode.recognitionCount} times)")
                        } else {
                            Log.d(tag, "Barcode needs more recognition: '${updatedBarcode.text}' (${updatedBarcode.recognitionCount}/2)")
                        }
                    }
                } else {
                    // Add new barcode to map
                    currentBarcodes[barcode.text] = barcode

                    // A first detection is always reported as the new barcode
                    newDetectedBarcode = barcode
                    _newBarcode.value = barcode
                    Log.d(tag, "New ${barcode.type.displayName} barcode detected: ${barcode.text} (confidence: ${barcode.maxConfidence}, position: ${barcode.position})")
                }

                // The map is published after each candidate, so collectors may see several updates
                // from one frame.
                _detectedBarcodes.value = currentBarcodes
            }

        } catch (e: Exception) {
            Log.e(tag, "Error processing barcode frame", e)
        } finally {
            // Cleared in finally so that a failed frame does not block every later detection.
            isProcessing = false
        }

        // When one frame reports several barcodes, only the last one is returned, though each was
        // published to newBarcode in turn.
        return newDetectedBarcode
    }

    /**
     * Get only strong barcodes
     */
    fun getConfirmedBarcodes(): List<BaseBarcode> {
        // The result depends on isStrong and is not tied to the recognition count or confidence
        // threshold used in detect.
        return _detectedBarcodes.value.values.filter { it.isStrong }
    }

    /**
     * Get barcode by text content
     */
    fun getBarcodeByText(text: String): BaseBarcode? {
        return _detectedBarcodes.value[text]
    }

    /**
     * Clear all detected barcodes
     */
    fun clearBarcodes() {
        _detectedBarcodes.value = emptyMap()
        _newBarcode.value = null
        Log.d(tag, "Cleared all detected barcodes")
    }

    /**
     * Get statistics about detected barcodes
     */
    fun getScanStatistics(): BarcodeStatistics {
        val allBarcodes = _detectedBarcodes.value.values
        return BarcodeStatistics(
            totalDetected = allBarcodes.size,
            confirmedCount = allBarcodes.count { it.isStrong },
            withPositions = allBarcodes.count { it.hasValidPosition() },
            averageConfidence = if (allBarcodes.isNotEmpty()) {
                // The empty case is handled separately because averaging an empty collection gives
                // NaN.
                allBarcodes.map { it.maxConfidence }.average().toFloat()
            } else {
                0f
            }
        )
    }

    data class BarcodeStatistics(
        val totalDetected: Int,
        val confirmedCount: Int,
        val withPositions: Int,
        val averageConfidence: Float
    )
}
