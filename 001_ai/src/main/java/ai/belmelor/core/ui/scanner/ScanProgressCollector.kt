/*
 * Logs each progress estimate and hands it to the activity's view.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.common.Log
import ai.belmelor.core.scanning.poses.PoseManager

import kotlinx.coroutines.flow.FlowCollector

internal class ScanProgressCollector(private val activity: ScanActivity) :
    FlowCollector<PoseManager.ProgressEstimate> {
    override suspend fun emit(value: PoseManager.ProgressEstimate) {
        Log.d("ScanActivity", "scan progress: $value")
        // Unlike the other collectors, this calls the view directly without runOnUiThread, so it
        // runs on whatever thread collects the flow.
        activity.view.updateScanProgress(value)
    }
}
