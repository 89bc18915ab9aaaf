// Stand-in for Play services TFLite (play-services-tflite-java), which no registry serves here: only the members the project calls.
package com.google.android.gms.tflite.java

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.tflite.client.TfLiteInitializationOptions

object TfLite {
    /**
     * There is no runtime to load, so the task is already complete.
     */
    @JvmStatic
    fun initialize(context: Context, options: TfLiteInitializationOptions): Task<Void> = Tasks.forResult<Void>(null)
}
