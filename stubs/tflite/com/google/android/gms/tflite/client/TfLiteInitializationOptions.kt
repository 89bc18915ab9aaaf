// Stand-in for Play services TFLite client options (play-services-tflite-java), which no registry serves here: only the members the project calls.
package com.google.android.gms.tflite.client

class TfLiteInitializationOptions private constructor(val isEnableGpuDelegateSupport: Boolean) {

    class Builder {
        private var enableGpuDelegateSupport = false

        fun setEnableGpuDelegateSupport(enable: Boolean): Builder = apply { enableGpuDelegateSupport = enable }

        fun build(): TfLiteInitializationOptions = TfLiteInitializationOptions(enableGpuDelegateSupport)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
