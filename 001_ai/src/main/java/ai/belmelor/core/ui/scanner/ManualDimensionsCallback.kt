/*
 * Forwards the entered dimensions to the onManualDimensions handler in ScanActivity.deps, then
 * resumes the waiting coroutine. The handler runs even when the continuation is no longer active.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.shipments.models.Dimensions

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ManualDimensionsCallback(
    private val cont: CancellableContinuation<Unit>,
) : (Dimensions) -> Unit {
    override fun invoke(dimensions: Dimensions) {
        ScanActivity.deps.onManualDimensions?.invoke(dimensions)
        if (cont.isActive) cont.resume(Unit)
    }
}
