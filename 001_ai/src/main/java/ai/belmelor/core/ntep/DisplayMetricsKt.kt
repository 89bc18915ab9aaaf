/*
 * Extensions that let Dimensions reach DisplayMetrics directly, so each result depends on the
 * metrics currently set on that shared object.
 */
@file:JvmName("DisplayMetricsKt")

package ai.belmelor.core.ntep

import ai.belmelor.core.shipments.models.Dimensions

// region dimensions

fun Dimensions.displayDimensions() = DisplayMetrics.dimensions(this)

/**
 * Each axis is rounded with its own precision first, and the precision argument only sets the
 * decimals printed.
 */
fun Dimensions.displayDimensionsString(precision: Int) =
    DisplayMetrics.dimensions(this).let { displayVector ->
        DisplayMetrics.toDimensionsFormat(displayVector, precision)
    }

// endregion dimensions

// region volume

fun Dimensions.displayVolume() = DisplayMetrics.volume(this)

fun Dimensions.displayVolumeString() = DisplayMetrics.volumeString(this)

// endregion volume

// region precision

fun Dimensions.isWithinNtepRange() = DisplayMetrics.withinAcceptableRanges(this)

fun Dimensions.ntepRangeVerifications() = DisplayMetrics.DimensionPrecisions(
    DisplayMetrics.getWidthPrecision(this.length),
    DisplayMetrics.getLengthPrecision(this.width),
    DisplayMetrics.getHeightPrecision(this.height),
)

// endregion precision
