package ai.belmelor.core

import android.content.Context
import kotlinx.coroutines.Job

public class ActivityChain internal constructor(
    internal val sdk: BelmelorSdk,
    internal val context: Context,
) {
    internal val queueIds = mutableListOf<String>()

    private var isStarted = false
    private var attachNextStepHook: ((() -> Job) -> Unit)? = null

    /**
     * Core queueing engine for chained steps.
     */
    internal fun registerStep(
        launchAction: () -> Job,
        setupFinishHook: (() -> Job) -> Unit,
    ) {

        // The first step launches at once; each later step is passed to the previous step's finish
        // hook, so steps run in registration order.
        if (!isStarted) {
            isStarted = true
            launchAction() // Launch the first activity
        } else {
            attachNextStepHook?.invoke(launchAction)
        }

        // Save the hook so the next added step can call it when this step finishes
        attachNextStepHook = setupFinishHook
    }
}
