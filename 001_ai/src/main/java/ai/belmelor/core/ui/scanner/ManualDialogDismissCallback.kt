/*
 * Resumes a suspended caller when a dialog is dismissed; the isActive check skips a continuation
 * that was cancelled or already resumed.
 */
package ai.belmelor.core.ui.scanner

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ManualDialogDismissCallback(
    private val cont: CancellableContinuation<Unit>,
) : () -> Unit {
    override fun invoke() { if (cont.isActive) cont.resume(Unit) }
}
