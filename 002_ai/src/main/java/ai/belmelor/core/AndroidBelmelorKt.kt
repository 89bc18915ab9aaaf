/*
 * Companion extensions for Android: builder and instance forward to BelmelorSdk, and instance is
 * narrowed to AndroidBelmelor.
 */
@file:JvmName("AndroidBelmelorKt")

package ai.belmelor.core

import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.review

public val Belmelor.Companion.builder: BelmelorSdk.Builder get() =
    BelmelorSdk.builder

/**
 * The cast throws ClassCastException if the instance is not AndroidBelmelor.
 */
public val Belmelor.Companion.instance: AndroidBelmelor get() =
    BelmelorSdk.instance as AndroidBelmelor

/**
 * Finds the scan by shipmentId and then by shipmentScanId, and reviews it. If approved, dimensions
 * falls back to Dimensions.zero when no scan is found.
 */
public suspend fun Belmelor.ObjectCapture.Processed.review(approved: Boolean) {
    val scan = BelmelorSdk.instance.shipments.shipmentScans.value[shipmentId]
        ?.firstOrNull { it.id == shipmentScanId }
        ?.review(approved)
    if (approved) dimensions = scan?.dimensions ?: Dimensions.zero
}
