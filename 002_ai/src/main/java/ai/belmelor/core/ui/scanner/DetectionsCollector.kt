/*
 * Keeps at most one box, the largest from each detector result, and hands it to ScanView on the UI
 * thread. The empty-run count lives in the passed-in Ref.IntRef, so it carries across emits and is
 * shared with whoever created it.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.yolo.Detection

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows only the largest detection. One empty result keeps the last box on screen; only the
 * second in a row clears it.
 */
internal class DetectionsCollector(
    private val consecutiveEmptyCollects: Ref.IntRef,
    private val scanView: ScanView
) : FlowCollector<List<Detection>> {

    override suspend fun emit(value: List<Detection>) {
        // Area decides, so a 15x15 box (225) beats a 10x20 one (200); on a tie the first box wins.
        val largestDetection = value.maxByOrNull { it.boundingBox.width * it.boundingBox.height }
        val validDetections = if (largestDetection != null) listOf(largestDetection) else emptyList()

        if (validDetections.isNotEmpty()) {
            consecutiveEmptyCollects.element = 0
            scanView.activity.runOnUiThread {
                Log.d("ScanView", "Updating detections: ${value.size} objects detected")
                scanView.updateDetections(validDetections)
            }
        } else {
            // Restarts from 0 after any non-empty result, so the clear fires on the second empty
            // emit and on every one after.
            consecutiveEmptyCollects.element++
            if (consecutiveEmptyCollects.element >= 2) {
                scanView.activity.runOnUiThread {
                    Log.d("ScanView", "Clearing detections after ${consecutiveEmptyCollects.element} empty collects")
                    scanView.updateDetections(emptyList())
                }
            }
        }
    }
}
