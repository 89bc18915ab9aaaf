/*
 * Extension functions that pass Point3 and Dimensions values to DisplayMetrics for display
 * dimensions, volume, formatted strings and range checks. Dimensions are first wrapped in a Point3
 * or split into their sides.
 */
@file:JvmName("DisplayMetricsKt")

package ai.belmelor.core.scanning.metrics

import ai.belmelor.core.scanning.pointclouds.Point3
import ai.belmelor.core.shipments.models.Dimensions

fun Point3.displayDimensions(): Point3 {
    return DisplayMetrics.dimensions(this)
}

/**
 * The vector is converted to display dimensions before formatting, so the precision applies to the
 * converted values.
 */
fun Point3.displayDimensionsString(precision: Int): String {
    val displayVector = DisplayMetrics.dimensions(this)
    return DisplayMetrics.toDimensionsFormat(displayVector, precision = precision)
}

fun Point3.displayVolume(): Float {
    return DisplayMetrics.volume(this)
}

fun Point3.displayVolumeString(): String {
    return DisplayMetrics.volumeString(this)
}

fun Dimensions.isWithinNtepRange(): Boolean {
    return DisplayMetrics.withinAcceptableRanges(Point3(this))
}

/**
 * Length is checked with the depth precision, so the length of a Dimensions lines up with depth in
 * DisplayMetrics.
 */
internal fun Dimensions.ntepRangeVerifications(): DisplayMetrics.DimensionPrecisions {
    return DisplayMetrics.DimensionPrecisions(
        depth = DisplayMetrics.getDepthPrecision(length),
        width = DisplayMetrics.getWidthPrecision(width),
        height = DisplayMetrics.getHeightPrecision(height)
    )
}
