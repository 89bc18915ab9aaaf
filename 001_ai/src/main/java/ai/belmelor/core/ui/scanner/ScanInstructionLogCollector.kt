/*
 * Pushes every emitted instruction-log list to the view on the UI thread, including an empty list.
 */
package ai.belmelor.core.ui.scanner

import kotlinx.coroutines.flow.FlowCollector

internal class ScanInstructionLogCollector(private val activity: ScanActivity) :
    FlowCollector<List<String>> {

    override suspend fun emit(value: List<String>) {
        activity.runOnUiThread {
            activity.view.updateInstructionLog(value)
        }
    }

}
