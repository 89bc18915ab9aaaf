/*
 * Turns a measured Point3, read as width x, height y and depth z, into rounded dimensions, a range
 * check and display strings in inches and cubic feet. Per-axis lookups map each value to a
 * precision and a range flag. dimensions and withinAcceptableRanges use these lookups only when
 * BelmelorConstants.UI.SHOW_NTEP_REQS is set; otherwise they use precision -1 and accept every
 * vector. volume multiplies the rounded axes before converting to cubic feet.
 */
package ai.belmelor.core.scanning.metrics

import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.common.extensions.getNearestMultipleOf
import ai.belmelor.core.common.extensions.roundedTo
import ai.belmelor.core.scanning.pointclouds.Point3
import kotlin.math.max

object DisplayMetrics {

    const val TAG = "DisplayMetrics"

    /**
     * Fixed text chosen by SHOW_NTEP_REQS; it is not built from the lookup functions below.
     */
    val precisionRangesSummary: String
        get() {
            if (BelmelorConstants.UI.SHOW_NTEP_REQS) {
                return "Width\n" +
                        "    24 - 30: 2 inch precision\n" +
                        "    30 - 55: 5 inch precision\n" +

                        "Height\n" +
                        "    24 - 45: 2 inch precision\n" +
                        "    45 - 65: 5 inch precision\n" +

                        "Depth\n" +
                        "    24 - 30: 2 inch precision\n" +
                        "    30 - 55: 5 inch precision"
            } else {
                return "1 inch precision"
            }
        }

    internal data class DimensionPrecisions(
        val depth: DimensionPrecision,
        val width: DimensionPrecision,
        val height: DimensionPrecision,
    )

    /**
     * Axis lookup result: precision is later passed to dimension, where a negative value selects
     * getNearestMultipleOf, and isWithinRange feeds withinAcceptableRanges.
     */
    internal data class DimensionPrecision(
        val precision: Int,
        val isWithinRange: Boolean,
        val label: LABEL,
    ) {
        enum class LABEL {
            WIDTH, HEIGHT, DEPTH
        }
    }

    /**
     * Bands are half-open and checked in order, so 23.0 falls in the in-range -2 band and 30.0 in
     * the -5 band. Negatives, NaN and values of 62.5 or more fall to else, giving -5 and out of
     * range.
     */
    internal fun getWidthPrecision(value: Float): DimensionPrecision {
        return when (value) {
            in 0.0f..<23.0f -> DimensionPrecision(-2, false, DimensionPrecision.LABEL.WIDTH)
            in 23.0f..<30.0f -> DimensionPrecision(-2, true, DimensionPrecision.LABEL.WIDTH)
            in 30.0f..<62.5f -> DimensionPrecision(-5, true, DimensionPrecision.LABEL.WIDTH)
            else -> DimensionPrecision(-5, false, DimensionPrecision.LABEL.WIDTH)
        }
    }

    /**
     * Same scheme as width, but the bands end at 45 and 72.5; for example, 50.0 gives precision -5
     * and is in range.
     */
    internal fun getHeightPrecision(value: Float): DimensionPrecision {
        return when (value) {
            in 0.0f..<23.0f -> DimensionPrecision(-2, false, DimensionPrecision.LABEL.HEIGHT)
            in 23.0f..<45.0f -> DimensionPrecision(-2, true, DimensionPrecision.LABEL.HEIGHT)
            in 45.0f..<72.5f -> DimensionPrecision(-5, true, DimensionPrecision.LABEL.HEIGHT)
            else -> DimensionPrecision(-5, false, DimensionPrecision.LABEL.HEIGHT)
        }
    }

    internal fun getDepthPrecision(value: Float): DimensionPrecision {
        return when (value) {
            in 0.0f..<23.0f -> DimensionPrecision(-2, false, DimensionPrecision.LABEL.DEPTH)
            in 23.0f..<30.0f -> DimensionPrecision(-2, true, DimensionPrecision.LABEL.DEPTH)
            in 30.0f..<62.5f -> DimensionPrecision(-5, true, DimensionPrecision.LABEL.DEPTH)
            else -> DimensionPrecision(-5, false, DimensionPrecision.LABEL.DEPTH)
        }
    }

    /**
     * All three axes must be in range; a single failing axis, such as a width of 20, rejects the
     * whole vector.
     */
    internal fun withinAcceptableRanges(vector: Point3): Boolean {
        if (BelmelorConstants.UI.SHOW_NTEP_REQS) {
            val isInWidthRange = getWidthPrecision(vector.x).isWithinRange
            val isInHeightRange = getHeightPrecision(vector.y).isWithinRange
            val isInDepthRange = getDepthPrecision(vector.z).isWithinRange

            return isInWidthRange && isInHeightRange && isInDepthRange
        } else {
            return true
        }
    }

    /**
     * Each axis is rounded with its own band, so a width of 27.3 uses -2 while a height of 50.0
     * uses -5.
     */
    internal fun dimensions(vector: Point3): Point3 {
        return if (BelmelorConstants.UI.SHOW_NTEP_REQS) {
            val widthPrecision = getWidthPrecision(vector.x).precision
            val heightPrecision = getHeightPrecision(vector.y).precision
            val depthPrecision = getDepthPrecision(vector.z).precision

            Point3(
                x = dimension(vector.x, widthPrecision),
                y = dimension(vector.y, heightPrecision),
                z = dimension(vector.z, depthPrecision),
            )
        } else {
            // Without the flag, every axis uses -1, which still goes through getNearestMultipleOf
            // because it is negative.
            Point3(
                x = dimension(vector.x, -1),
                y = dimension(vector.y, -1),
                z = dimension(vector.z, -1),
            )
        }
    }


    /**
     * Formats the raw axis values without rounding them first; toDimensionFormat clamps the
     * precision to zero or more decimals.
     */
    fun toDimensionsFormat(vector: Point3, precision: Int): String {
        val d1 = toDimensionFormat(vector.x, precision)
        val d2 = toDimensionFormat(vector.y, precision)
        val d3 = toDimensionFormat(vector.z, precision)

        return "$d1 × $d2 × $d3"
    }

    /**
     * A negative precision is passed unchanged to getNearestMultipleOf; zero or a positive
     * precision goes to roundedTo.
     */
    internal fun dimension(value: Float, precision: Int): Float =
        if (precision < 0) value.getNearestMultipleOf(precision) else value.roundedTo(precision)

    internal fun dimensionString(value: Float, precision: Int): String {
        val dim = dimension(value, precision)

        // Negative precisions print as whole numbers because the number of decimals is clamped to
        // zero.
        val str = toDimensionFormat(dim, max(0, precision))

        return str
    }

    fun toDimensionFormat(dimension: Float, precision: Int): String {
        // Builds a pattern such as %.1f, so 12.345 with precision 1 gives "12.3 in". String.format
        // uses the default locale, so the decimal separator can vary.
        return "${"%.${max(0, precision)}f".format(dimension)} in"
    }

    /**
     * Uses the rounded dimensions, not the raw vector; for rounded axes of 24, 24 and 36, the
     * product 20736 divided by 1728 gives 12.0.
     */
    internal fun volume(vector: Point3): Float {
        val dim = dimensions(vector)

        return listOf(dim.x, dim.y, dim.z)
            .fold(1.0f) { total, n -> total * n } / 1728 // convert from cubic inches to cubic feet
    }

    internal fun volumeString(value: Point3): String {
        val vol = volume(value)

        return toVolumeFormat(vol)
    }

    fun toVolumeFormat(volume: Float): String {
        // Always shows two decimals, so 12.0 prints as "12.00 ft³".
        return "${"%.2f".format(volume)} ft³"
    }

}
