/*
 * Shows each non-null distance warning string on the UI thread; null emissions cause no view call.
 */
package ai.belmelor.core.ui.scanner

import kotlinx.coroutines.flow.FlowCollector

internal class ScanDistanceCollector(private val activity: ScanActivity) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        value?.let {
            activity.runOnUiThread {
                activity.view.showDistanceWarning(it)
            }
        }
    }
}
