// Stand-in for Play services TFLite GPU support (play-services-tflite-gpu), which no registry serves here: only the members the project calls.
package com.google.android.gms.tflite.gpu.support

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object TfLiteGpu {
    /**
     * There is no GPU delegate here, so the completed task answers false.
     */
    @JvmStatic
    fun isGpuDelegateAvailable(context: Context): Task<Boolean> = Tasks.forResult(false)
}
