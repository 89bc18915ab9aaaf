/*
 * Passes each non-null scanning instruction to the activity's view, posted to the UI thread; null
 * emissions are dropped and trigger no view call.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.scanning.guidance.ScanningInstructions

import kotlinx.coroutines.flow.FlowCollector

internal class ScanInstructionCollector(private val activity: ScanActivity) :
    FlowCollector<ScanningInstructions.Instruction?> {

    override suspend fun emit(value: ScanningInstructions.Instruction?) {
        value?.let {
            activity.runOnUiThread {
                activity.view.showInstruction(it)
            }
        }
    }

}
