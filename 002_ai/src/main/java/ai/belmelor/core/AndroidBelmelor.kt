/*
 * Declares the Android entry points of the SDK. Each start function takes a Context and an
 * optional configure lambda, a no-op by default, that runs on a launcher as receiver. Each returns
 * a session handle. The nested Builder adds Android-only setters for Context and
 * SharedPreferences.
 */
package ai.belmelor.core

import android.content.Context
import android.content.SharedPreferences

public interface AndroidBelmelor : Belmelor {
    public fun startDocumentCaptureActivity(
        context: Context,
        configure: Belmelor.DocumentCaptureLauncher.() -> Unit = {},
    ): Belmelor.DocumentCaptureSession
    /**
     * Photo capture returns the same DocumentCaptureSession type as document capture.
     */
    public fun startPhotoCaptureActivity(
        context: Context,
        configure: Belmelor.PhotoCaptureLauncher.() -> Unit = {},
    ): Belmelor.DocumentCaptureSession
    public fun startObjectCaptureActivity(
        context: Context,
        configure: Belmelor.ObjectCaptureLauncher.() -> Unit = {},
    ): Belmelor.ObjectCaptureSession
    /**
     * The ActivityChain launches its first registered step at once, and hooks each later step to
     * run when the step before it finishes.
     */
    public fun startActivityChain(context: Context): ActivityChain
    public fun promptManualDimensionsForShipmentScan(
        context: Context,
        scanId: String,
        configure: Belmelor.ManualDimensionsConfig.() -> Unit = {},
    )

    @Deprecated("Please use the identical startDocumentAndScanActivities function.")
    public fun startCaptureActivities(
        context: Context,
        configure: Belmelor.CaptureActivitiesLauncher.() -> Unit = {},
    ): Belmelor.CaptureActivitiesSession

    /**
     * Each setter returns Belmelor.Builder so calls can be chained.
     */
    public interface Builder {
        public fun context(context: Context): Belmelor.Builder
        public fun sharedPreferences(preferences: SharedPreferences): Belmelor.Builder
    }
}
