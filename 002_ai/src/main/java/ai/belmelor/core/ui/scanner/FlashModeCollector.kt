/*
 * Forwards each flash mode emitted by the scanner's flow to ScanView, switching to the activity's
 * UI thread before updating flash controls.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.scanning.Flashlight

import kotlinx.coroutines.flow.FlowCollector

internal class FlashModeCollector(
    private val scanView: ScanView
) : FlowCollector<Flashlight.Mode> {

    override suspend fun emit(mode: Flashlight.Mode) {
        scanView.activity.runOnUiThread {
            scanView.updateFlashModeUI(mode)
        }
    }
}
